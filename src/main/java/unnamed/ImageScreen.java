/*
 * Shows one Image inside the body bar of a BaseScreen. The image is centered when it fits, and key
 * presses pan it by changing offsetX and offsetY when it is larger than the body bar. Encoded
 * bytes enter through loadImageData, which decodes them and passes the Image to setImage; setImage
 * computes the centering offsets and overflow flags, and then rebuildOptions builds the Options
 * menu from mode, configuration, camera state and those flags. getInstance keeps one instance per
 * zOrder in a static field, while the raw bytes, scroll-bar colors, supported-type list and
 * key-to-mime-type Hashtable are shared statically by all instances. exitScreen returns to the
 * screen recorded at construction or by setPreviousScreen, and then release drops the static
 * references so the next getInstance builds a fresh screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class ImageScreen extends BaseScreen implements Callback
{
    private Image image;
    /**
     * Encoded bytes of the last loaded image, shared by all instances; rebuildOptions offers
     * saving only while this is non-null, and clearImage and release set it back to null.
     */
    private static byte[] imageData;
    private boolean scrollable;
    private int mode;
    private Player player;
    private VideoControl videoControl;
    private static Vector supportedTypes;
    private int offsetY;
    private int offsetX;
    /**
     * Pixels moved per key press and the cap on a single pan step; the constructor sets it to 30%
     * of the body width, so a width of 240 gives 72.
     */
    private int scrollStep;
    private boolean overflowY;
    private boolean overflowX;
    private boolean hasOverflow;
    /**
     * Filled from StyleManager in the constructor: index 3 is the track fill, 2 the track outline,
     * 1 the thumb fill and 0 the thumb outline, and index 4 is not read in this class.
     */
    private static int[] scrollBarColors;
    /**
     * Thickness in pixels of both scroll bars (10 from the static block); setImage also uses it as
     * the extra pan distance when both axes overflow.
     */
    private static int scrollBarHeight;
    /**
     * Extra pan room added to the scroll limits in hasPendingAt; it is scrollBarHeight when the
     * image overflows in both directions and 0 otherwise.
     */
    private int overflowOffset;
    /**
     * One-element array used both as the lock and as the flag; true means idle, and hasPendingAt
     * sets it to false while one key is being handled.
     */
    private boolean[] busy;
    private boolean needsScroll;
    private boolean imageChanged;
    private Image previewImage;
    private Image cachedImage;
    private Widget contentPanel;
    protected int originX;
    protected int originY;
    private static Screen previousScreen;
    private static ImageScreen instance;
    private String cacheKey;
    private String mimeType;
    /**
     * Maps a key string to a mime type string through putCached, getCachedMimeType and
     * removeCached; rebuildOptions hides the save item when the current cacheKey already has an
     * entry.
     */
    private static Hashtable cache;
    /**
     * These hold the overflow flags while swapOverflow(false) clears them, and swapOverflow(true)
     * copies them back.
     */
    private boolean savedOverflowX;
    private boolean savedOverflowY;

    /**
     * Records the current screen as the previous one before anything else; an exception is
     * ignored, so previousScreen then keeps its earlier value.
     */
    private ImageScreen(final int n) {
        super(n);
        image = null;
        scrollable = false;
        mode = 0;
        player = null;
        videoControl = null;
        offsetY = 0;
        offsetX = 0;
        scrollStep = 10;
        overflowY = false;
        overflowX = false;
        hasOverflow = false;
        overflowOffset = 0;
        previewImage = null;
        cachedImage = null;
        mimeType = "";
        try {
            CommunityController.getInstance();
            previousScreen = CommunityController.getCurrentScreen();
        }
        catch (Exception ex) {}
        // With n == -1 construction stops here: instance is not replaced, and busy, the colors,
        // the soft keys and the panels stay unset.
        if (n == -1) {
            return;
        }
        // Must come before setScrollable(true) below, because showMessage writes through the
        // static instance field.
        ImageScreen.instance = this;
        zOrder = n;
        busy = new boolean[] { true };
        ImageScreen.scrollBarColors[0] = StyleManager.gradientStart;
        ImageScreen.scrollBarColors[1] = StyleManager.gradientEnd;
        ImageScreen.scrollBarColors[2] = StyleManager.foregroundColor;
        ImageScreen.scrollBarColors[3] = StyleManager.disabledColor;
        ImageScreen.scrollBarColors[4] = StyleManager.borderColor;
        loadSupportedTypes();
        // At first only a back soft key is set; setImage replaces it through rebuildOptions.
        softKeys = new SoftKeys(null, new MenuOption(Strings.get(n, Strings.back), new UserControllerAction(n, 42)));
        setScrollable(true);
        contentPanel = new ImagePainter(this);
        bodyBar.setChildren(new Widget[] { contentPanel });
        rootPanel.setChildren(new Widget[] { headerBar, bodyBar, footerBar });
        rootPanel.refresh();
        // Computed after rootPanel.refresh() so that the body width has been laid out; for
        // example, a width of 250 gives 3 * 250 / 10 = 75.
        scrollStep = 3 * bodyBar.getWidth2() / 10;
    }

    /**
     * Splits the comma-separated SupportedImageTypes setting into lower-cased tokens, so "JPG,png"
     * gives ["jpg", "png"]. getToken is 1-based, hence i + 1, and the list order defines the
     * indexes used by indexOfType and setCacheKey.
     */
    private static void loadSupportedTypes() {
        ImageScreen.supportedTypes = new Vector();
        final String string = ConfigurationManager.getInstance().getString("SupportedImageTypes", "");
        final int a;
        if ((a = StringUtil.countTokens(string, ',')) > 0) {
            for (int i = 0; i < a; ++i) {
                ImageScreen.supportedTypes.addElement(StringUtil.getToken(string, ',', i + 1).toLowerCase());
            }
            ((String)ImageScreen.supportedTypes.elementAt(0)).toLowerCase();
        }
    }

    /**
     * Stores the bytes and clears the scaled-image state before decoding. Null input leaves no
     * image and returns false, and a decode failure is logged and returns false; otherwise the
     * result of setImage with the given mode is returned.
     */
    public final boolean loadImageData(final byte[] array, final int n) {
        ImageScreen.imageData = array;
        cachedImage = null;
        imageChanged = false;
        if (array == null) {
            image = null;
            return false;
        }
        try {
            image = Image.createImage(array, 0, array.length);
        }
        catch (Throwable t) {
            DebugScreen.log(this, t, t.getMessage());
            return false;
        }
        final boolean result = this.setImage(this.image, n);
        ImageScreen.imageData = array;
        return result;
    }

    /**
     * Resizes by nearest neighbour to height n, with the width kept proportional: a 200x100 image
     * at n = 50 becomes 50 * 200 / 100 = 100 wide. Source rows are read one at a time through
     * getRGB, the row and column steps come from StringUtil.divide, and indexes past the last row
     * or column are clamped.
     */
    public static Image scaleImage(final Image image, final int n) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int n2 = n * width / height;
        final int[] array = new int[width];
        final int a = StringUtil.divide(height, n);
        final int a2 = StringUtil.divide(width, n2);
        final int[] array2 = new int[n2 * n];
        for (int i = 0; i < n; ++i) {
            int n3;
            if ((n3 = i * a) >= height) {
                n3 = height - 1;
            }
            image.getRGB(array, 0, width, 0, n3, width, 1);
            for (int j = 0; j < n2; ++j) {
                int n4;
                if ((n4 = j * a2) >= width) {
                    n4 = width - 1;
                }
                array2[n2 * i + j] = array[n4];
            }
        }
        // The true argument keeps the alpha channel of the copied pixels.
        return Image.createRGBImage(array2, n2, n, true);
    }

    /**
     * Builds a faded mirror of the lower half of the image. Source row n + i is written to
     * destination row n - 1 - i, so the picture is flipped vertically. Each pixel is ANDed with a
     * mask whose alpha is i * 127 / n; for a height of 100 (n = 50), the row next to the image's
     * bottom edge gets alpha 49 * 127 / 50 = 124, and the far row gets 0. For an odd height the
     * last source row is not used.
     */
    public static Image createReflection(final Image image) {
        final int width = image.getWidth();
        final int n = image.getHeight() / 2;
        final int[] array = new int[width * n];
        final int[] array2 = new int[width];
        for (int i = 0; i < n; ++i) {
            image.getRGB(array2, 0, width, 0, i + n, width, 1);
            for (int j = 0; j < array2.length; ++j) {
                array[(n - 1) * width - i * width + j] = ((int)(((i * 127 / n > 0) ? (i * 127 / n) : 0) & 0xFF) << 24 | 0xFFFFFF) & array2[j];
            }
        }
        return Image.createRGBImage(array, width, n, true);
    }

    public static byte[] getImageData() {
        return ImageScreen.imageData;
    }

    /**
     * Clears cacheKey, so setCacheKey has to be called after this method. On success it centers a
     * small image (width 100 in a 240 body gives offsetX 70), puts a larger one at offset 0, and
     * sets the overflow flags. needsScroll follows hasOverflow, and that decides whether
     * rebuildOptions offers the fit-to-screen item. Any Throwable makes the method return false
     * after a repaint request.
     */
    public final boolean setImage(final Image image, final int mode) {
        try {
            this.image = image;
            cacheKey = null;
            this.mode = mode;
            imageChanged = false;
            cachedImage = null;
            if (zOrder == -1) {
                headerBar.setChildren(new Widget[0]);
                headerBar.refresh();
                return false;
            }
            if (image == null) {
                previewImage = null;
                ScreenManager.getInstance().requestScreenRepaint();
                return false;
            }
            headerBar.refresh();
            bodyBar.refresh();
            offsetX = ((image.getWidth() >= bodyBar.getWidth2()) ? 0 : ((bodyBar.getWidth2() - image.getWidth()) / 2));
            offsetY = ((image.getHeight() >= bodyBar.getHeight2()) ? 0 : ((bodyBar.getHeight2() - image.getHeight()) / 2));
            overflowX = (image.getWidth() > bodyBar.getWidth2());
            overflowY = (image.getHeight() > bodyBar.getHeight2());
            overflowOffset = ((this.overflowY && this.overflowX) ? ImageScreen.scrollBarHeight : 0);
            previewImage = image;
            hasOverflow = (overflowX || overflowY);
            needsScroll = hasOverflow;
            rebuildOptions();
            setVisibleState(false);
            return true;
        }
        catch (Throwable t) {
            setVisibleState(false);
            return false;
        }
    }

    public final void paint(final Graphics graphics) {
        if (zOrder == -1) {
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centered on the
            // screen.
            graphics.drawImage(image, StyleManager.screenWidth / 2, StyleManager.screenHeight / 2, 3);
            return;
        }
        super.paint(graphics);
    }

    public final void disableScrolling(final boolean b) {
        scrollable = false;
    }

    /**
     * Handles a key and always returns true. A key that arrives while busy[0] is false is dropped.
     * Code -5 takes a camera snapshot only when scrolling is off; the other codes pan only when
     * scrollable and hasOverflow are both set, and busy is set back to true on every exit path.
     */
    public final boolean hasPendingAt(final int n) {
        if (zOrder == -1) {
            return true;
        }
        // Ignore the key while a previous one is still being handled
        synchronized (busy) {
            if (!busy[0]) {
                return true;
            }
            busy[0] = false;
        }
        try {
            if (-5 == n) {
                final ImageScreen imageScreen2;
                final ImageScreen imageScreen = imageScreen2 = this;
                if (!imageScreen2.scrollable) {
                    CameraController.getInstance().takeSnapshot();
                }
                synchronized (busy) {
                    busy[0] = true;
                    return true;
                }
            }
            final ImageScreen imageScreen3;
            final ImageScreen imageScreen = imageScreen3 = this;
            if (!imageScreen3.scrollable || !imageScreen3.hasOverflow) {
                synchronized (busy) {
                    busy[0] = true;
                    return true;
                }
            }
            // The remaining downward room is imageHeight - bodyHeight + overflowOffset + offsetY.
            // For an image height of 400, a body of 300, overflowOffset 10 and a step of 72,
            // offsetY goes 0, -72, -110 and then stays there.
            if (-2 == n) {
                if (image != null && image.getHeight() > bodyBar.getHeight2()) {
                    int n2;
                    if ((n2 = image.getHeight() - bodyBar.getHeight2() + overflowOffset + offsetY) > scrollStep) {
                        n2 = scrollStep;
                    }
                    offsetY -= n2;
                }
            }
            else if (-1 == n) {
                if (image != null && image.getHeight() > bodyBar.getHeight2()) {
                    // n4 works out to -offsetY, which is how far the view has already moved. From
                    // -110 the moves are +72 and then +38, so offsetY never goes above 0.
                    final int n3 = image.getHeight() - bodyBar.getHeight2() + overflowOffset + offsetY;
                    int n4;
                    if ((n4 = image.getHeight() - bodyBar.getHeight2() + overflowOffset - n3) > scrollStep) {
                        n4 = scrollStep;
                    }
                    offsetY += n4;
                }
            }
            else if (-4 == n) {
                // The horizontal codes -4 and -3 mirror the vertical ones, using widths and
                // offsetX.
                if (image != null && image.getWidth() > bodyBar.getWidth2()) {
                    int n5;
                    if ((n5 = image.getWidth() - bodyBar.getWidth2() + overflowOffset + offsetX) > scrollStep) {
                        n5 = scrollStep;
                    }
                    offsetX -= n5;
                }
            }
            else if (-3 == n && image != null && image.getWidth() > bodyBar.getWidth2()) {
                final int n6 = image.getWidth() - bodyBar.getWidth2() + overflowOffset + offsetX;
                int n7;
                if ((n7 = image.getWidth() - bodyBar.getWidth2() + overflowOffset - n6) > scrollStep) {
                    n7 = scrollStep;
                }
                offsetX += n7;
            }
            ScreenManager.getInstance().repaint();
        }
        catch (Exception ex) {}
        synchronized (busy) {
            busy[0] = true;
        }
        return true;
    }

    /**
     * Passes the key to hasPendingAt only in scroll mode; otherwise it returns false without
     * handling the key.
     */
    public final boolean isAvailable(final int n) {
        if (scrollable) {
            return hasPendingAt(n);
        }
        return false;
    }

    /**
     * The cached screen is reused only when its zOrder matches; any other zOrder constructs and
     * stores a new screen.
     */
    public static ImageScreen getInstance(final int n) {
        if (ImageScreen.instance == null || ImageScreen.instance.zOrder != n) {
            ImageScreen.instance = new ImageScreen(n);
        }
        return ImageScreen.instance;
    }

    /**
     * Loads the list on first use and matches without regard to case; it returns -1 for a type
     * that is not listed.
     */
    public static int indexOfType(final String s) {
        if (ImageScreen.supportedTypes == null) {
            loadSupportedTypes();
        }
        return ImageScreen.supportedTypes.indexOf(s.toLowerCase());
    }

    public final void onEnter(final Screen screen, final boolean b, final int n) {
        AlertManager.getInstance().acquire(zOrder);
    }

    public final void onLeave(final Screen screen, final boolean b) {
        // The alert slot is cleared only when leaving to a screen that is neither an ImageScreen
        // nor a ContactListScreen, and the second argument is false only for a ConversationScreen
        // target.
        if (b && !(screen instanceof ImageScreen) && !(screen instanceof ContactListScreen)) {
            AlertManager.getInstance().clearSlot(zOrder, !(screen instanceof ConversationScreen));
        }
    }

    /**
     * n and n2 are the track origin, n3 the track length, n4 the content length and n5 the pan
     * offset (0 or negative). The thumb length is n3 * n3 / n4 and its start is n - n5 * n3 / n4:
     * track 240, content 480 and offset -120 give a thumb 120 long at n + 60. A thumb that would
     * pass the track end is moved back to end - 1, and only the track is drawn when the content
     * fits.
     */
    public static void drawHorizontalScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setColor(ImageScreen.scrollBarColors[3]);
        graphics.fillRect(n, n2, n3, ImageScreen.scrollBarHeight);
        if (n4 > n3) {
            graphics.setColor(ImageScreen.scrollBarColors[2]);
            graphics.drawRect(n, n2, n3, ImageScreen.scrollBarHeight);
            final int n6 = n + -n5 * n3 / n4;
            final int n7 = n3 * n3 / n4;
            int n8;
            if ((n8 = n6) + n7 >= n + n3) {
                n8 = n + n3 - n7 - 1;
            }
            graphics.setColor(ImageScreen.scrollBarColors[1]);
            graphics.fillRect(n8, n2, n7, ImageScreen.scrollBarHeight - 1);
            graphics.setColor(ImageScreen.scrollBarColors[0]);
            graphics.drawRect(n8, n2, n7, ImageScreen.scrollBarHeight - 1);
        }
    }

    /**
     * Same layout as the horizontal bar, with the roles of the x and y axes swapped.
     */
    public static void drawVerticalScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setColor(ImageScreen.scrollBarColors[3]);
        graphics.fillRect(n, n2, ImageScreen.scrollBarHeight, n3);
        if (n4 > n3) {
            graphics.setColor(ImageScreen.scrollBarColors[2]);
            graphics.drawRect(n, n2, ImageScreen.scrollBarHeight, n3);
            final int n6 = n2 + -n5 * n3 / n4;
            final int n7 = n3 * n3 / n4;
            int n8;
            if ((n8 = n6) + n7 >= n2 + n3) {
                n8 = n2 + n3 - n7 - 1;
            }
            graphics.setColor(ImageScreen.scrollBarColors[1]);
            graphics.fillRect(n, n8, ImageScreen.scrollBarHeight - 1, n7);
            graphics.setColor(ImageScreen.scrollBarColors[0]);
            graphics.drawRect(n, n8, ImageScreen.scrollBarHeight - 1, n7);
        }
    }

    public final void setVideoControl(final VideoControl videoControl) {
        this.videoControl = videoControl;
    }

    public final VideoControl getVideoControl() {
        return videoControl;
    }

    public final void setPlayer(final Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }

    /**
     * Turning it on only puts a scroll-mode title into the header and keeps the current soft keys;
     * turning it off installs scroll and back soft keys.
     */
    public final void setScrollable(final boolean scrollable) {
        this.scrollable = scrollable;
        if (scrollable) {
            showMessage(Strings.get(zOrder, Strings.scrollMode));
        }
        else {
            softKeys = new SoftKeys(new MenuOption(Strings.get(zOrder, Strings.scroll), new UserControllerAction(zOrder, 20)), new MenuOption(Strings.get(zOrder, Strings.back), new UserControllerAction(zOrder, 42)));
        }
    }

    /**
     * The header is rewritten through the static instance, which the constructor assigns before it
     * first calls this.
     */
    public final void showMessage(final String s) {
        ImageScreen.instance.headerBar.setChildren(new Widget[] { new TitleBar(zOrder, s) });
        headerBar.refresh();
        setVisibleState(false);
    }

    public final void setVisibleState(final boolean b) {
        if (b) {
            rebuildOptions();
        }
        ScreenManager.getInstance().requestScreenRepaint();
    }

    public final int getHeaderHeight() {
        return headerBar.getHeight2();
    }

    public final int getFooterHeight() {
        return bodyBar.getHeight2();
    }

    /**
     * Shows a wait screen with empty soft keys and runs ImageTask on the current image; if the
     * task cannot be started, it selects and saves the community instead. Nothing happens when
     * there is no image.
     */
    public final void startImageTask() {
        if (this.image != null) {
            final Image image = this.image;
            UserControllerAction.showWaitScreen(zOrder, Strings.get(zOrder, Strings.pleaseWait), 0, new SoftKeys(null, null), true);
            try {
                new ImageTask(this, image).start();
                return;
            }
            catch (Exception ex) {
                CommunityController.getInstance().selectCommunity(zOrder);
                CommunityController.getInstance().save();
                return;
            }
        }
    }

    // true restores the saved overflow flags, false saves and clears them
    private void swapOverflow(final boolean b) {
        // Save must happen before restore; a restore with nothing saved copies the initial false
        // values.
        if (b) {
            overflowX = savedOverflowX;
            overflowY = savedOverflowY;
        }
        else {
            savedOverflowX = overflowX;
            savedOverflowY = overflowY;
            overflowX = false;
            overflowY = false;
        }
    }

    /**
     * Resets the screen to showing the unscaled image: preview set back to image, scaled copy
     * dropped, fit-to-screen re-enabled, and the overflow flags saved by swapOverflowOf restored.
     * hasOverflow is set true without checking sizes, and the menu is rebuilt last so that it sees
     * these values.
     */
    public final void onLeaveState() {
        hasOverflow = true;
        previewImage = image;
        imageChanged = false;
        cachedImage = null;
        needsScroll = true;
        swapOverflow(true);
        CommunityController.getInstance().save();
        rebuildOptions();
    }

    /**
     * Reads mode, needsScroll and cacheKey from getInstance(zOrder) but reads imageChanged from
     * this object. The menu has five fixed slots and unused slots stay null. Mode 4 removes send,
     * save and camera, mode 2 removes send, and mode 1 removes save. The Options soft key appears
     * only when at least one item was added; back is always present.
     */
    private void rebuildOptions() {
        final ImageScreen imageScreen2 = getInstance(zOrder);
        final boolean b = (imageScreen2.mode != 4);
        final ArrowedItem[] array = { null, null, null, null, null };
        boolean b3 = false;
        if (b && imageScreen2.mode != 2) {
            array[0] = new ArrowedItem(new UserControllerAction(zOrder, 22), Strings.get(zOrder, Strings.send));
            b3 = true;
        }
        if (ConfigurationManager.getInstance().getBoolean("enableSavingPictures", false)) {
            CommunityController.getInstance();
            // Saving needs the configuration flag, an unrestricted community, stored image bytes,
            // and no cache entry for the current key.
            if (!CommunityController.getCommunity(zOrder).isRestricted() && b && imageScreen2.mode != 1 && ImageScreen.imageData != null && (imageScreen2.cacheKey == null || ImageScreen.cache.get(imageScreen2.cacheKey) == null)) {
                array[1] = new ArrowedItem(new UserControllerAction(zOrder, 38), Strings.get(zOrder, Strings.savePicture));
                b3 = true;
            }
        }
        if (b && CameraController.getInstance().isActive()) {
            array[2] = new ArrowedItem(new UserControllerAction(zOrder, 21), Strings.get(zOrder, Strings.camera));
            b3 = true;
        }
        if (imageScreen2.needsScroll) {
            array[3] = new ArrowedItem(new UserControllerAction(zOrder, 44), Strings.get(zOrder, Strings.fitToScreen));
            b3 = true;
        }
        if (imageChanged) {
            array[4] = new ArrowedItem(new UserControllerAction(zOrder, 43), Strings.get(zOrder, Strings.originalSize));
            b3 = true;
        }
        final MenuScreen menuScreen = b3 ? new MenuScreen(array) : null;
        softKeys = new SoftKeys((menuScreen != null) ? new MenuOption(Strings.get(zOrder, Strings.options), new ContactMenuTask(14, menuScreen, zOrder)) : null, new MenuOption(Strings.get(zOrder, Strings.back), new UserControllerAction(zOrder, 42)));
    }

    public final void exitScreen() {
        // Stops any active camera preview first; a MediaException skips clearImage and is
        // otherwise ignored.
        if (CameraController.getInstance() != null && CameraController.getInstance().isActive()) {
            try {
                CameraController.getInstance().stopPreview(true);
                clearImage();
            }
            catch (MediaException ex) {}
        }
        // A ProgressForm is not returned to; the community's own screen is shown instead.
        if (ImageScreen.previousScreen instanceof ProgressForm) {
            CommunityController.getInstance();
            CommunityController.showScreen((BaseScreen)CommunityController.getInstance().getScreen(zOrder));
        }
        else {
            CommunityController.getInstance();
            CommunityController.showScreen((BaseScreen)ImageScreen.previousScreen);
        }
        CommunityController.getInstance().setState(zOrder, 0);
        // Runs last so that instance is still set while the screen change and state reset happen.
        release();
    }

    /**
     * Dropping instance makes the next getInstance construct a new screen; System.gc() only asks
     * for a collection.
     */
    public final void release() {
        ImageScreen.imageData = null;
        contentPanel = null;
        ImageScreen.instance = null;
        System.gc();
    }

    public static void setPreviousScreen(final Screen screen) {
        ImageScreen.previousScreen = screen;
    }

    public static Screen getPreviousScreen() {
        return ImageScreen.previousScreen;
    }

    public final void clearImage() {
        final Image image = null;
        this.image = image;
        ImageScreen.imageData = null;
        previewImage = null;
        softKeys = new SoftKeys(null, new MenuOption(Strings.get(zOrder, Strings.back), new UserControllerAction(zOrder, 42)));
    }

    public final void onResult(final Object o) {
    }

    /**
     * mimeType is taken from supportedTypes at the index that StringUtil.indexOfExtension returns
     * for the key, so the list must already be loaded. A null or empty key leaves mimeType
     * unchanged.
     */
    public final void setCacheKey(final String cacheKey) {
        this.cacheKey = cacheKey;
        if (cacheKey != null && cacheKey.length() > 0) {
            mimeType = (String)ImageScreen.supportedTypes.elementAt(StringUtil.indexOfExtension(this.cacheKey));
        }
    }

    public static String getCachedMimeType(final String s) {
        return (String)ImageScreen.cache.get(s);
    }

    public final void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public static void removeCached(final String s) {
        try {
            ImageScreen.cache.remove(s);
        }
        catch (Exception ex) {}
    }

    public final String getCacheKey() {
        return cacheKey;
    }

    public static void putCached(final String s, final String s2) {
        ImageScreen.cache.put(s, s2);
    }

    public final String getMimeType() {
        return mimeType;
    }

    /**
     * The static helpers from here on expose private fields to other classes of the package; every
     * WidgetGroup getter returns bodyBar.
     */
    static Image getPreviewImage(final ImageScreen imageScreen) {
        return imageScreen.previewImage;
    }

    static boolean isImageChanged(final ImageScreen imageScreen) {
        return imageScreen.imageChanged;
    }

    static WidgetGroup getHeaderView(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static WidgetGroup getHeaderViewAlt(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static Image getCachedImage(final ImageScreen imageScreen) {
        return imageScreen.cachedImage;
    }

    static boolean isOverflowX(final ImageScreen imageScreen) {
        return imageScreen.overflowX;
    }

    static WidgetGroup getFooterView(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static int getOriginX(final ImageScreen imageScreen) {
        return imageScreen.offsetX;
    }

    static boolean isOverflowY(final ImageScreen imageScreen) {
        return imageScreen.overflowY;
    }

    static WidgetGroup getBarView(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static int getOffsetY(final ImageScreen imageScreen) {
        return imageScreen.offsetY;
    }

    static boolean hasOverflowFlag(final ImageScreen imageScreen) {
        return imageScreen.hasOverflow;
    }

    static WidgetGroup getListView(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static WidgetGroup getToolView(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static int getOverflowOffset(final ImageScreen imageScreen) {
        return imageScreen.overflowOffset;
    }

    static int getMaxScroll() {
        return ImageScreen.scrollBarHeight;
    }

    static Image getImageOf(final ImageScreen imageScreen) {
        return imageScreen.image;
    }

    static WidgetGroup getNavView(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static WidgetGroup getStatusView(final ImageScreen imageScreen) {
        return imageScreen.bodyBar;
    }

    static void rebuildOptionsOf(final ImageScreen imageScreen) {
        imageScreen.rebuildOptions();
    }

    /**
     * These setter helpers ignore their boolean argument: clearNeedsScroll and clearHasOverflow
     * store and return false, and markImageChanged stores and returns true.
     */
    static boolean clearNeedsScroll(final ImageScreen imageScreen, final boolean needsScroll) {
        imageScreen.needsScroll = false;
        return false;
    }

    static boolean markImageChanged(final ImageScreen imageScreen, final boolean imageChanged) {
        imageScreen.imageChanged = true;
        return true;
    }

    static Image setCachedImage(final ImageScreen imageScreen, final Image cachedImage) {
        return imageScreen.cachedImage = cachedImage;
    }

    static boolean clearHasOverflow(final ImageScreen imageScreen, final boolean hasOverflow) {
        imageScreen.hasOverflow = false;
        return false;
    }

    /**
     * Ignores b and always saves and clears the flags; onLeaveState restores them.
     */
    static void swapOverflowOf(final ImageScreen imageScreen, final boolean b) {
        imageScreen.swapOverflow(false);
    }

    static {
        // The static initializer runs before any constructor, so the color array exists when the
        // constructor fills it and cache exists before the first put or get.
        ImageScreen.scrollBarColors = new int[5];
        ImageScreen.scrollBarHeight = 10;
        ImageScreen.cache = new Hashtable();
    }
}
