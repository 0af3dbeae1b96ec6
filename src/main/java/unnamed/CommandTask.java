package unnamed;

/**
 * Runs a command by passing its payload to the given handler, or otherwise to the current screen
 * if it listens for commands.
 */
public final class CommandTask extends Action {

    private Object payload;
    private CommandListener2 handler;

    public CommandTask(Object payload) {
        this.payload = payload;
    }

    public CommandTask(Object payload, CommandListener2 handler) {
        this.payload = payload;
        this.handler = handler;
    }

    public final void run() {
        if (handler != null) {
            handler.onCommand(payload);
        } else {
            // Without a handler, a current screen that is not a CommandListener2 means the command
            // is dropped.
            Screen sh = AppController.getInstance().getCurrentScreen();
            if (sh instanceof CommandListener2) {
                ((CommandListener2) sh).onCommand(payload);
            }
        }
    }
}
