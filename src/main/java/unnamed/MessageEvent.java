package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import ui.Main;

/**
 * Application event with a single int code, run from soft-key entries, alerts, billing and
 * platform requests. Code 3 closes the popup layers (alert acknowledged, popup cancelled or
 * confirmed); codes 0 and 4 leave the program (sign-in or billing cancelled, terms declined, exit
 * notice accepted, platform request that needs the MIDlet to exit).
 */
public final class MessageEvent extends UiAction {
    private final int code;

    public MessageEvent(int code) {
        this.code = code;
    }

    public void run() {
        switch (code) {
            case 3:
                MainCanvas.getInstance().closePopups();
                break;
            case 0:
            case 4:
                try {
                    Main.instance.destroyApp(true);
                } catch (MIDletStateChangeException e) {
                }
                Main.instance.notifyDestroyed();
                break;
        }
    }
}
