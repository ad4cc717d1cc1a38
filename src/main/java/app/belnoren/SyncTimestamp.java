/*
 * Holds the last server sync time. Passing -1 leaves it unchanged, and the getter returns a copy,
 * or null if no time was set.
 */
package app.belnoren;

import java.util.Date;

public class SyncTimestamp {
	private Date lastServerSyncDate;

	public SyncTimestamp() {
	}

	public void setLastServerSyncTime(long millis) {
		if (millis != -1) {
			this.lastServerSyncDate = new Date(millis);
		}
	}

	public Date getLastServerSyncDate() {
		return this.lastServerSyncDate != null ? new Date(this.lastServerSyncDate.getTime()) : null;
	}
}
