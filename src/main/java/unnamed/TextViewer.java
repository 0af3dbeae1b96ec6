/*
 * Shows a block of text wrapped into lines of typed segments, with scrolling, alignment and
 * selectable links. setText, setFont and invalidate mark the item dirty. layout then rewraps
 * through TextUtil, groups consecutive selectable segments (types 3, 4 and 6) into numbered items,
 * and works out the visible line range and pixel scroll offset; paint draws only that range, each
 * segment according to its type. Keys (accepts) and taps (selectAt) move selectedIndex across
 * items, and getSelectedText returns the chosen item's text. lock guards text, lines and layout so
 * that setText, layout and paint do not interleave.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextViewer extends TextItem implements ExpandableItem {

    /**
     * Starts as the font height and is raised in wrapText to the tallest segment when segment
     * heights are measured.
     */
    private int lineHeight;
    private int contentHeight;
    /**
     * firstLine and lastLine bound the lines that paint draws; both are indexes into lines.
     */
    private int firstLine;
    private int lastLine;
    /**
     * One array per wrapped line, holding its segments left to right.
     */
    private TextSegment[][] lines;
    private Object lock = new Object();
    private int lineCount;
    private boolean wrapping = true;
    /**
     * Pixel shift applied to the first painted line, equal to firstLine * lineHeight minus the
     * scroll offset. It is zero or negative when scrolled, and positive when alignment pushes
     * short text down.
     */
    private int scrollOffset;
    private boolean overflowing;
    private int contextId;
    /**
     * When textChanged or selectable is set, wrapText passes true to TextUtil and sizes lines by
     * the tallest segment.
     */
    private boolean textChanged = false;
    private boolean selectable = false;
    private boolean noUnderline = false;
    /**
     * Number of selectable items found by wrapText. selectedIndex is -1 for none and otherwise 0
     * to itemCount - 1.
     */
    private int itemCount = 0;
    private int selectedIndex = -1;
    /**
     * Holds the first segment of each item; later segments of the same item hang off it as parts.
     */
    private Vector items = new Vector();

    public TextViewer(int i) {
        contextId = i;
    }

    public final void setText(String s) {
        synchronized(lock) {
            // Setting identical text does nothing, keeping the wrapped lines and the selection.
            // Otherwise lines are dropped so the next layout wraps from scratch, and the old items
            // and selection are cleared.
            if(s.equals(getText())) {
                return;
            }
            dirty = true;
            super.setText(s);
            lines = null;
            items.removeAllElements();
            itemCount = 0;
            selectedIndex = -1;
        }
    }

    public final void setFont(Font font) {
        // Fonts are compared by identity. lineHeight follows the new font at once but may be
        // raised again by the next wrap.
        if(font == getFont())
            return;
        dirty = true;
        super.setFont(font);
        lineHeight = font.getHeight();
    }

    public final void markTextChanged() {
        textChanged = true;
    }

    public final void enableSelection() {
        selectable = true;
    }

    public final void disableUnderline() {
        noUnderline = true;
    }

    public final int getContentHeight() {
        return contentHeight;
    }

    public final String getSelectedText() {
        // Returns text only for an in-range selection whose first line's top lies between one line
        // above the clip and the clip's bottom, that is, when it is at least partly visible.
        if(selectedIndex >= 0 && selectedIndex <= itemCount - 1) {
            TextSegment segment = (TextSegment) items.elementAt(selectedIndex);
            int line = segment.getLine();
            int maxY = clipY - lineHeight;
            int clipBottom = clipY + clipHeight;
            int y2 = y + padTop + scrollOffset + lineHeight * line;
            if(y2 < maxY || y2 > clipBottom)
                return null;
            int segStart = segment.getStart();
            // wrapText extended itemEnd by each merged part's length, so the substring spans the
            // whole multi-line item.
            int segEnd = segment.getItemEnd();
            String result = null;
            int type = segment.getType();
            if(type != 0)
                result = text.substring(segStart, segEnd);
            // Choosing an item of type 6 also marks a link as activated on the controller.
            if(type == 6)
                AppController2.getInstance().setLinkActivated(true);
            return result;
        } else {
            return null;
        }
    }

    public final void layout() {
        synchronized(lock) {
        if(dirty || lines == null) {
            // There are two modes. When laidOut is set, the item grows to the full wrapped height
            // and shows every line unscrolled; otherwise the height is fixed and the visible range
            // and offset are computed from it.
            viewWidth = width - padLeft - padRight;
            if(laidOut) {
                wrapText(text, textChanged || selectable);
                contentHeight = viewHeight = lineCount * lineHeight;
                height = viewHeight + padTop + padBottom;
                firstLine = 0;
                lastLine = lineCount - 1;
                scrollOffset = 0;
            } else {
                viewHeight = height - padTop - padBottom;
                if(text != null && viewWidth > 0) {
                    wrapText(text, textChanged || selectable);
                    int offsetY = 0;
                    contentHeight = lineCount * lineHeight;
                    // Overflowing text starts at the offset TextUtil.initialOffset gives for the
                    // excess height. Shorter text is aligned by getOffsetY: 1 centres it and 2
                    // bottom-aligns it, both by making offsetY negative.
                    overflowing = contentHeight > viewHeight;
                    if(!wrapping)
                        offsetY = 0;
                    else
                    if(overflowing)
                        offsetY = TextUtil.initialOffset(0, contentHeight - viewHeight);
                    else
                    switch(getOffsetY()) {
                    case 1:
                        offsetY = (contentHeight - viewHeight) / 2;
                        break;

                    case 2:
                        offsetY = contentHeight - viewHeight;
                        break;

                    default:
                        break;
                    }
                    // With lineHeight 20, two lines and a centred 100-pixel view, offsetY is (40 -
                    // 100) / 2 = -30. firstLine is then 0, lastLine is lineAt(69) clamped to 1,
                    // and scrollOffset is 30, moving the text down.
                    firstLine = lineAt(offsetY);
                    lastLine = lineAt((offsetY + viewHeight) - 1);
                    scrollOffset = firstLine * lineHeight - offsetY;
                }
            }
            // Cleared even when text is null or the view has no width, in which case lines and the
            // visible range keep their previous values.
            dirty = false;
        }
        }
    }

    public final void paint(Graphics graphics) {
        synchronized(lock) {
            if(text != null && lines != null && viewWidth > 0) {
                int clipX = x + padLeft;
                // A selected item shifts its starting x by TextUtil.shiftX before clipping.
                if(isSelected())
                    clipX = TextUtil.shiftX(clipX, viewWidth);
                int clipY = y + padTop;
                // The clip is saved so that, after being narrowed to the text area, it can be
                // restored once painting is done.
                saveClip(graphics);
                graphics.clipRect(clipX, clipY, viewWidth, viewHeight);
                int x1 = clipX;
                int y1 = clipY;
                // The skip band uses the item's stored clip fields, not the local clipY just
                // computed.
                int maxY = this.clipY - lineHeight;
                int clipBottom = this.clipY + clipHeight;
                graphics.setColor(alignment);
                graphics.setFont(font);
                y1 += scrollOffset;
                for(int i = firstLine; i <= lastLine; i++) {
                    // Horizontal alignment: 1 centres and 2 right-aligns each line by its summed
                    // segment widths, and x1 is reset to clipX after every line.
                    if(getScaledOffsetX() == 1 || getScaledOffsetX() == 2) {
                        int lineWidth = 0;
                        for(int k = 0; k < lines[i].length; k++)
                            lineWidth += lines[i][k].getWidth();

                        if(getScaledOffsetX() == 1)
                            x1 += (viewWidth - lineWidth) / 2;
                        else
                        if(getScaledOffsetX() == 2)
                            x1 += viewWidth - lineWidth;
                    }
                    for(int l = 0; l < lines[i].length; l++) {
                        TextSegment segment = lines[i][l];
                        // Segments outside the visible band are not drawn, but x1 still advances
                        // below so the rest of the line keeps its positions.
                        if(y1 >= maxY && y1 <= clipBottom) {
                            // An exception while drawing one segment is swallowed so the remaining
                            // segments still paint.
                            try {
                                switch(segment.getType()) {
                                case 1:
                                    graphics.setColor(alignment);
                                    graphics.drawSubstring(text, segment.getStart(), segment.getEnd() - segment.getStart(), x1, y1, 20);
                                    break;

                                case 2:
                                    Image image = null;
                                    // Type 2 is an image looked up by its text range and centred
                                    // vertically on the font height: with font 16 and image 10 it
                                    // drops (16 - 10 + 1) / 2 = 3 pixels. Without an image, the
                                    // raw text is drawn instead.
                                    if((image = ResourceBundle.getInstance(contextId).getImage(text, segment.getStart(), segment.getEnd())) != null)
                                        graphics.drawImage(image, x1, y1 + (Math.max(graphics.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2, 20);
                                    else
                                    if(image == null) {
                                        graphics.setColor(alignment);
                                        graphics.drawSubstring(text, segment.getStart(), segment.getEnd() - segment.getStart(), x1, y1, 20);
                                    }
                                    break;

                                case 3:
                                    // For type 3 in a selectable viewer, the focused selected item
                                    // is underlined in blue and other items in the text colour.
                                    if(selectable) {
                                        if(focused && segment.getItemIndex() == selectedIndex) {
                                            int underlineY = (y1 + graphics.getFont().getBaselinePosition() + 1) + ImageLoader.underlineOffset;
                                            graphics.setColor(0, 0, 255);
                                            graphics.drawLine(x1, underlineY, x1 + segment.getWidth(), underlineY);
                                        } else {
                                            int underlineY1 = (y1 + graphics.getFont().getBaselinePosition() + 1) + ImageLoader.underlineOffset;
                                            graphics.setColor(alignment);
                                            graphics.drawLine(x1, underlineY1, x1 + segment.getWidth(), underlineY1);
                                        }
                                    } else {
                                        graphics.setColor(alignment);
                                    }
                                    graphics.drawSubstring(text, segment.getStart(), segment.getEnd() - segment.getStart(), x1, y1, 20);
                                    graphics.setColor(alignment);
                                    break;

                                case 4:
                                    if(selectable) {
                                        // For type 4, the focused selected item is drawn as blue
                                        // text on a cyan box; other items are underlined unless
                                        // disableUnderline was called.
                                        if(focused && segment.getItemIndex() == selectedIndex) {
                                            graphics.setColor(0, 255, 255);
                                            graphics.fillRect(x1, y1, segment.getWidth(), segment.getHeight());
                                            graphics.setColor(0, 0, 255);
                                        } else if(!noUnderline) {
                                            int y9 = (y1 + graphics.getFont().getBaselinePosition() + 1) + ImageLoader.underlineOffset;
                                            graphics.setColor(alignment);
                                            graphics.drawLine(x1, y9, x1 + segment.getWidth(), y9);
                                        }
                                    } else {
                                        graphics.setColor(alignment);
                                    }
                                    graphics.drawSubstring(text, segment.getStart(), segment.getEnd() - segment.getStart(), x1, y1, 20);
                                    break;

                                case 6:
                                    ResourceBundle.getInstance(contextId);
                                    // Type 6 draws an icon whose look depends on whether it is the
                                    // focused selection, centred the same way as images.
                                    Image icon = ResourceBundle.getIcon(focused && segment.getItemIndex() == selectedIndex);
                                    graphics.drawImage(icon, x1, y1 + (Math.max(graphics.getFont().getHeight(), icon.getHeight()) - icon.getHeight() + 1) / 2, 20);
                                    break;
                                }
                            } catch(Exception e) { }
                        }
                        x1 += segment.getWidth();
                    }

                    y1 += lineHeight;
                    x1 = clipX;
                }

                restoreClip(graphics);
            }
        }
    }

    private int lineAt(int y) {
        if(y <= 0)
            return 0;
        if(y >= lineCount * lineHeight)
            return lineCount - 1;
        else
            return y / lineHeight;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    private void wrapText(String s, boolean flag) {
        // Empty text returns early, leaving lines, items and lineCount untouched.
        if("".equals(s))
            return;
        // Does a full wrap when nothing is cached or the item is dirty; otherwise the existing
        // lines are rewrapped through TextUtil.rewrapLines.
        if(lines == null || dirty) {
            lines = TextUtil.wrapLines(contextId, s, font, viewWidth, flag, 0);
        } else
        if(viewWidth > 0 || !dirty) {
            lines = TextUtil.rewrapLines(contextId, s, lines, font, viewWidth, flag, 0);
        }
        if(lines != null) {
            // segType holds the previous segment's type across line breaks, so a link that
            // continues on the next line joins the same item. For types 1, 4, 4, 1, 4, the items
            // are the second segment (with the third as a part) and the fifth, so itemCount is 2.
            int segType = 0;
            int index = -1;
            // items is rebuilt on every wrap, but selectedIndex is not reset here; only setText
            // and the selection methods change it.
            items = new Vector();
            // consecutive selectable segments of the same type form one item
            for(int i = 0; i < lines.length; i++) {
                for(int k = 0; k < lines[i].length; k++) {
                    TextSegment segment = lines[i][k];
                    int type = segment.getType();
                    if(type == 4 || type == 3 || type == 6) {
                        if(segType != type) {
                            items.addElement(segment);
                            index++;
                            segment.setItemEnd(segment.getEnd());
                        } else {
                            TextSegment item = (TextSegment) items.elementAt(index);
                            item.addPart(segment);
                            int curEnd = item.getItemEnd();
                            item.setItemEnd(curEnd + (segment.getEnd() - segment.getStart()));
                        }
                        segment.setItemIndex(index);
                    }
                    segType = type;
                }

            }

            itemCount = index + 1;
            // A measured line height is never below the font height.
            if(flag)
                lineHeight = Math.max(font.getHeight(), TextUtil.maxSegmentHeight(lines));
            else
                lineHeight = font.getHeight();
            lineCount = lines.length;
        }
    }

    public final boolean accepts(int type) {
        // Navigation applies only to a selectable viewer with items; every other case, and any
        // other type code, returns false.
        if(selectable && itemCount > 0)
            switch(type) {
            // Type -2 steps to the next item (from -1 that is item 0) and -1 to the previous one,
            // but only when the target item's first line is within the visible band. Returning
            // false leaves the key to the caller.
            case -2:
                TextSegment currentItem = null;
                if(selectedIndex + 1 < items.size())
                    currentItem = (TextSegment) items.elementAt(selectedIndex + 1);
                boolean done = false;
                if(currentItem != null) {
                    int line = currentItem.getLine();
                    int maxY = clipY - lineHeight;
                    int clipBottom = clipY + clipHeight;
                    int y2 = y + padTop + scrollOffset + lineHeight * line;
                    if(selectedIndex < itemCount - 1 && y2 >= maxY && y2 <= clipBottom) {
                        selectedIndex++;
                        done = true;
                    }
                }
                if(done)
                    return true;
                break;

            case -1:
                TextSegment prevItem = null;
                if(selectedIndex > 0)
                    prevItem = (TextSegment) items.elementAt(selectedIndex - 1);
                boolean moved = false;
                if(prevItem != null) {
                    int line1 = prevItem.getLine();
                    int maxY1 = clipY - lineHeight;
                    int clipBottom1 = clipY + clipHeight;
                    int y3 = y + padTop + scrollOffset + lineHeight * line1;
                    if(selectedIndex > 0 && y3 >= maxY1 && y3 <= clipBottom1) {
                        selectedIndex--;
                        moved = true;
                    }
                }
                if(moved)
                    return true;
                break;
            }
        return false;
    }

    public final boolean isEnabled(int i) {
        return false;
    }

    /**
     * Clears the selection, then hit-tests each item and its merged parts. Returns true only when
     * the hit item was already selected, so a second tap confirms. A miss leaves the selection at
     * -1.
     */
    public final boolean selectAt(int cx, int cy) {

        int previousSelectedIndex = selectedIndex;
        selectedIndex = -1;
        TextSegment textItem;
        for(int i = 0; i < items.size(); i++)
            if((textItem = (TextSegment) items.elementAt(i)) != null) {
                if(isInside(cx, cy, textItem)) {
                    selectedIndex = i;
                    return selectedIndex != -1 && selectedIndex == previousSelectedIndex;
                }
                // An item wrapped across lines is also hit-tested on each of its parts, since
                // every part has its own line and x.
                if(textItem.getParts() != null) {
                    Enumeration elements = textItem.getParts().elements();
                    while(elements.hasMoreElements()) {
                        TextSegment appendedItem = (TextSegment) elements.nextElement();
                        if(isInside(cx, cy, appendedItem)) {
                            selectedIndex = i;
                            return selectedIndex != -1 && selectedIndex == previousSelectedIndex;
                        }
                    }
                }
            }

        return false;
    }

    private boolean isInside(int cx, int cy, TextSegment item) {
        int line = item.getLine();
        int maxY = y + padTop;
        int clipBottom = maxY + scrollOffset + lineHeight * line;
        int clipRight = item.getX() + ImageLoader.pointerOffsetX;
        int clipWidth = item.getWidth();
        boolean cx1 = cy >= clipBottom;
        boolean cx2 = cy <= clipBottom + lineHeight;
        if(cx >= clipRight && cx <= clipRight + clipWidth && cx1 && cx2)
            return true;
        else
            return false;
    }

    public final boolean isScrollable2() {
        return false;
    }

    /**
     * Sets the index and returns false. With no items, selectLast gives -1 and selectFirst gives
     * 0, which getSelectedText rejects through its range check.
     */
    public final boolean selectLast() {
        selectedIndex = itemCount - 1;
        return false;
    }

    public final boolean selectFirst() {
        selectedIndex = 0;
        return false;
    }

    public final void resetSelection() {
        selectedIndex = -1;
    }

    public final void clearSelection() {
        selectedIndex = -1;
    }

    public final void invalidate() {
        // Makes the next layout wrap the text again from scratch.
        dirty = true;
    }
}
