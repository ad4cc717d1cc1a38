/*
 * Runs a one-time credential migration between two key store handlers, on Android M (API 23) or
 * later. migrate() opens a private preferences file, checks that one entry is present and another
 * is absent, builds both handlers, checks again, and returns whatever
 * CredentialStore.migrateCredentials reports. In every other case it returns true and changes
 * nothing.
 */
package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreMigration implements Migration {

  private static final Logger log = LoggerFactory.getLogger(KeyStoreMigration.class);

  private final Context context;

  public KeyStoreMigration(Context context) {
    this.context = context;
  }

  @Override
  public boolean migrate() {
    SharedPreferences sharedPreferences = openPreferences(context);
    if (isMigrationNeeded(sharedPreferences)) {
      AbstractKeyStore newHandler = createPrimaryHandler();
      AbstractKeyStore oldHandler = createFallbackHandler(sharedPreferences);
      if (isMigrationNeeded(sharedPreferences)) {
        log.warn(StringDecoder.decodeChars("", (char) 3, (char) 1));
        return CredentialStore.migrateCredentials(newHandler, oldHandler, sharedPreferences);
      }
    }
    return true;
  }

  public SharedPreferences openPreferences(Context context) {
    return context.getSharedPreferences(StringDecoder.decodeChars("", (char) 2, (char) 0), Context.MODE_PRIVATE);
  }

  /**
   * Short-circuits: below API 23 this is false without reading the preferences.
   */
  private boolean isMigrationNeeded(SharedPreferences sharedPreferences) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && sharedPreferences.getString(StringDecoder.decodeWithKeys("", (char) 169, (char) 154, (char) 3), null) != null
        && sharedPreferences.getString(StringDecoder.decodeWithKeys("", (char) 29, (char) 175, (char) 0), null) == null;
  }

  public AbstractKeyStore createPrimaryHandler() {
    return new SeosCipher(new DeviceIdSource(context));
  }

  public AbstractKeyStore createFallbackHandler(SharedPreferences sharedPreferences) {
    // The fallback handler is built over the same preferences that the checks read.
    return new KeystoreCipher(sharedPreferences);
  }
}
