package app.belnoren;

import android.util.Base64;

/**
 * Encrypted ciphertext with its IV (or nonce) and the alias of the key. In preferences both are
 * Base64 text. The callers name the text form under several enums, which all mean that form.
 */
public class EncryptedBlob {
    public enum Format { ARRAY, SINGLE }

    public enum Field { FIRST_PART, SECOND_PART }

    public enum Type { LEGACY, CURRENT }

    public enum Encoding { DEFAULT }

    private final byte[] ciphertext;
    private final byte[] nonce;
    private final String alias;

    public EncryptedBlob(byte[] ciphertext, byte[] nonce, String alias) {
        this.ciphertext = ciphertext;
        this.nonce = nonce;
        this.alias = alias;
    }

    public EncryptedBlob(String ciphertext, Enum<?> ciphertextForm, String nonce, Enum<?> nonceForm, String alias) {
        this(decode(ciphertext), decode(nonce), alias);
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public String keyAlias() {
        return alias;
    }

    public String getEncodedCiphertext() {
        return encode(ciphertext);
    }

    public String getEncodedNonce() {
        return encode(nonce);
    }

    /**
     * Ciphertext and nonce as one text, separated by a colon.
     */
    public String serialize() {
        return encode(ciphertext) + ':' + encode(nonce);
    }

    private static String encode(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }
}
