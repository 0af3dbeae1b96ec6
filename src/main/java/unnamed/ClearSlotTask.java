/*
 * A TimerTask that runs one ScreenManager action chosen by slot (screen repaint, overlay repaint
 * or dialog dismissal), then clears that slot's entry in owner.alarms.
 */
package unnamed;

import java.util.TimerTask;

final class ClearSlotTask extends TimerTask {
    private int slot;
    private final ScreenManager owner;

    public ClearSlotTask(ScreenManager owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }

    public final void run() {
        switch (slot) {
            case 0:
                owner.requestScreenRepaint();
                break;
            case 1:
                owner.requestOverlayRepaint();
                break;
            case 2:
                owner.dismissDialog();
                break;
        }
        owner.alarms[slot] = null;
    }
}
