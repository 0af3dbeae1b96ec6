/*
 * Abstract key-driven text entry widget: subclasses hold the characters and paint them, while this
 * class routes keys and the VirtualKeypad round trip. canSelect sends digit keys to handleChar,
 * delete to deleteChar, left and right to moveCursor, hash to cycleMode, select to toggling the
 * active state or sending, and up and down to handleArrow. When T9 is active, an input key opens
 * the VirtualKeypad through openKeypad, which reserves the alert slot and pauses idle checks.
 * commandAction and finishCommand later release and resume both. The static keypadActive,
 * nativeStarted and autoStartNative flags are shared by every instance, and markInitialized
 * switches the first two on together.
 */
package unnamed;

import com.lge.virtualkeypad.VirtualKeypad;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public abstract class TextInputScreen extends Widget implements AccessChecker, CommandListener,
                     Callback {
    protected static final int cursorBlinkDelay;
    protected StringBuffer text;
    protected boolean active;
    protected boolean predictiveEnabled;
    private int flags;
    int lastAction;
    protected KeyMap[] modes;
    protected int modeIndex;
    protected int inputFlags;
    int[] keyCounts;
    protected boolean pendingPress;
    protected long lastKeyTime;
    protected Command okCommand;
    private Command backCommand;
    private Command sendCommand;
    private static boolean keypadActive;
    private boolean t9ConversationOnly;
    private boolean switchOnMultiLine;
    private boolean focused2;
    protected int maxLength;
    protected int screenId;
    protected boolean cyclic;
    private boolean hasSpecialFlag;
    protected boolean editable;
    protected int keyCode;
    private boolean keypadOpen;
    private boolean modeNull;
    protected boolean commandPending;
    private static boolean autoStartNative;
    private boolean passLastKey;
    private String keypadTitle;
    protected boolean enabled;
    private static boolean nativeStarted;

    static {
        // Defaults are 500 for the blink delay and false for autoStartNative; keypadActive and
        // nativeStarted stay false until markInitialized.
        cursorBlinkDelay = ConfigManager.getInstance().getInt("cursorBlinkDelay", 500);
        TextInputScreen.autoStartNative = ConfigManager.getInstance().getBoolean("autoStartNative", false);
        TextInputScreen.keypadActive = false;
        TextInputScreen.nativeStarted = false;
    }

    /**
     * Bit 0x10000 of n makes the field multi-line and adds InputConfig.fixedPointScale to the
     * flags handed to VirtualKeypad; bit 0x20000 turns predictive input off. For example, n =
     * 0x30000 gives a multi-line, non-predictive field.
     */
    protected TextInputScreen(final String keypadTitle, final int n, int flags, final KeyMap[] array) {
        this.backCommand = new Command("Back", 2, 2);
        // True only for a T9TextField built before markInitialized while T9InConversationOnly is
        // on (the default); such a field gets neither the predictive slot nor the UPPER fallback
        // below.
        this.t9ConversationOnly = (!TextInputScreen.nativeStarted && this instanceof T9TextField && ConfigManager.getInstance().getBoolean("T9InConversationOnly", true));
        this.switchOnMultiLine = (this instanceof MultiLineTextField && ConfigManager.getInstance().getBoolean("supportedConversationSwitchOnMultiLine", false));
        this.commandPending = false;
        this.enabled = true;
        this.flags = flags;
        this.keypadTitle = keypadTitle;
        this.hasSpecialFlag = ((n & 0x10000) == 0x10000);
        if (this.hasSpecialFlag) {
            flags |= InputConfig.fixedPointScale;
        }
        // Keeps the given key maps in their order and drops null entries, so a null in the mode
        // list can only be the predictive slot added next.
        final Vector vector = new Vector();
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                vector.addElement(array[i]);
            }
        }
        if (!this.t9ConversationOnly) {
            if (ConfigManager.getInstance().getBoolean("PredictiveTextEnabled", true)) {
                // A null entry is the predictive mode, and modeNull reports when it is current.
                // Example: {LOWER, null, UPPER} with prediction on becomes {LOWER, UPPER, null}.
                vector.addElement(null);
            }
            if (!this.t9ConversationOnly && vector.size() == 0) {
                vector.addElement(KeyMap.UPPER);
            }
        }
        this.modes = new KeyMap[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            this.modes[j] = (KeyMap) vector.elementAt(j);
        }
        // Reassigned after the local flags gained InputConfig.fixedPointScale, so VirtualKeypad gets it
        // when bit 0x10000 of n is set.
        this.flags = flags;
        this.hasSpecialFlag = ((n & 0x10000) == 0x10000);
        if (this.hasSpecialFlag) {
            this.flags = (flags | InputConfig.fixedPointScale);
        }
        this.predictiveEnabled = ((n & 0x20000) != 0x20000);
        this.keypadOpen = false;
        // modeIndex is still 0 here, so this reflects the first mode.
        this.modeNull = (this.modes[this.modeIndex] == null);
        this.focused2 = true;
        // With QWERTY the array has KeyMap.NUM_CHARS slots, otherwise 11; clearKeyCounts zeroes
        // only the first 11.
        this.keyCounts = new int[InputConfig.isQwertyEnabled() ? KeyMap.NUM_CHARS : 11];
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // Releases the alert reservation that openKeypad took, exactly once per open.
        if (this.commandPending) {
            AlertManager.getInstance().release(this.screenId);
            this.commandPending = false;
        }
        boolean finish = false;
        if (command == this.sendCommand) {
            final boolean passLast = ConfigManager.getInstance().getBoolean("enablePassLastKeyToT9", false);
            int counter = 0;
            // When the key that opened the keypad was also committed as text, send and back remove
            // that character again, but only while enablePassLastKeyToT9 is on.
            if (passLast && this.passLastKey) {
                this.deleteChar();
                this.passLastKey = false;
            }
        } else if (command == this.backCommand) {
            final boolean passLast = ConfigManager.getInstance().getBoolean("enablePassLastKeyToT9", false);
            int counter2 = 0;
            if (passLast && this.passLastKey) {
                this.deleteChar();
                this.passLastKey = false;
            }
        } else if (command == this.okCommand) {
            // The OK command is read as coming from a TextBox; its string replaces the field text,
            // and the listener gets onTick with code 5 before the message is sent.
            final String string = ((TextBox) displayable).getString();
            this.clearState();
            this.commitText(string, true);
            finish = true;
            if (super.listener != null) {
                super.listener.onTick(super.timestamp, 5);
            }
        }
        this.finishCommand(finish);
    }

    /**
     * Clearing keypadOpen lets canSelect handle keys again. With b true, the main screen is told
     * to send if it is a conversation or send-to-many screen.
     */
    private void finishCommand(final boolean b) {
        this.keypadOpen = false;
        if (TextInputScreen.autoStartNative) {
            this.setActive(false);
        }
        // Dropping both commands means a later commandAction matches neither of them.
        this.okCommand = (this.sendCommand = null);
        IdleThread.resumeChecks();
        MainCanvas.getInstance().show();
        final BaseListScreen mainScreen = MainCanvas.getInstance().getMainScreen();
        if (b) {
            sendIfMessage(mainScreen);
        }
        AlertManager.getInstance().hide(this.screenId);
    }

    public final void onCommand(final Object o) {
        // Replays the delete key code (-8) on whatever display is current.
        MainCanvas.getInstance().getCurrentDisplay().canSelect(-8);
    }

    protected void clearState() {
        this.okCommand = (this.sendCommand = null);
        this.clearKeyCounts();
    }

    protected final void clearKeyCounts() {
        for (int i = 0; i < 11; ++i) {
            this.keyCounts[i] = 0;
        }
    }

    public abstract void commitText(String p0, boolean p1);

    public final void commitTextDefault(final String s) {
        this.commitText(s, true);
    }

    public static void setKeypadActive(final boolean keypadActive) {
        TextInputScreen.keypadActive = keypadActive;
    }

    public static boolean isKeypadActive() {
        return TextInputScreen.keypadActive;
    }

    public final boolean isT9Active() {
        return TextInputScreen.keypadActive && !this.t9ConversationOnly;
    }

    /**
     * The commandPending guard makes a second call reserve nothing more. The pause on idle checks
     * lasts until finishCommand resumes them.
     */
    public final void openKeypad() {
        this.keypadOpen = true;
        if (!this.commandPending) {
            AlertManager.getInstance().reserve(this.screenId);
            this.commandPending = true;
        }
        IdleThread.pauseChecks();
        final VirtualKeypad virtualKeypad = new VirtualKeypad(this.keypadTitle, this.getText(), this.maxLength, this.flags);
        virtualKeypad.setVirtualKeypadListener(new KeypadListener(this, virtualKeypad));
        virtualKeypad.invokeKeypad();
        // The OK and Send commands are created after the keypad is invoked, so they exist by the
        // time commandAction compares against them.
        this.okCommand = new Command(Strings.getString(this.screenId, Strings.okLabel), 4, 1);
        this.sendCommand = new Command(Strings.getString(this.screenId, Strings.sendLabel), 3, 2);
    }

    public String getText() {
        // The end index is inclusive, hence length - 1. An empty buffer returns "" through
        // getSubstring's early exit.
        return (this.text == null) ? "" : this.getSubstring(0, this.text.length() - 1);
    }

    /**
     * Both bounds are inclusive. Example: text "abc" with (0, 2) copies three characters and
     * returns "abc"; an empty or null buffer returns "" for any arguments.
     */
    protected String getSubstring(final int n, final int n2) {
        if (this.text == null || this.text.length() == 0) {
            return "";
        }
        if (n < 0 || n2 > this.text.length()) {
            throw new IllegalArgumentException("Illegal arguments. Debug:\nstartIndex = " + n + "\n" + "endIndex = " + n2 + "\n" + "buffer.size() = " + this.text.length());
        }
        final char[] value = new char[n2 - n + 1];
        for (int i = n; i <= n2; ++i) {
            value[i - n] = this.text.charAt(i);
        }
        return "" + new String(value);
    }

    public final boolean appendText(final String s) {
        final int length;
        // The length check is all-or-nothing. With maxLength 10, 8 characters held and "abc"
        // given, 11 > 10 rejects the whole string. An accepted string is laid out once, after
        // every character is added.
        if ((length = s.length()) == 0 || length + this.text.length() > this.maxLength) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            this.appendChar(s.charAt(i));
        }
        this.layout();
        return true;
    }

    protected abstract boolean appendChar(final char p0);

    protected final void updateSoftKeys() {
        if (this.screenId == -1) {
            Strings.getString(Strings.fallbackText);
        } else {
            Strings.getString(this.screenId, Strings.softKeyText);
        }
        if (MainCanvas.getInstance().getCurrentDisplay() == null) {
            return;
        }
    }

    public final boolean isInputValid() {
        // Always true without prediction; with prediction it equals active, so an inactive
        // predictive field refuses non-input keys in canSelect.
        return !this.predictiveEnabled || (this.predictiveEnabled && this.active);
    }

    public final boolean isEmpty() {
        return this.text.length() == 0;
    }

    protected final boolean cycleMode() {
        // Modes can only be cycled before markInitialized. The index wraps, so with 3 modes it
        // goes 2 → 0, and key counts are cleared so multi-tap starts over in the new mode.
        if (!TextInputScreen.nativeStarted) {
            if (++this.modeIndex >= this.modes.length) {
                this.modeIndex = 0;
            }
            this.clearKeyCounts();
            this.modeNull = (this.modes[this.modeIndex] == null);
            if (this.modes[this.modeIndex] == KeyMap.UPPER) {
                // Action 54 runs when the new mode is UPPER or T9 is active.
                UiAction.runAction(new ActionTask(this.screenId, 54));
            } else if (this.isT9Active()) {
                UiAction.runAction(new ActionTask(this.screenId, 54));
            }
            return true;
        }
        return false;
    }

    protected final void setActive(final boolean active) {
        this.active = active;
        if (active) {
            this.updateSoftKeys();
        } else {
            this.updateSoftKeys();
            // Deactivating also drops any pending key press.
            this.pendingPress = false;
        }
    }

    /**
     * Returns whether the main screen is one of the two send-capable types, not whether anything
     * was sent.
     */
    private static boolean sendIfMessage(final BaseListScreen baseListScreen) {
        boolean b = false;
        if (baseListScreen instanceof SendToManyScreen) {
            b = true;
            ((SendToManyScreen) baseListScreen).onCommand("SEND");
        } else if (baseListScreen instanceof ConversationScreen) {
            b = true;
            ((ConversationScreen) baseListScreen).onCommand("SEND");
        }
        return b;
    }

    protected static void updateSoftKeyLabels() {
        // Only affects QWERTY input. States 4 and 5 share label 4, and any other state leaves the
        // LOWER name unchanged.
        if (InputConfig.isQwertyEnabled()) {
            switch (AppController2.initialState) {
                case 0: {
                    KeyMap.LOWER.setName(AppController2.inputModeLabels[0]);
                    break;
                }
                case 1: {
                    KeyMap.LOWER.setName(AppController2.inputModeLabels[1]);
                    break;
                }
                case 2: {
                    KeyMap.LOWER.setName(AppController2.inputModeLabels[2]);
                    break;
                }
                case 3: {
                    KeyMap.LOWER.setName(AppController2.inputModeLabels[3]);
                    break;
                }
                case 4: {
                    KeyMap.LOWER.setName(AppController2.inputModeLabels[4]);
                    break;
                }
                case 5: {
                    KeyMap.LOWER.setName(AppController2.inputModeLabels[4]);
                    break;
                }
            }
        }
    }

    public boolean canSelect(final int keyCode) {
        this.keyCode = keyCode;
        // While the native keypad is open, or options were hidden through
        // setOptionsVisible(false), every key is swallowed by returning true.
        if (this.keypadOpen || !this.focused2) {
            return true;
        }
        // Select on a predictive field toggles the active state. An inactive field makes
        // isInputValid false, so setActive(true) follows.
        if ((keyCode == -5 || keyCode == 10) && this.predictiveEnabled) {
            this.setActive(!this.isInputValid());
            if (TextInputScreen.autoStartNative && TextInputScreen.nativeStarted && TextInputScreen.keypadActive) {
                this.openKeypad();
            }
            return true;
        }
        this.pendingPress = false;
        if (InputConfig.isInputKey(keyCode)) {
            // With T9 active, the current text is committed and the keypad opened. passLastKey
            // lets Back or Send remove that key's character later.
            if (this.isT9Active()) {
                this.passLastKey = true;
                this.commitText(this.getText(), true);
                this.openKeypad();
                return true;
            }
            if (this.predictiveEnabled) {
                this.setActive(true);
            }
            if (keyCode == InputConfig.starKeyCode) {
                return this.handleChar(10);
            }
            // A full buffer only plays the message sound; the key still reaches handleChar, which
            // decides what to do.
            if (this.text.length() >= this.maxLength) {
                SoundPlayer.getInstance().playMessage();
            }
            // Digit keys map to 0–9 by subtracting '0', e.g. 53 ('5') becomes 5. In QWERTY mode,
            // unless inputFlags has bit 0x80000, 32 is subtracted instead.
            if (InputConfig.isQwertyEnabled() && (this.inputFlags & 0x80000) == 0x0) {
                return this.handleChar(keyCode - 32);
            }
            return this.handleChar(keyCode - 48);
        } else {
            // Non-input keys are refused while a predictive field is inactive, so the screen can
            // use them.
            if (!this.isInputValid()) {
                return false;
            }
            final BaseListScreen mainScreen = MainCanvas.getInstance().getMainScreen();
            this.lastKeyTime = 0L;
            if (keyCode == -8) {
                return this.deleteChar();
            }
            if (keyCode == -3 && !this.isT9Active()) {
                // Left returns false while a menu is open or an empty multi-line switch field has
                // focus, so the key passes to the surrounding screen.
                if (MainCanvas.getInstance().isMenuActive() || (this.switchOnMultiLine && this.isEmpty())) {
                    return false;
                }
                this.moveCursor(-1);
                return true;
            } else {
                if (keyCode != -4 || this.isT9Active()) {
                    if (keyCode == InputConfig.hashKeyCode) {
                        // An empty DialogForm lets the hash key fall through rather than change
                        // mode.
                        if (this instanceof DialogForm && this.isEmpty()) {
                            return false;
                        }
                        return this.cycleMode();
                    }
                    // Select, -10 and 10 are consumed only when the main screen is a send-capable
                    // type; otherwise they fall through to the arrow checks and end as false.
                    if ((keyCode == -5 || keyCode == -10 || keyCode == 10) && sendIfMessage(mainScreen)) {
                        return true;
                    }
                    if (keyCode == -2) {
                        return this.handleArrow(false);
                    }
                    if (keyCode == -1) {
                        return this.handleArrow(true);
                    }
                    return false;
                }
                if (MainCanvas.getInstance().isMenuActive() || (this.switchOnMultiLine && this.isEmpty())) {
                    return false;
                }
                this.moveCursor(1);
                return true;
            }
        }
    }

    public abstract boolean canShow(final int p0);

    protected abstract boolean handleChar(final int p0);

    protected abstract boolean deleteChar();

    protected abstract boolean moveCursor(final int p0);

    protected boolean handleArrow(final boolean b) {
        return false;
    }

    public final void setHidden(final boolean hidden) {
        // Before markInitialized the active state is set to the opposite of isInputValid; a
        // predictive field is then forced inactive whenever hidden is false.
        super.setHidden(hidden);
        this.updateSoftKeys();
        this.pendingPress = false;
        if (!TextInputScreen.nativeStarted) {
            this.setActive(!this.isInputValid());
        }
        if (this.predictiveEnabled && !hidden) {
            this.setActive(false);
        }
    }

    public void paint(final Graphics graphics) {
        this.paint(graphics, 0);
    }

    public abstract void paint(final Graphics p0, final int p1);

    public final boolean isMultiLine() {
        return this.hasSpecialFlag;
    }

    public Font getFont() {
        return UiStyle.textEntryFont;
    }

    public static void markInitialized() {
        // From now on isT9Active is true for fields not limited to conversations, cycleMode does
        // nothing, and new T9 fields are no longer conversation-only.
        TextInputScreen.nativeStarted = true;
        TextInputScreen.keypadActive = true;
    }

    public final boolean isModeNull() {
        return this.modeNull;
    }

    public final void setOptionsVisible(final boolean focused2) {
        // Passing false makes canSelect swallow every key.
        this.focused2 = focused2;
    }

    protected static boolean isAutoStart() {
        return TextInputScreen.autoStartNative;
    }

    public boolean onPointerReleased(final int n, final int n2, final int n3, final int n4) {
        boolean b = false;
        // In portrait both branches below open the keypad. In landscape it opens only when
        // autoStartNative, nativeStarted and keypadActive are all true; otherwise the result only
        // tells whether the field was just activated.
        if (!this.active) {
            this.setActive(true);
            b = true;
        }
        if (!UiStyle.landscape && (!TextInputScreen.autoStartNative || !TextInputScreen.nativeStarted || !TextInputScreen.keypadActive)) {
            this.openKeypad();
            return true;
        }
        if (TextInputScreen.autoStartNative && TextInputScreen.nativeStarted && TextInputScreen.keypadActive) {
            this.openKeypad();
            return true;
        }
        return b;
    }

    public boolean isInteractive() {
        return true;
    }

    public final void disableTransition() {
        this.enabled = false;
    }

    static UserInterface getScreen(final TextInputScreen textInputScreen) {
        return ((Widget) textInputScreen).listener;
    }

    /**
     * Returns the widget's timestamp field, not lastKeyTime.
     */
    static long getLastKeyTime(final TextInputScreen textInputScreen) {
        return ((Widget) textInputScreen).timestamp;
    }

    static UserInterface getParentScreen(final TextInputScreen textInputScreen) {
        return ((Widget) textInputScreen).listener;
    }

    /**
     * Lets code outside the instance run finishCommand, with b choosing whether to send.
     */
    static void refreshState(final TextInputScreen textInputScreen, final boolean b) {
        textInputScreen.finishCommand(b);
    }

    /**
     * Puts the cursor after the given character index. Subclasses then refit their visible window
     * around it.
     */
    public void setMode(final int index) {
        // In this class the index is only stored in lastAction.
        this.lastAction = index;
    }
}
