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
        final short offset = getLength();

        storeBytes(block, (short) 0, offset, (short) 0, (short) blocks[i].length);
        setFlags((short) 0, getLength());
      }
    }

    if (exchange.hasPayload()) {
      setKey(exchange.getPayload(), (short) 0);
      delegating = true;
    }
  }

  @Override
  public short exchangeData(short srcOffset, short srcLength, byte[] dstBuffer, short dstOffset, short dstMaxLength) {
    if(delegating) {
      return super.exchangeData(srcOffset, srcLength, dstBuffer, dstOffset, dstMaxLength);
    }

    final byte[] src = new byte[dstMaxLength];
    writeBytes(srcOffset, srcLength, src, (short) 0, dstMaxLength);

    final byte[] encrypted = delegate.encryptBlock(src);
    System.arraycopy(encrypted, 0, dstBuffer, dstOffset, encrypted.length);

    Arrays.fill(encrypted, (byte) 0);

    return (short) (dstOffset + dstMaxLength);
  }

  @Override
  public void sendCommand(short srcOffset, short srcLength, short apduStatus) {
    if(delegating) {
      super.sendCommand(srcOffset, srcLength, apduStatus);
      return;
    }

    final byte[] src = new byte[apduStatus];
    writeBytes(srcOffset, srcLength, src, (short) 0, apduStatus);

    final byte[] decrypted = delegate.decryptBlock(src);
    Arrays.fill(src, (byte) 0);

    readBytes(decrypted, (short) 0, srcOffset, srcLength, apduStatus);
  }

  @Override
  public void sendPayload(short srcOffset, short srcLength, short apduStatus, byte[] outBuffer, short outOffset) {
    log.debug(StringDecoder.decodeWithKeys("", (char) 162, (char) 30, (char) 2));
    if(delegating) {
      super.sendPayload(srcOffset, srcLength, apduStatus, outBuffer, outOffset);
      return;
    }

    sendCommand(srcOffset, srcLength, apduStatus);
  }
}
