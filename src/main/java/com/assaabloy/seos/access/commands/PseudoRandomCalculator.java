/*
 * Derives the card random and card key from a counter. It CMACs numbered blocks with the MAC key,
 * joins the outputs, and splits the result into two values. CardRandom carries the pair and hands
 * out copies.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

class PseudoRandomCalculator {

  private PseudoRandomCalculator() {
    // utility class
  }

  private static final byte[] SEPARATOR = HexUtils.toBytes("000000000000000000 02 00");
  private static final int PSEUDO_RANDOM_DATA_LENGTH = 22;

  static CardRandom calculateCardRandom(SymmetricKeyPair keyPair, short counter) {
    FluentOutputStream q = new FluentOutputStream();
    byte i = 1;
    // Each block is the counter bytes, SEPARATOR, the short 0x00B0 and the index i. Blocks are
    // added until at least 22 bytes exist. If `cmac` returns 16 bytes, i=1 gives 16 bytes and i=2
    // gives 32, so the loop runs twice.
    while (q.size() < PSEUDO_RANDOM_DATA_LENGTH) {
      byte[] blockM = new FluentOutputStream()
          .write(ByteUtils.shortToByteArray(counter))
          .write(SEPARATOR)
          .write(ByteUtils.shortToByteArray((short) 0xB0))
          .write(i).toByteArray();
      q.write(keyPair.macKey().cmac(blockM));
      i++;
    }
    byte[] qArray = q.toByteArray();
    // R.ICC is the counter bytes followed by the first 6 bytes of the CMAC stream, so the counter
    // is readable from the random itself.
    byte[] randomIcc = new FluentOutputStream()
        .write(ByteUtils.shortToByteArray(counter))
        .write(Arrays.copyOfRange(qArray, 0, 6))
        .toByteArray();
    // K.ICC is the 16 bytes at offsets 6..22. Any stream bytes past 22 are discarded.
    byte[] keyIcc = Arrays.copyOfRange(qArray, 6, 22);
    return new CardRandom(randomIcc, keyIcc);
  }

  static class CardRandom {
    private final byte[] randomIcc;
    private final byte[] keyIcc;

    CardRandom(byte[] randomIcc, byte[] keyIcc) {
      // Copying on the way in and on the way out means callers never share these arrays.
      this.randomIcc = ArrayUtils.copy(randomIcc);
      this.keyIcc = ArrayUtils.copy(keyIcc);
    }

    byte[] randomIcc() {
      return ArrayUtils.copy(randomIcc);
    }

    byte[] keyIcc() {
      return ArrayUtils.copy(keyIcc);
    }
  }

}
