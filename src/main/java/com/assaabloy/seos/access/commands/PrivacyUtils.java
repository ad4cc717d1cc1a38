/*
 * Turns a raw SELECT response into a SelectionResult. The algorithm-info tag supplies the
 * encryption and hash algorithm IDs. If a cryptogram tag is present, the response's MAC is checked
 * with the privacy keys for that encryption algorithm and the cryptogram is decrypted. Otherwise
 * the bytes that follow the algorithm info are used directly. The resulting plaintext is read as
 * an OID object followed by a diversifier object.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.crypto.CryptoUtils;
import com.assaabloy.seos.access.internal.crypto.SecureData;
import com.assaabloy.seos.access.internal.crypto.SecureDataTag;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PrivacyUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PrivacyUtils.class);

  private PrivacyUtils() {

  }

  /**
   * Parses the select response, converting it to useful SELECT result.
   *
   * @param privacyKeys {@link PrivacyKeyset}
   * @param selectResponse Raw selection-response bytes.
   */
  static SelectionResult parseSelectResponse(PrivacyKeyset privacyKeys, byte[] selectResponse) {

    SecureData secureData = SecureData.parseFromBytes(selectResponse);

    SecureDataTag secureAlgorithmInfo = secureData.getDataTag(SecureData.Tags.ALGORITHM_INFO);
    byte[] tmp;
    EncryptionAlgorithm encryptionAlgorithm = null;
    HashAlgorithm hashAlgorithm = null;
    try {
      // Byte 0 is the encryption algorithm ID and byte 1 is the hash algorithm ID. An unknown ID's
      // IllegalArgumentException is rewrapped as SeosException.
      encryptionAlgorithm = EncryptionAlgorithm.fromId(secureAlgorithmInfo.getData()[0]);
      hashAlgorithm = HashAlgorithm.fromId(secureAlgorithmInfo.getData()[1]);
    } catch (IllegalArgumentException e) {
      throw new SeosException(
          "Encryption or hash algorithm not supported: " + e.getMessage(), e);
    }

    SecureDataTag secureCryptogram = secureData.getDataTag(SecureData.Tags.CRYPTOGRAM);
    if (secureCryptogram != null) {
      tmp = decryptAndVerifySecureData(privacyKeys, secureData, encryptionAlgorithm,
          secureCryptogram);
    } else {
      // Without a cryptogram, the response is treated as algorithm info followed by plain data, so
      // the first secureAlgorithmInfo.length() bytes are skipped.
      tmp = Arrays
          .copyOfRange(selectResponse, secureAlgorithmInfo.length(), selectResponse.length);
    }

    // This catches a response carrying nothing beyond the algorithm info, or a cryptogram that
    // decrypts to nothing.
    if (tmp.length == 0) {
      throw new SeosException("Selection failed, no data in response");
    }

    try {
      SeosInputStream fsdp = new SeosInputStream(tmp);
      // The two objects are read in fixed order and cast directly, so the payload must hold an OID
      // first and a diversifier second.
      final SeosObject selectedOid = fsdp.readObject();
      final SeosObject selectedDiversifier = fsdp.readObject();

      LOGGER.debug("Selection results, encryption algorithm: {}, hash algorithm: {}, {}, {}",
          encryptionAlgorithm, hashAlgorithm, selectedOid, selectedDiversifier);

      return new SelectionResult(encryptionAlgorithm, hashAlgorithm, (Oid) selectedOid,
          (Diversifier) selectedDiversifier);
    } catch (IOException e) {
      throw new SeosException("Failed to read selection response", e);
    }
  }

  private static byte[] decryptAndVerifySecureData(PrivacyKeyset privacyKeys, SecureData secureData,
      EncryptionAlgorithm encryptionAlgorithm, SecureDataTag secureCryptogram) {

    byte[] raw = secureCryptogram.getData();

    // The cryptogram is laid out as IV then ciphertext. For example, with a 16-byte block size a
    // 48-byte cryptogram gives a 16-byte IV and 32 bytes of ciphertext.
    byte[] iv = Arrays.copyOf(raw, encryptionAlgorithm.blockSize());
    byte[] getCryptogramPayload = Arrays
        .copyOfRange(raw, encryptionAlgorithm.blockSize(), raw.length);

    SymmetricKeyPair authKeys = privacyKeys.privacyKeys(encryptionAlgorithm);
    // The MAC is computed over the secure data with the MAC tag left out, trimmed to Seos size,
    // and compared with the MAC tag's content. This check runs before any decryption.
    byte[] expectedMac = CryptoUtils.trimMacToSeosSize(
        authKeys.macKey().cmac(secureData.toByteArrayExcludeMac()));
    if (expectedMac != null) {
      CryptoUtils.validateMac(expectedMac, secureData.getDataTag(SecureData.Tags.MAC).getData());
    }

    // Decrypts with the IV taken from the cryptogram itself, unlike the zero IV used in mutual
    // authentication.
    return authKeys.encryptionKey().decrypt(getCryptogramPayload, iv, false);
  }

}
