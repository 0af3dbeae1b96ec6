/*
 * Wraps a T9TextField as the editable content of a labeled list item. The constructor picks the
 * field's key maps from the input flags and community configuration, commits the initial text, and
 * parents the field to this item. After that, nearly every method forwards to the field: painting,
 * layout, width, pointer events, focus and text. setHidden, setTimestamp and setListener also call
 * the superclass, so its copies of those values stay in step with the field.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ContactListItem
        extends LabeledTextItem implements AccessChecker
{
    /**
     * Assigned in every branch of the main constructor, so it is non-null for the item's whole
     * life; the chosen key maps are fixed at construction.
     */
    private T9TextField contentView;
    
    /**
     * Same as the full constructor with secureInput false.
     */
    public ContactListItem(int id, int inputFlags, int maxInputLengh, String text,
            String inputType, String username, int imageID) {
        this(id, inputFlags, maxInputLengh, text, inputType, username, imageID, false);
    }

    public ContactListItem(int id, int inputFlags, int maxInputLengh, String text,
            String inputType, String username, int imageID, boolean secureInput) {
        super(id, inputType);
        
        new Command(Strings.get(id, Strings.OK_LABEL), 4, 0);
        new Command(Strings.get(id, Strings.CANCEL_LABEL), 3, 1);
        
        // True when QWERTY input is on, or when the community's "useNumericUsername" is false; a
        // missing key defaults to false, which also makes this true. Example: QWERTY off with
        // useNumericUsername true gives false, so flag 0x40000 takes the first branch.
        boolean emailAllowed = InputConfig.isQwertyEnabled()
            || !ConfigManager.getInstance().getCommunityBoolean(id, "useNumericUsername", false);

        // Bit 0x40000 (262144) restricts input to numbers only when free text is not allowed.
        // Plain fields then use the phone-number or digits painter. Secure fields always use
        // digits, and both start in InputConfig.defaultOrientation instead of imageID.
        if (((inputFlags & 0x40000) == 262144) && !emailAllowed) {
            if (!secureInput) {
                // Phone-number mode selects KeyMap.NUMERIC; otherwise KeyMap.SYMBOLS is the only
                // map.
                contentView = new T9TextField(inputType, id,
                    new KeyMap[]{
                        (InputConfig.usePhoneNumberMode())
                        ? KeyMap.NUMERIC
                        : KeyMap.SYMBOLS
                    },
                    maxInputLengh, inputFlags,
                    InputConfig.defaultOrientation);
            } else {
                contentView = new T9TextField(inputType, id,
                    new KeyMap[]{
                        KeyMap.SYMBOLS
                    },
                    maxInputLengh, inputFlags,
                    InputConfig.defaultOrientation);
            }
        } else if ((inputFlags & 0x80000) == 524288) {
            // Flag 0x80000 (524288) is tested only when the first branch did not apply. For
            // example, flags 0xC0000 with emailAllowed true land here and get a NUMERIC-only field
            // that starts at imageID.
            if (!secureInput) {
                contentView = new T9TextField(inputType, id,
                    new KeyMap[]{
                        KeyMap.NUMERIC
                    },
                    maxInputLengh, inputFlags,
                    imageID);
            } else {
                contentView = new T9TextField(inputType, id,
                    new KeyMap[]{
                        KeyMap.NUMERIC
                    },
                    maxInputLengh, inputFlags,
                    imageID);
            }
        } else {
            if (!secureInput) {
                // With neither numeric restriction, the constructor without a key-map array is
                // used and the start orientation is imageID.
                contentView = new T9TextField(inputType, id,
                    maxInputLengh, inputFlags,
                    imageID);
            } else {
                contentView = new T9TextField(inputType, id,
                    maxInputLengh, inputFlags,
                    imageID);
            }
        }
        // Initial text is committed before the field is given this item as its parent.
        contentView.commitText(text, true);
        contentView.setParent(this);
    }

    public final void setTitle(String title) {
        // Writes through the same commitText call the constructor uses, so the title is the
        // field's own text, which getTitle reads back.
        contentView.commitText(title, true);
    }

    public final String getTitle() {
        return contentView.getText();
    }

    public final boolean canSelect(int key) {
        return contentView.canSelect(key);
    }

    public final boolean canShow(int id) {
        return contentView.canShow(id);
    }

    /**
     * The superclass flag is updated too; onDismiss reads super.hidden to decide whether to
     * refresh.
     */
    public final void setHidden(boolean selected) {
        contentView.setHidden(selected);
        super.setHidden(selected);
    }

    public final void setCursor(int rowIndex) {
        // The row index is passed to the field's setMode unchanged.
        contentView.setMode(rowIndex);
    }

    public final boolean hasMore() {
        // Reads the field's public active flag directly rather than calling a method.
        return contentView.active;
    }

    public final void paintContent(Graphics g, int x, int y) {
        // Position is set on every paint, so the field draws at the origin the list passes for
        // this item.
        contentView.setPosition(x, y);
        contentView.paint(g);
    }

    public final int getContentHeight() {
        return contentView.getHeight2();
    }

    public final void updateContent() {
        contentView.layout();
    }

    public final void applyWidth(int offset) {
        contentView.setWidth(offset);
    }

    /**
     * Refreshes only while hidden, using the listener stored by super.setListener, so setListener
     * must have run before a hidden item is dismissed.
     */
    public final void onDismiss() {
        if (super.hidden) {
            super.listener.refresh();
        }
    }

    public final int getRowIndex() {
        // Returns the field's lastAction value.
        return contentView.lastAction;
    }

    /**
     * All four pointer handlers pass their arguments through and return the field's result
     * unchanged.
     */
    public final boolean onPointerReleased(int x, int y, int w, int h) {
        return contentView.onPointerReleased(x, y, w, h);
    }

    public final boolean onLongPress(int x, int y, int w, int h) {
        return contentView.onLongPress(x, y, w, h);
    }

    public final boolean onPointerMoved(int px, int py, int dx, int dy) {
        return contentView.onPointerMoved(px, py, dx, dy);
    }

    public final boolean onPointerDragged(int px, int py, int dx, int dy) {
        return contentView.onPointerDragged(px, py, dx, dy);
    }

    public final boolean isFocused() {
        return contentView.isFocused();
    }

    public final void setTimestamp(long time) {
        // The field is updated first, then the superclass copy.
        contentView.setTimestamp(time);
        super.setTimestamp(time);
    }

    public final void setListener(UserInterface list) {
        // The same listener goes to both the field and the superclass; onDismiss relies on the
        // superclass copy.
        contentView.setListener(list);
        super.setListener(list);
    }
    
    public final void setUsername(String newUsername) {
        // Appends to the field's current text through appendText, unlike setTitle, which commits a
        // whole new text.
        contentView.appendText(newUsername);
    }

    /** Ends (false) or starts (true) editing in the wrapped field. */
    public final void setEditing(boolean editing) {
        contentView.setActive(editing);
    }
}
