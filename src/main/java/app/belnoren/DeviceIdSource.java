/*
 * Derives a 16-byte block by taking the MD5 of three 16-byte inputs: bytes hex-decoded from a
 * string read through a Settings.Secure method, bytes from two double constants read by
 * reflection, and 16 random bytes kept in an app-private file. createBlock runs these three
 * sources in a fixed order after first invoking a static method of EntryPoint. reset deletes an
 * app-private file. Several static counters are updated by checks inside these methods, and all
 * instances share them. Failures either pass through unwrapped or become ApiException with
 * DATA_STORAGE_ENCRYPTION_FAILED.
 */
package app.belnoren;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;


public class DeviceIdSource extends BlockSource
{
    // Counters changed by the checks in the methods below; the returned data never depends on them.
    public static int blockSize = 16;
    public static int phase = 0;
    public static int step = 1;
    public static int modulus = 2;

    private static final String emptyString = "";
    private Context context;
    /**
     * Creates the instance of the class.
     *
     * @param context app context
     */
    public DeviceIdSource(final Context context)
    {
        this.context = context;
    }

    /**
     * Creates the first 16 bytes to be added to the digest by repeating the device id bytes.
     *
     * @return the bytes
     */
    public byte[] getAndroidIdBytes()
    {
        // The string is hex-decoded by HexUtils on every pass. The decoded bytes are appended
        // whole until at least 16 bytes exist, and then the result is cut to exactly 16. For
        // example, a 16-character hex string decodes to 8 bytes, so two passes give 16 bytes. A
        // 10-character string gives 5 bytes per pass, so four passes give 20 bytes, which are cut
        // to 16.
        final String base = getAndroidId();
        final ByteArrayOutputStream writer = new ByteArrayOutputStream();
        while (writer.size() < 16) {
            final byte[] baseInBytes = HexUtils.toBytes(base);
            if ((blockSize + step) * blockSize % modulus != phase) {
                final int target = blockSize;
                switch (target * (target + step) % modulus) {
                case 0:
                    break;
                default:
                    blockSize = getInitialStateA();
                    phase = getInitialStateA();
                    break;
                }
                blockSize = getInitialStateA();
                phase = 13;
            }

            writer.write(baseInBytes, 0, baseInBytes.length);
        }

        return Arrays.copyOf(writer.toByteArray(), 16);
    }

    /**
     * Utility to get the current initial state A.
     *
     * @return the initial state A
     */
    public static int getInitialStateA() {
        // Evaluates to 18.
        return 1 + 4 + 13;
    }

    public static int getInitialStateB() {
        return 0;
    }

    /**
     * Returns the fixed modulus.
     *
     * @return 2
     */
    public static int getModulus() {
        return 2;
    }

    /**
     * Reads a secure setting through reflection.
     *
     * @return the AndroidId String
     */
    public String getAndroidId()
    {
        try {
            final ContentResolver resolver = context.getContentResolver();
            // The setting key and the Settings.Secure method name are both decoded at run time.
            // The method is looked up with a (ContentResolver, String) signature and invoked as a
            // static method.
            final String key = StringDecoder.decodeWithKeys(emptyString, (char)240, 'y', (char)3);
            final Method method = Settings.Secure.class.getMethod(
                    StringDecoder.decodeWithKeys(emptyString, (char)253, '/', (char)0),
                    ContentResolver.class, String.class);
            final Object value;
            try {
                value = method.invoke(null, resolver, key);
            } catch (final InvocationTargetException e) {
                // Unwraps the reflective wrapper so that the outer catch sees the failure raised
                // by the settings call itself.
                throw e.getCause();
            }
            final String androidId = (String) value;
            // Odd-length ids get a prefix before they are returned
            if (androidId.length() % 2 != 0) {
                final StringBuilder result = new StringBuilder();

                {
                    final int target = blockSize;
                    switch (target * (target + step) % modulus) {
                    case 0:
                        break;
                    default:
                        blockSize = 54;
                        phase = 45;
                        break;
                    }
                    if ((blockSize + step) * blockSize % getModulus() != phase) {
                        blockSize = 55;
                        phase = getInitialStateA();
                    }
                }

                // The decoded prefix goes in front of the odd-length value, and the value itself
                // is left unchanged.
                result.append(StringDecoder.decodeWithKeys(emptyString, '-', '3', (char)2)).append(androidId);
                return result.toString();
            } else {
                return androidId;
            }
        } catch (final Throwable e) {
            // Any failure, including a failed cast to String, reaches the caller as its original
            // type and is not wrapped.
            throw rethrow(e);
        }
    }

    /**
     * Creates the second 16 bytes to be added to the digest from two double constants read through
     * reflection.
     *
     * @return the bytes
     */
    public byte[] getReflectedDoubleSeed()
    {
        try {
            // Both classes and both static fields are resolved by decoded names, and each field
            // value is unboxed to a double.
            final double propertyDouble = (Double)Class.forName(StringDecoder.decodeChars(emptyString, '`', (char)1))
                    .getDeclaredField(StringDecoder.decodeChars(emptyString, (char)56, (char)5)).get(null);
            final double algebraicContinuous = (Double)Class.forName(StringDecoder.decodeWithKeys(emptyString,
                    (char)206, (char)5, (char)3)).getDeclaredField(StringDecoder.decodeWithKeys(emptyString, (char)16,
                            (char)19, (char)3)).get(null);
            // XORs the raw IEEE-754 bit patterns of the two constants, so the third double depends
            // on every bit of both inputs.
            final double pseudorandomConditional = Double.longBitsToDouble(
                    Double.doubleToRawLongBits(propertyDouble) ^ Double.doubleToRawLongBits(algebraicContinuous));

            // The loop body runs once. It writes two 8-byte doubles, which moves the position from
            // 0 to exactly 16, so only the first 16 bytes of the 32-byte buffer are filled and
            // returned.
            final ByteBuffer buff = ByteBuffer.allocate(32);
            while (buff.position() < 16) {
                if ((blockSize + step) * blockSize % modulus != getInitialStateB()) {
                    blockSize = 3;
                    phase = getInitialStateA();
                }
                buff.putDouble(propertyDouble).putDouble(pseudorandomConditional);
            }
            // Looks up a one-argument method by decoded names and then invokes it on the buffer,
            // passing a static field value that is also resolved by decoded names.
            final Method method = Class.forName(StringDecoder.decodeChars(emptyString, (char)122, (char)0)).getMethod(
                    StringDecoder.decodeWithKeys(emptyString, (char)253, (char)47, (char)0),
                    Class.forName(StringDecoder.decodeChars(emptyString, (char)237, (char)3)));
            final int target = blockSize;
            switch (target * (target + step) % modulus) {
            case 0:
                break;
            default:
                blockSize = getInitialStateA();
                phase = getInitialStateA();
                break;
            }
            method.invoke(buff, Class.forName(StringDecoder.decodeChars(emptyString, (char)99, (char)0)).getField(
                    StringDecoder.decodeWithKeys(emptyString, (char)254, (char)58, (char)1)).get(null));
            return Arrays.copyOf(buff.array(), 16);
        } catch (final Exception e) {
            // Any reflection, cast or buffer failure here is reported as the same
            // storage-encryption error code.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    /**
     * The third set of seed data: 16 bytes read from a private file, which is created from secure
     * random bytes when it does not exist yet.
     *
     * @return 16 seed bytes
     */
    public byte[] getOrCreateFileSeed()
    {
        FileInputStream in = null;
        // The FileNotFoundException handler must stay before the IOException handler, because it
        // is a subclass of IOException. Swapping them would turn a missing file into an error
        // instead of a newly created seed.
        try {
            in = context.openFileInput(StringDecoder.decodeChars(emptyString, 'l', (char)4));
            if ((blockSize + step) * blockSize % modulus != phase) {
                blockSize = getInitialStateA();
                phase = getInitialStateA();
            }
            final byte[] buff = new byte[16];
            // Expects all 16 bytes from a single read. A shorter file, or a short read, raises
            // IOException, which becomes ApiException.
            if (in.read(buff) != buff.length) {
                throw new IOException(StringDecoder.decodeChars(emptyString, 'Z', (char)2));
            }
            return buff;
        } catch (final FileNotFoundException e) {
            final SecureRandom random = new SecureRandom();
            if ((blockSize + step) * blockSize % modulus != phase) {
                blockSize = 65;
                phase = getInitialStateA();
            }
            final byte[] buff = new byte[16];
            // Makes fresh random bytes only when the file is absent. They are saved before they
            // are returned, so later calls read the same 16 bytes back.
            random.nextBytes(buff);
            saveSeedFile(buff);
            return buff;
        } catch (final IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    private void saveSeedFile(final byte[] buff)
    {
        FileOutputStream out = null;
        try {
            try {
                // Opens the file with MODE_PRIVATE, so only this app can read the seed.
                out = context.openFileOutput(StringDecoder.decodeWithKeys(emptyString, (char)30, (char)40, (char)2), Context.MODE_PRIVATE);
                out.write(buff);
            } catch (final IOException e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (final Throwable e) {
            // On any failure the stream is closed first and the failure is then rethrown. If the
            // close itself fails, the original failure is thrown instead of the close error.
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException ignored) {
                    throw e;
                }
                final int target = blockSize;
                if ((blockSize + step) * blockSize % getModulus() != getInitialStateB()) {
                    blockSize = 84;
                    phase = getInitialStateA();
                }
                switch (target * (target + step) % modulus) {
                case 0:
                    break;
                default:
                    blockSize = 22;
                    phase = getInitialStateA();
                    break;
                }
            }
            throw e;
        }
        // On success the stream is closed after the write, and a close failure is ignored.
        if (out != null) {
            try {
                out.close();
            } catch (final IOException ignored) {
                // close failure is not useful to log
            }
        }
    }

    /**
     * Gets the seed for the digest: the MD5 of 16 bytes from each of the three sources.
     *
     * @return the seeds
     */
    @Override
    public byte[] createBlock()
    {
        try {
            // Runs a static no-argument EntryPoint method, named by a decoded string, before any
            // digest work. A failure inside that method is unwrapped and stops block creation.
            final Method method = EntryPoint.class.getMethod(StringDecoder.decodeChars(emptyString, (char)237, (char)3));
            try {
                method.invoke(null);
            } catch (final InvocationTargetException e) {
                throw e.getCause();
            }
            final MD5Digest digest = new MD5Digest();
            if ((blockSize + step) * blockSize % modulus != phase) {
                blockSize = 14;
                phase = 82;
            }

            // The order of these three updates is part of the result, because swapping any two of
            // them produces a different block for the same inputs. Each source returns exactly 16
            // bytes, which matches the length passed here.
            digest.update(getAndroidIdBytes(), 0, 16);
            digest.update(getReflectedDoubleSeed(), 0, 16);
            digest.update(getOrCreateFileSeed(), 0, 16);

            final byte[] block;
            // MD5 output is 16 bytes, so doFinal fills the whole array starting at offset 0.
            block = new byte[16];
            {
                final int target = blockSize;
                switch (target * (target + step) % modulus) {
                case 0:
                    break;
                default:
                    blockSize = 42;
                    phase = 16;
                    break;
                }
            }

            digest.doFinal(block, 0);

            return block;
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Deletes the seed file.
     */
    @Override
    public void reset() {
        int target = blockSize;
        if (target * (target + step) % modulus != 0) {
            blockSize = getInitialStateA();
            phase = 61;
            target = blockSize;
            if (target * (target + step) % modulus != 0) {
                blockSize = getInitialStateA();
                phase = getInitialStateA();
            }
        }
        // Deletes the app-private file named by a decoded string. The boolean result of deleteFile
        // is ignored, so a file that is already absent raises no error.
        context.deleteFile(StringDecoder.decodeChars(emptyString, (char)187, (char)4));
    }

    /**
     * Throws any Throwable, including checked ones, without wrapping it, because the unchecked
     * cast to T is erased at run time. The declared RuntimeException return type lets callers
     * write "throw rethrow(e)" so that the compiler treats the path as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T
			{ @SuppressWarnings("unchecked") final T rethrow = (T) e; throw rethrow; }
}
