package app.belnoren;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/**
 * Fragment of a wrapped APDU message.
 * <p>
 * Single instance of a fragment has a variable type, a counter and a variable length body.
 */
public class ProtocolV1Fragment {
  /**
   * The counter shares the header byte with the three type bits, so it must fit in the low five
   * bits (0..31).
   */
  public static final int MAX_COUNTER_VALUE = 31;
  public static final int INITIAL_COUNTER = 1;
  private final FragmentType type;
  private final int counter;
  private final byte[] body;

  /**
   * A constructor of a protocol fragment
   *
   * @param type    A fragment type
   * @param counter A fragment counter of five lowest bits
   * @param body    A fragment body
   */
  public ProtocolV1Fragment(FragmentType type, int counter, byte... body) {
    // Values above 31 would overwrite the type bits in toBytes.
    if (counter > MAX_COUNTER_VALUE) {
      throw new IllegalArgumentException("Counter value must fit into five bits");
    }
    this.type = type;
    this.counter = counter;
    this.body = body;
  }

  /**
   * Checks if the fragment is an Extension type carrying the initial counter.
   *
   * @return result of the check above
   */
  public boolean isExtensionHeader() {
    // An extension header is an EXTENSION fragment whose counter is 1.
    return type == FragmentType.EXTENSION && counter == INITIAL_COUNTER;
  }

  /**
   * Converts fragment to byte array
   *
   * @return byte array of topmost 3 bits of first byte as fragment type with masked lower 5 bits as
   * counter, with body appended.
   */
  public byte[] toBytes() {
    // One header byte followed by the body. An empty body gives a one-byte array.
    byte[] data = new byte[body.length + 1];
    // For example, FINAL with counter 3 gives 0x40 | 0x03 = 0x43.
    data[0] = (byte) (FragmentType.toHeaderByte(type) | (counter & 0xFF));
    System.arraycopy(body, 0, data, 1, body.length);
    return data;
  }

  /**
   * Get the fragment type
   *
   * @return The type of fragment
   */
  public FragmentType getType() {
    return type;
  }

  /**
   * Get the fragment counter
   *
   * @return The counter of a fragment
   */
  public int getCounter() {
    return counter;
  }

  /**
   * Get the fragment body
   *
   * @return a byte array of the body of the fragment
   */
  public byte[] getBody() {
    return ArrayUtils.copy(body);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ProtocolV1Fragment)) return false;

    ProtocolV1Fragment that = (ProtocolV1Fragment) o;

    if (counter != that.counter) return false;
    if (!Arrays.equals(body, that.body)) return false;
    return type == that.type;
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal fragments hash alike.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + counter;
    result = 31 * result + (body != null ? Arrays.hashCode(body) : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ProtocolV1Fragment{" +
            "type=" + type +
            ", counter=" + counter +
            ", body=" + HexUtils.toHex(body) +
            '}';
  }

  /**
   * Fragment types, encoded in the topmost three bits of the header byte
   */
  public enum FragmentType {
    /**
     * Type bits occupy the top three bits of the header byte. INTERMEDIATE is the all-zero
     * pattern.
     */
    INITIAL((byte) 0b10000000),
    INTERMEDIATE((byte) 0),
    FINAL((byte) 0b01000000),
    STAND_ALONE((byte) 0b11000000),
    EXTENSION((byte) 0b11100000);

    private static final byte EXTENSION_HEADER = (byte) 0b11100000;
    private final byte headerBits;

    FragmentType(byte headerBits) {
      this.headerBits = headerBits;
    }

    public static FragmentType fromName(String name) {
      return Enum.valueOf(FragmentType.class, name);
    }

    public static FragmentType fromHeaderByte(byte b) {
      for (FragmentType type : values()) {
        // Clearing the low five bits leaves only the type bits. For example, 0xC5 becomes 0xC0,
        // which is STAND_ALONE. Both sides are sign-extended from byte, so negative patterns still
        // compare equal.
        if (type.headerBits == (b & ~0x1F)) {
          return type;
        }
      }
      // Top-bit patterns with no constant, such as 0x20, 0x60 or 0xA0, are rejected here.
      throw new EnumConstantNotPresentException(FragmentType.class, HexUtils.toHex((byte) (b & ~0x1F)));
    }

    public static byte toHeaderByte(FragmentType type) {
      return type.headerBits;
    }
  }
}
