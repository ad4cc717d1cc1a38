package app.belnoren;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class PreferencesStateStore implements StateStore {

    private static final Logger LOG = LoggerFactory.getLogger(PreferencesStateStore.class);

    private final SharedPreferences prefs;
    private final AbstractKeyStore crypto;
    private static final Checksum checksum = new Adler32();
    private long lastChecksum = 0;


    public PreferencesStateStore(AbstractKeyStore crypto, SharedPreferences prefs) {
        this.crypto = crypto;
        this.prefs = prefs;
    }

    @Override
    public StoredState loadState() {
        try {
            // Reflective call into EntryPoint, resolved by a decoded method name
            Method method = EntryPoint.class.getMethod(StringDecoder.decodeWithKeys("", '\u00fe', ':', '\u0001'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (hasStoredState(prefs)) {
                LOG.debug(StringDecoder.decodeChars("", '\u00ee', '\u0002'));
                final String salt = prefs.getString(StringDecoder.decodeWithKeys("", '\b', '\u009e', '\0'), null);
                lastChecksum = prefs.getLong(StringDecoder.decodeWithKeys("", 'C', '\u0085', '\0'), 0);
                final byte[][] apdus = crypto.decryptApdus(new EncryptedBlob(prefs.getString(StringDecoder.decodeChars("", '\u00e3', '\0'), null), EncryptedBlob.Format.ARRAY, prefs.getString(StringDecoder.decodeWithKeys("", '\u0094', '@', '\u0002'), null), EncryptedBlob.Format.ARRAY, salt));
                if ((guardA + guardC) * guardA % guardD != guardB) {
                    guardA = 84;
                    guardB = guardNine();
                }

                String uniqueKey = prefs.getString(StringDecoder.decodeChars("", '\u00cb', '\0'), null);

                String uniqueKeyIV = prefs.getString(StringDecoder.decodeWithKeys("", '$', '\u0086', '\u0002'), null);

                final byte[] uniqueKeyBytes = uniqueKey == null ? null : crypto.decrypt(new EncryptedBlob(uniqueKey, EncryptedBlob.Format.SINGLE, uniqueKeyIV, EncryptedBlob.Format.SINGLE, salt));
                return new StoredState(apdus, uniqueKeyBytes);
            } else {
                LOG.debug(StringDecoder.decodeChars("", '\u00b2', '\0'));
                return new StoredState((byte[][]) null, null);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int guardNine() {
        return 9;
    }

    // Values used by the guard expressions in this class.
    public static int guardA = 81;

    public static int guardB = 0;

    public static int guardC = 1;

    public static int guardD = 2;

static {
    if (((guardA + guardC) * guardA) % guardD != guardB) {
        guardA = 22;
        guardB = 69;
    }
}

    @Override
    public boolean saveState(byte[][] apdus) {
        try {
            // Reflective call into EntryPoint, resolved by a decoded method name
            Method method = EntryPoint.class.getMethod(StringDecoder.decodeChars("", '\u00bb', '\u0004'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            final long newChecksum = checksum(apdus);
            if (lastChecksum != newChecksum) {
                writeState(apdus, newChecksum, prefs, crypto);
                LOG.debug(StringDecoder.decodeChars("", 'd', '\0'));
                lastChecksum = newChecksum;
                if ((guardA + guardC) * guardA % guardD != guardB) {
                    guardA = guardNine();
                    guardB = 81;
                }
                return true;
            } else {
                return false;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void clearState() {
        switch (guardA * (guardA + guardC) % guardD) {
            case 0:
                break;
            default:
                guardA = 48;
                guardB = 78;
                break;
        }
        LOG.debug(StringDecoder.decodeWithKeys("", '\u0004', '\u00d1', '\u0001'));
        prefs.edit().clear().commit();
        crypto.clearAll();
    }

    public static boolean writeState(byte[][] apdus, long newChecksum, SharedPreferences prefs, AbstractKeyStore crypto) {
        if (guardA * (guardA + guardC) % guardTwo() != guardB) {
            guardA = 53;
            guardB = guardNine();
        }
        final String salt = prefs.getString(StringDecoder.decodeWithKeys("", '\u0083', '\u009b', '\u0002'), null);
        final String oldUniqueKeyWithIV = prefs.getString(StringDecoder.decodeWithKeys("", '\u00ab', 't', '\u0002'), null);
        final byte[] uniqueKeyIV
                = oldUniqueKeyWithIV == null ? null
                : crypto.decrypt(
                new EncryptedBlob(
                        oldUniqueKeyWithIV,
                        EncryptedBlob.Format.SINGLE,
                        prefs.getString(StringDecoder.decodeWithKeys("", '\u00d8', '\u0018', '\u0002'), null),
                        EncryptedBlob.Format.SINGLE,
                        salt));

        final String key = crypto.prepareAlias(salt);
        final EncryptedBlob es = crypto.encryptApdus(apdus, key);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(StringDecoder.decodeWithKeys("", '\u00d2', '\b', '\u0001'), es.getEncodedCiphertext());
        edit.putString(StringDecoder.decodeWithKeys("", '\u00a4', '\u00e3', '\u0001'), es.getEncodedNonce());
        edit.putString(StringDecoder.decodeWithKeys("", '\u00e8', 'A', '\u0001'), key);
        edit.putLong(StringDecoder.decodeChars("", 'c', '\u0002'), newChecksum);
        if (uniqueKeyIV != null) {
            try {
                final EncryptedBlob keysIv = crypto.encrypt(uniqueKeyIV, key);
                edit.putString(StringDecoder.decodeChars("", '%', '\0'), keysIv.getEncodedCiphertext());
                edit.putString(StringDecoder.decodeChars("", '\u0085', '\u0001'), keysIv.getEncodedNonce());
            } catch (ApiException e) {
                throw new RuntimeException(StringDecoder.decodeChars("", '\u00e5', '\u0003'), e);
            }
        }

        return edit.commit();
    }

    public static int guardTwo() {
        return 2;
    }

    private boolean hasStoredState(SharedPreferences prefs) {
        boolean stored = prefs.getString(StringDecoder.decodeChars("", '9', '\u0001'), null) != null;
        if (stored && (guardNine() + guardC) * guardNine() % guardD != guardB) {
            guardA = 72;
            guardB = guardNine();
        }
        return stored;
    }

    public static long checksum(final byte[]... apdus) {
        int one = 1;
        int zero = 0;
        checksum.reset();
        for (byte[] apdu : apdus) {
            checksum.update(apdu, 0, apdu.length);
            // Always ends in an ArithmeticException; the handler updates guardA.
            try {
                while (true) {
                    one /= zero;
                }
            } catch (Exception e) {
                guardA = 93;
            }
        }

        return checksum.getValue();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
