/*
 * Turns the secure element's parameter record into typed values. The constructor splits the record
 * into a map of tag to value bytes once, and each getter reads its own tag from that map. Versions
 * become ASCII text, sizes become unsigned integers, and the option flags become hex. An absent
 * tag gives null, except the option flags, which give an empty string.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The secure element's own parameters: versions as text, sizes as unsigned numbers, the option
 * flags and the SNMP user, each under its own tag. The SNMP user is active when its name is set.
 */
public final class EndpointParameters extends SeosObjectBase {
    public static final SeosTag ENDPOINT_PARAM_TAG = new SeosTag(0xFF41);
    private static final int SEOS_APPLET_VERSION = 0x80;
    private static final int FILE_SYSTEM_APPLET_VERSION = 0x81;
    private static final int JAVA_CARD_VERSION = 0x82;
    private static final int TOOLS_APPLET_VERSION = 0x83;
    private static final int ALLOCATED_FILE_SYSTEM_SIZE = 0x84;
    private static final int CURRENT_TOP_OF_FILE_SYSTEM = 0x85;
    private static final int REMAINING_EPROM_SIZE = 0x86;
    private static final int REMAINING_TRANSIENT_OBJECT_SPACE = 0x87;
    private static final int OPTION_FLAGS = 0x88;
    private static final int SNMP_ENGINE_ID = 0x89;
    private static final int SNMP_USER_NAME = 0x8A;
    private static final int SNMP_BUFFER_SIZE = 0x8B;

    /**
     * The values are keyed by the full int tag of each field. If a tag occurs twice, the later
     * value replaces the earlier one.
     */
    private final Map<Integer, byte[]> fields;

    EndpointParameters(byte[] data) {
        super(ENDPOINT_PARAM_TAG, data);
        this.fields = SeosInputStream.readFields(data);
    }

    public String seosAppletVersion() {
        return text(SEOS_APPLET_VERSION);
    }

    public String fileSystemAppletVersion() {
        return text(FILE_SYSTEM_APPLET_VERSION);
    }

    public String javaCardVersion() {
        return text(JAVA_CARD_VERSION);
    }

    public String toolsAppletVersion() {
        return text(TOOLS_APPLET_VERSION);
    }

    public Integer allocatedFileSystemSize() {
        return number(ALLOCATED_FILE_SYSTEM_SIZE);
    }

    public Integer currentTopOfFileSystem() {
        return number(CURRENT_TOP_OF_FILE_SYSTEM);
    }

    public Integer remainingEpromSize() {
        return number(REMAINING_EPROM_SIZE);
    }

    public Integer remainingTransientObjectSpace() {
        return number(REMAINING_TRANSIENT_OBJECT_SPACE);
    }

    /**
     * The flag bytes as hex digits.
     */
    public String optionFlags() {
        byte[] value = fields.get(OPTION_FLAGS);
        // This getter gives "" rather than null for an absent field, so callers cannot use null to
        // tell that the flags are missing.
        return value == null ? "" : HexUtils.toHex(value);
    }

    public boolean snmpUserActive() {
        byte[] name = fields.get(SNMP_USER_NAME);
        // Both a missing name and a zero-length name count as inactive.
        return name != null && name.length > 0;
    }

    public byte[] snmpEngineId() {
        return fields.get(SNMP_ENGINE_ID);
    }

    public byte[] snmpUserName() {
        return fields.get(SNMP_USER_NAME);
    }

    public Integer snmpBufferSize() {
        return number(SNMP_BUFFER_SIZE);
    }

    private String text(int tag) {
        byte[] value = fields.get(tag);
        // ASCII decoding has no length check, so an empty value gives "".
        return value == null ? null : new String(value, StandardCharsets.US_ASCII);
    }

    private Integer number(int tag) {
        byte[] value = fields.get(tag);
        // The bytes are read as an unsigned big-endian number and only the low 32 bits are kept.
        // For example, 01 00 gives 256. Four bytes of 80 00 00 00 or more come out negative, and
        // longer values lose their high bytes.
        return value == null ? null : new BigInteger(1, value).intValue();
    }

    static class Parser implements Parsable<EndpointParameters> {
        @Override
        public EndpointParameters parse(SeosTag tag, SeosTag parent, byte[] data) {
            return new EndpointParameters(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag parent, byte[] data) {
            return ENDPOINT_PARAM_TAG.equals(tag);
        }
    }
}
