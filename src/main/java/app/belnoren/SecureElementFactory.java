package app.belnoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementFactory {

    private static final Logger log = LoggerFactory.getLogger(SecureElementFactory.class);

    private final Context context;

    public SecureElementFactory(Context context) {
        this.context = context;
    }

    public SecureElement createSecureElement() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new SecurityException(StringDecoder.decodeChars("", '9', '\u0002'));
        }

        DeviceIdSource deviceIdSource = new DeviceIdSource(context);
        SharedPreferences preferences = getPreferences(context);

        final AbstractKeyStore keyStore;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            log.debug(StringDecoder.decodeWithKeys("", '/', '%', '\u0001'));
            keyStore = new KeystoreCipher(preferences);
        } else {
            log.debug(StringDecoder.decodeWithKeys("", '\u00dd', '\u00d5', '\u0002'));
            keyStore = new SeosCipher(deviceIdSource);
        }

        PreferencesStateStore stateStore = new PreferencesStateStore(keyStore, preferences);

        SeosSecureElementConnection connection =
                new SeosSecureElementConnection(new SeosFileSystemClient(deviceIdSource), stateStore);

        {
            var t = stateCounter * (stateCounter + stateFactor) % stateModulus;
            switch (t) {
                case 0:
                    return new SecureElement(connection);
                default:
                    stateCounter = getSeedState();
                    stateFactor = 93;
                    return new SecureElement(connection);
            }
        }
    }

    public static int stateCounter = 94;
    public static int stateFactor = 1;
    public static int stateModulus = 2;

    static {
        var t = stateCounter * (stateCounter + stateFactor) % stateModulus;
        switch (t) {
            case 0:
                break;
            default:
                stateCounter = getSeedState();
                stateFactor = 26;
                break;
        }
    }

    public static int getSeedState() {
        return 50;
    }

    public SharedPreferences getPreferences(Context context) {
        var k = getSeedState();
        var t = k * (k + stateFactor) % stateModulus;
        switch (t) {
            case 0:
                return context.getSharedPreferences(StringDecoder.decodeWithKeys("", 'x', '\u00ba', '\u0002'),
                        Context.MODE_PRIVATE);
            default:
                stateCounter = getSeedState();
                stateFactor = 12;
                return context.getSharedPreferences(StringDecoder.decodeWithKeys("", 'x', '\u00ba', '\u0002'),
                        Context.MODE_PRIVATE);
        }
    }

}
