package app.belnoren;

public interface AppletInstaller {
    /**
     * Offset and length are boxed types, so either may be null.
     */
    void install(byte[] buffer, Short offset, Byte length);
}
