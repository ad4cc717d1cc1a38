package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Shared building and checking of mutual authentication cryptograms. Randoms are 8 bytes and key
 * material is 16 bytes.
 */
final class AuthenticationUtil {

  /**
   * The fixed test-vector values are returned whenever useTestVector is true, so every exchange
   * then uses identical data.
   */
  private static final byte[] TEST_VECTOR_KEY_IFD = HexUtils.toBytes("81828384858687888990919293949596");
  private static final byte[] TEST_VECTOR_RANDOM_IFD = HexUtils.toBytes("8181818181818181");

  static final int RANDOM_LENGTH = 8;
  static final int KEY_MATERIAL_LENGTH = 16;

  private AuthenticationUtil() {

  }

  /**
   * Create mutual authentication data.
   *
   * @param authKeys {@link SymmetricKeyPair} including encryption key material and mac key
   * @param randomIfdBytes IFD random byte array
   * @param randomIccBytes ICC random byte array
   * @param keyMaterial key material
   * @return response template containing E(Kenc, RND.IFD + RND.ICC + K.IFD) followed by its MAC
   */
  static AuthenticationTemplate constructMutualAuthData(SymmetricKeyPair authKeys,
      byte[] randomIfdBytes, byte[] randomIccBytes, byte[] keyMaterial) {

    // E(KENC): RND.IFD (8 bytes) + RND.ICC (8 bytes) + K.IFD (16 bytes)
    byte[] mutualAuthenticateDataDecrypted = new FluentOutputStream()
        .write(randomIfdBytes)
        .write(randomIccBytes)
        .write(keyMaterial)
        .toByteArray();

    // use zero vector as Initial Value
    byte[] iv = new byte[authKeys.encryptionAlgorithm().blockSize()]; // default zero
    // The plaintext is RND.IFD + RND.ICC + K.IFD, which is 8 + 8 + 16 = 32 bytes. It is encrypted
    // with a zero IV, and validateAuthResponse uses the same zero IV.
    byte[] encryptedMaterialBytes = authKeys.encryptionKey()
        .encrypt(mutualAuthenticateDataDecrypted, iv, false);

    // CMAC over the encrypted data
    byte[] encryptedKmacArray = CryptoUtils.trimMacToSeosSize(authKeys.macKey().cmac(encryptedMaterialBytes));

    // Ciphertext is followed by the trimmed CMAC. The MAC is computed over the ciphertext, not the
    // plaintext.
    byte[] payload = new FluentOutputStream()
        .write(encryptedMaterialBytes)
        .write(encryptedKmacArray)
        .toByteArray();

    return new AuthenticationTemplate(AuthenticationTemplate.RESPONSE_TAG, payload);
  }

  /**
   * Validate Mutual Authentication response and return decrypted response
   *
   * @param responseBytes mutual authentication response
   * @param authKeys {@link SymmetricKeyPair}
   * @param dataDecryptFirstPart challenge (RND.ICC) sent from the card
   * @param dataDecryptSecondPart challenge (RND.IFD) sent to the card
   * @return the decrypted response data
   * @throws com.assaabloy.seos.access.util.SeosException on failure
   */
  static byte[] validateAuthResponse(byte[] responseBytes, SymmetricKeyPair authKeys,
      byte[] dataDecryptFirstPart, byte[] dataDecryptSecondPart) {

    // The card echoes RND.ICC first and RND.IFD second, the reverse of the request order. Bytes
    // 0-7 are checked against the first argument and bytes 8-15 against the second.
    byte[] decryptedData = validateAuthResponse(responseBytes, authKeys);

    byte[] dataDecryptFirstPartRecreatedRaw = Arrays.copyOfRange(decryptedData, 0, RANDOM_LENGTH);
    verifyArrayEquals(dataDecryptFirstPartRecreatedRaw, dataDecryptFirstPart, "R.ICC");

    byte[] dataDecryptSecondPartRecreatedRaw = Arrays
        .copyOfRange(decryptedData, RANDOM_LENGTH, RANDOM_LENGTH * 2);
    verifyArrayEquals(dataDecryptSecondPartRecreatedRaw, dataDecryptSecondPart, "R.IFD");

    return decryptedData;
  }

  /**
   * Validate Mutual Authentication response and return decrypted response
   *
   * @param responseBytes mutual authentication response
   * @param authKeys {@link SymmetricKeyPair}
   * @param cardCounter counter from the card to be compared against
   * @param dataDecryptSecondPart challenge (RND.IFD) sent to the card
   * @return the decrypted response data
   * @throws com.assaabloy.seos.access.util.SeosException on failure
   * @throws com.assaabloy.seos.access.util.InvalidCounterException on invalid card-counter
   */
  static byte[] validateAuthResponse(byte[] responseBytes, SymmetricKeyPair authKeys,
      short cardCounter, byte[] dataDecryptSecondPart) {

    // In this variant RND.ICC is not compared with a stored value. It is recomputed from the card
    // counter.
    byte[] decryptedData = validateAuthResponse(responseBytes, authKeys);

    byte[] dataDecryptFirstPartRecreatedRaw = Arrays.copyOfRange(decryptedData, 0, RANDOM_LENGTH);

    verifyRandomIcc(authKeys, dataDecryptFirstPartRecreatedRaw, cardCounter, "R.ICC");

    byte[] dataDecryptSecondPartRecreatedRaw = Arrays
        .copyOfRange(decryptedData, RANDOM_LENGTH, RANDOM_LENGTH * 2);
    verifyArrayEquals(dataDecryptSecondPartRecreatedRaw, dataDecryptSecondPart, "R.IFD");

    return decryptedData;
  }

  /**
   * Validate Mutual Authentication response and return decrypted response.
   *
   * @param responseBytes mutual authentication response
   * @param authKeys {@link SymmetricKeyPair}
   * @return the decrypted response data
   * @throws com.assaabloy.seos.access.util.SeosException on failure
   */
  static byte[] validateAuthResponse(byte[] responseBytes, SymmetricKeyPair authKeys) {

    // The template must carry RESPONSE_TAG. Its content must be at least RANDOM_LENGTH bytes,
    // because the last 8 bytes are taken as the MAC.
    AuthenticationTemplate template = AuthenticationTemplate.parse(responseBytes);
    if (!(template.containsTag(AuthenticationTemplate.RESPONSE_TAG))) {
      throw new SeosException(
          "Invalid response, expected response tag in the authentication template");
    }

    final byte[] mutualAuthResponseData = template.getContent(AuthenticationTemplate.RESPONSE_TAG);

    // MAC recreated over the response without Kmac
    byte[] recreatedKmacArray = CryptoUtils.trimMacToSeosSize(authKeys.macKey()
        .cmac(Arrays.copyOf(mutualAuthResponseData, mutualAuthResponseData.length - RANDOM_LENGTH)));
    // last Kmac from response in Mutual Authentication Response
    byte[] response_KmacArray = Arrays
        .copyOfRange(mutualAuthResponseData, mutualAuthResponseData.length - RANDOM_LENGTH,
            mutualAuthResponseData.length);

    // The MAC is checked before decrypting, so data that fails the check is never decrypted. The
    // trimmed MAC size must equal RANDOM_LENGTH for the split above to line up.
    CryptoUtils.validateMac(recreatedKmacArray, response_KmacArray);

    // decrypt response without mac
    byte[] encryptedResponseDataWithoutMac = Arrays
        .copyOf(mutualAuthResponseData, mutualAuthResponseData.length - RANDOM_LENGTH);
    // Zero IV, matching constructMutualAuthData.
    byte[] iv = new byte[authKeys.encryptionAlgorithm().blockSize()];
    return authKeys.encryptionKey()
        .decrypt(encryptedResponseDataWithoutMac, iv, false);
  }

  static byte[] generateRandom(boolean useTestVector) {
    return randomBytes(useTestVector, TEST_VECTOR_RANDOM_IFD, RANDOM_LENGTH);
  }

  static byte[] generateRandomKeyMaterial(boolean useTestVector) {
    return randomBytes(useTestVector, TEST_VECTOR_KEY_IFD, KEY_MATERIAL_LENGTH);
  }

  /**
   * Check if a challenge-array is valid
   *
   * @param authKeys {@link SymmetricKeyPair}
   * @param receivedRandomIcc challenge from card
   * @param cardCounter counter from card
   * @param chapName attribute name
   * @throws com.assaabloy.seos.access.util.InvalidCounterException on invalid card-counter
   * @throws com.assaabloy.seos.access.util.SeosException on failure
   */
  static void verifyRandomIcc(SymmetricKeyPair authKeys, byte[] receivedRandomIcc,
      short cardCounter,
      String chapName) {

    // The expected card random is derived from the keys and the counter the caller believes the
    // card holds.
    byte[] expectedRandomIcc = PseudoRandomCalculator
        .calculateCardRandom(authKeys, cardCounter).randomIcc();

    if (!Arrays.equals(receivedRandomIcc, expectedRandomIcc)) {

      // On a mismatch, the first two bytes of the received random are read big-endian as a
      // counter, for example 0x00 0x05 gives 5. If recomputing from that counter reproduces the
      // received random, the card used a different counter.
      if (Arrays.equals(receivedRandomIcc,
          PseudoRandomCalculator
              .calculateCardRandom(authKeys, ByteBuffer.wrap(receivedRandomIcc).getShort())
              .randomIcc())) {
        // The counter the card actually used is reported, so the caller can tell a counter
        // mismatch from bad cryptogram data.
        throw new InvalidCounterException(ByteBuffer.wrap(receivedRandomIcc).getShort());
      } else {
        throw new SeosException("Cryptogram data validation failed: " + chapName);
      }
    }
  }

  private static byte[] randomBytes(boolean useTestVector, byte[] testVector, int length) {
    if (useTestVector) {
      // Copied so callers cannot alter the shared constant.
      return ArrayUtils.copy(testVector);
    }

    var randomBytes = new byte[length];
    // A new SecureRandom on every call; the bytes are never stored here.
    new SecureRandom().nextBytes(randomBytes);

    return randomBytes;
  }

  private static void verifyArrayEquals(byte[] responseData, byte[] randomBytes, String field) {
    if (!Arrays.equals(responseData, randomBytes)) {
      throw new SeosException("Cryptogram data validation failed: " + field);
    }
  }

}
