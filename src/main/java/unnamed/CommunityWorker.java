/*
 * Background shutdown sequence for all communities: it marks the controller as shutting down and,
 * if any are active, starts disconnecting them. It then checks every session's network state every
 * two seconds until none is in state 1 or 2, cancelling client i while its session is in state 2,
 * and finally calls finishShutdown.
 */
package unnamed;

final class CommunityWorker extends Thread {
	CommunityWorker(CommunityController owner) {
		this.owner = owner;
	}

	public final void run() {
		CommunityController.setShuttingDown(owner, true);
		int count = owner.getActiveCount();
		if (count > 0) {
			CommunityController.setDisconnecting(owner, true);
			owner.disconnectAll();
			boolean allDone = false;
			int limit = CommunityController.communityCount;

			// poll until no session is in state 1 or 2 any more
			while (!allDone) {
				allDone = true;

				for (int i = 0; i < limit; i++) {
					ChatSession community = CommunityController.getSession(i);

					switch (community.network.getState()) {
						case 1:
							allDone = false;
							break;

						case 2:
							allDone = false;
							CommunityController.getClients()[i].setCancelled(true);
							break;

						default:
							break;
					}
				}
				if (!allDone) {
					try {
						Thread.sleep(2000L);
					} catch (Exception e) {
					}

				}
			}
		}

		CommunityController.finishShutdown();
	}

	private final CommunityController owner;
}
