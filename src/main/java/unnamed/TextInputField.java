/*
 * A single-line text editor widget that draws a bordered box with an optional input-mode label and
 * scrolls a window of the text around a caret. Typing goes through handleKeyPress, which either
 * inserts a new character via insertChar or, on a quick repeat of the same key, replaces the
 * character at the caret. Each edit then calls updateScroll to fit the window into availableWidth.
 * That width is only known after paint has run, so edits made earlier set needsLayout and paint
 * replays the scroll. Pointer taps move the caret or toggle the mode, and drags slide a separate
 * selection window that pointerReleased adopts as the view.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextInputField extends TextFieldBase {
  /**
   * Indices of the first and last characters shown; caretPos is the index of the character just
   * before the caret, with -1 meaning before the first character.
   */
  private int viewStart;
  private int viewEnd;
  /**
   * Pixel width available for text; it stays -1 until paint first computes it, and updateScroll
   * defers its work while it is -1.
   */
  private int availableWidth;
  /**
   * Key of the previous press; -1 makes the next press start a new character instead of cycling
   * the current one.
   */
  private int lastKey;
  /**
   * Set when a scroll was deferred; scrollLeft remembers that call's direction so paint can replay
   * it.
   */
  private boolean needsLayout;
  private boolean scrollLeft;
  /**
   * Width reserved for the mode label, measured once in paint and cached.
   */
  private int txtWidth;
  /**
   * Border colors used while unfocused; set2 holds the focused pair, tinted by the input mode.
   */
  private int[] set1 = { 0xA8A8A8, 16777215 };
  private int[] set2;
  /**
   * X position of the mode label, saved by paint for the pointer hit test.
   */
  private int readOnlyPos;
  /**
   * X anchor where paint draws the text; pointerPressed measures taps from it.
   */
  private int endPos;
  /**
   * While a drag is in progress, sels and sele bound the selection window and selc keeps the
   * caret, so the real view is untouched until release.
   */
  private boolean selecting;
  private int sels;
  private int sele;
  private int selc;
  /**
   * Pixels dragged but not yet spent moving the selection, carried between drag events.
   */
  private int dragOffset;
  private int dragCarry;

  public TextInputField(String label, int inputMode, InputMode[] inputModes, int maxSize, int fieldFlags,
      int layout) {
    super(label, fieldFlags, layout, inputModes);
    text = new StringBuffer(maxSize);
    maxLength = maxSize;
    setVisible(true);
    flags = fieldFlags;
    availableWidth = -1;
    txtWidth = -1;
    setUpperCase(false);
    mode = inputMode;
    clearState();
    set2 = new int[] { ImageLoader.getTintColor(inputMode, 1), 16777215 };
    // First Letter Capital & Remaining small Letters
    label = TextUtil.localize(TextUtil.modeLabelKey);
    label = new StringBuffer()
        .append(label.substring(0, 1).toUpperCase())
        .append(label.substring(1, 3).toLowerCase())
        .toString();

  }

  public TextInputField(String label, int inputMode, int maxSize, int fieldFlags, int layout) {
    // Builds four mode slots: without QWERTY the first three hold letter and numeric modes and the
    // last is null, and with QWERTY only the symbol slot is filled. Flag bits 262144 or 65536 pick
    // the upper-case variants.
    this(label, inputMode, new InputMode[] {
        !InputConfig.isQwertyEnabled() ? (fieldFlags & 262144) == 262144
            || (fieldFlags & 65536) == 65536 ? InputMode.UPPER : InputMode.LOWER : null,
        !InputConfig.isQwertyEnabled() ? (fieldFlags & 262144) == 262144
            || (fieldFlags & 65536) == 65536 ? InputMode.UPPER_ALT : InputMode.LOWER_ALT
            : null,
        !InputConfig.isQwertyEnabled() ? InputMode.NUMERIC : null,
        InputConfig.isQwertyEnabled() ?
        (fieldFlags & 262144) == 262144 || (fieldFlags & 65536) == 65536 ? InputMode.SYMBOLS
            : InputMode.SYMBOLS_ALT
            : null }, maxSize, fieldFlags, layout);
    if (!TextFieldBase.isSymbolMode()) {
      if (InputMode.SYMBOLS.getLabel().startsWith("Eng")) {
        InputMode.SYMBOLS.setLabel("Abc ");
        AppController2.mode = 0;
      }
    }
  }

  public final void resetState(int state) {
    super.resetState(state);
    // After the base reset the caret moves to the end of the window, and the layout is redone on
    // the next paint.
    caretPos = viewEnd;
    viewStart = 0;
    needsLayout = true;
    scrollLeft = false;
  }

  protected final void clearState() {
    super.clearState();
    needsLayout = false;
    lastKey = -1;
    // A fresh buffer sized to maxLength; caretPos -1 and viewEnd -1 describe empty text.
    text = new StringBuffer(maxLength);
    tableIndex = 0;
    caretPos = -1;
    viewStart = 0;
    viewEnd = -1;
  }

  protected final boolean insertChar(char c) {
    // Inserts only while below maxLength; it returns false when full, so handleKeyPress reports
    // the key as unhandled.
    if (text.length() < maxLength) {
      typing = true;
      boolean backward = false;
      // With the caret after the last character, the code appends and grows both the window end
      // and the caret. caretPos reaching 0 means the text was empty, and that is the only case in
      // which this branch notifies.
      if (caretPos == text.length() - 1) {
        text.append(c);
        viewEnd++;
        caretPos++;
        if (caretPos == 0) {
          notifyChanged();
        }
      } else {
        // A mid-text insert goes after the caret. The window trims from its end (backward) unless
        // the caret sat at the window's right edge, in which case it trims from the start.
        if (caretPos == viewEnd) {
          viewEnd++;
          backward = false;
        } else {
          viewEnd++;
          backward = true;
        }
        caretPos++;
        text.insert(caretPos, c);
      }
      updateScroll(backward);
      return true;
    }
    return false;
  }

  // Recomputes the visible window [viewStart, viewEnd] so the caret fits into the available width
  private void updateScroll(boolean backward) {
    // Before the first paint availableWidth is -1, so only the direction is recorded and paint
    // repeats the call.
    if (availableWidth > -1) {
      needsLayout = false;
    } else {
      needsLayout = true;
      scrollLeft = backward;
      return;
    }
    String shown = maskText(getText(), caretPos);
    // Keeps the caret inside the window and viewEnd inside the text.
    if (caretPos > viewEnd) {
      viewEnd = caretPos;
    } else {
      if (viewEnd >= shown.length()) {
        viewEnd = shown.length() - 1;
      }
    }
    if (viewStart <= -1) {
      viewStart = 0;
    }
    int limit;
    // One pixel is held back when the caret is at the right edge, leaving room for the caret line
    // drawn after the last character.
    if (caretPos == viewEnd) {
      limit = availableWidth - 1;
    } else {
      limit = availableWidth;
    }
    Object scratch = null;
    String segment = maskText(getTextRange(viewStart, viewEnd), caretPos
        - viewStart);
    int trimmed = 0;
    int segmentWidth = ImageLoader.font.stringWidth(segment);
    int lastIndex = 0;
    int count = 0;
    // Backward drops characters from the window's end until the rest fits, while forward counts
    // characters to drop from its start. With 10 px glyphs, a 120 px segment and a limit of 99,
    // the forward loop stops at count 3 (120 - 30 = 90), so viewStart advances by 3 and
    // segmentWidth becomes 90.
    if (backward) {
      for (; segmentWidth - trimmed > limit; trimmed = ImageLoader.font
          .substringWidth(shown, this.viewEnd, count)) {
        viewEnd--;
        count++;
        scratch = null;
      }

    } else {
      for (; segmentWidth - trimmed > limit; trimmed = ImageLoader.font
          .substringWidth(shown, viewStart, count)) {
        count++;
        scratch = null;
      }
      viewStart += count;
      segmentWidth -= trimmed;
    }
    int remaining = backward ? segmentWidth - trimmed : segmentWidth;
    int extra = 0;
    // Then the spare width is refilled: backward pulls in characters before viewStart, and forward
    // adds characters after viewEnd, each only while the total stays within limit.
    if (backward) {
      while (viewStart > 0) {
        if (remaining + ImageLoader.font.substringWidth(shown, viewStart - 1, extra + 1) > limit) {
          break;
        }
        viewStart--;
        extra++;
      }
    } else if ((lastIndex = shown.length() - 2) > 0) {
      while (viewEnd + extra <= lastIndex) {
        if (remaining + ImageLoader.font.substringWidth(shown, viewEnd + 1, extra + 1) > limit) {
          break;
        }
        extra++;
      }
      viewEnd += extra;
    }
  }

  public final Font getFont() {
    return ImageLoader.font;
  }

  public boolean deleteChar() {

    // Removes the character before the caret and hides any revealed masked character. The window
    // slides left if the caret leaves it, and the method returns false when the caret is already
    // at the start.
    if (caretPos >= 0) {
      revealLast = false;
      text.deleteCharAt(caretPos);
      caretPos--;
      if (caretPos < viewStart) {
        viewStart--;
      }
      updateScroll(true);
      if (isHidden()) {
        notifyChanged();
      }
      return true;
    }
    return false;
  }

  public final boolean moveCursor(int delta) {
    int target;
    // Accepts targets from -1 to the last index. A move landing on a window edge shifts the window
    // one step and relays it out; the right edge calls a forward scroll and then a backward one.
    if ((target = caretPos + delta) >= -1 && target < text.length()) {
      caretPos = target;
      lastKey = -1;
      onCursorMoved();
      if (caretPos <= viewStart) {
        viewStart--;
        updateScroll(true);
      } else if (caretPos >= viewEnd) {
        viewStart++;
        updateScroll(false);
        updateScroll(true);
      }
      return true;
    } else {
      return false;
    }
  }

  protected final boolean handleKeyPress(int key) {
    // Keys with no characters in the current table are ignored.
    if (keyTables[tableIndex].keyCount(key) < 1) {
      return false;
    }
    int ch = 0;
    long now;
    now = System.currentTimeMillis();
    long elapsed = now - lastKeyTime;
    lastKeyTime = now;
    boolean handled = false;
    // Pressing the same key again within 800 ms cycles through its characters
    if (key == lastKey
        && keyTables[tableIndex].keyCount(key) > 1
        && elapsed < 800L) {
      // Cycles pressCounts modulo the key's character count and overwrites the character at the
      // caret; for example, a 3-character key at count 2 wraps to 0, back to its first character.
      if (typing) {
        pressCounts[key]++;
        pressCounts[key] %= keyTables[tableIndex].keyCount(key);
        ch = keyTables[tableIndex].charFor(key, pressCounts[key]);
        if (caretPos >= 0 && caretPos < text.length()) {
          text.deleteCharAt(caretPos);
          text.insert(caretPos, (char) ch);
          handled = false;
          if (caretPos != viewEnd) {
            viewEnd++;
            updateScroll(true);
          }
          handled = true;
        }
      }
    } else if (text.length() < maxLength) {
      pressCounts[key] = 0;
      ch = keyTables[tableIndex].charFor(key, 0);
      handled = insertChar((char) ch);
    } else {
      // When the field is full, typing is cleared so a later quick repeat will not overwrite the
      // character at the caret.
      typing = false;
    }
    lastKey = key;
    if (handled) {
      // Marks the new character for the brief reveal in masked fields.
      revealLast = true;
    }
    return handled;
  }

  public void setText(String value, boolean caretAtEnd) {
    clearState();
    int count;
    // Copies at most maxLength characters.
    if (value.length() <= maxLength) {
      count = value.length();
    } else {
      count = maxLength;
    }
    for (int i = 0; i < count; i++) {
      text.append(value.charAt(i));
    }
    // With the caret at the end, viewStart stays 0 and a forward scroll trims the start. Otherwise
    // the caret goes before the first character and the window is trimmed from its end.
    if (caretAtEnd) {
      caretPos = text.length() - 1;
      viewEnd = caretPos;
    } else {
      caretPos = -1;
      viewStart = 0;
      viewEnd = text.length() - 1;
    }
    count = text.length();
    if (isFocused() && isEditable()) {
      notifyChanged();
    }
    updateScroll(!caretAtEnd);
  }

  public int getPreferredHeight() {
    // Text height plus a gap above and below, matching the box height in paint, plus padding.
    int height = (ImageLoader.gap << 1) + padTop + padBottom
        + ImageLoader.font.getHeight();
    return height;
  }

  private String maskText(String source, int index) {
    // Hidden fields show nothing. Masked fields show '*' for each character except the one at
    // index while focused and revealLast is set, so "abc" with index 2 gives "**c".
    if (isHidden()) {
      return "";
    }
    if (isMasked()) {
      String result = "";
      int length = source.length();
      for (int i = 0; i < length; i++) {
        if (i == index && isFocused() && revealLast) {
          result = new StringBuffer().append(result).append(source.charAt(index)).toString();
        } else {
          result = new StringBuffer().append(result).append("*").toString();
        }
      }

      return result;
    } else {
      return source;
    }
  }

  public final void paint(Graphics g, int phase) {
    Object scratch = null;
    g.setFont(ImageLoader.font);
    int measured;
    if (txtWidth == -1) {
      txtWidth = ImageLoader.font.stringWidth(keyTables[0].getName());
      measured = 0;
      int offset = 0;
      txtWidth = ImageLoader.font.stringWidth("Abc ");
    }
    int boxX = x + padLeft;
    int boxY = y + padTop;
    int boxWidth = width - padLeft - padRight;
    int boxHeight = ImageLoader.font.getHeight() + (ImageLoader.gap << 1);
    int inset = (boxX + ImageLoader.gap + ImageLoader.gap / 2) - x;
    int innerWidth = width - (inset << 1);
    // The text width is the box interior less the mode label and one gap; this is the first point
    // at which availableWidth becomes known.
    availableWidth = (innerWidth - txtWidth) - ImageLoader.gap;
    // Replays a deferred scroll; if the caret still falls outside the window, it scrolls once more
    // in the other direction.
    if (needsLayout) {
      updateScroll(scrollLeft);
      if (caretPos < viewStart || caretPos > viewEnd) {
        updateScroll(!scrollLeft);
      }
    }
    int borderStyle;
    int[] colors;
    if (isFocused()) {
      borderStyle = 3;
      colors = set2;
    } else {
      borderStyle = 1;
      colors = set1;
    }

    DrawUtil.drawBorder(g, boxX, boxY, boxWidth, boxHeight, 3, borderStyle, colors);
    if (!isFocused()
        || !isEditable()
        || isSymbolMode()) {
      // With no mode label drawn, its space goes to the text.
      availableWidth += txtWidth;
    } else {
      String modeName;
      if (isT9()) {
        modeName = "T9";
      } else {
        scratch = null;
        TextFieldBase.reloadKeyTable();
        modeName = keyTables[tableIndex].getName();
      }
      int labelWidth = txtWidth;
      Object labelScratch = null;
      // Centers the mode name within txtWidth, aligned left or right according to mirrorAlign, and
      // remembers the position for pointerPressed.
      int centerOffset = (labelWidth - ImageLoader.font.stringWidth(modeName)) / 2;
      int align;
      g.setColor(0xC0C0C0);
      if ((align = Widget.mirrorAlign(8)) == 4) {
        readOnlyPos = x + inset + centerOffset;
      } else {
        readOnlyPos = (x + width - inset) - centerOffset;
      }
      g.drawString(modeName, readOnlyPos, boxY + ImageLoader.gap, align | 0x10);
    }
    g.setColor(0);
    saveClip(g);
    if (TextUtil.isRtl()) {
      boxX += ImageLoader.gap;
    }
    // Clips drawing to the text area so the window's text cannot overdraw the border or the label.
    g.clipRect(boxX + ImageLoader.gap, boxY + ImageLoader.gap, availableWidth + 2, boxHeight
        - (ImageLoader.gap << 1));
    long elapsed = System.currentTimeMillis() - lastKeyTime;
    // The last typed character of a masked field is shown for 1.5 s
    if (isFocused() && isMasked() && revealLast && elapsed > 1500L) {
      revealLast = false;
    }
    String shownText;
    // Read-only masked text shows one '*' per character. Editable text shows the selection during
    // a drag and the view window otherwise, and other read-only text shows the longest prefix that
    // fits.
    if (!isEditable() && isMasked() && !isHidden()) {

      shownText = "";
      for (int i = 0; i < getText().length(); i++) {
        shownText = new StringBuffer().append(shownText).append("*").toString();

      }
    } else if (isEditable()) {
      if (selecting) {
        shownText = maskText(getTextRange(sels, sele), selc - sels);
      } else {
        shownText = maskText(getTextRange(viewStart, viewEnd), caretPos
            - viewStart);
      }
    } else {
      shownText = visibleText(innerWidth - ImageLoader.gap);
    }
    if (TextUtil.isRtl()) {
      // Right-to-left layouts anchor the text at the right inset.
      endPos = x + width - inset;
    } else {
      endPos = x + inset;
    }
    int anchor = 4;
    if (TextUtil.isRtl()) {
      anchor = 8;
    }
    g.drawString(shownText, endPos, boxY + ImageLoader.gap, anchor | 0x10);
    // Phase 2 toggles the caret blink; while the field is focused and editable, the blink task is
    // rescheduled on every paint.
    if (phase == 2) {
      cursorVisible = !cursorVisible;
    }
    if (isEditable() && isFocused()) {
      AppController.getInstance().schedule(blinkTask, this, 2);
    }
    if (isFocused()
        && isEditable()
        && cursorVisible
        && !isT9()
        && !selecting) {
      // The caret sits after the masked text from viewStart to caretPos, measured with the current
      // font.
      String beforeCaret = maskText(getTextRange(viewStart, caretPos),
          caretPos - viewStart);
      int caretX;
      if (TextUtil.isRtl()) {
        caretX = (x + width - inset) - g.getFont().stringWidth(beforeCaret);
      } else {
        caretX = x + inset + g.getFont().stringWidth(beforeCaret);
      }

      int caretY = boxY + ImageLoader.gap;
      g.drawLine(caretX, caretY, caretX, caretY + ImageLoader.font.getHeight());
    }
    restoreClip(g);
  }

  public boolean handleKeyEvent(int keyCode) {
    // Only specialKey is handled, and only when the field is editable.
    if (keyCode != specialKey) {
      return false;
    }
    if (!isEditable()) {
      return false;
    }
    if (keyCode >= 48 && keyCode <= 57) {
      if (isT9()) {
        return handleKey(keyCode);
      }
      // For digit codes outside T9, handleKey is called once for each character the key carries,
      // with lastKeyTime refreshed before each call. The loop stops with true as soon as the
      // character at the caret is a digit.
      for (int i = 0; i < keyTables[tableIndex].keyCount(keyCode - 48); i++) {
        if (caretPos >= 0 && text.charAt(caretPos) >= '0' && text.charAt(caretPos) <= '9') {
          return true;
        }
        lastKeyTime = System.currentTimeMillis();
        handleKey(keyCode);
      }

      return false;
    } else {
      return handleKey(keyCode);
    }
  }

  private String visibleText(int maxWidth) {
    // Builds the longest prefix of the text whose width fits maxWidth.
    String result = "";
    String full = getText();
    for (int i = 0; i < text.length(); i++) {
      if (ImageLoader.font.substringWidth(full, 0, i + 1) > maxWidth) {
        return result;
      }
      result = new StringBuffer().append(result).append(full.charAt(i)).toString();
    }

    return result;
  }

  public final boolean pointerPressed(int startX, int startY, int pointerX, int pointerY) {
    // A tap inside the mode label's span toggles the input mode. The span extends right of
    // readOnlyPos when aligned left and left of it otherwise.
    if (pointerEnabled && (Widget.mirrorAlign(8) == 4
        ? pointerX >= readOnlyPos && pointerX <= readOnlyPos + txtWidth
        : pointerX >= readOnlyPos - txtWidth && pointerX <= readOnlyPos)) {
      toggleMode();
      return true;
    }
    if (pointerEnabled) {
      String segment = maskText(getTextRange(viewStart, viewEnd), caretPos
          - viewStart);
      // Finds the first character whose left edge lies at or past the tap and puts the caret just
      // before it; a tap past the text moves the caret to viewEnd.
      for (int i = 0; i < segment.length(); i++) {
        Object scratch = null;
        int offset = ImageLoader.font.stringWidth(segment.substring(0, i));
        if (endPos + offset >= pointerX) {
          return moveCursor((viewStart + i - caretPos) - 1);
        }
      }

      moveCursor(viewEnd - caretPos);
    }
    return super.pointerPressed(startX, startY, pointerX, pointerY);
  }

  public final boolean pointerDragged(int startX, int startY, int pointerX, int pointerY) {
    // The first drag copies the window and caret into the selection fields. If the whole text is
    // already visible there is nothing to scroll, and false is returned.
    if (!selecting) {
      if (viewStart == 0 && viewEnd == text.length() - 1) {
        return false;
      }
      selecting = true;
      sels = viewStart;
      sele = viewEnd;
      selc = caretPos;
    } else if (sele + 1 < text.length() || sels > 0) {
      int step = 0;
      int shrink = 0;
      // Dragging right adds the width of the selection's first character to dragOffset. The end
      // advances over as many following characters as that width pays for, and then the start
      // moves one place right.
      if (startX < pointerX && sele + 1 < text.length()) {

        int rangeWidth = ImageLoader.font.stringWidth(getTextRange(sels,
            sele));
        shrink = rangeWidth
            - ImageLoader.font
                .stringWidth(getTextRange(sels + 1, sele));
        dragOffset += shrink;
        for (step = Math.abs(rangeWidth
            - ImageLoader.font.stringWidth(getTextRange(sels,
                sele + 1))); (dragOffset - step) >= 0 && sele + 1 < text.length(); step = Math
            .abs(ImageLoader.font.stringWidth(getTextRange(sels, sele))
                - ImageLoader.font.stringWidth(getTextRange(sels,
                    sele + 1)))) {
          dragOffset -= step;
          sele++;
          if (sele + 1 >= text.length()) {
            break;
          }
        }

        sels++;
        return true;
      }
      if (startX > pointerX && sels > 0) {
        // Dragging left spends the width of the character before the selection, plus any carried
        // remainder, on removing characters from the end. The leftover or shortfall is kept in
        // dragCarry for the next event, and then the start moves one place left.
        int rangeWidth = ImageLoader.font.stringWidth(getTextRange(sels, sele));
        dragOffset = Math.abs(rangeWidth
            - ImageLoader.font.stringWidth(getTextRange(sels - 1,
                sele))) + dragCarry;
        int end = sele;
        for (step = Math.abs(rangeWidth
            - ImageLoader.font.stringWidth(getTextRange(sels,
                sele - 1))); dragOffset > 0 && (dragOffset - step) >= 0
            && end > 0; step = Math
            .abs(ImageLoader.font.stringWidth(getTextRange(sels,
                end))
                - ImageLoader.font.stringWidth(getTextRange(sels,
                    end - 1)))) {
          dragOffset -= step;
          end--;
        }

        if (dragOffset > 0 && end > 0) {
          end--;
          dragCarry = dragOffset - step;
        } else if (dragOffset < 0) {
          dragCarry = dragOffset;
        } else {
          dragCarry = 0;
        }
        sels--;
        sele = end;
        return true;
      }
    }
    return true;
  }

  public final boolean pointerReleased(int startX, int startY, int pointerX, int pointerY) {
    // Release adopts the selection window as the view, restores the caret and clears the drag
    // state.
    if (selecting) {
      selecting = false;
      viewStart = sels;
      viewEnd = sele;
      caretPos = selc;
      dragOffset = 0;
      dragCarry = 0;
    }
    // Except for NumericInputField, the release is then handled as a tap to place the caret.
    if (this instanceof NumericInputField) {
      return true;
    } else {
      pointerPressed(startX, startY, pointerX, pointerY);
      return true;
    }
  }
}
