/*
 * Coded exception carrying the CORRUPT_ENCRYPTION_KEY error code, with no message.
 */
package app.belnoren;

public class CorruptKeyException extends CodedException {

	public CorruptKeyException() {
      super(ErrorDetails.ErrorCode.CORRUPT_ENCRYPTION_KEY);
   }
}
