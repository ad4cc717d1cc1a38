/*
 * Maps GATT status codes to their constant names for logs, with UNKNOWN for codes that are not in
 * the table.
 */
package app.belnoren;

import android.util.SparseArray;

/**
 * Names of the GATT status codes that a connection reports.
 */
public final class GattStatusNames {
    /**
     * Filled once in the static block and only read after that.
     */
    private static final SparseArray<String> NAMES = new SparseArray<>();

    static {
        NAMES.put(0x00, "GATT_SUCCESS");
        NAMES.put(0x02, "GATT_READ_NOT_PERMITTED");
        NAMES.put(0x03, "GATT_WRITE_NOT_PERMITTED");
        NAMES.put(0x05, "GATT_INSUFFICIENT_AUTHENTICATION");
        NAMES.put(0x06, "GATT_REQUEST_NOT_SUPPORTED");
        NAMES.put(0x07, "GATT_INVALID_OFFSET");
        NAMES.put(0x08, "GATT_CONN_TIMEOUT");
        NAMES.put(0x0D, "GATT_INVALID_ATTRIBUTE_LENGTH");
        NAMES.put(0x0F, "GATT_INSUFFICIENT_ENCRYPTION");
        NAMES.put(0x13, "GATT_CONN_TERMINATE_PEER_USER");
        NAMES.put(0x16, "GATT_CONN_TERMINATE_LOCAL_HOST");
        NAMES.put(0x3E, "GATT_CONN_FAIL_ESTABLISH");
        NAMES.put(0x85, "GATT_ERROR");
        NAMES.put(0x8F, "GATT_CONNECTION_CONGESTED");
        NAMES.put(0x101, "GATT_FAILURE");
    }

    private GattStatusNames() {
    }

    public static String getStatusName(int status) {
        // Codes missing from the table, such as 0x01, return UNKNOWN.
        return NAMES.get(status, "UNKNOWN");
    }

    public static String getStatusDescription(int status) {
        // For example, 0x85 gives "GATT_ERROR (0x85)"; the hex is lowercase and not padded, so 8
        // gives "GATT_CONN_TIMEOUT (0x8)".
        return getStatusName(status) + " (0x" + Integer.toHexString(status) + ")";
    }
}
