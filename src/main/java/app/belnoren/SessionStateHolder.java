package app.belnoren;

/*
 * In-memory ApduChannel that keeps the session state.
 */
public class SessionStateHolder implements ApduChannel {

	/** Last stored session state */
	public ApduExchange state;

	public SessionStateHolder() {
		state = ApduExchange.empty();
	}

	@Override
	public ApduExchange getSession() {
		return state;
	}
	
	@Override
	public boolean transmit(byte[][] files) {
		state = new ApduExchange(files, new byte[] {});
		return true;
	}
	
	@Override
	public void close() {
		state = ApduExchange.empty();
	}

}
