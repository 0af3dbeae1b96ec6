package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * List row wrapping a single text input widget. Most calls are forwarded to that widget.
 */
public final class ContactListItem
        extends LabelFactory implements IndexFilter
{
    private TextFieldBase contentView;
    
    public ContactListItem(int id, int inputFlags, int maxInputLengh, String text,
            String inputType, String username, int imageID) {
        this(id, inputFlags, maxInputLengh, text, inputType, username, imageID, false);
    }

    public ContactListItem(int id, int inputFlags, int maxInputLengh, String text,
            String inputType, String username, int imageID, boolean secureInput) {
        super(id, inputType);
        
        new Command(Strings.get(id, Strings.OK_LABEL), 4, 0);
        new Command(Strings.get(id, Strings.CANCEL_LABEL), 3, 1);
        
        // Free text input is allowed with a full keyboard, or when the numeric-username preference
        // is off. That preference defaults to false.
        boolean emailAllowed = DeviceInfo.hasFullKeyboard()
            || !Preferences.getInstance().getBoolean(id, "useNumericUsername", false);

        // Bit 0x40000 (262144) restricts input to numbers only when free text is not allowed.
        // Plain fields then use the phone-number or digits painter. Secure fields always use
        // digits, and both show the username icon instead of imageID.
        if (((inputFlags & 0x40000) == 262144) && !emailAllowed) {
            if (!secureInput) {
                contentView = new TextInputField(inputType, id,
                    new Painter[]{
                        (InputConfig.usePhoneNumberMode())
                        ? Painter.PHONE_NUMBER
                        : Painter.DIGITS
                    },
                    maxInputLengh, inputFlags,
                    InputConfig.USERNAME_ICON);
            } else {
                contentView = new SecureTextInputField(inputType, id,
                    new Painter[]{
                        Painter.DIGITS
                    },
                    maxInputLengh, inputFlags,
                    InputConfig.USERNAME_ICON);
            }
        } else if ((inputFlags & 0x80000) == 524288) {
            if (!secureInput) {
                contentView = new TextInputField(inputType, id,
                    new Painter[]{
                        Painter.NON_PREDICTIVE
                    },
                    maxInputLengh, inputFlags,
                    imageID);
            } else {
                contentView = new SecureTextInputField(inputType, id,
                    new Painter[]{
                        Painter.NON_PREDICTIVE
                    },
                    maxInputLengh, inputFlags,
                    imageID);
            }
        } else {
            if (!secureInput) {
                contentView = new TextInputField(inputType, id,
                    maxInputLengh, inputFlags,
                    imageID);
            } else {
                contentView = new SecureTextInputField(inputType, id,
                    maxInputLengh, inputFlags,
                    imageID);
            }
        }
        // The initial text is set before the row is attached as the widget's host screen.
        contentView.setText(text, true);
        ((InputWidget) contentView).setHostScreen(this);
    }

    public final void setTitle(String title) {
        contentView.setText(title, true);
    }

    public final String getTitle() {
        return contentView.getContent();
    }

    public final boolean accepts(int key) {
        return contentView.accepts(key);
    }

    public final boolean isEnabled(int id) {
        return contentView.isEnabled(id);
    }

    public final void setSelected(boolean selected) {
        contentView.setSelected(selected);
        super.setSelected(selected);
    }

    public final void setCursor(int rowIndex) {
        contentView.resetState(rowIndex);
    }

    public final boolean hasMore() {
        return contentView.isScrollable();
    }

    public final void paintAt(Graphics g, int x, int y) {
        ((InputWidget) contentView).setPosition(x, y);
        contentView.paint(g);
    }

    public final int getHeight() {
        return ((InputWidget) contentView).getHeight2();
    }

    public final void measure() {
        ((InputWidget) contentView).layout();
    }

    public final void setOffset(int offset) {
        ((InputWidget) contentView).setWidth(offset);
    }

    /**
     * The owner is refreshed only while this row is active.
     */
    public final void onDismiss() {
        if (super.active) {
            super.owner.refresh();
        }
    }

    public final int getRowIndex() {
        return contentView.rowIndex;
    }

    public final boolean handlePress(int x, int y, int w, int h) {
        return contentView.handlePress(x, y, w, h);
    }

    public final boolean handleRelease(int x, int y, int w, int h) {
        return contentView.handleRelease(x, y, w, h);
    }

    public final boolean handleDrag(int px, int py, int dx, int dy) {
        return ((InputWidget) contentView).handleDrag(px, py, dx, dy);
    }

    public final boolean handleHold(int px, int py, int dx, int dy) {
        return ((InputWidget) contentView).handleFling(px, py, dx, dy);
    }

    public final boolean isFocused() {
        return contentView.isFocused();
    }

    /**
     * The widget is updated before the superclass sees the same value. setHostScreen follows the
     * same order.
     */
    public final void setTimeStamp(long time) {
        ((InputWidget) contentView).setTime(time);
        super.setTimeStamp(time);
    }

    public final void setHostScreen(Screen2 list) {
        ((InputWidget) contentView).setStyle(list);
        super.setHostScreen(list);
    }
    
    public final void setUsername(String newUsername) {
        contentView.setFocused(newUsername);
    }
}
