package seos;

import android.content.Context;

import java.util.Arrays;

import app.belnoren.CredentialStore2;
import app.belnoren.KeyStorageManager;
import app.belnoren.MigrationChecker;
import app.belnoren.MigrationRunner;
import app.belnoren.TaskBatchFactory;

/**
 * The batch that moves the stored state of older SDK versions to the current form: the legacy
 * key storage, the key store and the stored payload, in that order.
 */
public class MigrateTaskFactory extends TaskBatchFactory {
    private final Context context;

    public MigrateTaskFactory(Context context) {
        this.context = context;
    }

    public Runnable createTask() {
        return () -> new MigrationRunner(Arrays.asList(new KeyStorageManager(context), new MigrationChecker(context),
                new CredentialStore2(context))).execute().execute();
    }
}
