/*
 * String keys for stored preferences, shared as interface constants.
 */
package app.belnoren;

public interface PreferenceKeys {
    String UNINSTALL_PREF_KEY = "UNINSTALL_PREF";
    String ACK_KEY = "snmp.ack";
}
