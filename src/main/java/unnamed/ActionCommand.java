/*
 * Carries a payload to whoever should handle it: run() hands it to the callback given at
 * construction, or else to the main screen if that screen is a Callback, and otherwise drops it.
 */
package unnamed;

public final class ActionCommand extends UiAction {
    private Object payload;
    private Callback listener;
    public static final Object OK_TOKEN;
    public static final Object SAVE_TOKEN;

    public ActionCommand(Object payload) {
        this.payload = payload;
    }

    public ActionCommand(Object payload, Callback target) {
        this.payload = payload;
        this.listener = target;
    }

    public final void run() {
        if(this.listener != null) {
            this.listener.onCommand(this.payload);
        } else {
            BaseListScreen screen;
            if((screen = MainCanvas.getInstance().getMainScreen()) instanceof Callback) {
                ((Callback)screen).onCommand(this.payload);
            }
        }

    }

    static {
        OK_TOKEN = "SYMBOL_OK";
        SAVE_TOKEN = "SAVE";
    }
}
