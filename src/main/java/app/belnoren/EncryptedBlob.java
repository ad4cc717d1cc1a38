package app.belnoren;

import android.util.Base64;

/**
 * Encrypted data with its IV (or nonce) and the alias of the key. In preferences both are
 * Base64 text. The callers name the text form under several enums, which all mean that form.
 */
public class EncryptedBlob {
    public enum Format { ARRAY, SINGLE }

    public enum Field { FIRST_PART, SECOND_PART }

    public enum Type { LEGACY, CURRENT }

    public enum Encoding { DEFAULT }

    private final byte[] data;
    private final byte[] iv;
    private final String alias;

    public EncryptedBlob(byte[] data, byte[] iv, String alias) {
        this.data = data;
        this.iv = iv;
        this.alias = alias;
    }

    public EncryptedBlob(String data, Enum<?> dataForm, String iv, Enum<?> ivForm, String alias) {
        this(decode(data), decode(iv), alias);
    }

    public byte[] getCiphertext() {
        return data;
    }

    public byte[] getNonce() {
        return iv;
    }

    public String keyAlias() {
        return alias;
    }

    public String getEncodedCiphertext() {
        return encode(data);
    }

    public String getEncodedNonce() {
        return encode(iv);
    }

    /**
     * Data and IV as one text, separated by a colon.
     */
    public String serialize() {
        return encode(data) + ':' + encode(iv);
    }

    private static String encode(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }
}
