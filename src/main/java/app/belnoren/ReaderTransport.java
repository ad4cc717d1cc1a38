package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysException;

/**
 * Transport towards a reader.
 */
public interface ReaderTransport {
  /**
   * Connects the transport
   *
   * @throws MobileKeysException on failure
   */
  void connect() throws MobileKeysException;

  /**
   * Disconnects the transport
   *
   * @throws MobileKeysException on failure
   */
  void disconnect() throws MobileKeysException;

  /**
   * Subscribe to plain transport
   *
   * @throws MobileKeysException on failure
   */
  void subscribe() throws MobileKeysException;

  /**
   * Transmits data and returns the response
   *
   * @throws MobileKeysException on failure
   */
  byte[] transmit(byte[] data) throws MobileKeysException;

  /**
   * Tells the transport that the reader's services were discovered
   *
   * @throws MobileKeysException on failure
   */
  void servicesDiscovered() throws MobileKeysException;

  /**
   * Waits for a response.
   */
  void awaitResponse() throws MobileKeysException;


  /**
   * Ends the transaction with the reader's result.
   */
  void endTransaction(ReaderResult readerResult) throws MobileKeysException;

  /**
   * Reports an error.
   *
   * @param error error string describing the error
   */
  void reportError(String error);
}
