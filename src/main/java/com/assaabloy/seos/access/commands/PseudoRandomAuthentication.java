/*
 * Runs the mutual-authentication step in which the card's random and key (R.ICC, K.ICC) are
 * computed from a counter instead of being received from the card. The constructor takes the
 * authentication key pair for the selected ADF from the keyset, gets the IFD random and key
 * material from AuthenticationUtil (passing `useTestVector` through), and computes the card values
 * with PseudoRandomCalculator. `createCommand` packs all four values into a mutual-authentication
 * template. `parseResponse` checks the reply against the counter and the IFD random, then builds
 * session crypto from the same four values. `initIfdRandomsFromApduCommand` replaces the IFD
 * values, so it must run before `createCommand` and `parseResponse` for them to use its values.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.AuthenticationResult;
import com.assaabloy.seos.access.internal.crypto.CryptoFactory;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

import java.util.Arrays;

public class PseudoRandomAuthentication implements Command<SessionCrypto> {

  private final SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;
  private final short counter;
  private final SelectionResult selectionResult;

  private final SymmetricKeyPair authenticationKeys;

  private byte[] keyIfd;
  private byte[] keyIcc;
  private byte[] randomIfd;
  private byte[] randomIcc;

  PseudoRandomAuthentication(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, int counter, SelectionResult selectionResult, boolean useTestVector) {

    // The counter arrives as an int but is stored as a short. This check rejects a value such as
    // 40000, which the cast below would otherwise wrap silently to -25536.
    if (counter > Short.MAX_VALUE || counter < Short.MIN_VALUE) {
      throw new IllegalArgumentException("Counter must be a short value");
    }

    this.symmetricAuthenticationKeyset = symmetricAuthenticationKeyset;
    this.counter = (short) counter;
    this.selectionResult = selectionResult;

    authenticationKeys = symmetricAuthenticationKeyset.authenticationKeys(selectionResult);

    keyIfd = AuthenticationUtil.generateRandomKeyMaterial(useTestVector);
    randomIfd = AuthenticationUtil.generateRandom(useTestVector);
    // The card values depend only on the key pair and the counter, so the same inputs always give
    // the same R.ICC and K.ICC.
    PseudoRandomCalculator.CardRandom cardRandom = PseudoRandomCalculator.calculateCardRandom(authenticationKeys, this.counter);
    keyIcc = cardRandom.keyIcc();
    randomIcc = cardRandom.randomIcc();
  }

  public void initIfdRandomsFromApduCommand(ApduCommand apduCommand) {
    byte[] request = AuthenticationTemplate.parse(apduCommand.getData()).getContent(AuthenticationTemplate.RESPONSE_TAG);

    // The trailing 8 bytes are the MAC; the decrypted data holds R.IFD at 0..8 and K.IFD at 16..32
    byte[] encrypted = Arrays.copyOf(request, request.length - 8);
    // Decrypts with an all-zero IV whose length is the algorithm's block size, for example 16
    // bytes for a 16-byte block.
    byte[] decrypted = authenticationKeys.encryptionKey().decrypt(encrypted, new byte[authenticationKeys.encryptionAlgorithm().blockSize()], false);
    // Overwrites the values made in the constructor, so later `createCommand` and `parseResponse`
    // use the IFD values taken from this command. Bytes 8..16 of the plaintext are not read.
    randomIfd = Arrays.copyOfRange(decrypted, 0, 8);
    keyIfd = Arrays.copyOfRange(decrypted, 16, 32);
  }

  @Override
  public boolean supportsSecureMessaging() {
    return false;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectResponse) {
    AuthenticationTemplate template = AuthenticationUtil.constructMutualAuthData(authenticationKeys, randomIfd, randomIcc, keyIfd);

    return SeosApduFactory.mutualAuthenticationCommand(symmetricAuthenticationKeyset.keyReference(), template.toByteArray());
  }

  @Override
  public SessionCrypto parseResponse(byte[] data){

    // A null response skips validation entirely, and session crypto is still built from the values
    // held here.
    if (data != null) {
      AuthenticationUtil.validateAuthResponse(data, authenticationKeys, counter, randomIfd);
    }

    final AuthenticationResult authenticationResult = new AuthenticationResult(randomIfd, randomIcc, keyIfd, keyIcc);
    return CryptoFactory.sessionCrypto(selectionResult.encryptionAlgorithm(), selectionResult.hashAlgorithm(), authenticationResult);
  }

  /**
   * Returns copies, so callers cannot change the held card key or random.
   */
  byte[] getKeyIcc() {
    return ArrayUtils.copy(keyIcc);
  }

  byte[] getRandomIcc() {
    return ArrayUtils.copy(randomIcc);
  }

}
