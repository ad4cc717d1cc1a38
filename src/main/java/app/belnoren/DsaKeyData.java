package app.belnoren;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

/**
 * The public value Y of a DSA key, as a number and as unsigned big-endian bytes.
 */
public class DsaKeyData {
    private BigInteger y;

    public void storeY(BigInteger y) {
        this.y = y;
    }

    public void setYBytes(byte[] buffer, short offset, short length) {
        y = new BigInteger(1, Arrays.copyOfRange(buffer, offset, offset + length));
    }

    public short getYBytes(byte[] buffer, short offset) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(y);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        return (short) bytes.length;
    }

    public boolean hasY() {
        return y != null;
    }

    public void clear() {
        y = null;
    }

    public BigInteger getY() {
        return y;
    }
}
