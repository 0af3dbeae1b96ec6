/*
 * Handles keys for an editable text widget, with subclasses doing the storage, insertion, cursor
 * moves and painting. hasPendingAt is the key entry point. While T9 is active, a dial key commits
 * the current text and opens a native TextBox with OK and Back commands. commandAction then takes
 * the result back, restores the canvas and, on OK, sends through the main screen. A cyclic field
 * must be activated with key -5 before editing and navigation keys act. The static t9Enabled and
 * initialized flags are shared by all instances, and markInitialized sets both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public abstract class TextInputBase extends Widget implements IndexPredicate, CommandListener, Callback {

    /**
     * Read once when the class loads, with 500 used when the setting is missing.
     */
    protected static final int cursorBlinkDelay = ConfigurationManager
            .getInstance().getInt("cursorBlinkDelay", 500);

    /** The data that will be displayed and edited by this object */
    protected StringBuffer buffer;

    /**
     * For a cyclic field, true while the user is editing. isComplete depends on it.
     */
    protected boolean inputActive;

    /**
     * Set when bit 0x20000 of the constructor key is clear.
     */
    protected boolean cyclic;

    private int constraints;

    int mode;

    protected KeyMap[] softKeys;

    protected int focusIndex;

    /**
     * Slots 0 to 9 belong to digit keys and slot 10 to the star key, matching the insertDigit
     * arguments.
     */
    int[] keyCounts;

    protected boolean dirty2;

    protected long lastKeyTime;

    private Command submitCommand;

    private Command cancelCommand;

    private TextBox editBox;

    protected MenuOption titleBar;

    private static boolean t9Enabled;

    private boolean t9InConversationOnly;

    private boolean conversationSwitchEnabled;

    protected int capacity;

    protected boolean changed;

    protected int labelIndex;

    protected boolean editable;

    private boolean multiLine;

    protected boolean suspended;

    protected int lastKey;

    /**
     * While true, every key is swallowed because the native TextBox is showing. commandAction
     * clears it.
     */
    private boolean commandMenuOpen;

    private static boolean initialized;

    protected TextInputBase(int key, int kind, KeyMap[] keyMaps) {
        // True only for a T9TextField built before markInitialized, and only when the setting is
        // true, which is also its default.
        t9InConversationOnly = !initialized
                && this instanceof T9TextField
                && ConfigurationManager.getInstance().getBoolean(
                        "T9InConversationOnly", true);
        keyCounts = new int[11];
        conversationSwitchEnabled = this instanceof T9TextBox
                && ConfigurationManager.getInstance().getBoolean(
                        "supportedConversationSwitchOnMultiLine", false);
        // In that case the key maps are kept as passed, nulls included. Otherwise nulls are
        // dropped, and KeyMap.DEFAULT is used if none remain.
        if (t9InConversationOnly) {
            softKeys = keyMaps;
        } else {
            Vector validKeys = new Vector();
            for (int i = 0; i < keyMaps.length; i++) {
                if (keyMaps[i] != null) validKeys.addElement(keyMaps[i]);
            }
            if (validKeys.size() == 0) validKeys.addElement(KeyMap.DEFAULT);

            softKeys = new KeyMap[validKeys.size()];
            for (int i = 0; i < softKeys.length; i++) {
                softKeys[i] = (KeyMap) validKeys.elementAt(i);
            }
        }

        constraints = kind;
        // For example, key 0x30000 gives multiLine true and cyclic false, while key 0 gives
        // multiLine false and cyclic true.
        multiLine = (key & 0x10000) == 65536;
        cyclic = (key & 0x20000) != 131072;
        commandMenuOpen = false;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Cleared first so that later keys reach the normal handling again.
        commandMenuOpen = false;
        boolean isSubmit = false;
        if (command == cancelCommand) {
            cancel();
        } else if (command == submitCommand) {
            String text = editBox.getString();
            editBox.setString(text);
            // The state is reset before the text is inserted, so the insert marks the field
            // changed from a clean start.
            resetState();
            insertText(text, true);
            isSubmit = true;
        }
        cancelCommand = null;
        submitCommand = null;
        editBox = null;
        Form dummyForm = new Form("");
        Displayable d = dummyForm;
        ScreenManager.getInstance().setDisplayable(d);

        // Resumes the idle timer that hasPendingAt paused when it opened the box.
        IdleTimer.resume();
        ScreenManager.getInstance().showCanvas();
        BaseScreen current = ScreenManager.getInstance().getMainScreen();

        // Sending happens only after the canvas is shown again, so the screen that receives "SEND"
        // is the one on display.
        if (isSubmit) handleSend(current);
    }

    public final void onResult(Object result) {

        Screen current = ScreenManager.getInstance().getCurrentScreen();

        // Feeds key -8 to the current screen, the same code the cancel path in hasPendingAt
        // handles.
        current.hasPendingAt(-8);
    }

    protected void resetState() {
        changed = false;
        submitCommand = null;
        cancelCommand = null;
        editBox = null;
        clearKeyCounts();
    }

    protected final void clearKeyCounts() {
        for (int i = 0; i < 11; i++) {
            keyCounts[i] = 0;
        }
    }

    public abstract void insertText(String text, boolean changed);

    public final void insertTextCommitted(String text) {
        insertText(text, true);
    }

    public static void setT9Enabled(boolean enabled) {
        t9Enabled = enabled;
    }

    public static boolean isT9Enabled() {
        return t9Enabled;
    }

    public final boolean isT9Active() {
        return t9Enabled && !t9InConversationOnly;
    }

    public String getText() {
        // substring2 takes an inclusive end, so length-1 covers the whole buffer: "abc" gives
        // substring2(0, 2) = "abc".
        return buffer == null ? "" : substring2(0, buffer.length() - 1);
    }

    protected String substring2(int startIndex, int endIndex) {
        String result = null;

        // An empty or absent buffer gives "" before any bounds check.
        if ((buffer == null) || (buffer.length() == 0)) {
            return "";
        }

        if ((startIndex < 0) || (endIndex > buffer.length())) {
            String lE = "Illegal arguments. Debug:\nstartIndex = "
                    + startIndex + "\nendIndex = ";
            throw new IllegalArgumentException(lE + endIndex
                    + "\nbuffer.size() = " + buffer.length());
        }

        // Sized endIndex-startIndex+1 because both ends are inclusive.
        char[] charData = new char[endIndex - startIndex + 1];

        for (int i = startIndex; i <= endIndex; i++) {
            charData[i - startIndex] = buffer.charAt(i);
        }

        result = new String(charData);
        result = "" + result;

        return result;
    }

    public final boolean tryAppend(String text) {
        int i;
        // Empty text, or text that would push the length past capacity, is rejected before any
        // character goes in. For example, with capacity 10, length 8 and "abc", 11 > 10 gives
        // false.
        if (((i = text.length()) == 0) || (i + buffer.length() > capacity))
            return false;

        for (int k = 0; k < i; k++) {
            insertChar(text.charAt(k));
        }
        refresh();
        return true;
    }

    protected abstract boolean insertChar(char ch);

    protected final void updateSoftKeyLabels(boolean withBackspace) {

        // the looked-up label and the current screen are not used any further
        if (labelIndex == -1) {
            Strings.get(Strings.DEFAULT_EDIT_LABEL);
        } else {
            Strings.get(labelIndex, Strings.EDIT_LABEL);
        }

        Screen screen;
        if ((screen = ScreenManager.getInstance().getCurrentScreen()) == null)
            return;
    }

    public final boolean isComplete() {
        // This equals !cyclic || inputActive: a non-cyclic field is always complete, and a cyclic
        // one only while active.
        return (!cyclic)
                || ((cyclic) && (inputActive));
    }

    public final boolean isEmpty() {
        return buffer.length() == 0;
    }

    protected final void setActive(boolean activated) {

        inputActive = activated;

        // Leaving edit mode also clears dirty2. Entering edit mode passes changed as the backspace
        // flag.
        if (!activated) {
            updateSoftKeyLabels(false);
            dirty2 = false;
            return;
        }

        updateSoftKeyLabels(changed);
    }

    /**
     * Delivers "SEND" to the first matching screen type. It returns false for any other screen, so
     * the caller does not consume the key.
     */
    private static boolean handleSend(BaseScreen screen) {
        boolean consumed = false;
        if ((screen instanceof ConversationScreen)) {
            consumed = true;
            ((ConversationScreen) screen).onResult("SEND");
        } else {
            if ((screen instanceof MessageSendScreen)) {
                consumed = true;
                ((MessageSendScreen) screen).onResult("SEND");
            } else {
                if ((screen instanceof ChatScreen)) {
                    consumed = true;
                    ((ChatScreen) screen).onResult("SEND");
                }
            }
        }
        return consumed;
    }

    public boolean hasPendingAt(int keyCode) {
        lastKey = keyCode;
        // Checks run in order: the native box first, then activation, then dial keys, then keys
        // allowed only when the field is complete.
        if (commandMenuOpen) {
            return true;
        }
        // For example, an inactive cyclic field has isComplete false, so -5 activates it. Pressed
        // again, it deactivates.
        if ((keyCode == -5) && (cyclic)) {
            setActive(!isComplete());
            return true;
        }

        dirty2 = false;

        if (KeyConstants.isDialKey(keyCode)) {
            if (isT9Active()) {
                // The current text is committed before the native box opens, so the box starts
                // from it.
                insertText(getText(), true);
                if (ConfigurationManager.getInstance().getBoolean(
                        "enablePassLastKeyToT9", false)) {
                    // Star is sent as digit 10. Other dial keys send keyCode-48, which for the
                    // character codes '0' to '9' gives 0 to 9.
                    if (keyCode == KeyConstants.keyStar)
                        insertDigit(10);
                    else
                        insertDigit(keyCode - 48);

                }

                commandMenuOpen = true;
                IdleTimer.pause();
                // The box gets the current text, the capacity and the constructor kind as its
                // constraints.
                editBox = new TextBox("", getText(), capacity,
                        constraints);
                submitCommand = new Command(Strings.get(labelIndex,
                        Strings.EDIT_OK_LABEL), Command.OK, 1);

                cancelCommand = new Command(Strings.get(labelIndex,
                        Strings.EDIT_BACK_LABEL), Command.BACK, 0);

                editBox.addCommand(submitCommand);
                editBox.addCommand(cancelCommand);
                editBox.setCommandListener(this);
                ScreenManager.getInstance().setDisplayable(editBox);
                return true;
            }

            // A dial key on an inactive cyclic field starts editing, so typing does not need a
            // separate activation.
            if (cyclic) {
                setActive(true);
            }

            if (keyCode == KeyConstants.keyStar) {
                return insertDigit(10);
            }
            return insertDigit(keyCode - 48);
        }

        // On an inactive cyclic field the remaining keys return false, so the screen handles them.
        if (!isComplete()) {
            return false;
        }

        BaseScreen current = ScreenManager.getInstance().getMainScreen();

        lastKeyTime = 0L;
        if (keyCode == -8) {
            return cancel();
        }
        // Cursor keys return false when a dialog is open, or when the conversation switch is on
        // and the field is empty. That leaves those keys to the screen.
        if ((keyCode == -3) && (!isT9Active())) {
            if ((ScreenManager.getInstance().isDialogOpen())
                    || ((conversationSwitchEnabled) && (isEmpty()))) {
                return false;
            }

            moveCursor(-1);
            return true;
        }
        if ((keyCode == -4) && (!isT9Active())) {
            if ((ScreenManager.getInstance().isDialogOpen())
                    || ((conversationSwitchEnabled) && (isEmpty()))) {
                return false;
            }

            moveCursor(1);
            return true;
        }
        // Cycles focusIndex through softKeys and wraps to 0. Key counts are cleared so repeated
        // presses start again on the new map. An empty GameForm passes the key on.
        if ((keyCode == KeyConstants.defaultIndex) && (!isT9Active())) {
            if (((this instanceof GameForm)) && (isEmpty()))
                return false;

            focusIndex += 1;
            if (focusIndex >= softKeys.length)
                focusIndex = 0;

            clearKeyCounts();
            return true;
        }
        // Keys -5 and -10 are consumed only when the main screen is a type that handleSend knows.
        if (((keyCode == -5) || (keyCode == -10))
                && (handleSend(current)))
            return true;
        // The base onShiftKey returns false, so these keys fall through unless a subclass
        // overrides it.
        if (keyCode == -2) {
            return onShiftKey(false);
        }
        if (keyCode == -1) {
            return onShiftKey(true);
        }
        return false;
    }

    public abstract boolean isAvailable(int key);

    protected abstract boolean insertDigit(int digit);

    protected abstract boolean cancel();

    protected abstract boolean moveCursor(int delta);

    protected boolean onShiftKey(boolean next) {
        return false;
    }

    public final void setSelected(boolean selected) {

        super.setSelected(selected);

        updateSoftKeyLabels(selected && changed);
        dirty2 = false;
        // Losing selection also deactivates a cyclic field, so it is inactive again when
        // refocused.
        if ((cyclic) && (!selected))
            setActive(false);
    }

    public final int getMode() {
        return mode;
    }

    public void paint(Graphics g) {
        paintLayer(g, 0);
    }

    public abstract void paintLayer(Graphics g, int layer);

    public final boolean isMultiLine() {
        return multiLine;
    }

    public final boolean isLocked() {
        return false;
    }

    public static void markInitialized() {
        // Later T9TextField instances are no longer limited to conversations, and T9 becomes
        // enabled for every field.
        initialized = true;
        t9Enabled = true;
    }
}
