/*
 * Carries a payload and, when run, passes it to the callback given at construction or, if there is
 * none, to the main screen when that screen is a Callback; otherwise the payload goes nowhere.
 */
package unnamed;

public final class ItemCommand extends AsyncAction {
    private Object payload;
    private Callback listener;

    public ItemCommand(Object obj) {
        super(false);
        this.payload = obj;
    }

    public ItemCommand(Object obj, Callback callback) {
        super(false);
        this.payload = obj;
        this.listener = callback;
    }

    @Override
    public final void run() {
        Callback callback = this.listener;
        if (callback != null) {
            callback.onResult(this.payload);
            return;
        }
        BaseScreen mainScreen = ScreenManager.getInstance().getMainScreen();
        if (mainScreen instanceof Callback) {
            ((Callback) mainScreen).onResult(this.payload);
        }
    }
}
