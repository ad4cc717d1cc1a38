package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

/**
 * Seos Applet selection commands and authentication .
 */
public final class SelectionCommands {

  private SelectionCommands() {
  }

  /**
   * Selects the Seos applet by its AID.
   *
   * @see SelectSeosAID
   */
  public static Command<Void> selectSeosByAID() {
    return new SelectSeosAID();
  }

  /**
   * Selects the Global Directory File (GDF).
   *
   * @see SelectGdf
   */
  public static Command<Void> selectGdf() {
    return new SelectGdf();
  }

  /**
   * Selects the Global Directory File (GDF) using Privacy.
   *
   * @see SelectGdfWithPrivacy
   */
  public static Command<SelectionResult> selectGdfWithPrivacy(PrivacyKeyset keyset) {
    return new SelectGdfWithPrivacy(keyset);
  }

  /**
   * Selects an application by the specified sequence of OIDs using Privacy.
   *
   * @see SelectAdfWithPrivacy
   */
  public static Command<SelectionResult> selectAdfWithPrivacy(PrivacyKeyset keyset, Oid oid, Oid... oids) {
    return new SelectAdfWithPrivacy(keyset, oid, oids);
  }

  /**
   * Admin variant of {@link #selectAdfWithPrivacy(PrivacyKeyset, Oid, Oid...)}.
   *
   * @see AdminSelectAdfWithPrivacy
   */
  public static Command<SelectionResult> extendedSelectAdfWithPrivacy(PrivacyKeyset keyset, Oid oid, Oid... oids) {
    return new AdminSelectAdfWithPrivacy(keyset, oid, oids);
  }

  /**
   * This command is the first command of the mutual-authentication protocol.
   *
   * @see GetChallenge
   */
  public static Command<byte[]> generalAuthenticateGetChallenge(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset) {
    return new GetChallenge(symmetricAuthenticationKeyset);
  }

  /**
   * This is the variant of the {@link #generalAuthenticateGetChallenge(SymmetricAuthenticationKeyset)} where the
   * R.ICC is derived from the counter and verified against it.
   *
   * @see PseudoRandomGetChallenge
   */
  public static Command<byte[]> generalAuthenticatePseudoRandomGetChallenge(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, short counterValue, SelectionResult selectionResult) {
    return new PseudoRandomGetChallenge(symmetricAuthenticationKeyset, counterValue, selectionResult);
  }

  /**
   * The Mutual Authentication command handles the final step of the mutual authentication protocol.
   * Its response is used to create the session crypto.
   *
   * @see MutualAuthentication
   */
  public static Command<SessionCrypto> generalAuthenticateMutualAuthentication(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, byte[] randomIcc, SelectionResult selectionResult, boolean useTestVector) {
    return new MutualAuthentication(symmetricAuthenticationKeyset, randomIcc, selectionResult, useTestVector);
  }

  /**
   * Mutual authentication where the R.ICC is calculated from the counter instead of being received
   * from the card.
   *
   * @see PseudoRandomAuthentication
   */
  public static Command<SessionCrypto> generalAuthenticatePseudoRandomAuthentication(SymmetricAuthenticationKeyset symmetricAuthenticationKeyset, int counterValue, SelectionResult selectionResult, boolean useTestVector) {
    return new PseudoRandomAuthentication(symmetricAuthenticationKeyset, counterValue, selectionResult, useTestVector);
  }
}
