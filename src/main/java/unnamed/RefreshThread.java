/*
 * A worker thread for one account: when the account's community data is in state 2, run signs it
 * out and stores the transaction id returned by signOut on that account's CommunityController.
 */
package unnamed;

final class RefreshThread extends Thread {
	private int accountId;
	private boolean forceRefresh = false;

	private RefreshThread(int id) {
		this.accountId = id;
	}

	RefreshThread(int id, boolean forceRefresh) {
		this(id);
		this.forceRefresh = forceRefresh;
	}

	public final void run() {
		if (AppController2.getCommunityData(accountId).getState() == 2) {

			AppController2.getInstance();
			CommunityController state = AppController2
					.getCommunityState(accountId);
			AppController2.getInstance();
			state.setTransactionId(AppController2.getCommunityData(accountId)
					.signOut());
		}
	}
}
