package unnamed;

/**
 * The <code>AsyncAction</code> class is the base for actions
 * that run either on a new thread or on the caller's thread.
 */
public abstract class AsyncAction implements Runnable {

    /**
     * Flag to set asynchronous processing
     */
    private boolean async = false;

    public AsyncAction(boolean async) {
        this.async = async;
    }

    /**
     * Runs the action, on a new thread when asynchronous
     */
    public final void execute() {
        if (async) {
            (new Thread(this)).start();
        } else {
            run();
        }
    }

    /**
     * Static method to dispatch an action to a thread.
     * returns true if the action is non-null
     *
     * @param instance The instance of the action to run
     */
    public static boolean dispatchAction(AsyncAction instance) {
        if (instance != null) {
            Logger.log("ACTION: " + instance.toString(), 2); //$NON-NLS-1$
            instance.execute();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Method that should be implemented and contain
     * the actual action code.
     */
    public abstract void run();

}
