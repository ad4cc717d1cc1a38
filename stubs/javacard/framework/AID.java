/*
 * Stand-in for the Java Card API (javacard.framework, javacard.security, javacardx.crypto), with
 * only the members the SDK calls. The SDK runs its applets in its own runtime (AppletRouter behind
 * AppletRegistryImpl); Applet.register hands an applet to it.
 */
package javacard.framework;

import java.util.Arrays;

public final class AID {
    private final byte[] aid;

    public AID(byte[] buffer, short offset, byte length) {
        aid = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    public byte getBytes(byte[] dest, short offset) {
        System.arraycopy(aid, 0, dest, offset, aid.length);
        return (byte) aid.length;
    }

    public boolean equals(byte[] buffer, short offset, byte length) {
        return length == aid.length && Arrays.equals(aid, Arrays.copyOfRange(buffer, offset, offset + length));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AID && Arrays.equals(((AID) o).aid, aid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(aid);
    }
}
