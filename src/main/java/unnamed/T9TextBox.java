package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box with T9 support.
 */
public final class T9TextBox extends TextInputBase {
    /** The font to use for rendering. */
    private static Font font = StyleManager.fontMedium;

    /** The height of each line. */
    private static int rowHeight = 2 + font.getHeight() + 2;

    /** Left offset of the text area. */
    private int textLeft;
    /** Maximum width of softkey elements. */
    private int labelWidth;
    /** Text area width. */
    private int textWidth;
    /** Starting position per line in <code>buffer</code>. */
    private short[] lineStarts;
    /** Length of lines in <code>buffer</code>. */
    private short[] lineLengths;
    /** Number of lines. */
    private int lineCount;
    /** Scroll offset. */
    private int scrollOffset = 0;
    /** The first visible line. */
    private int firstVisibleLine;
    /** The last visible line. */
    private int lastVisibleLine;
    /** The first visible line window number. */
    private int windowStart;
    /** Pending scroll offset. */
    private int pendingOffset = 0;
    /** Cursor X position on screen. */
    private int caretX;
    /** Line the cursor is on. */
    private int caretLine;
    /** Color palette. */
    private int[] colors;

    /** Key code for last inserted character. */
    private int lastKey2;
    /** The height of each line. */
    private int lineHeight;

    /**
     * Creates a new input box.
     *
     * @param sk default soft key name
     * @param k the key map array to use
     * @param sz maximum number of characters allowed on one line
     * @param defWidth preferred width of this component
     * @param defHeight preferred height of this component
     */
    public T9TextBox(final int sk, final KeyMap[] k, final int sz,
				final int defWidth, final int defHeight) {
        super(defWidth, defHeight, k);
        labelIndex = sk;
        capacity = sz;
        softKeyIndex = 0; // move cursor to first string in soft key
        lineHeight = font.getHeight();
        setFocusable(true);
        colors = new int[] { 0x000000, 0xFFFFFF, 0xE90000, 0x7C7D80 };
        int i, width;
        labelWidth = -1;
        for (i = 0, width = softKeys.length; i < width; i++) {
            int textWidth = font.stringWidth(softKeys[i].getName());
            if (textWidth > labelWidth) {
                labelWidth = textWidth;
            }
        }
        textLeft = 4 + labelWidth;
        resetState();
    }

    /**
     * Creates a new input box.
     *
     * @param sk default soft key name
     * @param sz maximum number of characters allowed on one line
     * @param defWidth preferred width of this component
     * @param defHeight preferred height of this component
     */
    public T9TextBox(final int sk, final int sz, final int defWidth,
			final int defHeight) {
		this(sk, new KeyMap[] { KeyMap.primaryMap, KeyMap.secondaryMap,
				KeyMap.tertiaryMap }, sz, defWidth, defHeight);
	}

    /** Resets state. */
    protected final void resetState() {
        super.resetState();
        buffer = new StringBuffer(capacity);
        mode = 0;
        lineStarts = new short[capacity];
        lineLengths = new short[capacity];
        lastKey2 = -1;
        firstVisibleLine = 0;
        lastVisibleLine = firstVisibleLine + 2 - 1;
        windowStart = 0;
        dirty2 = true;
        inputActive = true;
        cyclic = false;
    }

    /**
     * Returns entire height of this box.
     *
     * @return the height
     */
    public final int getHeight2() {
        return 2 + 2 * (font.getHeight() + 2);
    }

    /**
     * Sets the width of this box.
     *
     * @param w the new width
     */
    public final void setWidth(final int w) {
        super.setWidth(w);
        textWidth = width - textLeft - 2;
    }

    /**
     * Inserts a digit at the current cursor position. Pressing this or the same
     * key key again cycles the input at that position.
     *
     * @param keyCode the key code of the digit KEY_NUM0 through KEY_NUM9
     * @return <code>true</code> if successful
     */
    protected final boolean insertDigit(final int keyCode) {
        if (softKeys[softKeyIndex].getKeyLength(keyCode) < 1)
            return false;
        boolean bChange = false;
        final long now = System.currentTimeMillis();
        long timeDiff = now - lastKeyTime;
        lastKeyTime = now;
        if ((keyCode == lastKey2)
                && (softKeys[softKeyIndex].getKeyLength(keyCode) > 1)
                && (timeDiff < 800)) {

            if (suspended) {
                keyCounts[keyCode] = (keyCounts[keyCode] + 1)
                        % softKeys[softKeyIndex].getKeyLength(keyCode);
                final char newChar = softKeys[softKeyIndex].getKeyChar(keyCode,
                        keyCounts[keyCode]);
                if (mode > 0 && mode <= buffer.length()) {
                    buffer.setCharAt(mode - 1, newChar);
                    bChange = true;
                }
            }
        } else if (buffer.length() < capacity) {
            keyCounts[keyCode] = 0;
            bChange = insertChar(softKeys[softKeyIndex].getKeyChar(keyCode, 0));
        } else {
            suspended = false;
        }
        lastKey2 = keyCode;
        if (bChange) {
            refresh();
        }
        return bChange;
    }

    /** Moves cursor. */
    protected final boolean moveCursor(final int direction) {
        boolean moved = false;
        final int cPos = mode + direction;
        if (cPos >= 0 && cPos <= buffer.length()) {
            mode = cPos;
            lastKey2 = -1;
            adjustWindow();
            moved = true;
        }
        return moved;
    }

    /** Shifts current line. */
    protected final boolean onShiftKey(final boolean up) {
        if ((up && (caretLine == 0))
                || (!up && (caretLine == lineCount - 1))) {
            return false;
        }
        final int line = (up) ? caretLine - 1 : caretLine + 1;
        final int lineLen = lineLengths[line] - 1;
        int pos;
        int xp = posX + textLeft;
        final String str = buffer.toString();
        for (pos = 0; pos <= lineLen
                && (xp + font.substringWidth(str, lineStarts[line], pos) < caretX); pos++) {
            // Find position of caret
        }
        pos += lineStarts[line];
        // try to keep caret on same-ish position
        mode = pos;
        lastKey2 = -1;
        adjustWindow();
        return true;
    }

    /** Adjusts window size. */
    private void adjustWindow() {
        if (lineCount < 2 && lastVisibleLine < 2)
            return;

        while (mode < lineStarts[firstVisibleLine] || ((mode == lineStarts[firstVisibleLine]) && (mode == buffer.length()))) {
            firstVisibleLine--;
            lastVisibleLine--;
        }
        while (mode > lineStarts[lastVisibleLine]+lineLengths[lastVisibleLine] && lineLengths[lastVisibleLine+1] != 0) {
            firstVisibleLine++;
            lastVisibleLine++;
        }
    }

    /**
     * Inserts a character at the current cursor position.
     *
     * @param c
     *            char the character to insert
     * @return <code>true</code> if successful
     */
    protected final boolean insertChar(char c) {
        boolean added = false;
        if (buffer.length() < capacity) {
            suspended = true;
            if (mode == 0) {
                changed = true;
                updateSoftKeyLabels(changed);
            }
            mode++;
            buffer.insert(mode - 1, c);
            added = true;
        }
        return added;
    }

    /** Recomputes the line breaks of the text. */
    public final void refresh() {
        setPadding(textLeft, 2, 2, 2);
        textAreaWidth = textWidth;
        textAreaHeight = getHeight2();

        lineCount = 0;
        int current = 0;
        int line = 0;
        int lineStart = 0;
        int lastSpaceStart, lastLineEnd, lastWordStart;
        boolean newParagraph = true;
        lastSpaceStart = lastLineEnd = lastWordStart = Integer.MIN_VALUE / 2;
        int breakType = 0;
        final int txtLength = buffer.length();
        char currentChar = 0;
        char oldChar = 0;
        int end2 = 0;
        final int BREAK_NONE = 0;
        final int BREAK_SPACE = 2;
        final int BREAK_LETTER = 3;
        int hyphenIndex = lastSpaceStart;

        lineStarts = new short[capacity];
        lineLengths = new short[capacity];
        for (current = 0; current < txtLength; current++) {
            oldChar = currentChar;
            currentChar = buffer.charAt(current);
            final char nextChar = (current + 1 < txtLength) ? buffer.charAt(current + 1)
                    : 0;
            if (currentChar == '\r' || currentChar == '\n') {
                if (oldChar == '\r') {
                    lineStart = current + 1;
                    continue;
                }
                if (lastLineEnd != current - 1) {
                    addLine(lineStart, line);
                }
                lineStart = current + 1;
                line = 0;
                breakType = BREAK_NONE;
                newParagraph = true;
                continue;
            } else if (currentChar == ' ' && (oldChar != ' ' || lineStart == current)) {
                lastSpaceStart = current;
                breakType = BREAK_SPACE;
                lastWordStart = current;
            } else if (currentChar != ' ' &&
                    (oldChar == ' ' || lineStart == current || hyphenIndex == current - 1)) {
                lastWordStart = current;
                breakType = BREAK_LETTER;
            } else if (lastWordStart != current && currentChar == '-' && oldChar != '-' && nextChar != 0 &&
                    nextChar != ' ' && nextChar != '\r' && nextChar != '\n') {
                hyphenIndex = current;
            }

            final int lineCount2 = lineCount;
            final int currentWidth = font.substringWidth(buffer.toString(),
                    lineStart, line + 1);
            if ((currentWidth + 0) >= textAreaWidth) {
                if (breakType == BREAK_SPACE) {
                    // skip past the space trail
                    while (lastSpaceStart + 1 < txtLength && buffer.charAt(lastSpaceStart + 1) == ' ') {
                        lastSpaceStart++;
                    }
                    final boolean bAL = newParagraph || lastWordStart >= lineStart;
                    if (bAL) {
                        addLine(lineStart, lastSpaceStart - lineStart);
                    }
                    lineStart = lastSpaceStart + 1;
                    line = 0;
                    current = lastLineEnd = lastSpaceStart;
                } else if (breakType == BREAK_LETTER
                        && hyphenIndex >= lineStart
                        && hyphenIndex < lastWordStart) {
                    addLine(lineStart, lastWordStart - lineStart);
                    lineStart = lastWordStart;
                    line = 0;
                    current = lastWordStart - 1;
                } else if (breakType == BREAK_LETTER
                        && lastSpaceStart >= lineStart) {
                    addLine(lineStart, lastWordStart - lineStart);
                    lineStart = lastWordStart;
                    line = 0;
                    current = lastWordStart - 1;
                } else {
                    // didn't break at a space
                    end2 = (line == 0) ? 1 : 0;


                    addLine(lineStart, line + end2);
                    lineStart = lineStart + line + end2;

                    line = 0;
                    current = lastLineEnd = lineStart - 1;
                }

                currentChar = buffer.charAt(current);
                line = 0;
                breakType = BREAK_NONE;

                newParagraph = false;
            } else {
                line++;
            }
        }
        if (line != 0) {
            addLine(lineStart, line);
        }
        adjustWindow();
    }

    /**
     * Renders this text box using the specified <code>Graphics</code> object.
     *
     * @param g
     *            the <code>Graphics</code> object to be used for rendering the
     *            text box
     */
    public final void paintLayer(final Graphics g, final int layer) {
        g.setFont(font);
        g.setColor(colors[1]);
        g.fillRect(posX, posY, width, textAreaHeight);
        g.setColor(colors[0]);
        g.fillRect(posX, posY, width, 2);
        if (isFocused()) {
            if (isT9Active()) {
                g.setColor(colors[3]);
            } else {
                g.setColor(colors[2]);
            }
            final String temp = softKeys[softKeyIndex].getName().substring(0,
                    2);
            final int leftWidth = (labelWidth - font.stringWidth(temp)) / 2;
            if (softKeys[softKeyIndex] != KeyMap.quinaryMap) {
                g.drawString(temp, posX + 2 + leftWidth, posY + 2 + 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (!isT9Active()) {
                g.setColor(colors[3]);
            } else {
                g.setColor(colors[2]);
            }
            final String temp2 = "T9";
            final int leftWidth2 = (labelWidth - font.stringWidth(temp2)) / 2;
            g.drawString(temp2, posX + 2 + leftWidth2, posY + rowHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (layer == 2) {
            isEditable = (!isEditable);
        }
        if (isComplete() && isFocused()) {
        	ScreenManager manager = ScreenManager.getInstance();
            manager.addEffectWithMode(effectId, this, 2);
        }
        if (buffer != null) {
            final String str = buffer.toString();

            int x = posX + textLeft;
            int y = posY + contentTop + 2;
            int caretY = y;
            boolean positionDrawn = false;

            saveClip(g);
            g.clipRect(x, y, textAreaWidth, textAreaHeight);

            final int ty = clipY - lineHeight;
            final int ym = clipY + clipHeight;

            g.setColor(colors[0]);
            g.setFont(font);

            for (int i = firstVisibleLine; i <= lastVisibleLine; i++) {
                if (y >= ty && y <= ym) {
                    final short lineStart = lineStarts[i];
                    final short lineLength = lineLengths[i];
                    g.drawSubstring(str, lineStart, lineLength, x, y,
                            Graphics.TOP | Graphics.LEFT);
                    if (isFocused() && !positionDrawn
                            && ((lineStart <= mode && mode <= lineStart + lineLength) || lineStarts[i + 1] == 0)) {
                        final int caretpos = mode - (lineStart);
                        caretX = x + font.stringWidth(str.substring(lineStart, lineStart + caretpos));
                        caretY = y;
                        caretLine = i;
                        positionDrawn = true;
                    }
                }
                y += lineHeight;
            }
            if (positionDrawn && isEditable && !isT9Active()) {
                g.drawLine(caretX, caretY, caretX, caretY + font.getHeight());
            }

            restoreClip(g);
        }
    }

    /** Adds a line.
     * @param start - start of the line
     * @param len - length of the line
     *  */
    private void addLine(int start, int len) {
        int k = lineCount + 1;
        if (k > capacity) {
            capacity <<= 1;
            final short[] lineStarts2 = new short[capacity];
            System.arraycopy(lineStarts, 0, lineStarts2, 0, lineStarts.length);
            lineStarts = lineStarts2;
            final short[] lineLength2 = new short[capacity];
            System.arraycopy(lineLengths, 0, lineLength2, 0, lineLengths.length);
            lineLengths = lineLength2;
        }
        lineStarts[lineCount] = (short) start;
        lineLengths[lineCount] = (short) len;
        lineCount++;
    }

    /**
     * Inserts a text at the end.
     *
     * @param s
     *            a string of text to insert
     */
    public final void insertText(final String s, final boolean moveToEnd) {
        resetState();
        buffer.append(s);
        refresh();
        if (moveToEnd) {
            mode = buffer.length();
            adjustWindow();
        }
        changed = buffer.length() > 0;
        if (isFocused() && isComplete()) {
            updateSoftKeyLabels(changed);
        }
    }

    /**
     * Deletes a character at the current cursor position.
     *
     * @return <code>true</code> if successful
     */
    public final boolean cancel() {
        if (mode > 0) {
            buffer.deleteCharAt(mode - 1);
            moveCursor(-1);
            refresh();
            if (isEmpty()) {
                changed = false;
                updateSoftKeyLabels(changed);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns contents of the entire text buffer. The lines are separated by
     * newlines.
     *
     * @return text content of this text box
     */
    public final String getText() {
        return (substring2(0, buffer.length()-1));
    }

    /**
     * Returns the specified subsequence of the text buffer.
     *
     * @param startIndex
     *            the starting index into the text buffer
     * @param endIndex
     *            the ending (inclusive) index into the text buffer
     * @return characters between the specified indexes
     */
    protected final String substring2(final int startIndex, final int endIndex) {
        if (buffer.length() == 0)
            return "";

        if (startIndex < 0 || endIndex > buffer.length()) {
            throw new IllegalArgumentException(
                    "Illegal arguments. Debug:\nstartIndex = " + startIndex
                            + "\nendIndex = " + endIndex + "\nbuffer.size() = "
                            + buffer.length());
        }

        char[] tmp = new char[endIndex-startIndex+1];
        for (int i=startIndex; i<=endIndex; i++) {
            tmp[i-startIndex] = buffer.charAt(i);
        }

        return "" + new String(tmp);
    }


    /**
     * Checks if the specified key code corresponds to one of the available keys
     * for possible modes.
     *
     * @param keyCode
     *            the code of key to check
     * @return <code>true</code> if the key is available
     */
    public final boolean isAvailable(final int keyCode) {
        if (keyCode != lastKey) {
			DebugScreen.logValue("Emulator error: keyRepeated bug",
                    5);
            return false;
        }
        if (!isComplete()) {
            return false;
        }
        boolean available = false;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                && !isT9Active()) {
            for (int i = 0; i < softKeys[softKeyIndex]
                    .getKeyLength(keyCode - Canvas.KEY_NUM0); i++) {
                if (mode > 0 && buffer.charAt(mode - 1) >= '0' && buffer.charAt(mode - 1) <= '9') {
                    available = true;
                    break;
                }
                lastKeyTime = System.currentTimeMillis();
                hasPendingAt(keyCode);
            }
        } else {
            available = hasPendingAt(keyCode);
        }
        return available;
    }
}
