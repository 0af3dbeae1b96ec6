/*
 * Loops while ImageCache.instance is set, sleeping on that object's monitor until the owner's
 * updatePending flag turns true, then clearing the flag and possibly starting a WorkerThread load.
 * The loop returns on interrupt, or when loaderIdle is true after a wait pass; loaderIdle is only
 * checked while no update is pending.
 */
package unnamed;

/**
 * Background dispatcher responsible for loading images.
 */
final class DispatchThread extends Thread {

    private final ImageCache owner;

    DispatchThread(ImageCache owner) {
        this.owner = owner;
    }

    public final void run() {
        while (ImageCache.instance != null) {

            // Wait for image requests
            while (!this.owner.updatePending) {
                synchronized (ImageCache.instance) {
                    try {
                        if (!this.owner.updatePending) {
                            ImageCache.instance.wait();
                        }
                    } catch (InterruptedException exc) {
                        return;
                    }
                }
                if (this.owner.loaderIdle) {
                    return;
                }
            }

            ImageCache.incrementLoads(this.owner);
            this.owner.updatePending = false;

            // A worker starts only when an item is selected, the owner holds items and no load is
            // already marked opened; setting opened first keeps repeated requests from starting a
            // second worker.
            if (this.owner.selectedIndex >= 0 && !ImageCache.isOpened(this.owner) && this.owner.getItemCount() > 0) {
                ImageCache.setOpened(this.owner, true);

                // Dispatch a load worker thread
                WorkerThread thread = new WorkerThread(this);
                thread.start();
            }
        }
    }

    static ImageCache getOwner(DispatchThread sender) {
        return sender.owner;
    }
}
