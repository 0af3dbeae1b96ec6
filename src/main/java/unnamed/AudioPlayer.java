/*
 * Plays one audio resource on its own thread at the volume level held in the request's loadState,
 * and blocks that thread until the player is closed. The constructor turns a loadState of -2 into
 * a level from the navigator's audio mode. run creates the player, starts it and waits on the
 * lock. closePlayer steps the player down through its states, and the resulting "closed" event in
 * playerUpdate wakes the waiting run and returns the pool slot. replay rewinds a live player, and
 * the transitioning flag keeps an end-of-media event during that restart from closing it.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class AudioPlayer
        implements Runnable, PlayerListener {
    private Player player;
    private final Object lock = new Object();
    private ResourceFile request;
    private VolumeControl volumeControl;
    private boolean transitioning = false;
    private boolean active = false;

    public AudioPlayer(ResourceFile request) {
        // -2 means the level is taken from the current audio mode
        if (request.loadState == -2) {
            // Maps the mode to a VolumeControl level: mode 0 gives 100, mode 1 gives 30, mode 2
            // gives 0 (refused later by shouldStop), and mode 3 gives -1 after waitFor(1000). Any
            // other mode leaves -2, which shouldStop also refuses.
            switch (AppController2.getNavigator().getAudioMode()) {
                case 0:
                    request.loadState = 100;
                    break;
                case 1:
                    request.loadState = 30;
                    break;
                case 2:
                    request.loadState = 0;
                    break;
                case 3:
                    request.loadState = -1;
                    PlaybackPool.getInstance().waitFor(1000);
            }
        }
        this.request = request;
    }

    public final void releasePlayer() {
        closePlayer(this.player);
    }

    public final boolean isActive() {
        return this.active;
    }

    public final ResourceFile getRequest() {
        return this.request;
    }

    /**
     * Does nothing before run has created a player; a level of zero or below ends playback instead
     * of restarting, and any failure closes the player.
     */
    public final void replay() {
        if (this.player != null) {
            try {
                this.transitioning = true;
                if (shouldStop(this.request)) {
                    this.active = false;
                    this.transitioning = false;
                    return;
                }

                this.player.stop();
                // A negative media time rewinds to the start, so start plays the clip again from
                // the beginning.
                this.player.setMediaTime(-1L);
                this.player.start();
            } catch (Exception e) {
                closePlayer(this.player);
                this.active = false;
            }
            this.transitioning = false;
        }
    }

    /**
     * Returns true when playback must not happen. A level of -1 also calls waitFor(1000) before
     * answering, and any other level of zero or below is refused at once; for example loadState 30
     * plays and 0 does not.
     */
    private static boolean shouldStop(ResourceFile file) {
        if (file.loadState == -1) {
            PlaybackPool.getInstance().waitFor(1000);
            return true;
        }
        if (file.loadState <= 0) return true;
        return false;
    }


    public final void playerUpdate(Player source, String event, Object data) {
        // The finished player is closed unless replay is mid-restart, so replay's own stop and
        // start are not cut short.
        if ((event != null) && (event.equals("endOfMedia")) && (this.player != null) && (!this.transitioning)) {
            closePlayer(source);
        }


        // A closed player ends playback: the notify wakes run, which is waiting on this lock, and
        // the pool slot is returned.
        if ((event != null) && (event.equals("closed"))) {
            synchronized (this.lock) {
                this.lock.notify();
            }


            PlaybackPool.getInstance().releaseSlot();
        }
    }

    /**
     * Runs under the lock and steps down in order: a started player (400) is stopped, a prefetched
     * one (300) deallocated, and a realized (200) or unrealized (100) one closed, so a started
     * player goes through all three steps in one call.
     */
    private void closePlayer(Player target) {
        synchronized (this.lock) {
            if (target != null) {

                try {
                    if (target.getState() == 400) {
                        target.stop();
                    }


                    if (target.getState() == 300) {
                        target.deallocate();
                    }


                    if ((target.getState() == 200) ||
                            (target.getState() == 100)) {
                        target.close();
                    }
                } catch (Exception e) {
                    // On failure no "closed" event arrives, so the waiting run is woken and the
                    // slot returned here instead.
                    synchronized (this.lock) {
                        this.lock.notify();
                    }


                    PlaybackPool.getInstance().releaseSlot();
                } finally {
                    this.active = false;
                }
            }
        }
    }

    public final void run() {
        try {
            try {
                synchronized (this.lock) {
                    this.active = true;
                    // A refused level returns the slot without ever creating a player.
                    if (shouldStop(this.request)) {
                        this.active = false;


                        PlaybackPool.getInstance().releaseSlot();
                        return;
                    }


                    this.player = Manager.createPlayer(this.request.getStream(), this.request.label);
                    // Registering this listener is what lets the player's "closed" event end the
                    // wait below.
                    this.player.addPlayerListener(this);
                    Player current = this.player;
                    AudioPlayer self = this;
                    if (current.getState() == 100)
                        current.realize();
                    if (current.getState() == 300) {
                        current.prefetch();
                    }

                    self.volumeControl = ((VolumeControl) ((Controllable) current).getControl("VolumeControl"));

                    // Without a VolumeControl the level is left unset.
                    if (self.volumeControl != null) {
                        self.volumeControl.setLevel(self.request.loadState);
                    }
                    this.player.start();
                    // Wait until the player reports that it was closed
                    try {
                        // wait gives up the lock so closePlayer and playerUpdate can take it; it
                        // returns once a close notifies.
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any failure in setup or start closes the player and returns the slot.
                synchronized (this.lock) {
                    if (this.player != null) {
                        this.player.removePlayerListener(this);
                        this.player.close();
                    }
                    this.active = false;
                    this.player = null;
                }


                PlaybackPool.getInstance().releaseSlot();
            } finally {
                synchronized (this.lock) {
                    this.active = false;
                }
            }
        } catch (Exception e) {
            // Reached only if the cleanup itself throws; it then calls waitFor(1500).
            PlaybackPool.getInstance().waitFor(1500);
        }
    }
}
