package unnamed;

final class WorkerThread extends Thread {

    private final DispatchThread owner;
    private int lastCount;

    WorkerThread(DispatchThread owner){
        this.owner = owner;
        // The count taken at construction is subtracted in the first pass.
        this.lastCount = ImageCache.getLoadCount(DispatchThread.getOwner(this.owner));
    }

    /**
     * Each pass refills the owner's caches around its selected index and subtracts the count seen
     * in the previous pass. The loop stops once the count reaches 0, which happens in the first
     * pass when the count has not changed since construction.
     */
    public final void run() {
        boolean running = true;

        while (running) {
            ImageCache.applyPosition(DispatchThread.getOwner(owner),
                    DispatchThread.getOwner(owner).selectedIndex);


            ImageCache.setLoadCount(DispatchThread.getOwner(owner),
                    ImageCache.getLoadCount(DispatchThread.getOwner(owner)) -
                    lastCount);

            if (0 == ImageCache.getLoadCount(DispatchThread.getOwner(owner))) {
                running = false;
            }
            lastCount = ImageCache.getLoadCount(DispatchThread.getOwner(owner));
        }

        // The owner is always marked closed when the loop ends.
        ImageCache.setOpened(DispatchThread.getOwner(owner), false);
    }

}
