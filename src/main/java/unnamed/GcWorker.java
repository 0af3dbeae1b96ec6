package unnamed;

/**
 * Garbage collection worker.
 */
final class GcWorker extends Thread {
    /** Queue of images to cache. */
    private final ImageCache queue;

    /**
     * Creates a garbage collection worker.
     *
     * @param queue the queue of images to cache
     */
    GcWorker(final ImageCache queue) {
        this.queue = queue;
    }

    /** Runs the garbage collection worker. */
    public final void run() {
        while (ImageCache.instance != null) {
            while (!queue.loading) {
                synchronized (ImageCache.instance) {
                    try {
                        if (!queue.loading) {
                            ImageCache.instance.wait();
                        }
                    } catch (InterruptedException e) {
                        Runtime.getRuntime().gc();
                        return;
                    }
                }
                if (queue.ready) {
                    Runtime.getRuntime().gc();
                    return;
                }
            }
            ImageCache.nextRevision(queue);
            queue.loading = false;
            if (queue.currentIndex >= 0 && !ImageCache.isBusy(queue)
                    && queue.getSize() > 0) {
                ImageCache.setBusy(queue, true);
                new CountdownThread(this).start();
            }
        }
    }

    /** Returns the queue of the given worker. */
    static ImageCache getQueue(final GcWorker worker) {
        return worker.queue;
    }
}
