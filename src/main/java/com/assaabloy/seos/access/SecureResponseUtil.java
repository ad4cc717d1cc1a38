package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SecureDataTag;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import org.slf4j.Logger;

/**
 * Turns a secure messaging response into plain data. The MAC and status check in
 * SessionCrypto.verifyResponse runs before any decryption. If the response holds no cryptogram
 * tag, the result is an empty array.
 */
final class SecureResponseUtil {
    private SecureResponseUtil() {
    }

    static byte[] parseSecureData(SessionCrypto sessionCrypto, byte[] data, StatusWord status, Logger logger) {
        SecureData secureData = SecureData.parseFromBytes(data);
        logger.debug("Secure messaging response: {}", secureData);

        sessionCrypto.verifyResponse(secureData, status);

        // The empty default means a response without a cryptogram yields no data, not null.
        byte[] readData = new byte[0];
        SecureDataTag secureDataTag = secureData.getDataTag(SecureData.Tags.CRYPTOGRAM);
        if (secureDataTag != null) {
            readData = sessionCrypto.decrypt(secureDataTag.getData());
            logger.debug("Plain response data: {}", HexUtils.toHex(readData));
        }

        return readData;
    }
}
