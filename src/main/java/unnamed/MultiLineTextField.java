/*
 * Implements a multi-line text entry field drawn on a MIDP Graphics canvas. Key presses go through
 * handleChar, which either cycles the character before the caret (multi-tap) or inserts a new one
 * through appendChar at the caret index lastAction. Each change re-runs layout, which wraps the
 * buffer into the parallel lineStarts/lineLengths arrays. scrollToCaret then slides the
 * firstVisibleLine..lastVisibleLine window so the caret stays in view. paint draws the frame, mode
 * label, visible rows, composing text and blinking caret, and while doing so paintText records
 * caretX and caretLine, which handleArrow later reads, so arrow movement depends on a prior paint
 * and layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiLineTextField extends TextInputScreen {

    /**
     * Key index of the previous handleChar press; -1 after clearState so the first press can never
     * count as a repeat.
     */
    private int lastKey;
    private int lineHeight;
    /**
     * Entry n holds the buffer offset of wrapped line n and lineLengths entry n its character
     * count; unused entries stay 0, which scrollToCaret and paintText test to find the end of the
     * lines.
     */
    private short[] lineStarts;
    private short[] lineLengths;
    private static Font font;
    /**
     * Number of text rows shown, read from configuration with a default of 2; the four-argument
     * constructor overrides it.
     */
    private int visibleLines = ConfigManager.getInstance().getInt("multieditorLines", 2);
    private int textOffsetX;
    private int modeLabelWidth;
    private int textWidth;
    private int lineCount;
    /**
     * The drawn window of line indices; lastVisibleLine is kept equal to firstVisibleLine +
     * visibleLines - 1 and both move together when scrolling.
     */
    private int firstVisibleLine;
    private int lastVisibleLine;
    /**
     * paintText centres each line for 1 and right-aligns it for 2; any other value draws lines
     * from the left edge.
     */
    private int alignment;
    /**
     * Pixel x of the caret as last computed by paintText; handleArrow matches columns on the
     * target line against it.
     */
    private int caretX;
    private int caretLine;
    /**
     * Index 0 is text and top border, 1 the background, 2 the mode label, and 3 the mode label
     * while T9 is active.
     */
    private int[] colors;
    /**
     * Candidate text drawn after the caret; its first composingPos characters are underlined and
     * the rest are drawn on a highlight.
     */
    private String composingText;
    private int composingPos;
    private ScrollArrows scrollArrows;
    private String modeLabel;

    static {
        (font = UiStyle.textEntryFont).getHeight();
    }

    /**
     * str, i3 and i4 go to the superclass, i becomes screenId and i2 the character limit, which
     * also sizes the line arrays.
     */
    public MultiLineTextField(String str, int i, KeyMap[] keyMapArr, int i2, int i3, int i4) {
        super(str, i3, i4, keyMapArr);
        this.screenId = i;
        this.maxLength = i2;
        this.modeIndex = 0;
        this.lineHeight = font.getHeight();
        setFocused(true);
        this.colors = new int[]{0, 16777215, 15269888, 8158592};
        this.modeLabelWidth = -1;
        int length = this.modes.length;
        for (int i5 = 0; i5 < length; i5++) {
            // The null entry is predictive input, which shows no mode label.
            if (this.modes[i5] == null) continue;
            this.modeLabel = this.modes[i5].getName();
            int stringWidth = font.stringWidth(this.modeLabel);
            // The stored width ends up at least as wide as every label: with label widths 30 and
            // 38, the first sets 40, and 38 is not greater than 40, so 40 stays.
            if (stringWidth > this.modeLabelWidth) {
                this.modeLabelWidth = stringWidth + 10;
            }
        }
        this.textOffsetX = 4;
        this.scrollArrows = new ScrollArrows(this);
        // The arrows span the field height minus one pixel, so they must be resized whenever
        // visibleLines changes.
        this.scrollArrows.setHeight(getHeight2() - 1);
        // clearState allocates the buffer and line arrays sized to maxLength, so it has to run
        // after maxLength is set.
        clearState();
    }

    public MultiLineTextField(String str, int i, int i2, int i3, int i4) {
        // On QWERTY devices only the ALT map is supplied; otherwise the EXTRA, ACCENTED and
        // NUMERIC maps are used, and the other slots are left null.
        this(str, i, new KeyMap[]{InputConfig.isQwertyEnabled() ? null : KeyMap.EXTRA, InputConfig.isQwertyEnabled() ? null : KeyMap.ACCENTED, InputConfig.isQwertyEnabled() ? null : KeyMap.NUMERIC, InputConfig.isQwertyEnabled() ? KeyMap.ALT : null}, i2, i3, i4);
        boolean isKeyPadActive = TextInputScreen.isKeypadActive();
        if (!isKeyPadActive && KeyMap.LOWER.getName().startsWith("Eng")) {
            KeyMap.LOWER.setName("Abc ");
            AppController2.initialState = 0;
        }
        if (KeyMap.LOWER == null) {
            KeyMap.UPPER.setName("Abc ");
            return;
        }
        KeyMap.LOWER.setName("Abc ");
    }

    /**
     * Delegates with both extra superclass arguments set to 0.
     */
    public MultiLineTextField(String str, int i, int i2, int lines) {
        this(str, i, i2, 0, 0);
        // The delegated constructor built the window and arrow height from the configured row
        // count, so both are recomputed here for the explicit one.
        this.visibleLines = lines;
        this.lastVisibleLine = this.firstVisibleLine + this.visibleLines + -1;
        this.scrollArrows.setHeight(getHeight2() - 1);
    }

    /**
     * Empties the buffer and puts the caret (lastAction) at 0 with the window scrolled to the top.
     */
    protected final void clearState() {
        super.clearState();
        this.text = new StringBuffer(this.maxLength);
        this.lastAction = 0;
        this.lineStarts = new short[this.maxLength];
        this.lineLengths = new short[this.maxLength];
        this.lastKey = -1;
        this.firstVisibleLine = 0;
        this.lastVisibleLine = this.firstVisibleLine + this.visibleLines + -1;
        this.alignment = Widget.mirrorAlignment(0);
        new Vector();
        this.composingText = "";
        this.composingPos = 0;
        this.pendingPress = true;
        this.active = true;
        this.predictiveEnabled = false;
    }

    public final int getHeight2() {
        // Each row takes the font height plus 2 pixels, plus 2 for the border: a 14-pixel font
        // with 2 rows gives 2 * 16 + 2 = 34.
        return (this.visibleLines * (font.getHeight() + 2)) + 2;
    }

    public final void setWidth(int i) {
        super.setWidth(i);
        // Text area is the width less 4 pixels of left inset, the reserved mode-label width, 2
        // pixels and the arrows: 200 wide, label 40, arrows 10 gives 144.
        this.textWidth = ((this.width - (4 + this.modeLabelWidth)) - 2) - this.scrollArrows.getWidth2();
    }

    /**
     * i indexes the current mode's key table; a null current mode falls back to mode 0.
     */
    protected final boolean handleChar(int i) {
        int i2 = this.modeIndex;
        if (isModeNull()) {
            i2 = 0;
        }
        if (this.modes[i2].getLength(i) < 1) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        long j = currentTimeMillis - this.lastKeyTime;
        this.lastKeyTime = currentTimeMillis;
        boolean z = false;
        // A repeat of the same multi-character key within 800 ms cycles the character before the
        // caret: on a 3-character key, counts run 0, 1, 2 and back to 0.
        if (i == this.lastKey && this.modes[i2].getLength(i) > 1 && j < 800) {
            if (this.editable) {
                int[] iArr = this.keyCounts;
                iArr[i] = (iArr[i] + 1) % this.modes[i2].getLength(i);
                char charAt2 = this.modes[i2].charAt2(i, this.keyCounts[i]);
                if (this.lastAction <= this.text.length()) {
                    this.text.setCharAt(this.lastAction - 1, charAt2);
                    z = true;
                }
            }
        } else if (this.text.length() < this.maxLength) {
            this.keyCounts[i] = 0;
            z = appendChar(this.modes[i2].charAt2(i, 0));
        } else {
            // Once the buffer is full, editable is cleared, which also stops later multi-tap
            // cycling until appendChar succeeds again.
            this.editable = false;
        }
        // Recorded even when nothing changed, so the next press of this key is still judged
        // against it.
        this.lastKey = i;
        if (z) {
            layout();
        }
        return z;
    }

    protected final boolean moveCursor(int i) {
        boolean z = false;
        int i2 = this.lastAction + i;
        // The caret may sit anywhere from 0 to the text length inclusive; other targets leave it
        // unchanged and return false.
        if (i2 >= 0 && i2 <= this.text.length()) {
            this.lastAction = i2;
            scrollToCaret();
            z = true;
        }
        return z;
    }

    /**
     * Returns false on the first line going up or the last line going down.
     */
    protected final boolean handleArrow(boolean up) {
        if ((up && this.caretLine == 0) || (!up && this.caretLine == this.lineCount - 1)) {
            return false;
        }
        int i2 = up ? this.caretLine - 1 : this.caretLine + 1;
        int last = this.lineLengths[i2] - 1;
        int i = this.x + this.textOffsetX;
        String stringBuilder = this.text.toString();
        // pick the column on the target line closest to the current caret x
        int i3 = 0;
        // Stops at the first column whose left edge reaches caretX, or one past the last character
        // when the whole target line is narrower.
        while (i3 <= last && i + font.substringWidth(stringBuilder, this.lineStarts[i2], i3) < this.caretX) {
            i3++;
        }
        this.lastAction = this.lineStarts[i2] + i3;
        scrollToCaret();
        return true;
    }

    private void scrollToCaret() {
        // Scrolls up while the caret is before the first visible line, or sits at the end of
        // non-empty text exactly at that line's start, so a caret after a final wrap shows the
        // preceding line.
        while (this.lastAction < this.lineStarts[this.firstVisibleLine] || (this.lastAction == this.lineStarts[this.firstVisibleLine] && this.lastAction == this.text.length() && this.text.length() != 0)) {
            this.firstVisibleLine--;
            this.lastVisibleLine--;
        }
        // Scrolls down while the caret lies past the last visible line and the following line
        // entry is non-empty.
        while (this.lastAction > this.lineStarts[this.lastVisibleLine] + this.lineLengths[this.lastVisibleLine] && this.lineLengths[this.lastVisibleLine + 1] != 0) {
            this.firstVisibleLine++;
            this.lastVisibleLine++;
        }
    }

    /**
     * Inserts at the caret, not at the buffer end, and advances the caret past the new character.
     */
    protected final boolean appendChar(char c) {
        if (this.text.length() >= this.maxLength) {
            return false;
        }
        this.editable = true;
        // When inserting with the caret at position 0, the soft keys are refreshed first.
        if (this.lastAction == 0) {
            updateSoftKeys();
        }
        this.lastAction++;
        this.text.insert(this.lastAction - 1, c);
        return true;
    }

    // splits the text into lines, wrapping at spaces, hyphens or the field width
    public final void layout() {
        setPadding(this.textOffsetX, 2, 2, 2);
        this.innerWidth = this.textWidth;
        this.innerHeight = getHeight2();
        this.lineCount = 0;
        int length = this.text.length();
        // Fresh arrays on each pass leave every entry past lineCount at 0, which the scrolling and
        // painting code relies on.
        this.lineStarts = new short[this.maxLength];
        this.lineLengths = new short[this.maxLength];
        int lastSpace = -2;
        int wordStart = -2;
        int lastHyphen = -2;
        int lastBreak = -2;
        // breakKind 2 means the last token seen is a space run, 3 that a word has started;
        // lastBreak marks where the last wrap resumed, and firstLine is 1 until a wrap occurs
        // within the current paragraph.
        int breakKind = 0;
        int firstLine = 1;
        int lineStart = 0;
        int lineLength = 0;
        char c = '\0';
        for (int pos = 0; pos < length; pos++) {
            char prev = c;
            c = this.text.charAt(pos);
            char next = pos + 1 < length ? this.text.charAt(pos + 1) : '\0';
            if (c != '\r' && c != '\n') {
                if (c == ' ' && (prev != ' ' || lineStart == pos)) {
                    lastSpace = pos;
                    breakKind = 2;
                    wordStart = pos;
                } else if (c != ' ' && (prev == ' ' || lineStart == pos || lastHyphen == pos - 1)) {
                    wordStart = pos;
                    breakKind = 3;
                } else if (wordStart != pos && c == '-' && prev != '-' && next != '\0' && next != ' ' && next != '\r' && next != '\n') {
                    lastHyphen = pos;
                }
                String stringBuilder = this.text.toString();
                // Measures the characters already counted on the line plus a 10-pixel margin;
                // reaching the inner width forces a wrap before the current character.
                if (font.substringWidth(stringBuilder, lineStart, lineLength) + 10 >= this.innerWidth) {
                    if (breakKind == 2) {
                        // Extends lastSpace over the whole run of spaces so the next line starts
                        // after the run.
                        for (; lastSpace + 1 < length && this.text.charAt(lastSpace + 1) == ' '; lastSpace++) {
                        }
                        // After a wrap within the same paragraph, the line is emitted only when
                        // wordStart lies within it.
                        if (firstLine != 0 || wordStart >= lineStart) {
                            addLine(lineStart, lastSpace - lineStart);
                        }
                        // Setting pos one before the new line start makes the loop increment
                        // resume exactly there.
                        pos = lastBreak = (lineStart = lastSpace + 1) - 1;
                        lineLength = 0;
                    } else if (breakKind == 3 && lastHyphen >= lineStart && lastHyphen < wordStart) {
                        addLine(lineStart, wordStart - lineStart);
                        lineStart = wordStart;
                        pos = wordStart - 1;
                        lineLength = 1;
                    } else if (breakKind == 3 && lastSpace >= lineStart) {
                        addLine(lineStart, wordStart - lineStart);
                        lineStart = wordStart;
                        pos = wordStart;
                        lineLength = 1;
                    } else {
                        // No usable break point, so the line is cut at the width limit in the
                        // middle of the word.
                        addLine(lineStart, lineLength);
                        pos = lastBreak = (lineStart += lineLength) - 1;
                        lineLength = 0;
                    }
                    // Reloads c from the resume position so the next iteration sees the correct
                    // previous character.
                    c = this.text.charAt(pos);
                    breakKind = 0;
                    firstLine = 0;
                } else {
                    lineLength++;
                }
            } else if (prev == '\r') {
                lineStart = pos + 1;
            } else {
                // A newline right where a wrap resumed adds no extra empty line.
                if (lastBreak != pos - 1) {
                    addLine(lineStart, lineLength);
                }
                lineStart = pos + 1;
                lineLength = 0;
                breakKind = 0;
                firstLine = 1;
            }
        }
        // Text ending in a newline adds no trailing empty line, and empty text leaves lineCount at
        // 0.
        if (lineLength != 0) {
            addLine(lineStart, lineLength);
        }
        scrollToCaret();
    }

    /**
     * Effect code 2 comes from the scheduled blink and toggles cyclic, which paintText uses to
     * show or hide the caret.
     */
    public final void paint(Graphics graphics, int i) {
        graphics.setFont(font);
        graphics.setColor(this.colors[1]);
        graphics.fillRect(TextUtil.mirrorX(this.x, this.width), this.y, this.width, this.innerHeight);
        graphics.setColor(this.colors[0]);
        graphics.fillRect(TextUtil.mirrorX(this.x, this.width), this.y, this.width, 2);
        if (isHidden()) {
            if (isT9Active()) {
                graphics.setColor(this.colors[3]);
            } else {
                graphics.setColor(this.colors[2]);
            }
            // Right edge for the mode label, inset 5 pixels, and moved left of the arrows in
            // left-to-right layouts.
            int i2 = ((this.x + this.width) - 2) - 3;
            if (!TextUtil.isRtl()) {
                i2 -= this.scrollArrows.getWidth2();
            }
            if (!isT9Active()) {
                if (InputConfig.isQwertyEnabled()) {
                    this.modeLabel = new StringBuffer().append(TextUtil.currentLocale.substring(0, 1).toUpperCase()).append(TextUtil.currentLocale.substring(1, 2)).toString();
                    this.modeLabel = super.modes[super.modeIndex].getName();
                    TextInputScreen.updateSoftKeyLabels();
                    this.modeLabel = super.modes[super.modeIndex].getName();
                } else {
                    this.modeLabel = super.modes[super.modeIndex].getShortName();
                }
                int stringWidth = font.stringWidth(this.modeLabel);
                // Centres the label in the reserved width: reserved 40 and label 20 give -10, so
                // its right edge sits 10 pixels left of the edge computed above; anchor 24 is
                // TOP|RIGHT.
                int offset = -((this.modeLabelWidth - stringWidth) / 2);
                graphics.drawString(this.modeLabel, TextUtil.mirrorX(i2 + offset, stringWidth), this.y + 2 + 2, 24);
            } else {
                // While T9 is active no label is drawn, and the text moves to a 2-pixel inset;
                // textWidth is only recomputed by setWidth.
                this.modeLabelWidth = 0;
                this.textOffsetX = 2;
            }
        }
        if (i == 2) {
            this.cyclic = !this.cyclic;
        }
        if (isInputValid() && isHidden()) {
            // Schedules the next blink, which calls back with effect code 2.
            MainCanvas.getInstance().scheduleEffectDelayed(TextInputScreen.cursorBlinkDelay, this, 2);
        }
        paintText(graphics);
        this.scrollArrows.paint(graphics);
    }

    private void paintText(Graphics graphics) {
        if (this.text != null) {
            String stringBuilder = this.text.toString();
            int i2 = this.x + this.textOffsetX;
            int i3 = (this.y + this.paddingTop) + 2;
            saveClip(graphics);
            graphics.clipRect(i2, i3, this.innerWidth, this.innerHeight);
            // Rows whose top lies outside the saved clip, allowing one line height above it, are
            // skipped.
            int i4 = this.clipY - this.lineHeight;
            int i5 = this.clipY + this.clipHeight;
            graphics.setColor(this.colors[0]);
            graphics.setFont(font);
            int i6 = i3;
            int i7 = i3;
            int i8 = 0;
            int i9 = 0;
            for (int i = this.firstVisibleLine; i <= this.lastVisibleLine; i++) {
                int alignedX = i2;
                if (this.alignment == 1 || this.alignment == 2) {
                    int substringWidth = font.substringWidth(this.text.toString(), this.lineStarts[i], this.lineLengths[i]);
                    if (this.alignment == 1) {
                        alignedX += (this.innerWidth - substringWidth) / 2;
                    } else {
                        alignedX += this.innerWidth - substringWidth;
                    }
                }
                if (i6 >= i4 && i6 <= i5) {
                    short s = this.lineStarts[i];
                    short s2 = this.lineLengths[i];
                    graphics.drawSubstring(stringBuilder, s, s2, alignedX, i6, 20);
                    // The caret goes on the first drawn line that contains lastAction, or on a
                    // line whose next entry starts at 0, meaning no line follows; at a wrap
                    // boundary the earlier line wins.
                    if (isHidden() && i8 == 0 && ((s <= this.lastAction && this.lastAction <= s + s2) || this.lineStarts[i + 1] == 0)) {
                        // Caret x is the width from the line start to the caret, clamped to the
                        // line end, plus the aligned left edge.
                        this.caretX = font.substringWidth(stringBuilder, s, Math.min(this.lastAction, s + s2) - s) + alignedX;
                        i7 = i6;
                        this.caretLine = i;
                        i8 = 1;
                        this.scrollArrows.setUpEnabled(this.caretLine <= 0);
                        this.scrollArrows.setDownEnabled(this.caretLine == this.lineCount - 1 || this.lineCount == 0);
                        // A caret at the end of a line places the composing text at the start of
                        // the next row.
                        if (this.lastAction == s + s2) {
                            i9 = 1;
                        }
                    }
                }
                i6 += this.lineHeight;
            }
            if (this.composingPos > this.composingText.length()) {
                this.composingPos = this.composingText.length();
            }
            // the composed part is underlined, the rest of the candidate is drawn highlighted
            int composeY = i7;
            int underlineX = this.caretX;
            int i10 = this.caretX + font.substringWidth(this.composingText, 0, this.composingPos);
            if (i9 != 0) {
                i10 = i2 + font.substringWidth(this.composingText, 0, this.composingPos);
                composeY += this.lineHeight;
                underlineX = i2;
            }
            // The uncomposed tail of the candidate is drawn on a filled highlight just after the
            // composed prefix.
            if (this.composingPos > 0 && this.composingPos < this.composingText.length()) {
                graphics.setColor(11842740);
                String substring = this.composingText.substring(this.composingPos, this.composingText.length());
                graphics.fillRect(i10, composeY, font.stringWidth(substring), font.getHeight());
                graphics.setColor(this.colors[0]);
                graphics.drawString(substring, i10, composeY, 20);
            }
            if (this.composingPos > 0) {
                // Underlines the composed prefix one pixel below the row.
                graphics.drawLine(underlineX, (composeY + 1) + font.getHeight(), underlineX + font.stringWidth(this.composingText.substring(0, this.composingPos)), (composeY + 1) + font.getHeight());
            }
            if (i8 != 0 && this.cyclic) {
                graphics.drawLine(this.caretX, i7, this.caretX, i7 + font.getHeight());
            }
            restoreClip(graphics);
        }
    }

    /**
     * When lineCount reaches maxLength, both arrays are doubled and maxLength itself grows: a
     * limit of 4 becomes 8 on the fifth line.
     */
    private void addLine(int start, int length) {
        if (this.lineCount + 1 > this.maxLength) {
            this.maxLength <<= 1;
            short[] sArr = new short[this.maxLength];
            System.arraycopy(this.lineStarts, 0, sArr, 0, this.lineStarts.length);
            this.lineStarts = sArr;
            sArr = new short[this.maxLength];
            System.arraycopy(this.lineLengths, 0, sArr, 0, this.lineLengths.length);
            this.lineLengths = sArr;
        }
        this.lineStarts[this.lineCount] = (short) start;
        this.lineLengths[this.lineCount] = (short) length;
        this.lineCount++;
    }

    /**
     * Replaces the whole text with str; the caret stays at 0 unless z is true, in which case it
     * moves to the end and the window scrolls to it.
     */
    public final void commitText(String str, boolean z) {
        clearState();
        this.text.append(str);
        layout();
        if (z) {
            this.lastAction = this.text.length();
            scrollToCaret();
        }
        this.text.length();
        if (isHidden() && isInputValid()) {
            updateSoftKeys();
        }
    }

    public final boolean deleteChar() {
        if (this.lastAction <= 0) {
            return false;
        }
        this.text.deleteCharAt(this.lastAction - 1);
        // moveCursor scrolls against the old layout; layout then recomputes lines and scrolls
        // again.
        moveCursor(-1);
        layout();
        if (isEmpty()) {
            updateSoftKeys();
        }
        return true;
    }

    public final String getText() {
        // End is inclusive, so length - 1 returns the whole text.
        return getSubstring(0, this.text.length() - 1);
    }

    /**
     * Both indices are inclusive: getSubstring(2, 4) on "abcdef" returns "cde"; empty text returns
     * "" whatever the arguments.
     */
    protected final String getSubstring(int start, int end) {
        if (this.text.length() == 0) {
            return "";
        }
        if (start < 0 || end > this.text.length()) {
            throw new IllegalArgumentException(new StringBuffer().append("Illegal arguments. Debug:\nstartIndex = ").append(start).append("\nendIndex = ").append(end).append("\nbuffer.size() = ").append(this.text.length()).toString());
        }
        char[] cArr = new char[((end - start) + 1)];
        for (int i = start; i <= end; i++) {
            cArr[i - start] = this.text.charAt(i);
        }
        return new StringBuffer().append("").append(new String(cArr)).toString();
    }

    public final boolean canSelect(int i) {
        return super.canSelect(i);
    }

    /**
     * Acts only for the key held in keyCode and only while input is valid.
     */
    public final boolean canShow(int i) {
        if (i != this.keyCode) {
            return false;
        }
        if (isInputValid()) {
            // For digit keys outside T9, returns true when the character before the caret is a
            // digit; otherwise calls canSelect once per character the key maps to, refreshing
            // lastKeyTime each time, and returns false.
            if (i >= 48 && i <= 57 && !isT9Active()) {
                for (int i2 = 0; i2 < this.modes[this.modeIndex].getLength(i - 48); i2++) {
                    if (this.lastAction > 0 && this.text.charAt(this.lastAction - 1) >= '0' && this.text.charAt(this.lastAction - 1) <= '9') {
                        return true;
                    }
                    this.lastKeyTime = System.currentTimeMillis();
                    canSelect(i);
                }
                return false;
            }
            return canSelect(i);
        }
        return false;
    }

    public final boolean onPointerReleased(int i, int i2, int x, int y) {
        // In T9 mode a tap within the text columns places the caret; other taps go first to the
        // scroll arrows.
        if (isT9Active() && this.active && x >= this.x + this.textOffsetX && x <= (this.x + this.textOffsetX) + this.innerWidth) {
            if (TextInputScreen.isAutoStart()) {
                openKeypad();
                return true;
            }
            int i3 = this.y + this.paddingTop + 2;
            int line;
            int i4 = this.firstVisibleLine;
            while (true) {
                if (i4 > this.lastVisibleLine) {
                    line = -1;
                    break;
                }
                // Picks the first visible row whose bottom edge is at or below the tap y.
                if (i3 + this.lineHeight >= y) {
                    line = i4;
                    break;
                }
                i3 += this.lineHeight;
                i4++;
            }
            if (line < 0) {
                return super.onPointerReleased(i, i2, x, y);
            }
            this.caretLine = line;
            String substring = getSubstring(this.lineStarts[this.caretLine], (this.lineStarts[this.caretLine] + this.lineLengths[this.caretLine]) - 1);
            int left = this.x + this.textOffsetX;
            // The caret goes before the first character whose prefix width reaches the tap x; the
            // window is not scrolled, and a tap past the last character falls through to the
            // superclass.
            for (int k = 0; k < substring.length(); k++) {
                if (left + getFont().stringWidth(substring.substring(0, k)) >= x) {
                    this.lastAction = this.lineStarts[this.caretLine] + k;
                    return true;
                }
            }
            return super.onPointerReleased(i, i2, x, y);
        } else if (this.scrollArrows.onPointerReleased(i, i2, x, y)) {
            return true;
        } else {
            return super.onPointerReleased(i, i2, x, y);
        }
    }

    public final boolean onPointerDragged(int i, int i2, int x, int y) {
        if (this.scrollArrows.onPointerDragged(i, i2, x, y)) {
            return true;
        }
        return super.onPointerDragged(i, i2, x, y);
    }

    public final void setPosition(int i, int i2) {
        super.setPosition(i, i2);
        // Arrows sit on the right edge in left-to-right layouts and on the left edge for
        // right-to-left, one pixel below the field top.
        int x = (getX() + getWidth2()) - this.scrollArrows.getWidth2();
        if (TextUtil.isRtl()) {
            x = getX();
        }
        this.scrollArrows.setPosition(x, i2 + 1);
        this.scrollArrows.setPadding(0, 0, 3, 0);
    }

    public final boolean isInteractive() {
        return false;
    }
}
