/*
 * Holds one advertisement element as a tag byte plus a byte-array value, with both arrays passed
 * through ArrayUtils.copy on entry and on exit, and a hex toString for logs.
 */
package uuuuuu;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

public class AdvertisementObject {

    private final byte tag;
    private final byte[] value;

    public AdvertisementObject(byte tag, byte[] value) {
        this.tag = tag;
        this.value = ArrayUtils.copy(value);
    }

    public byte getTag() {
        return tag;
    }

    public byte[] getValue() {
        return ArrayUtils.copy(value);
    }

    @Override
    public String toString() {
        return "AdvertisementObject{" +
                "tag=" + HexUtils.toHex(tag) +
                ", value=" + HexUtils.toHex(value) +
                '}';
    }
}
