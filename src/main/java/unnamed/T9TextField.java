package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text entry field with multi-tap and T9 input modes.
 */
public class T9TextField extends TextInputScreen {

    /**
     * Border colors for the normal state.
     */
    private int[] normalColors = {0xA8A8A8, 0xFFFFFF};

    /**
     * Border colors for the highlighted state.
     */
    private int[] t9Colors;

    /**
     * Last entered key.
     */
    private int lastKey;

    /** Visible portion start character position. */
    private int scrollOffset;

    /** Last visible portion end character position. */
    private int lastVisible;

    /** Visible width of field. */
    private int availableWidth;

    /** Direction to use for the deferred layout. */
    private boolean lastDirection;

    /** Layout must be recalculated on next paint. */
    private boolean needsLayout;

    /** Storage for width of mode indicator. */
    private int indicatorWidth;

    /**
     * The x at which the mode indicator was last drawn. Pointer release hit-tests against this.
     */
    private int indicatorX;

    /**
     * The x at which the text was last drawn. Taps are mapped to characters relative to it.
     */
    private int textX;

    /**
     * While selecting, paint shows selStart..selEnd instead of scrollOffset..lastVisible.
     * onLongPress copies the window back.
     */
    private boolean selecting;
    private int selStart;
    private int selEnd;
    private int selCursor;
    /**
     * Drag distance in pixels that has not yet added up to a whole character width.
     */
    private int selDragOffset = 0;
    private int selRemainder = 0;

    /**
     * Constructor with explicit input modes.
     *
     * @param defValue      Default value
     * @param id            Unique screen ID
     * @param newModes      Input modes (maps)
     * @param maxLength     Max input length
     * @param inputRestrict Restrict input? (digits/phones/smileys only, etc.)
     * @param enforceNumber Numerical values only?
     */
    public T9TextField(final String defValue, final int id, final KeyMap[] newModes, final int maxLength,
                       final int inputRestrict, final int enforceNumber) {
        super(defValue, inputRestrict, enforceNumber, newModes);

        super.text = new StringBuffer(maxLength);
        super.maxLength = maxLength;
        setFocused(true);
        super.inputFlags = inputRestrict;
        // -1 means the width is unknown until the first paint. finishCommand defers layout until
        // then.
        this.availableWidth = -1;
        this.indicatorWidth = -1;
        this.setActive(false);
        super.screenId = id;
        this.clearState();

        this.t9Colors = new int[]{UiStyle.getColor(id, 1), 0xFFFFFF};

        String loc = TextUtil.localize(TextUtil.modeLabelKey);
        String abc = loc.substring(0, 1).toUpperCase() + loc.substring(1, 3).toLowerCase();

    }

    /**
     * Constructor choosing the input modes from the input restrictions.
     *
     * @param defValue      Default value
     * @param id            Unique screen ID
     * @param maxLength     Max input length
     * @param inputRestrict Restrict input? (digits/phones/smileys only, etc.)
     * @param initState     Initial state (cap/low/num/smiley)
     */
    public T9TextField(final String defValue, final int id, final int maxLength,
                       final int inputRestrict, final int initState) {
        // Four mode slots. In QWERTY landscape only the last is set; otherwise the first three
        // are. Flag 0x40000 or 0x10000 selects EXTRA, ACCENTED and LOWER in place of DEFAULT, ALPHA
        // and ALT.
        this(defValue, id, new KeyMap[]{(InputConfig.isQwertyEnabled())
                ? null
                : (((inputRestrict & 0x40000) == 0x40000) ||
                ((inputRestrict & 0x10000) == 0x10000))
                ? KeyMap.EXTRA
                : KeyMap.DEFAULT,
                (InputConfig.isQwertyEnabled())
                        ? null
                        : (((inputRestrict & 0x40000) == 0x40000) ||
                        ((inputRestrict & 0x10000) == 0x10000))
                        ? KeyMap.ACCENTED
                        : KeyMap.ALPHA,
                (InputConfig.isQwertyEnabled())
                        ? null
                        : KeyMap.NUMERIC,
                (InputConfig.isQwertyEnabled())
                        ? (((inputRestrict & 0x40000) == 0x40000) ||
                        ((inputRestrict & 0x10000) == 0x10000))
                        ? KeyMap.LOWER
                        : KeyMap.ALT
                        : null
        },
                maxLength, inputRestrict, initState);
        // KeyMap.LOWER is shared, so this rename affects every field. "Abc " is also the string
        // paint measures the indicator width from.
        if (!TextInputScreen.isKeypadActive() &&
                KeyMap.LOWER.getName().startsWith("Eng")) {
            KeyMap.LOWER.setName("Abc ");
            AppController2.initialState = 0;
        }
    }

    /**
     * Set current input mode.
     *
     * @param newMode New mode
     */
    public final void setMode(final int newMode) {
        super.setMode(newMode);
        // The cursor moves to the last visible character, and a left-anchored layout is deferred
        // to the next paint.
        super.lastAction = this.lastVisible;
        this.scrollOffset = 0;
        this.needsLayout = true;
        this.lastDirection = false;
    }

    /**
     * Clear control state.
     */
    protected final void clearState() {
        super.clearState();

        this.needsLayout = false;
        // lastAction is the index of the character just before the cursor, so -1 puts the cursor
        // before the first character.
        this.lastKey = -1;
        super.text = new StringBuffer(super.maxLength);
        super.modeIndex = 0;
        super.lastAction = -1;
        this.scrollOffset = 0;
        this.lastVisible = -1;
    }

    /**
     * Append single char to text, as well as editing info (in case next char
     * entered is the same).
     *
     * @param c Char to append
     * @return Was appended or not
     */
    protected final boolean appendChar(final char c) {
        // If we can append our text, do so and update our info
        if (super.text.length() < super.maxLength) {
            super.editable = true;
            boolean useLast;
            // The cursor sits after the last character, so this is a plain append.
            if (super.lastAction == super.text.length() - 1) {
                // lastAction at the end of string
                super.text.append(c);
                this.lastVisible++;
                super.lastAction++;
                useLast = false;
                // lastAction reaching 0 means the text was empty before this character.
                if (super.lastAction == 0) {
                    // First entered char forces us to update softkeys
                    this.updateSoftKeys();
                }
            } else {
                // Insert in the middle
                if (super.lastAction == this.lastVisible) {
                    useLast = false;
                    this.lastVisible++;
                } else {
                    useLast = true;
                    this.lastVisible++;
                }
                super.lastAction++;
                super.text.insert(super.lastAction, c);
            }
            // Update gracefully
            finishCommand(useLast);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Update last visible character pointer, etc.
     *
     * @param useLast Use last or first character
     */
    private void finishCommand(final boolean useLast) {
        // Recalculating layout info
        if (this.availableWidth <= -1) {
            this.needsLayout = true;
            this.lastDirection = useLast;
            return;
        } else {
            this.needsLayout = false;
        }
        String inputStr = maskText(getText(),
                super.lastAction);
        // Update last visible index
        if (super.lastAction > this.lastVisible) {
            this.lastVisible = super.lastAction;
        } else if (this.lastVisible >= inputStr.length()) {
            this.lastVisible = inputStr.length() - 1;
        }
        // If scrollOffset is illegal, set it to zero
        if (this.scrollOffset <= -1) {
            this.scrollOffset = 0;
        }
        int visibleWidth = this.availableWidth;
        // When the cursor is the last visible character, one pixel is reserved for the cursor
        // line.
        if (super.lastAction == this.lastVisible) {
            --visibleWidth;
        }
        int totalWidth = UiStyle.textEntryFont.stringWidth(
                maskText(
                getSubstring(this.scrollOffset, this.lastVisible),
                super.lastAction - this.scrollOffset));
        int neededSpace = 0;
        int runningWidth = 0;
        // useLast trims characters from the end. The other branch advances scrollOffset. For
        // example, with 10 px characters, 130 px of text and 100 px of room, three characters are
        // dropped from the left.
        if (useLast) {
            // We start shrinking from the back
            while ((totalWidth - runningWidth) > visibleWidth) {
                --this.lastVisible;
                ++neededSpace;
                runningWidth =
                        UiStyle.textEntryFont.substringWidth(
                        inputStr,
                        this.lastVisible,
                        neededSpace);
            }
        } else {
            // We start shrinking from the left
            while ((totalWidth - runningWidth) > visibleWidth) {
                ++neededSpace;
                runningWidth =
                        UiStyle.textEntryFont.substringWidth(inputStr,
                        this.scrollOffset,
                        neededSpace);
            }
            // Update scrollOffset and totalWidth
            this.scrollOffset += neededSpace;
            totalWidth -= runningWidth;
            runningWidth = 0;
        }
        int usedWidth = totalWidth - runningWidth;
        runningWidth = 0;
        // Use left-over space
        if (useLast) {
            if ((this.scrollOffset > 0)) {
                while ((this.scrollOffset > 0) &&
                        ((usedWidth + UiStyle.textEntryFont.substringWidth(
                        inputStr,
                        this.scrollOffset - 1,
                        runningWidth + 1)) <= visibleWidth)) {
                    --this.scrollOffset;
                    ++runningWidth;
                }
            }
        } else {
            int lastCharPos = inputStr.length() - 1;
            if (lastCharPos > 0) {
                while ((this.lastVisible + runningWidth < lastCharPos) &&
                        ((usedWidth + UiStyle.textEntryFont.substringWidth(
                        inputStr,
                        this.lastVisible + 1,
                        runningWidth + 1)) <= visibleWidth)) {
                    ++runningWidth;
                }
                this.lastVisible += runningWidth;
            }
        }
    }

    /**
     * @return Font used for text entry
     */
    public final Font getFont() {
        return UiStyle.textEntryFont;
    }

    /**
     * Delete char at cursor position.
     *
     * @return Was deleted or not
     */
    public boolean deleteChar() {
        // Remove char behind cursor position if possible
        if (super.lastAction >= 0) {
            // Cancelling the pending press stops a masked field from revealing a character that no
            // longer exists.
            super.pendingPress = false;
            super.text.deleteCharAt(super.lastAction);
            super.lastAction--;
            // Keeps the window from starting after the cursor.
            if (super.lastAction < this.scrollOffset) {
                --this.scrollOffset;
            }
            finishCommand(true);
            if (isEmpty()) {
                // Removed last char, update softkeys
                updateSoftKeys();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Move through text in relative way.
     *
     * @param offset Relative cursor offset
     * @return Could be moved or not
     */
    public final boolean moveCursor(final int offset) {
        int newPos = super.lastAction + offset;
        // Valid cursor positions run from -1 (before the first character) to length - 1.
        if ((newPos >= -1) && (newPos < super.text.length())) {
            super.lastAction = newPos;
            clearKeyCounts();
            this.lastKey = -1;
            // When the cursor reaches an edge, the window shifts one character that way and is
            // laid out again. Moving right runs both passes.
            if (super.lastAction <= this.scrollOffset) {
                --this.scrollOffset;
                finishCommand(true);
            } else if (super.lastAction >= this.lastVisible) {
                ++this.scrollOffset;
                finishCommand(false);
                finishCommand(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Handle keypad char selection.
     *
     * @param key Index in current mode
     * @return Was appended or not
     */
    protected final boolean handleChar(final int key) {
        // Keys that have no characters in the current mode are ignored.
        if (super.modes[super.modeIndex].getLength(key) < 1) {
            return false;
        }

        boolean result = false;
        long delay = 0;
        long keyTime = System.currentTimeMillis();

        delay = keyTime - super.lastKeyTime;
        super.lastKeyTime = keyTime;
        // The same key within 800 ms cycles the character under the cursor. For a three-letter key
        // the counts run 1, 2, 0, back to the first letter.
        if ((key == this.lastKey) && (super.modes[super.modeIndex].getLength(key) > 1)
                && (delay < 800L)) {
            // Overwrite char at cursor position
            if (super.editable) {
                ++(super.keyCounts[key]);
                super.keyCounts[key] =
                        super.keyCounts[key] % super.modes[super.modeIndex].getLength(key);
                char c = super.modes[super.modeIndex].charAt2(key,
                        super.keyCounts[key]);
                if (super.lastAction < super.text.length()) {
                    super.text.deleteCharAt(super.lastAction);
                    super.text.insert(super.lastAction, c);
                    if (this.lastAction != this.lastVisible) {
                        this.lastVisible++;
                        this.finishCommand(true);
                    }
                    result = true;
                }
            }
        } else if (super.text.length() < super.maxLength) {
            // Only append char if not already at max length
            super.keyCounts[key] = 0;
            char c = super.modes[super.modeIndex].charAt2(key,
                    super.keyCounts[key]);
            result = appendChar(c);
        } else {
            // Clearing editable stops a following repeat of the same key from cycling the last
            // character while the field is full.
            super.editable = false;
        }

        this.lastKey = key;

        if (result) {
            // pendingPress keeps the newest character readable in a masked field until 1500 ms
            // pass with no key (see paint).
            super.pendingPress = true;
        }

        return result;
    }

    /**
     * Commit text to control. Clears any previous text and set given value.
     *
     * @param text    Text to enter
     * @param useLast Use last (or first) characters
     */
    public void commitText(final String text, final boolean useLast) {
        clearState();
        final int textLen;
        // Text longer than maxLength is cut to its first maxLength characters.
        if (text.length() <= super.maxLength) {
            textLen = text.length();
        } else {
            textLen = super.maxLength;
        }
        for (int i = 0; i < textLen; ++i) {
            super.text.append(text.charAt(i));
        }
        // useLast puts the cursor at the end, and the inverted finishCommand(false) then trims
        // from the left so the end stays in view. Otherwise the cursor goes to the start.
        if (useLast) {
            super.lastAction = super.text.length() - 1;
            this.lastVisible = super.lastAction;
        } else {
            super.lastAction = -1;
            this.scrollOffset = 0;
            this.lastVisible = super.text.length() - 1;
        }
        super.text.length();
        if (isHidden() &&
                isInputValid()) {
            updateSoftKeys();
        }
        finishCommand(!useLast);
    }

    /**
     * @return Object mandatory height
     */
    public int getHeight2() {
        // Height is two inner margins plus vertical padding plus one font line.
        return (UiStyle.textEntryMarginInner << 1) +
                paddingTop + paddingBottom +
                UiStyle.textEntryFont.getHeight();
    }

    /**
     * Replace original text with asterisks, if needed.
     *
     * @param s       String to mask
     * @param charPos Position of the character that may stay visible
     * @return Masked string
     */
    private String maskText(final String s, final int charPos) {
        // The multi-line branch replaces every character with '*'. Only charPos may show while the
        // field is hidden and a press is pending, so "abc" with charPos 2 gives "**c".
        String result;
        if (isEmpty()) {
            result = "";
        } else if (isMultiLine()) {
            result = "";
            for (int i = 0, endIndex = s.length(); i < endIndex; ++i) {
                if ((i == charPos) && isHidden() && super.pendingPress) {
                    result = result + s.charAt(charPos);
                } else {
                    result = result + "*";
                }
            }
        } else {
            result = s;
        }
        return result;
    }

    /**
     * Draw current instance, using <I>graphics</I> object as canvas.
     *
     * @param graphics Drawing canvas
     * @param dir      Dynamic movement
     */
    public final void paint(final Graphics graphics, final int dir) {
        // Use default font
        graphics.setFont(UiStyle.textEntryFont);

        // Indicator width
        if (indicatorWidth == -1) {
            indicatorWidth = UiStyle.textEntryFont.stringWidth(
                    super.modes[0].getName());
            // The indicator width is always taken from "Abc ", whatever the mode names are.
            indicatorWidth = UiStyle.textEntryFont.stringWidth("Abc ");
        }

        // Coordinates we will draw at
        int x = this.x + paddingLeft;
        int y = this.y + paddingTop;
        // Borders should grow inward
        int w = this.width - paddingLeft - paddingRight;
        int h = UiStyle.textEntryFont.getHeight() +
                (UiStyle.textEntryMarginInner << 1);

        // Drawing offsets for text from border, for margin
        int marginX =
                x + UiStyle.textEntryMarginInner + UiStyle.textEntryMarginInner / 2 -
                this.x;
        int w2 = this.width - (marginX << 1);

        // Update available width property
        this.availableWidth = (w2 - indicatorWidth - UiStyle.textEntryMarginInner);
        // Replays layout that edits deferred before the width was known. If the cursor is still
        // outside the window, a second pass runs the other way.
        if (this.needsLayout) {
            finishCommand(this.lastDirection);
            // Check cursor visibility
            if ((super.lastAction < this.scrollOffset) ||
                    (super.lastAction > this.lastVisible)) {
                finishCommand(!this.lastDirection);
            }
        }

        // Set border drawing color
        int[] colors;
        int pen;
        // isHidden selects the highlighted colors and the thicker pen.
        if (isHidden()) {
            pen = 3;
            colors = this.t9Colors;
        } else {
            pen = 1;
            colors = this.normalColors;
        }
        // Draw proper border here
        GraphicsUtils.drawBorder(
                graphics,
                x, y,
                w, h,
                3,
                pen,
                colors
                );

        // Mode indicator
        if (isHidden() &&
                isInputValid() &&
                !isKeypadActive()) {
            String indicator;
            if (isT9Active()) {
                indicator = "T9";
            } else {
                updateSoftKeyLabels();
                indicator =
                        super.modes[super.modeIndex].getName();
            }
            int d = (indicatorWidth -
                    UiStyle.textEntryFont.stringWidth(indicator)) / 2;
            graphics.setColor(0xC0C0C0);
            int a;
            if ((a = Widget.mirrorAlignment(Graphics.RIGHT)) == Graphics.LEFT) {
                indicatorX = this.x + marginX + d;
            } else {
                indicatorX = this.x + this.width - marginX - d;
            }
            graphics.drawString(indicator, indicatorX,
                    y + UiStyle.textEntryMarginInner, a | Graphics.TOP);
        } else {
            this.availableWidth += this.indicatorWidth;
        }

        graphics.setColor(0);

        // Save clip
        saveClip(graphics);

        if (TextUtil.isRtl()) {
            x += UiStyle.textEntryMarginInner;
        }
        graphics.clipRect(
                x + UiStyle.textEntryMarginInner,
                y + UiStyle.textEntryMarginInner,
                this.availableWidth + 2,
                h - (UiStyle.textEntryMarginInner << 1));

        // A pending character in a masked field stays readable for at most 1500 ms after the last
        // key.
        long time = System.currentTimeMillis() - super.lastKeyTime;
        if (isHidden() &&
                isMultiLine() &&
                super.pendingPress &&
                (time > 1500)) {
            super.pendingPress = false;
        }

        String inputStr;
        if (!isInputValid() && isMultiLine() &&  !isEmpty()) {
            // The masked placeholder always has ten asterisks, whatever the text length.
            inputStr = "**********";
        } else if (!isInputValid()) {
            // Take as many characters as fit into the width
            int limit = w2;
            String s = "";
            String input = getText();
            for (int i = 0, endIndex = this.text.length(); i < endIndex; ++i) {
                if (UiStyle.textEntryFont.substringWidth(
                        input,
                        0,
                        i + 1) > limit) {
                    break;
                }
                s = s + input.charAt(i);
            }
            inputStr = s;
        } else {
            // Select substring to draw
            inputStr = selecting
                    ? maskText(
                    getSubstring(selStart, selEnd),
                    selCursor - selStart)
                    : maskText(
                    getSubstring(this.scrollOffset, this.lastVisible),
                    super.lastAction - this.scrollOffset);
        }

        // Draw text
        if (TextUtil.isRtl()) {
            textX = (this.x + this.width - marginX);
        } else {
            textX = (this.x + marginX);
        }
        int anchor = Graphics.LEFT;
        if (TextUtil.isRtl()) {
            anchor = Graphics.RIGHT;
        }
        graphics.drawString(
                inputStr,
                textX,
                y + UiStyle.textEntryMarginInner,
                anchor | Graphics.TOP);

        // dir 2 flips the blink phase. The effect scheduled below with code 2 repaints, which
        // makes the cursor blink.
        if (dir == 2) {
            // Toggle status of flasher
            super.cyclic = !super.cyclic;
        }
        if (isInputValid() && isHidden()) {
            // Keep the cursor blinking when it has focus
            MainCanvas.getInstance().scheduleEffectDelayed(
                    TextInputScreen.cursorBlinkDelay,
                    this, 2);
        }

        if (isHidden() &&
                isInputValid() &&
                super.cyclic &&
                !isT9Active() && !selecting) {
            // Draw cursor
            String cursorStr =
                    maskText(
                    getSubstring(this.scrollOffset, super.lastAction),
                    super.lastAction - this.scrollOffset);
            int xCoord;

            // The cursor x is the width of the text from scrollOffset to the cursor, measured from
            // the right edge in RTL.
            if (TextUtil.isRtl()) {
                xCoord = this.x + this.width - marginX - graphics.getFont().stringWidth(cursorStr);
            } else {
                xCoord = this.x + marginX + graphics.getFont().stringWidth(cursorStr);
            }

            int yCoord = y + UiStyle.textEntryMarginInner;

            graphics.drawLine(
                    xCoord,
                    yCoord,
                    xCoord,
                    yCoord + UiStyle.textEntryFont.getHeight());
        }
        this.restoreClip(graphics);
    }

    /**
     * Check if selection is valid.
     *
     * @param index Index to select
     * @return True if we could select this
     */
    public boolean canShow(final int index) {
        // Only the key currently held is accepted. 48..57 are the codes of '0'..'9', handled apart
        // unless T9 is active.
        if (index != super.keyCode) {
            return false;
        }
        final boolean result;
        if (isInputValid()) {
            if ((index >= 48) &&
                    (index <= 57) &&
                    !isT9Active()) {
                for (int i = 0; i < super.modes[super.modeIndex].getLength(
                        index -
                        48); ++i) {
                    if ((super.lastAction >= 0) &&
                            (super.text.charAt(super.lastAction) >= '0') &&
                            (super.text.charAt(super.lastAction) <= '9')) {
                        return true;
                    }
                    super.lastKeyTime = System.currentTimeMillis();
                    canSelect(index);
                }
                return false;
            }
            result = canSelect(index);
        } else {
            return false;
        }
        return result;
    }

    /**
     * Pointer released event.
     *
     * @param stateType    First pointer value
     * @param clickCount   Second pointer value
     * @param screenX      Screen X coordinate
     * @param screenY      Screen Y coordinate
     * @return True if handled
     */
    public final boolean onPointerReleased(
            final int stateType,
            final int clickCount,
            final int screenX,
            final int screenY) {
        // If appropriate, cycle mode indicator
        if (super.active &&
                (screenX >= (this.indicatorX - this.indicatorWidth)) &&
                (screenX <= this.indicatorX)) {
            cycleMode();
            return true;
        } else if (super.active) {
            String inputStr = maskText(
                    getSubstring(this.scrollOffset, this.lastVisible),
                    super.lastAction - this.scrollOffset);
            for (int i = 0; i < inputStr.length(); ++i) {
                String sekwencja = inputStr.substring(0, i);

                int swidth =
                        UiStyle.textEntryFont.stringWidth(
                        sekwencja);

                if (this.textX + swidth >=
                        screenX) {
                    // The cursor is placed just before the first character whose prefix reaches
                    // the tap. With scrollOffset 2, i 3 and lastAction 5 the offset is -1, giving
                    // lastAction 4.
                    return moveCursor(this.scrollOffset + i -
                            super.lastAction - 1);
                }
            }
            // A tap past the drawn text moves the cursor to the last visible character.
            moveCursor(this.lastVisible - super.lastAction);
        }

        return super.onPointerReleased(
                stateType,
                clickCount,
                screenX,
                screenY);
    }

    public final boolean onPointerMoved(
            final int stateType,
            final int clickCount,
            final int screenX,
            final int screenY) {

        if (!this.selecting) {

            // Selection mode starts only when the text does not fit entirely in the window.
            if ((this.scrollOffset != 0) || (this.lastVisible != super.text.length() - 1)) {
                this.selecting = true;

                this.selStart = this.scrollOffset;
                this.selEnd = this.lastVisible;
                this.selCursor = super.lastAction;
            } else {
                return false;
            }
        } else {
            if (!(
                    (this.selEnd + 1 >= super.text.length()) &&
                    (this.selStart <= 0))) {

                // Comparing stateType with screenX picks the direction. This branch slides the
                // window right by one character per move.
                if ((stateType < screenX) &&
                        (this.selEnd + 1 < super.text.length())) {
                    int a =
                            UiStyle.textEntryFont.stringWidth(
                            getSubstring(this.selStart, this.selEnd));
                    int b =
                            UiStyle.textEntryFont.stringWidth(
                            getSubstring(this.selStart + 1, this.selEnd));

                    int coff = (a - b);
                    // The width of the character leaving on the left accumulates. Each time it
                    // covers the next character's width, the window end grows by one.
                    this.selDragOffset += coff;

                    int c =
                            UiStyle.textEntryFont.stringWidth(
                            getSubstring(this.selStart, this.selEnd + 1));

                    while ((this.selDragOffset -
                            Math.abs(a - c) >= 0) &&
                            (this.selEnd + 1 < super.text.length())) {
                        this.selDragOffset -= Math.abs(a - c);
                        ++this.selEnd;

                        a = UiStyle.textEntryFont.stringWidth(
                                getSubstring(this.selStart, this.selEnd));
                        c = UiStyle.textEntryFont.stringWidth(
                                getSubstring(this.selStart, this.selEnd + 1));

                        if (this.selEnd + 1 >= super.text.length()) {
                            break;
                        }

                    }

                    ++this.selStart;
                } else if ((stateType > screenX) && (this.selStart > 0)) {
                    int a = UiStyle.textEntryFont.stringWidth(
                            getSubstring(this.selStart, this.selEnd));
                    int b = UiStyle.textEntryFont.stringWidth(
                            getSubstring(this.selStart - 1, this.selEnd));

                    // Leftover pixels from the previous move are carried into this one.
                    this.selDragOffset = Math.abs(a - b) +
                            this.selRemainder;

                    int c =
                            UiStyle.textEntryFont.stringWidth(
                            getSubstring(this.selStart, this.selEnd - 1));

                    while ((this.selDragOffset > 0) &&
                            (this.selDragOffset -
                            Math.abs(a - c) >= 0) &&
                            (this.selEnd > 0)) {
                        this.selDragOffset -= Math.abs(a - c);
                        --this.selEnd;

                        a = UiStyle.textEntryFont.stringWidth(
                                getSubstring(this.selStart, this.selEnd));
                        c = UiStyle.textEntryFont.stringWidth(
                                getSubstring(this.selStart, this.selEnd - 1));
                    }

                    if ((this.selDragOffset > 0) && (this.selEnd > 0)) {
                        --this.selEnd;
                        this.selRemainder = this.selDragOffset - Math.abs(a - c);
                    } else if (this.selDragOffset < 0) {
                        this.selRemainder = this.selDragOffset;
                    } else {
                        this.selRemainder = 0;
                    }

                    --this.selStart;
                }
            }
        }

        return true;
    }

    public final boolean onLongPress(
            final int stateType,
            final int clickCount,
            final int screenX,
            final int screenY) {
        // A long press ends the selection and commits its window as the scroll state.
        if (this.selecting) {
            this.selecting = false;
            this.scrollOffset = this.selStart;
            this.lastVisible = this.selEnd;
            super.lastAction = this.selCursor;
            this.selDragOffset = 0;
            this.selRemainder = 0;
        }
        // DialogForm instances skip the tap handling.
        if (this instanceof DialogForm) {
            return true;
        }
        onPointerReleased(stateType, clickCount, screenX, screenY);
        return true;
    }

}
