package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.auth.AsymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;

/**
 * Container class for {@link Command} implementations of types of Authenticated Key Exchange
 * protocols. Includes AKE between card and terminal without terminal-privacy, with
 * terminal-privacy and with reverse terminal-privacy.
 */
public class AuthenticatedKeyExchangeCommands {

  /**
   * Container class for Authenticated Key Exchange {@link Command}s in terminal-privacy-mode.
   */
  public static class TerminalPrivacy {

    /**
     * Create a command for ephemeral key exchange between terminal and card when card supports
     * terminal-privacy mode for asymmetric authentication
     *
     * @param keyset {@link AsymmetricAuthenticationKeyset}
     * @param useTestVector use test vector (for testing purposes)
     * @return A command that returns an ephemeral key from the terminal
     */
    public static Command<byte[]> ephemeralExchange(AsymmetricAuthenticationKeyset keyset,
        boolean useTestVector) {
      // Each call returns a new command; the test-vector flag is passed through unchanged. This
      // step yields the terminal's ephemeral key and must run before certificateExchange.
      return new AkeWithPrivacyEphemeralExchange(keyset, useTestVector);
    }

    /**
     * Create a command for certificate-exchange between terminal and card.
     *
     * @param keyset {@link AsymmetricAuthenticationKeyset}
     * @param useTestVector use test vector (for testing purposes)
     * @param signature the signature
     * @return a command that returns a SessionCrypto object for secure messaging with the card.
     */
    public static Command<SessionCrypto> certificateExchange(
        AsymmetricAuthenticationKeyset keyset, boolean useTestVector, byte[] signature) {
      // Final step of the terminal-privacy exchange. The signature is produced outside this class
      // and passed in. The result is the only output used for secure messaging.
      return new AkeWithPrivacyCertificateExchange(keyset, useTestVector, signature);
    }
  }

  /**
   * Container class for Authenticated Key Exchange {@link Command}s in reverse terminal-privacy
   * mode.
   */
  public static class ReverseTerminalPrivacy {

    /**
     * Create a command for terminal-ephemeral-key-exchange to start the key exchange between
     * terminal and card when card supports reverse terminal-privacy mode.
     *
     * @param selectedKeyReference the key reference from the select command
     * @param useTestVector use test vector (for testing purposes)
     * @return a command that returns an ephemeral-key-object that should be sent to card via {@link
     * AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy#cardEphemeralExchangeForward(byte[],
     * KeyNumber, boolean)} to complete the ephemeral-exchange.
     */
    public static Command<byte[]> terminalEphemeralExchangeRequest(KeyNumber selectedKeyReference,
        boolean useTestVector) {
      // First of five steps in reverse terminal-privacy mode. The required order is
      // terminalEphemeralExchangeRequest, cardEphemeralExchangeForward,
      // terminalCertificateExchangeRequest, cardCertificateExchangeForward, then
      // terminalSessionCryptoRequest. Each step's output is the next step's input.
      return new AkeInTerminalModeEphemeralExchangeToTerminal(selectedKeyReference, useTestVector);
    }

    /**
     * Create a command for card-ephemeral-key-exchange to exchange the ephemeral keys between
     * terminal and card.
     *
     * @param keyObject the keyObject received from
     * {@link AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy#terminalEphemeralExchangeRequest(KeyNumber,
     * boolean)}.
     * @param selectedKeyReference key reference used during select
     * @param useTestVector use test vector (for testing purposes)
     * @return a command that returns an ephemeral key object that should be used when calling
     * {@link AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy#terminalCertificateExchangeRequest(byte[],
     * KeyNumber, boolean)}.
     */
    public static Command<byte[]> cardEphemeralExchangeForward(byte[] keyObject,
        KeyNumber selectedKeyReference, boolean useTestVector) {
      // Passes on the key object from the previous step unchanged. The first two steps use the key
      // reference from select; the later steps use the privacy key reference instead.
      return new AkeInTerminalModeEphemeralExchangeToCard(keyObject, selectedKeyReference,
          useTestVector);
    }

    /**
     * Create a command for terminal-certificate-signature-exchange between terminal and card.
     *
     * @param signature the signature
     * @param privacyKeyReference privacy key reference
     * @param useTestVector use test vector (for testing purposes)
     * @return a command that returns the response from the terminal
     */
    public static Command<byte[]> terminalCertificateExchangeRequest(byte[] signature,
        KeyNumber privacyKeyReference, boolean useTestVector) {
      // Takes a signature rather than the previous step's byte output.
      return new AkeInTerminalModeCertificateExchangeToTerminal(signature, privacyKeyReference,
          useTestVector);
    }

    /**
     * Create a command for card-certificate-signature-exchange between terminal and card.
     *
     * @param responseSignature the responseSignature
     * @param privacyKeyReference privacy key reference
     * @param useTestVector use test vector (for testing purposes)
     * @return a command that returns an object that should be used in
     * {@link AuthenticatedKeyExchangeCommands.ReverseTerminalPrivacy#terminalSessionCryptoRequest(byte[],
     * KeyNumber, boolean)}
     */
    public static Command<byte[]> cardCertificateExchangeForward(byte[] responseSignature,
        KeyNumber privacyKeyReference, boolean useTestVector) {
      // Its byte output becomes the sessionRequestObject of terminalSessionCryptoRequest.
      return new AkeInTerminalModeCertificateExchangeToCard(responseSignature, privacyKeyReference,
          useTestVector);
    }

    /**
     * Create a command to complete the AKE between terminal and card and create a SessionCrypto
     * object that is used for secure messaging with the card
     *
     * @param sessionRequestObject the session request object
     * @param privacyKeyReference privacy key reference
     * @param useTestVector use test vector (for testing purposes)
     * @return the SessionCrypto object for the secure channel with the card
     */
    public static Command<SessionCrypto> terminalSessionCryptoRequest(byte[] sessionRequestObject,
        KeyNumber privacyKeyReference, boolean useTestVector) {
      // Last step and the only one in this mode that yields a SessionCrypto.
      return new AkeInTerminalModeSessionCrypto(sessionRequestObject, privacyKeyReference,
          useTestVector);
    }
  }

  /**
   * Container for the AKE command that establishes a secure connection with the card and creates a
   * SessionCrypto object for secure messaging, for cards that do not use terminal-privacy (or
   * reverse terminal-privacy).
   */
  public static class NoTerminalPrivacy {

    /**
     * Create a command for AKE between terminal and card.
     *
     * @param keyset {@link AsymmetricAuthenticationKeyset}
     * @param useTestVector use test vector (for testing purposes)
     * @return a command that returns a SessionCrypto object for secure messaging with the card
     */
    public static Command<SessionCrypto> command(AsymmetricAuthenticationKeyset keyset,
        boolean useTestVector) {
      // Single-step exchange for cards without either privacy mode.
      return new AkeCommand(keyset, useTestVector);
    }
  }
}
