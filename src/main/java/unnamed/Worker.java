package unnamed;

/**
 * <code>Worker</code> defines a thread that runs the work of
 * <code>execute()</code>.
 */
public abstract class Worker extends Thread {

    /**
     * Sleeps the thread without throwing an exception.
     */
    public static void sleep(long delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception ee) {
        }
    }

    /**
     * Subclasses implement this method to perform their work.  This method
     * is called on the worker thread.
     */
    public abstract void execute();

    /**
     * Calls <code>execute()</code>, the entry point for subclass execution on a
     * separate thread.
     */
    public final void run() {
        execute();
    }

}
