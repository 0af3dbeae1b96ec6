package unnamed;

/**
 * Thread that repeatedly runs the image cache update until the cache's
 * revision count drops to zero, then clears the cache's busy flag.
 */
final class CountdownThread extends Thread {

    /** The revision count seen after the previous pass. */
    private int previousValue;

    private final GcWorker owner;

    CountdownThread(GcWorker owner) {
        this.owner = owner;
        this.previousValue = ImageCache.getRevision(GcWorker.getQueue(this.owner));
    }

    @Override
    public final void run() {
        boolean running = true;
        while (running) {
            // One update pass
            ImageCache.runCacheUpdate(GcWorker.getQueue(this.owner),
                    GcWorker.getQueue(this.owner).currentIndex);

            // Subtract the previously seen revision count; stop once it reaches zero
            ImageCache.setRevision(GcWorker.getQueue(this.owner), ImageCache.getRevision(GcWorker.getQueue(this.owner)) - this.previousValue);
            if (0 == ImageCache.getRevision(GcWorker.getQueue(this.owner))) {
                running = false;
            }
            this.previousValue = ImageCache.getRevision(GcWorker.getQueue(this.owner));
        }
        ImageCache.setBusy(GcWorker.getQueue(this.owner), false);
    }
}
