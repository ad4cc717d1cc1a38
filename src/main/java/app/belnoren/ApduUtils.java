package app.belnoren;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class ApduUtils {
    private static final byte[] SEOS_AID_PREFIX = HexUtils.toBytes("A0000004400006010001");
    private static final int FCI_TAG = 0x6F;
    private static final int DF_NAME_TAG = 0x84;

    private ApduUtils() {
    }

    public static boolean isSeosAid(byte[] aid) {
        return Arrays.equals(SeosConstants.getSeosAppletAid(), aid)
                || hasAppletAidPrefix(aid);
    }

    public static boolean hasAppletAidPrefix(byte[] aid) {
        // The AID must be strictly longer than the prefix, so the prefix alone does not match. A
        // null aid throws.
        return aid.length > SEOS_AID_PREFIX.length
                && Arrays.equals(SEOS_AID_PREFIX, Arrays.copyOf(aid, SEOS_AID_PREFIX.length));
    }

    /**
     * Wrap applet select response inside an FCI template, i.e. prefixed with tag 0x6F and a
     * length-tag enclosing the DF Name (tag 0x84) of the same length of the response data and a
     * SW 0x9000 (success).
     */
    public static ApduResult wrapResponse(byte[] data) {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(FCI_TAG);
        // Each length is a single byte, so data must be at most 253 bytes. For example, 8 data
        // bytes give 6F 0A 84 08, then the data, then 90 00.
        response.write(data.length + 2);
        response.write(DF_NAME_TAG);
        response.write(data.length);
        response.write(data, 0, data.length);
        response.write(StatusWord.NO_ERROR.toBytes(), 0, 2);

        return new ApduResult(response.toByteArray());
    }

}
