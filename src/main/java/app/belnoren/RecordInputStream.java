/*
 * Parses records laid out as a length byte, a tag byte and length minus one value bytes into
 * AdvertisementObject instances, one per call.
 */
package app.belnoren;

import java.io.ByteArrayInputStream;

import uuuuuu.AdvertisementObject;

/**
 * Reads length-prefixed, tagged records from a byte array.
 */
public class RecordInputStream extends ByteArrayInputStream {

  public RecordInputStream(byte[] data) {
    super(data);
  }

  public AdvertisementObject readObject() {
    int length = read();
    // A zero length or end of stream (-1) returns null, as does a value cut short.
    if (length <= 0) {
      return null;
    }

    int tag = read();
    byte[] value = new byte[length - 1];

    if (read(value, 0, value.length) < value.length) {
      return null;
    }

    return new AdvertisementObject((byte) tag, value);
  }

}
