package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Displays user interface elements arranged in a simple tree hierarchy.
 * Has an optional CarouselControl for focus managment.
 *
 */
public class Screen {
    
    /** The soft keys. */
    public SoftKeys softKeys;
    /** Widget at the root of the tree. */
    public Widget root;
    /** Carousel with user focus. */
    CarouselControl focused;
    /** The zorder of the screen. */
    public int zOrder;

    /**
     * Creates a new instance of Screen.
     * 
     * @param z the zorder
     * @param s the soft keys panel
     */
    public Screen(int z, SoftKeys s) {
        zOrder = z;
        softKeys = s;
    }

    /**
     * Gets the carousel with user focus.
     *
     * @return the carousel with focus
     */
    public final CarouselControl getFocused() {
        return focused;
    }

    /**
     * Paints the tree to the graphics context.
     *
     * @param g the graphics context
     */
    public void paint(Graphics g) {
        if (root != null) {
            root.paint(g);
        }
        if (softKeys != null) {
            softKeys.setActive(true);
        }
    }

    /**
     * Passes the input character to the focused carousel.
     *
     * @param ch the input character
     * @return true if the focused carousel handled it
     */
    public boolean hasPendingAt(int ch) {
        if (focused != null &&
                focused.hasPendingAt(ch)) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether a key represented by the given input character
     * is in the in the focus path of the user.
     *
     * @param ch the keyapd character to test
     * @return true if the key is available to receive input from the user
     */
    public boolean isAvailable(int ch) {
        if (focused != null &&
                focused.isAvailable(ch)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the focus of the user.
     *
     * @param c the new focus
     */
    public final void setFocus(CarouselControl c) {
        if (c instanceof Widget) {
            Widget wc = (Widget) c;
            if (wc.isFocusable()) {
                if (focused != null &&
                        (focused instanceof Widget)) {
                    ((Widget) focused).setSelected(false);
                }
                wc.setSelected(true);
                focused = c;
            } else {
                Widget w = root.getNextSibling(wc);
                if (w != null &&
                        (w instanceof CarouselControl)) {
                    setFocus((CarouselControl) w);
                }
            }
        }
    }

    /**
     * Gives focus to the next CarouselControl in the hierarchy.
     *
     * @return true if the focus was changed, otherwise false
     */
    public final boolean focusNext() {
        if (focused != null && (focused instanceof Widget)) {
            Widget current = (Widget) focused;
            Widget parent = current.getParent();
            if (parent != null) {
                Widget next = parent.getNextSibling(current);
                if (next != null &&
                        (next instanceof CarouselControl)) {
                    CarouselControl carousel = (CarouselControl) next;
                    if (carousel.hasPrevious()) {
                        focused.movePrevious();
                        focused = carousel;
                        parent.refresh();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gives focus to the previous CarouselControl in the hierarchy.
     *
     * @return true if the focus was changed, otherwise false
     */
    public final boolean focusPrevious() {
        if (focused != null && (focused instanceof Widget)) {
            Widget current = (Widget) focused;
            Widget parent = current.getParent();
            if (parent != null) {
                Widget previous = parent.getPreviousSibling(current);
                if (previous != null &&
                        (previous instanceof CarouselControl)) {
                    CarouselControl carousel = (CarouselControl) previous;
                    if (carousel.isCurrent()) {
                        focused.moveNext();
                        focused = carousel;
                        parent.refresh();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called after the screen becomes the current screen.
     *
     * @param old the previous screen
     * @param animate whether the change is animated
     * @param id the id passed with the change
     */
    public void onEnter(Screen old, final boolean animate, int id) {        
    }

    /**
     * Called before the screen loses focus.
     * 
     * @param newScreen the next screen
     * @param animate whether the change is animated
     */
    public void onLeave(Screen newScreen, boolean animate) {        
    }

}
