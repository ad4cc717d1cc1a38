package app.belnoren;

/*
 * In-memory StateStore that keeps the session state.
 */
public class SessionStateHolder implements StateStore {

	/** Last stored session state */
	public StoredState state;

	public SessionStateHolder() {
		state = StoredState.empty();
	}

	@Override
	public StoredState loadState() {
		return state;
	}
	
	@Override
	public boolean saveState(byte[][] files) {
		state = new StoredState(files, new byte[] {});
		return true;
	}
	
	@Override
	public void clearState() {
		state = StoredState.empty();
	}

}
