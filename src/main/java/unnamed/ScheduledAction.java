package unnamed;

import java.util.TimerTask;

/**
 * Timer task that runs one scheduled action of the display manager and clears its slot.
 */
final class ScheduledAction extends TimerTask {
    private final MainCanvas owner;
    private int action;

    public ScheduledAction(MainCanvas owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    /**
     * The action number is also the index of this task's slot in owner.timerTasks.
     */
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.repaintCurrentDisplay();
                break;
            case 1:
                this.owner.repaintEffects();
                break;
            case 2:
                this.owner.closeMenu();
        }

        // Clearing the slot lets the owner schedule the same action again; a task that paint
        // scheduled meanwhile holds the slot and keeps it.
        synchronized (this.owner) {
            if (this.owner.timerTasks[this.action] == this) {
                this.owner.timerTasks[this.action] = null;
            }
        }
    }
}
