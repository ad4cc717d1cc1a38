/*
 * Unchecked exception that carries only a message and no wrapped cause.
 */
package app.belnoren;

public class SeosRuntimeException extends RuntimeException {

	public SeosRuntimeException(final String message) {
		super(message);
	}
	
}
