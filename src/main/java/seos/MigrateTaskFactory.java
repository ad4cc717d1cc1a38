package seos;

import android.content.Context;

import java.util.Arrays;

import app.belnoren.PayloadMigration;
import app.belnoren.KeyStoreMigration;
import app.belnoren.MigrationRunner;
import app.belnoren.TaskBatchFactory;

/**
 * Moves the stored state of older SDK versions to the current form at start: the key store, then
 * the stored payload. Its batch (the server migration) is TaskBatchFactory's.
 */
public class MigrateTaskFactory extends TaskBatchFactory {
    private final Context context;

    public MigrateTaskFactory(Context context) {
        this.context = context;
    }

    public Runnable createTask() {
        return () -> new MigrationRunner(Arrays.asList(new KeyStoreMigration(context), new PayloadMigration(context)))
                .execute().execute();
    }
}
