package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position and size are static, so all instances share them. refresh() recomputes them, and paint
 * may enlarge them.
 */
public final class AboutPanel extends AbstractMenuLayer {
    private Font font = UiStyle.mediumFont;
    private WrappedTextView contentView;
    private Image aboutImage;

    private static int offsetX;
    private static int offsetY;
    private static int panelWidth;
    private static int panelHeight;
    private static int margin = 8;
    private static boolean grown;

    static {
        // Square panel on the shorter screen side, clamped to the screen minus margins and two
        // softkey bars. On 240x320 with a 20 px bar: width min(240, 224) = 224, height min(240,
        // 264) = 224, offsets 8 and 48.
        if (UiStyle.screenHeight >= UiStyle.screenWidth) {
            panelWidth = UiStyle.screenWidth;
            panelHeight = UiStyle.screenWidth;
        } else {
            panelWidth = UiStyle.screenHeight;
            panelHeight = UiStyle.screenHeight;
        }
        panelWidth = Math.min(panelWidth, UiStyle.screenWidth - 2 * margin);
        panelHeight = Math.min(panelHeight, UiStyle.screenHeight - 2 * (margin + SoftkeyBar.barHeight));
        offsetX = (UiStyle.screenWidth - panelWidth) / 2;
        offsetY = (UiStyle.screenHeight - panelHeight) / 2;
    }

    /**
     * Creates the About dialog with the given screen identifier.
     * Initializes the wrapped text view with the "about" string
     * from localized resources, sets alignment 0, and loads
     * the About.png image.
     *
     * @param screenId the identifier used for string and resource lookup
     */
    public AboutPanel(int screenId) {
        super(screenId, null);
        // Resets any growth a previous instance's paint left in the static fields.
        this.refresh();
        this.contentView = new WrappedTextView(screenId);
        this.contentView.setText(Strings.getString(screenId, Strings.aboutTitle));
        this.contentView.setFont(this.font);
        this.contentView.setAlignment(0);
        this.contentView.validate();
        this.aboutImage = UiStyle.loadImageAt(screenId, "About.png");
    }

    /**
     * Checks if this dialog can receive focus.
     *
     * @return true always
     */
    public final boolean isFocusable() {
        return true;
    }

    /**
     * Returns the type of this popup.
     *
     * @return 5
     */
    public final int getType() {
        return 5;
    }

    /**
     * Paints the About dialog with the following layout:
     * border, text view, and About.png image. Grows the panel
     * when the content does not fit.
     *
     * @param g the graphics context to paint with
     */
    public final void paint(Graphics g) {
        // 4 is the 2 px border on each side and 8 is the 4 px padding on each side, matching the
        // +2+4 position below.
        this.contentView.setWidth(panelWidth - 4 - 8);
        this.contentView.layout();
        // If text plus image does not fit, the panel grows by two bar heights and shifts up by one
        // bar to stay centred. If it still does not fit, it is widened to the canvas width minus
        // one margin. The new width reaches contentView only on the next paint, and growth
        // persists until refresh().
        if (!grown && this.contentView.getContentHeight() + this.aboutImage.getHeight() > panelHeight) {
            grown = true;
            panelHeight += 2 * SoftkeyBar.barHeight;
            offsetY -= SoftkeyBar.barHeight;
            if (this.contentView.getContentHeight() + this.aboutImage.getHeight() > panelHeight) {
                panelWidth = ConfigManager.getFullCanvasWidth() - margin;
                offsetX = (UiStyle.screenWidth - panelWidth) / 2;
            }
        }
        this.contentView.setPosition(offsetX + 2 + 4, offsetY + 2 + 4);
        GraphicsUtils.drawBorder(g, offsetX, offsetY, panelWidth, panelHeight, 3, 3,
            new int[] {0xE6E6E6, 0xFFFFFF});
        GraphicsUtils.drawBorder(g, offsetX + 2, offsetY + 2, panelWidth - 4, panelHeight - 4, 1, 1,
            new int[] {0xCCCCCC, 0xFFFFFF});
        // Anchor 40 is Graphics.BOTTOM | RIGHT, putting the image in the bottom-right corner
        // inside the outer border.
        g.drawImage(this.aboutImage, offsetX + panelWidth - 2, offsetY + panelHeight - 2, 40);
        this.contentView.paint(g);
        super.paint(g);
    }

    /**
     * Handles a key press by running the idle billing check.
     *
     * @param keyCode the key code of the key pressed
     * @return true
     */
    public final boolean canSelect(int keyCode) {
        // Every key is consumed after the idle check, including keys that only dismiss the panel.
        BillingManager.getInstance(-1).checkIdleBilling();
        return true;
    }

    public final void onExit(UserInterface returnTarget, boolean slideTransition) {
        super.onExit(returnTarget, slideTransition);
        BillingManager.getInstance(-1).checkIdleBilling();
    }

    /**
     * Recomputes this Popup's position and size from
     * the screen dimensions of the device.
     */
    public final void refresh() {
        if (UiStyle.screenHeight >= UiStyle.screenWidth) {
            panelWidth = UiStyle.screenWidth;
            panelHeight = UiStyle.screenWidth;
        } else {
            panelWidth = UiStyle.screenHeight;
            panelHeight = UiStyle.screenHeight;
        }
        panelWidth = Math.min(panelWidth, UiStyle.screenWidth - 2 * margin);
        panelHeight = Math.min(panelHeight, UiStyle.screenHeight - 2 * (margin + SoftkeyBar.barHeight));
        offsetX = (UiStyle.screenWidth - panelWidth) / 2;
        offsetY = (UiStyle.screenHeight - panelHeight) / 2;
        grown = false;
    }
}
