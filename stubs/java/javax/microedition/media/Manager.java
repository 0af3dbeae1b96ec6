/*
 * Stand-in for the MMAPI Manager, placed before MicroEmulator's own on the classpath: the
 * emulator's createPlayer(String) returns null, so the phone has no camera. Here the locator
 * "capture://video" gives a camera (CameraPlayer) whose snapshots are generated pictures; sounds
 * from a stream play through the emulator's own players, as before.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    /** The phone's camera for "capture://video"; the emulator knows no other locator. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CameraPlayer();
        }
        return null;
    }

    /** A sound from a stream: sampled audio or MIDI, played by the emulator's players. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
