/*
 * Thread that, when started, runs its EventHub delegate's pending work.
 */
package unnamed;

final class NotifierThread extends Thread {
    private final EventHub hub;

    NotifierThread(EventHub hub) {
        this.hub = hub;
    }

    public final void run() {
        EventHub.getDelegate(hub).runPending();
    }
}
