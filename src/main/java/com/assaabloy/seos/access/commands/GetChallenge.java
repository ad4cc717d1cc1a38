/*
 * Builds the GET CHALLENGE APDU for a symmetric keyset and extracts the card's challenge from the
 * reply. The request carries the keyset's key reference and an authentication template holding
 * only the challenge tag. The response is parsed as the same kind of template, and the bytes under
 * the challenge tag are returned.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

class GetChallenge implements Command<byte[]> {

  private final SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;

  GetChallenge(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset) {
    this.symmetricAuthenticationKeyset = symmetricAuthenticationKeyset;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {

    AuthenticationTemplate authenticationTemplate = new AuthenticationTemplate(
        AuthenticationTemplate.CHALLENGE_TAG);
    return SeosApduFactory.getChallengeCommand(symmetricAuthenticationKeyset.keyReference(),
        authenticationTemplate.toByteArray());
  }

  @Override
  public byte[] parseResponse(byte[] data) {
    AuthenticationTemplate template = AuthenticationTemplate.parse(data);

    // A reply without the challenge tag is rejected rather than returning null or empty bytes.
    if (!(template.containsTag(AuthenticationTemplate.CHALLENGE_TAG))) {
      throw new SeosException(
          "Invalid response, expected challenge tag in the authentication template");
    }

    return template.getContent(AuthenticationTemplate.CHALLENGE_TAG);
  }

  /**
   * The exchange runs in plain APDUs, so no session keys are involved.
   */
  @Override
  public boolean supportsSecureMessaging() { return false; }

  @Override
  public String toString() {
    return "Get Challenge {"
        + "symmetricAuthenticationKeyset=" + HexUtils.toHex(symmetricAuthenticationKeyset.keyReference())
        + '}';
  }
}
