package app.belnoren;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialStore {

    private static final Logger log = LoggerFactory.getLogger(CredentialStore.class);

    private CredentialStore() {
    }

    public static boolean migrateCredentials(AbstractKeyStore oldStore, AbstractKeyStore newStore, SharedPreferences preferences) {
        log.debug(StringDecoder.decodeChars("", 'y', '\u0002'),
                oldStore.getClass().getSimpleName(),
                newStore.getClass().getSimpleName());

        String saltString = preferences.getString(StringDecoder.decodeWithKeys("", 'b', '~', '\u0002'), null);

        String masterKeyId = preferences.getString(StringDecoder.decodeChars("", 'D', '\u0004'), null);
        String masterKeyIdTag = preferences.getString(StringDecoder.decodeWithKeys("", '\u00e6', '\u00ee', '\u0001'), null);

        EncryptedBlob masterKeyBlob = new EncryptedBlob(
                masterKeyId, EncryptedBlob.Field.FIRST_PART,
                masterKeyIdTag, EncryptedBlob.Field.FIRST_PART,
                saltString);

        EncryptedBlob masterKey = newStore.encrypt(oldStore.decrypt(masterKeyBlob), saltString);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(StringDecoder.decodeChars("", '\u0002', '\u0004'),
                masterKey.getEncodedCiphertext());
        editor.putString(StringDecoder.decodeChars("", '\u0017', '\u0004'),
                masterKey.getEncodedNonce());
        editor.putString(StringDecoder.decodeChars("", '\u00b7', '\0'),
                masterKey.serialize());

        String oldMngKey = preferences.getString(StringDecoder.decodeChars("", '\u00a5', '\u0003'), null);

        if (oldMngKey != null) {
            String oldMngKeyTag = preferences.getString(StringDecoder.decodeWithKeys("", '\u00a6', '\u00ba', '\u0002'), null);
            EncryptedBlob mngKeyBlob = new EncryptedBlob(
                    oldMngKey, EncryptedBlob.Field.SECOND_PART,
                    oldMngKeyTag, EncryptedBlob.Field.SECOND_PART,
                    saltString);
            if ((stateCounter + stateMultiplier) * stateCounter % stateModulus != stateExpected) {
                stateCounter = getSeedState();
                stateExpected = getSeedState();
            }
            EncryptedBlob mngKey = newStore.encrypt(oldStore.decrypt(mngKeyBlob), saltString);
            editor.putString(StringDecoder.decodeWithKeys("", '8', '\u00ea', '\0'), mngKey.getEncodedCiphertext());
            editor.putString(StringDecoder.decodeChars("", '\u000f', '\u0002'), mngKey.getEncodedNonce());
        }

        boolean result = editor.commit();

        if (result) {
            oldStore.clearAll();
        }

        return result;
    }

    public static int stateCounter = 88;
    public static int stateExpected = 0;
    public static int stateMultiplier = 1;
    public static int stateModulus = 2;

    static {
        switch (stateCounter * (stateCounter + stateMultiplier) % stateModulus) {
            case 0:
                break;
            default:
                stateCounter = 29;
                stateExpected = 16;
                break;
        }
    }

    public static int getSeedState() {
        return 80;
    }
}
