/*
 * Parses the authentication info object with tag FF40 from its raw bytes. It reads an optional
 * last-authenticated OID, then an authentication counter, then an optional changed flag. Parsing
 * happens entirely in the constructor, and the results can then be read through plain accessors.
 * Parser plugs this class into tag-based parsing.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.math.BigInteger;

public final class AuthenticationInfo extends SeosObjectBase {

    /**
     * Tag value for authentication info.
     */
    public static final SeosTag AUTHENTICATION_INFO_TAG = new SeosTag(0xFF40);

    private Oid lastAuthenticatedOid;

    private int authenticationCounter;

    private boolean changedFlag;

    AuthenticationInfo(byte[] data) {
        super(AUTHENTICATION_INFO_TAG, data);

        try {
            SeosInputStream seos = new SeosInputStream(data);
            // The first object is taken as the OID only if it is an Oid instance. Otherwise the
            // same object is treated as the counter.
            SeosObject object = seos.readObject();
            if (object instanceof Oid) {
                lastAuthenticatedOid = (Oid) object;
                object = seos.readObject();
            }
            // BigInteger reads the bytes as a signed two's-complement number, so 01 00 gives 256
            // and a single FF gives -1. intValue keeps only the low 32 bits.
            authenticationCounter = (new BigInteger(object.seosData())).intValue();
            object = seos.readObject();
            // The flag is set only when the object after the counter is an AdfChangedFlag. In
            // every other case changedFlag keeps its default of false.
            if (object instanceof AdfChangedFlag) {
                changedFlag = ((AdfChangedFlag) object).isChanged();
            }
        } catch (IOException e) {
            // Read failures are rethrown as a SeosException, and the message includes the full
            // input in hex.
            throw new SeosException(
                    "Failed to read authentication info from stream, data: " + HexUtils
                            .toHex(data), e);
        }
    }

    public Oid lastAuthenticatedOid() {
        return this.lastAuthenticatedOid;
    }

    public int authenticationCounter() {
        return this.authenticationCounter;
    }

    public boolean dataChangedFlag() {
        return this.changedFlag;
    }

    static class Parser implements Parsable<AuthenticationInfo> {

        @Override
        public AuthenticationInfo parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new AuthenticationInfo(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            // Matching uses only the tag. The parent tag and the data are not checked.
            return tag.equals(AUTHENTICATION_INFO_TAG);
        }
    }
}
