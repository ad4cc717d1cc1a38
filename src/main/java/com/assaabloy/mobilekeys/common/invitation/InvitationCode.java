/*
 * Generates random invitation codes whose first byte carries a 4-bit environment number, and
 * parses such codes back. encoded() builds ten bytes, a header byte plus nine random bytes, and
 * Base32-encodes them. formatEncoded() groups the sixteen characters into four dash-separated
 * blocks. On the receiving side, validateCodeFormat() checks the grouping, decode() strips the
 * dashes and decodes, and environmentFromCode() reads the environment from the first decoded byte.
 */
package com.assaabloy.mobilekeys.common.invitation;

import com.assaabloy.mobilekeys.common.tools.Base32;
import com.assaabloy.mobilekeys.common.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.StringTokenizer;

public class InvitationCode {

    private static final int HALF_BYTE_IN_BITS = 4;

    private static final int LOW_BITS_FILTER = 0x0F;
    private static final int HIGH_BITS_FILTER = 0xF0;

    /**
     * One header byte plus these nine random bytes give 80 bits, which is exactly the sixteen
     * five-bit Base32 characters that formatEncoded reads.
     */
    private static final int RANDOM_DATA_SEED_LENGTH = 9;

    private static final int CODE_CHARACTERS = 16;

    private static final String PART_SEPARATOR = "-";
    private static final int CODE_PART_SIZE = 4;
    private static final int CODE_PARTS = CODE_CHARACTERS / CODE_PART_SIZE;

    private int environment;

    public InvitationCode(int env) {
        super();
        // The environment must fit in the header's high nibble, so only 0..15 is accepted.
        if (env >= 0 && env <= 0x0F) {
            environment = env;
        } else {
            throw new IllegalArgumentException("Environment code must be between 0 and 15");
        }
    }

    /**
     * Each call encodes a fresh random code, so two calls never share their random part. Example:
     * ABCDEFGHIJKLMNOP becomes ABCD-EFGH-IJKL-MNOP.
     */
    public String formatEncoded() {
        StringBuilder formattedCode = new StringBuilder();
        final String encodedCode = encoded();
        for (int i = 0; i < CODE_CHARACTERS;) {
            formattedCode.append(encodedCode.charAt(i++));
            // add separator unless that was the last character in the string
            if (i < CODE_CHARACTERS && (i % CODE_PART_SIZE == 0)) {
                formattedCode.append(PART_SEPARATOR);
            }
        }
        return formattedCode.toString();
    }

    public int environment() {
        return environment;
    }

    public static int environmentFromCode(String code) {
        byte[] decoded = Base32.decode(code);
        // Example: environment 5 with random low nibble 9 gives header 0x59; 0x59 & 0xF0 is 0x50,
        // and shifting right by four gives 5.
        return (decoded[0] & HIGH_BITS_FILTER) >> HALF_BYTE_IN_BITS;
    }

    public static boolean validateCodeFormat(String code) {
        if (StringUtils.isEmpty(code)) {
            return false;
        }
        // StringTokenizer skips empty tokens, so only the number of non-empty blocks and their
        // lengths are checked; the characters themselves are left to Base32.decode.
        StringTokenizer tokenizer = new StringTokenizer(code, PART_SEPARATOR);
        if (tokenizer.countTokens() == CODE_PARTS) {
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.length() != CODE_PART_SIZE) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public static byte[] decode(String formattedCode) {
        if (!validateCodeFormat(formattedCode)) {
            throw new IllegalArgumentException("Invalid invitation code format");
        }
        return Base32.decode(formattedCode.replace(PART_SEPARATOR, ""));
    }

    String encoded() {
        // high nibble carries the environment, low nibble is random
        byte header = (byte) (environment << HALF_BYTE_IN_BITS);
        // The compound assignment casts back to byte. For environment 15 the shifted value is
        // 0xF0, and adding at most 0x0F yields 0xFF, so the random value never spills into the
        // environment nibble.
        header += new SecureRandom().nextInt(LOW_BITS_FILTER + 1);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(header);
        byte[] salt = new byte[RANDOM_DATA_SEED_LENGTH];
        new SecureRandom().nextBytes(salt);
        baos.write(salt, 0, salt.length);
        return Base32.encode(baos.toByteArray());
    }

}
