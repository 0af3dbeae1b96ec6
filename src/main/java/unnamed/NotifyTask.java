package unnamed;

import java.util.TimerTask;

/**
 * TimerTask that notifies all threads waiting on the {@link SoundPlayer}'s
 * sounds object.
 */
final class NotifyTask extends TimerTask {

    private final SoundPlayer owner;

    NotifyTask(SoundPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Notify all threads waiting on the sounds object
        synchronized (SoundPlayer.getSounds(owner)) {
            SoundPlayer.getSounds(owner).notifyAll();
        }
    }
}
