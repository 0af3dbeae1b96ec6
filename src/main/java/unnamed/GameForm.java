package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Search box text field that is only shown
 * once typing starts
 *
 */
public final class GameForm extends
    T9TextField
    implements
    IndexPredicate
{

    private ContactListScreen3 listener;
    private boolean active;

    /**
     * Constructor takes a listener
     */
    public GameForm(int rows,
                      int columns,
                      ContactListScreen3 listener)
    {
        /* Call super */
        super(rows, columns,
            131072, 0);
        this.listener = listener;
        setFocusable(false);
        setPadding(4, 4, 4, 4);
    }

    /**
     * Deactivates the search box, cleaning
     * up if active flag is on
     */
    public final void deactivate() {
        if(active) {
            resetState();
            active = false;
            getRoot().refresh();
        }
    }

    /**
     * Cancel
     */
    public final boolean cancel() {
        boolean result;
        if (result = super.cancel())
            listener.setVisibleState(true);
        if (this.isEmpty())
            deactivate();
        return result;
    }

    /**
     * Handle the specified key
     */
    public final boolean hasPendingAt(
        int code)
    {
        return dispatchKey(code, false);
    }

    /**
     * Test for availability of specified
     * key presses.
     */
    public final boolean isAvailable(
        int code)
    {
        return dispatchKey(code, true);
    }

    /**
     * Test or simulate key presses
     */
    private boolean dispatchKey(
        int code,
        boolean simulate)
    {
        /* Left and right keys are not typing */
        if(code == -3 ||
           code == -4) {
            return false;
        }

        /* Simulate if need be */
        boolean result = false;
        if(simulate)
            result = super.isAvailable(code);
        else
            result = super.hasPendingAt(code);

        /* Check result */
        if(result) {
            if (code == -8)
                return true;
            if (!active) {
                if (!active) {
                    active = true;
                    getRoot().refresh();
                }
            }
            listener.setVisibleState(true);
            return true;
        }
        return false;
    }

    /**
     * Return preferred height
     */
    public final int getHeight2() {
        if (active)
            return
                super.getHeight2();
        return 0;
    }

    /**
     * Paint
     */
    public final void paint(Graphics g) {
        if (active) {
            selected = true;
            super.paint(g);
        }
    }


}
