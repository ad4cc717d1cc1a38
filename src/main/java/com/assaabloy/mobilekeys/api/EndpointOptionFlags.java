package com.assaabloy.mobilekeys.api;

/**
 * Class storing endpoint option flags.
 */
public class EndpointOptionFlags {
    /**
     * The radix for hexadecimal numbers.
     */
    private static final int HEX_RADIX = 16;

    private String optionFlags;
    private String binaryRepresentation;

    /**
     * Constructor of {@link EndpointOptionFlags}.
     *
     * @param optionFlags endpoint option flags
     */
    public EndpointOptionFlags(String optionFlags) {
        this.optionFlags = optionFlags;
        this.binaryRepresentation = "";

        for (int i = 0; i < optionFlags.length(); i++) {
            int num = Integer.valueOf(optionFlags.substring(i, i + 1), HEX_RADIX);
            String number = Integer.toBinaryString(num);
            // toBinaryString drops leading zeros (1 gives "1"), so padding to four keeps every
            // digit's bits in position.
            number = leftPad(number, '0', 4);
            binaryRepresentation += number;
        }
    }

    /**
     * Get option flags as hex string.
     *
     * @return option flags as hex string
     */
    public String hexRepresentation() {
        return optionFlags;
    }

    /**
     * Get option flags as binary string.
     *
     * @return option flags as binary string
     */
    public String binaryRepresentation() {
        return binaryRepresentation;
    }

    /**
     * Returns text unchanged when it is already at least size long; it never truncates.
     */
    private String leftPad(String text, char padChar, int size) {
        if (text.length() >= size) {
            return text;
        }
        StringBuilder padding = new StringBuilder();
        for (int i = 0; i < size - text.length(); i++) {
            padding.append(padChar);
        }
        padding.append(text);
        return padding.toString();
    }

    @Override
    public String toString() {
        return "EndpointOptionFlags{" +
            "optionFlags='" + optionFlags + '\'' +
            ", binaryRepresentation='" + binaryRepresentation + '\'' +
            '}';
    }
}
