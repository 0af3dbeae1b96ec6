/*
 * Stand-in for a handset maker's on-screen keypad, which the emulator lacks: the keypad is a plain
 * TextBox with an OK command that hands the text to the listener.
 */
package com.lge.virtualkeypad;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

public class VirtualKeypad implements CommandListener {
    private final TextBox box;
    private final Command ok = new Command("OK", Command.OK, 1);
    private VirtualKeypadListener listener;
    private Displayable previous;

    public VirtualKeypad(String title, String text, int maxLength, int flags) {
        box = new TextBox(title, null, Math.max(1, maxLength), TextField.ANY);
        if (text != null && text.length() <= box.getMaxSize()) {
            box.setString(text);
        }
        box.addCommand(ok);
        box.setCommandListener(this);
    }

    public void setVirtualKeypadListener(VirtualKeypadListener listener) {
        this.listener = listener;
    }

    public void invokeKeypad() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        previous = display.getCurrent();
        display.setCurrent(box);
    }

    public void destroyKeypad() {
        if (previous != null) {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(previous);
            previous = null;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok && listener != null) {
            listener.virtualKeypadCompleted(box.getString());
        }
    }
}
