/*
 * Receives the virtual keypad's finished text. It destroys the keypad, releases the screen's
 * pending alert if there is one, then commits the text to the owning TextInputScreen. After that
 * it refreshes the parent screen, when there is one, with the last key time, and repaints
 * everything.
 */
package unnamed;

import com.lge.virtualkeypad.VirtualKeypad;
import com.lge.virtualkeypad.VirtualKeypadListener;

final class KeypadListener
implements VirtualKeypadListener {
    private final VirtualKeypad keypad;
    private final TextInputScreen screen;

    KeypadListener(final TextInputScreen screen, final VirtualKeypad keypad) {
        this.screen = screen;
        this.keypad = keypad;
    }

    public final void virtualKeypadCompleted(final String s) {
        this.keypad.destroyKeypad();
        if (this.screen.commandPending) {
            AlertManager.getInstance().release(this.screen.screenId);
            this.screen.commandPending = false;
        }
        this.screen.clearState();
        // clearState runs before the commit so the committed text is not mixed with leftover
        // editing state.
        this.screen.commitText(s, true);
        if (TextInputScreen.getScreen(this.screen) != null) {
            TextInputScreen.getParentScreen(this.screen).refreshState(TextInputScreen.getLastKeyTime(this.screen), 5);
        }
        TextInputScreen.refreshState(this.screen, this.screen.enabled);
        MainCanvas.getInstance().repaintAll();
    }
}
