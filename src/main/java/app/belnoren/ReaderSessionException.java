/*
 * Signals a reader session failure, handing message and cause to the superclass.
 */
package app.belnoren;

public class ReaderSessionException extends SecureElementException {

    public ReaderSessionException(String message, Exception cause) {
        super(message, cause);
    }


}
