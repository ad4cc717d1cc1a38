/*
 * Runs the symmetric mutual-authentication step and turns the card's reply into a SessionCrypto
 * for secure messaging. The constructor copies the card challenge, derives the key pair from the
 * keyset for the given selection, and draws the terminal random (8 bytes) and key material (16
 * bytes). createCommand encrypts and MACs these values. parseResponse checks the reply and
 * combines both sides' randoms and key material into the session.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationResult;
import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

class MutualAuthentication implements Command<SessionCrypto> {

  private final SelectionResult selectionResult;
  private final byte[] randomIcc;
  private final SymmetricKeyPair authenticationKeys;
  private final byte keyReference;
  private final byte[] randomIfd;
  private final byte[] keyIfd;
  private static final int RANDOM_LENGTH = 8;

  MutualAuthentication(SymmetricAuthenticationKeyset keyset, byte[] randomIcc,
      SelectionResult selectionResult, boolean useTestVector) {
    if (keyset == null) {
      throw new SeosException("Mutual authentication requires an authentication key");
    }
    // An empty challenge is refused as well as a null one, since it is later compared against the
    // first bytes of the decrypted reply.
    if (randomIcc == null || randomIcc.length == 0) {
      throw new SeosException("Random ICC must be initialized");
    }
    if (selectionResult == null) {
      throw new SeosException("Mutual authentication requires a selectionResult");
    } else {
      // The copy keeps later changes to the caller's array from altering the value that is sent
      // and later verified.
      this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
      this.selectionResult = selectionResult;
    }
    this.keyReference = keyset.keyReference();
    this.authenticationKeys = keyset.authenticationKeys(selectionResult);
    // These values are fixed for the object's lifetime, so every createCommand call sends the same
    // randoms and key material, and parseResponse verifies against them.
    this.keyIfd = AuthenticationUtil.generateRandomKeyMaterial(useTestVector);
    this.randomIfd = AuthenticationUtil.generateRandom(useTestVector);
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {
    // The selectionResult argument is not used here; the keys derived from the constructor's
    // selection are.
    AuthenticationTemplate mutualAuthenticateData = AuthenticationUtil
        .constructMutualAuthData(authenticationKeys, randomIfd, randomIcc, keyIfd);
    return SeosApduFactory
        .mutualAuthenticationCommand(keyReference, mutualAuthenticateData.toByteArray());
  }

  @Override
  public SessionCrypto parseResponse(byte[] data) {
    // The decrypted reply must begin with the card random, followed by the terminal random. This
    // is the reverse of the order sent in the command. A mismatch or a bad MAC throws
    // SeosException.
    byte[] decryptedData =
        AuthenticationUtil.validateAuthResponse(data, authenticationKeys, randomIcc, randomIfd);

    // Offset 16 skips the two 8-byte randoms. The remaining bytes are the card's key material.
    final byte[] keyFromCard = Arrays
        .copyOfRange(decryptedData, 16, decryptedData.length);
    var authenticationResult = new AuthenticationResult(randomIfd, randomIcc, keyIfd, keyFromCard);
    return CryptoFactory.sessionCrypto(selectionResult.encryptionAlgorithm(),
        selectionResult.hashAlgorithm(), authenticationResult);
  }

  @Override
  public boolean supportsSecureMessaging() { return false; }

  @Override
  public String toString() {
    return "Mutual Authentication {"
        + "authenticationKeyset=" + HexUtils.toHex(keyReference)
        + '}';
  }

  /**
   * Returns copies, so callers cannot alter the values used to verify the reply.
   */
  byte[] getRandomIfd() {
    return Arrays.copyOf(randomIfd, randomIfd.length);
  }

  byte[] getKeyIfd() {
    return Arrays.copyOf(keyIfd, keyIfd.length);
  }
}
