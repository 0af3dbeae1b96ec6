package unnamed;

/**
 * Runs a command by passing its payload to the given handler, or otherwise to the main screen
 * if it listens for commands.
 */
public final class CommandTask extends UiAction {

    private Object payload;
    private Callback handler;

    /** Payloads of the symbol-picker OK and the settings Save commands; receivers compare with equals. */
    public static final Object OK_TOKEN = "SYMBOL_OK";
    public static final Object SAVE_TOKEN = "SAVE";

    public CommandTask(Object payload) {
        this.payload = payload;
    }

    public CommandTask(Object payload, Callback handler) {
        this.payload = payload;
        this.handler = handler;
    }

    public final void run() {
        if (handler != null) {
            handler.onCommand(payload);
        } else {
            // Without a handler, the command goes to the main screen under the menu and popup layers.
            UserInterface sh = MainCanvas.getInstance().getMainScreen();
            if (sh instanceof Callback) {
                ((Callback) sh).onCommand(payload);
            }
        }
    }
}
