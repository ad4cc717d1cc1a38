/*
 * A get-challenge variant that checks the card's challenge against the value expected for the
 * counter before the usual parsing runs. The authentication keys for the selected ADF are resolved
 * once, at construction.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;

class PseudoRandomGetChallenge extends GetChallenge {

  private final short counter;
  private final SymmetricKeyPair authenticationCrypto;

  PseudoRandomGetChallenge(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, short counter, SelectionResult selectionResult) {
    super(symmetricAuthenticationKeyset);
    this.counter = counter;
    this.authenticationCrypto = symmetricAuthenticationKeyset.authenticationKeys(selectionResult);
  }

  @Override
  public byte[] parseResponse(byte[] response) {
    byte[] randomIcc = AuthenticationTemplate.parse(response).getContent(AuthenticationTemplate.CHALLENGE_TAG);
    // The challenge is checked against the counter before `super.parseResponse` runs, and "R.ICC"
    // is passed as the label for the check.
    AuthenticationUtil.verifyRandomIcc(authenticationCrypto, randomIcc, counter, "R.ICC");
    return super.parseResponse(response);
  }

}
