package app.belnoren;

/**
 * Encrypts the secure element's stored state under a key kept by the platform.
 */
public interface KeyStoreApi {
    EncryptedBlob encrypt(byte[] data, String alias);

    byte[] decrypt(EncryptedBlob blob);

    /**
     * Removes every key.
     */
    void clearAll();

    /**
     * Makes a new key for the alias and answers the alias it is stored under.
     */
    String prepareAlias(String alias);

    boolean supportsHardwareKeys();
}
