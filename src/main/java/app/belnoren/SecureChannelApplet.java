package app.belnoren;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javacard.framework.Util;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class SecureChannelApplet extends BaseApplet {

  public static void installApplet(final byte[] buffer, short dataOffset, final byte dataLength) {
    new SecureChannelApplet(Util.getShort(buffer, (short) (dataOffset + buffer[dataOffset] + 4)))
      .register(buffer, (short)(dataOffset + 1), buffer[dataOffset]);
  }

  private final static Logger log = LoggerFactory.getLogger(SecureChannelApplet.class);

  private BlockSource delegate;
  private boolean delegating = false;

  public SecureChannelApplet(short instanceId) {
    super(instanceId);
  }

  @SneakyThrows
  public void loadPackageData(StoredState exchange, BlockSource blockSource) {
    // Invoked reflectively by name before the data is loaded
    final Method onInstance = EntryPoint.class.getMethod(StringDecoder.decodeChars("", 'c', '\0'));
    try {
      onInstance.invoke(null, new Object[]{});
    } catch(InvocationTargetException e) {
      throw e.getCause();
    }

    delegate = blockSource;

    if (exchange.hasBlocks()) {
      final byte[][] blocks = exchange.getBlocks();

      storeBytes(blocks[0], (short) 0, (short) 0, (short) 0, (short) blocks[0].length);

      for (int i = 1; i < blocks.length; i++) {
        final byte[] block = blocks[i];
        final short offset = getSlotCount();

        storeBytes(block, (short) 0, offset, (short) 0, (short) blocks[i].length);
        swapOrAddSlot((short) 0, getSlotCount());
      }
    }

    if (exchange.hasPayload()) {
      setKey(exchange.getPayload(), (short) 0);
      delegating = true;
    }
  }

  @Override
  public short exportEncrypted(short slotId, short srcPos, byte[] destBuffer, short destPos, short length) {
    if(delegating) {
      return super.exportEncrypted(slotId, srcPos, destBuffer, destPos, length);
    }

    final byte[] src = new byte[length];
    copyFromSlot(slotId, srcPos, src, (short) 0, length);

    final byte[] encrypted = delegate.encryptBlock(src);
    System.arraycopy(encrypted, 0, destBuffer, destPos, encrypted.length);

    Arrays.fill(encrypted, (byte) 0);

    return (short) (destPos + length);
  }

  @Override
  public void decryptInPlace(short slotId, short srcPos, short length) {
    if(delegating) {
      super.decryptInPlace(slotId, srcPos, length);
      return;
    }

    final byte[] src = new byte[length];
    copyFromSlot(slotId, srcPos, src, (short) 0, length);

    final byte[] decrypted = delegate.decryptBlock(src);
    Arrays.fill(src, (byte) 0);

    copyIntoSlot(decrypted, (short) 0, slotId, srcPos, length);
  }

  @Override
  public void decryptInPlacePadded(short slotId, short srcPos, short length, byte[] workBuffer, short workPos) {
    log.debug(StringDecoder.decodeWithKeys("", (char) 162, (char) 30, (char) 2));
    if(delegating) {
      super.decryptInPlacePadded(slotId, srcPos, length, workBuffer, workPos);
      return;
    }

    decryptInPlace(slotId, srcPos, length);
  }
}
