package app.belnoren;

public interface ResponseHandler {
    /**
     * Status and tail are boxed types, so either may be null.
     */
    void onResponse(byte[] data, Short status, Byte tail);
}
