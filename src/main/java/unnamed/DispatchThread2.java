/*
 * Thread that, when run, makes its ChannelRegistry's notifier poll the channels.
 */
package unnamed;

final class DispatchThread2 extends Thread {
	
	private final ChannelRegistry registry;
	
	DispatchThread2(ChannelRegistry in) {
		this.registry = in;
	}
	
	public final void run() {
		ChannelRegistry.getNotifier(registry).pollChannels();
	}
}
