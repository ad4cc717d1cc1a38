/*
 * Runs a list of migrations as one task and returns a follow-up SyncTask that reports the outcome.
 * With a callback, that follow-up is a MobileKeysCallbackHandler, built with the exception when a
 * migration throws. Without a callback, it is a FlagState of true or false. A migration whose
 * migrate() only returns false still ends in the success result here.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationRunner implements Task {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationRunner.class);

    private final List<Migration> migrations;

    private MobileKeysCallback callback;


    public MigrationRunner(List<Migration> migrations, MobileKeysCallback callback) {
        this.migrations = migrations;
        this.callback = callback;
    }

    public MigrationRunner(List<Migration> migrations) {
        this.migrations = migrations;
        // The callback stays null, so execute reports through FlagState instead of a callback
        // handler.
        this.callback = null;
    }

    @Override
    public SyncTask execute() {
        LOG.debug("{} tasks to run", migrations.size());
        // Runs in list order. A false migrate() is only logged and the loop continues, but an
        // ApiException stops all remaining migrations.
        for (Migration migration : migrations) {
            LOG.debug("Running migration: {}", migration.getClass());
            try {
                if (!migration.migrate()) {
                    LOG.error("Migration {} FAILED", migration.getClass());
                }
            } catch (ApiException e) {
                LOG.error("Migration {} FAILED", migration.getClass(), e);
                return callback != null ? new MobileKeysCallbackHandler(callback, e) : new FlagState(false);
            }
        }
        return callback != null ? new MobileKeysCallbackHandler(callback) : new FlagState(true);
    }
}
