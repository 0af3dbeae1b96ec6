/*
 * Shows one peer's items in two parts: a header card, shared by every instance through a static
 * field, that steps through the ImageCache entries by currentIndex, and a carousel list whose rows
 * come from the vectors loaded for peerId, with this screen as the list's item source. Loading is
 * deferred: the constructor marks a refresh as pending, and the first onVisibilityChanged call
 * that sees it loads the data and rebuilds the widget tree. selectedIndex links focus handling,
 * row rendering and updateLayout, with -1 meaning the header card has focus rather than a list
 * row. Key paths that change focus or the current item end in updateLayout, which picks one of
 * three softkey bars.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatScreen2
        extends BaseListScreen
        implements ItemSource {
    /**
     * Restores the list row that was selected when the screen was left; with no row selected, the
     * header card keeps the focus. onVisibilityChanged(false) only does work when a refresh was
     * deferred while the screen was hidden.
     */
    public void onEnter(UserInterface screen, boolean forward, int reason) {
        if (this.selectedIndex != -1) {
            audioPlayer.setFocused(false);
            this.messageList.moveSelection(this.selectedIndex);
        }
        this.onVisibilityChanged(false);
        // Layout runs after the possible reload, so the tree chosen by onVisibilityChanged is
        // measured before focus is handed to the list.
        this.rootGroup.layout();
        if (this.selectedIndex != -1) {
            messageList.setFocused(true);
            this.setFocusedItem(this.messageList);
        }
    }

    /**
     * Row count for the carousel; messages is null-checked because it takes whatever loadVectors
     * returns, and null reads as zero rows.
     */
    public int getItemCount() {
        if (this.messages != null) {
            return this.messages.size();
        }
        return 0;
    }

    public void onExit(UserInterface screen, boolean forward) {
        super.onExit(screen, forward);
    }

    /**
     * Pushes the cache entry at currentIndex into the header card: slot 0 is the name, slot 1 a
     * decimal string parsed to a long, slot 2 the info text, plus the thumbnail, peer, position,
     * total count and loadable flag. When currentIndex is not below the count, for example index 3
     * with 3 entries, nothing changes, not even the layout.
     */
    public void showCurrentMessage() {
        int count = ImageCache.getInstance().getItemCount();
        if ((count > 0) && (count > this.currentIndex)) {
            Object[] item = ImageCache.getInstance().getItemData(this.currentIndex);
            String name = (String) item[0];
            String info = (String) item[2];
            long value = Integer.valueOf((String) item[1]).longValue();
            ImageCache.getInstance().setSelected(this.currentIndex);
            audioPlayer.setItem(name, value, info, ImageCache.getInstance().getThumbnail(new Integer(this.currentIndex)), this.peerId, this.currentIndex, ImageCache.getInstance().getItemCount(), ImageCache.getInstance().isLoadable(new Integer(this.currentIndex)));

            this.updateLayout();
        }
    }

    /**
     * Receives changes from the two widgets that have this screen as listener, told apart by the
     * timestamp set on them: tag 0 is the header card and tag 1 the primary list row widget.
     */
    public void onTick(long tag, int command) {
        switch (command) {
            // Command 3 moves focus: from the card it parks focus on the header and sets
            // selectedIndex to -1; from the row widget it hands focus to the list.
            case 3:
                if (tag == 0L) {
                    this.setFocusedItem(this.headerLeft);
                    this.messageList.setFocused(false);
                    this.selectedIndex = -1;
                    return;
                }
                if (tag == 1L) {
                    this.setFocusedItem(this.messageList);
                    audioPlayer.setFocused(false);
                }
                return;
            // Commands 0 and 1 reuse the key handling for codes -3 and -4, stepping the card back
            // or forward with wrap-around.
            case 0:
                this.canSelect(-3);
                return;
            case 1:
                this.canSelect(-4);
                return;
            // Command 5 goes to the card when it has focus and to the list otherwise.
            case 5:
                if (audioPlayer.isFocused()) {
                    audioPlayer.isEnabled();
                    return;
                }
                this.messageList.hasSelectedItem();
                return;
            case 2:
            case 4:
            default:
                return;
        }
    }

    static {
        // The shared card starts absent; the first constructed screen creates it and later screens
        // reuse it.
        audioPlayer = null;
    }

    /**
     * Picks the softkey bar: the list bar whenever a row is selected, the player bar only when the
     * card has a custom image and no row is selected, and the empty bar otherwise. The list and
     * empty bars are laid out only when they replace a different bar, while the player bar is laid
     * out on every call.
     */
    private void updateLayout() {
        if (audioPlayer.hasCustomImage() == false || this.selectedIndex != -1) {
            if (this.selectedIndex != -1) {
                if (this.panel != this.listLayout) {
                    this.panel = this.listLayout;
                    this.panel.layout();
                }
            } else if (this.panel != this.emptyLayout) {
                this.panel = this.emptyLayout;
                this.panel.layout();
            }
        } else {
            this.panel = this.playerLayout;
            this.panel.layout();
        }
    }

    /**
     * Builds the header title, the text view for the no-items message, the two-row carousel with
     * its two row widgets, and the three softkey bars that updateLayout switches between; no data
     * is loaded here.
     */
    public ChatScreen2(int id, String peerId) {
        super(id, new SoftkeyBar(null, new MenuEntry(Strings.getString(id, Strings.BACK), new ActionTask(id, 45))));
        this.peerId = peerId;
        super.headerLeft.setChildren(new Widget[]{this.headerLabel = new TitleBar2(id, Strings.getString(id, Strings.PICTURES))});
        super.headerLeft.setVisible(true);
        // inputBox starts empty and only receives text when loading finds nothing; it sits in the
        // right header slot, which is swapped out once rows exist.
        this.inputBox = new WrappedTextView(id);
        this.inputBox.setText("");
        this.inputBox.setFont(UiStyle.mediumFont);
        this.inputBox.setAlignment(0);
        this.inputBox.setOffset(0, 0);
        this.inputBox.validate();
        this.inputBox.setPadding(4, 4, 4, 4);
        super.headerRight.setChildren(new Widget[]{this.inputBox});
        this.messageList = new CarouselList(this, new ScreenBackdrop(id, 1));
        this.messageList.setVisibleCount(2);
        this.messageList.setSource(this);
        this.messageList.setVisible(true);
        // Only the primary row widget reports back to this screen, under tag 1; the secondary one
        // gets no listener here.
        this.primaryMenu = new FolderItem(id);
        this.primaryMenu.setListener(this);
        this.primaryMenu.setTimestamp(1L);
        this.secondaryMenu = new FolderItem(id);


        // Called with false, setActive always takes its else branch, so this only marks a refresh
        // as pending; the next onVisibilityChanged call, as made by onEnter, then loads the data.
        this.setActive(false);
        super.rootGroup.setChildren(new Widget[]{super.sceneGraph, super.headerLeft, super.headerRight, super.footerBar});
        // The card is static: created once, otherwise re-pointed at this screen's id when that
        // differs, and in every case re-registered with this screen as listener under tag 0 and
        // given focus.
        if (audioPlayer == null) {
            audioPlayer = new CarouselCard(id);
        } else if (audioPlayer.getCommunityIndex() != id) {
            audioPlayer.setCommunityIndex(id);
        }
        audioPlayer.setListener(this);
        audioPlayer.setTimestamp(0L);
        audioPlayer.setFocused(true);
        this.playerLayout = new SoftkeyBar(new MenuEntry(Strings.getString(id, Strings.OPTIONS), new ContactMenu(25, id)), new MenuEntry(Strings.getString(id, Strings.BACK), new ActionTask(id, 45)));
        this.listLayout = new SoftkeyBar(new MenuEntry(Strings.getString(id, Strings.CANCEL), new ActionTask(id, 40)), new MenuEntry(Strings.getString(id, Strings.BACK), new ActionTask(id, 45)));
        this.emptyLayout = new SoftkeyBar(null, new MenuEntry(Strings.getString(id, Strings.BACK), new ActionTask(id, 45)));
        // In split command-line landscape mode one more title bar height is taken off the usable
        // height.
        int diff = 0;
        if (UiStyle.isSplitCmdLineLandscape()) {
            diff = TitleBar.barHeight;
        }

        // The static thumbnail height is 20 percent of what remains after the title, footer and
        // that extra bar: a 320 pixel root with a 40 pixel title, 30 pixel footer and no extra bar
        // gives (320 - 40 - 30 - 0) * 20 / 100 = 50. Each new screen overwrites it for every
        // caller of scaleImage.
        maxImageSize = (super.rootGroup.getHeight2() - this.headerLabel.getHeight2() - super.footerBar.getHeight2() - diff) * 20 / 100;

    }

    public void setExtraItems(Vector v) {
        this.extraItems = v;
    }

    /**
     * Refreshes now only when activation is requested and this screen is on display: the list is
     * moved back to the saved row, onVisibilityChanged(true) rebuilds, and the display repaints.
     * Any other call, including setActive(false), only sets pendingRefresh for the next visibility
     * change.
     */
    public void setActive(boolean active) {
        if ((active) && (isCurrentScreen())) {
            if (this.selectedIndex != -1) {
                this.messageList.setVisible(true);
                this.messageList.setFocused(true);
                this.messageList.moveSelection(this.selectedIndex);
            }
            onVisibilityChanged(true);
            MainCanvas.getInstance().repaintCurrentDisplay();
        } else {
            this.pendingRefresh = true;
        }
    }


    /**
     * Consumes pendingRefresh and proceeds if it was set or visible is true. The first pass loads
     * the peer's vectors, swallowing load errors so messages keeps its earlier value, and clears
     * firstLoad before setActive(true) so the nested onVisibilityChanged call skips loading and
     * only rebuilds the tree.
     */
    public void onVisibilityChanged(boolean visible) {
        boolean refresh = this.pendingRefresh;
        this.pendingRefresh = false;
        if ((refresh) || (visible)) {
            if (this.firstLoad) {
                try {
                    this.messages = ImageCache.getInstance().loadVectors(this.peerId);
                } catch (Exception e) {

                }
                this.firstLoad = false;
                // With cache entries the card joins the title in the left header, takes focus and
                // shows the current entry; with neither entries nor rows the right header shows
                // the no-items text.
                if (ImageCache.getInstance().getItemCount() > 0) {
                    super.headerLeft.setChildren(new Widget[]{this.headerLabel, audioPlayer});
                    super.headerLeft.setFocused(true);
                    audioPlayer.setFocused(true);


                    showCurrentMessage();
                    this.messageList.setVisible(this.messages.size() > 0);
                    this.messageList.setFocused(false);
                    setActive(true);
                    this.setFocusedItem(super.headerLeft);
                } else if ((this.messages == null) || (this.messages.size() == 0)) {
                    this.inputBox.setText(Strings.getString(screenId, Strings.NO_ITEMS));
                    this.rootGroup.layout();
                }
            }
            // Rows decide the tree: with at least one, the carousel replaces the right header and
            // its rows are refreshed; otherwise the right header and its text come back.
            if ((messages != null) && (this.messages.size() > 0)) {
                rootGroup.setChildren(new Widget[]{super.sceneGraph, super.headerLeft, this.messageList, super.footerBar});
                this.messageList.refreshItems();
                this.messageList.layoutItems();
            } else {
                rootGroup.setChildren(new Widget[]{super.sceneGraph, super.headerLeft, super.headerRight, super.footerBar});
                rootGroup.layout();
            }
        }
    }

    private boolean isCurrentScreen() {
        UserInterface current = MainCanvas.getInstance().getCurrentDisplay();
        return this.equals(current);
    }

    /**
     * Repaints at once when shown; otherwise the work waits as a pending refresh.
     */
    public void onBackPressed() {
        if (isCurrentScreen()) {
            MainCanvas.getInstance().repaintCurrentDisplay();
        } else {
            this.pendingRefresh = true;
        }
    }

    /**
     * Key handling here applies only when the cache has entries or rows are loaded; otherwise the
     * key goes to the base screen unchanged. Inside, the finally block runs updateLayout after
     * every path, including those returning the base result, so the softkey bar follows the focus
     * and selection just changed.
     */
    public boolean canSelect(int keyCode) {

        if ((ImageCache.getInstance().getItemCount() != 0) || ((this.messages != null) && (this.messages.size() != 0))) {
            try {
                // Code -1 with the list on row 0 returns focus to the card when the header is
                // focused or already holds the card beside the title; selectedIndex drops to -1 so
                // updateLayout leaves the list bar.
                if (-1 == keyCode) {
                    if (audioPlayer.isFocused()) {
                        return super.canSelect(keyCode);
                    }
                    if (((this.selectedIndex == 0) && (super.headerLeft.isFocused())) || ((this.selectedIndex == 0) && (super.headerLeft.getChildren().length>1))) {
                        this.selectedIndex -= 1;
                        super.headerLeft.setFocused(true);
                        audioPlayer.setFocused(true);
                        this.messageList.setFocused(false);
                        return true;
                    } else {
                        return super.canSelect(keyCode);
                    }
                }

                // Code -2 is swallowed when there are no rows; from the card it moves
                // selectedIndex from -1 to 0 and focuses the first row.
                if (-2 == keyCode) {
                    if ((getItemCount() == 0)) {
                        return true;
                    }
                    if (audioPlayer.isFocused()) {
                        this.selectedIndex += 1;
                        super.headerLeft.setFocused(false);
                        audioPlayer.setFocused(false);
                        this.messageList.setFocused(true);
                        this.messageList.moveSelection(0);
                        this.messageList.refreshItems();
                        this.setFocusedItem(this.messageList);
                        return true;
                    } else {
                        return super.canSelect(keyCode);
                    }
                }

                // Codes -4 and -3 step the card through cache entries with wrap-around, only while
                // the card has focus and there are at least two entries; otherwise the key is
                // still consumed. With 5 entries, forward from 4 gives 5, which wraps to 0, and
                // back from 0 gives -1 + 5 = 4.
                if (-4 == keyCode) {
                    if ((audioPlayer.isFocused()) && (ImageCache.getInstance().getItemCount() >= 2)) {
                        this.currentIndex += 1;
                        if (this.currentIndex >= ImageCache.getInstance().getItemCount()) {
                            this.currentIndex = 0;
                        }
                        // The cache position is set before the card is refilled, and
                        // setActive(true) then refreshes the screen if it is on display.
                        ImageCache.getInstance().setPosition(this.currentIndex);
                        showCurrentMessage();
                        setActive(true);
                        return true;
                    }
                    return true;
                }
                if (-3 == keyCode) {
                    if ((audioPlayer.isFocused()) && (ImageCache.getInstance().getItemCount() >= 2)) {
                        this.currentIndex -= 1;
                        if (this.currentIndex < 0) {
                            this.currentIndex += ImageCache.getInstance().getItemCount();
                        }
                        ImageCache.getInstance().setPosition(this.currentIndex);
                        showCurrentMessage();
                        setActive(true);
                        return true;
                    }
                    return true;
                }
                // Fire, as code -5 or 10, goes to the card while it has focus and returns its
                // isEnabled result.
                if ((-5 == keyCode) || (keyCode == 10)) {
                    if (audioPlayer.isFocused()) {
                        return audioPlayer.isEnabled();
                    }
                    return super.canSelect(keyCode);
                }
                return super.canSelect(keyCode);
            } finally {
                this.updateLayout();
            }
        }
        return super.canSelect(keyCode);
    }

    /**
     * Reports the primary row widget's checked state; the index is not used.
     */
    public boolean leaveItem(int index) {
        return this.primaryMenu.isChecked();
    }


    public Widget getPrimaryIcon() {
        return this.primaryMenu;
    }

    public Widget getAlternateIcon() {
        return this.secondaryMenu;
    }


    /**
     * Called by the list to render row index into the primary or secondary widget; rendering the
     * primary one is also how selectedIndex learns the selected row. Entries carry an id in slot 0
     * and a decimal number string in slot 1; an index past the end or a null entry leaves the
     * widget as it was, and the layout is re-chosen either way.
     */
    public void updateItemIcon(int index, boolean primary) {
        FolderItem menu = primary ? this.primaryMenu : this.secondaryMenu;


        if (primary) {
            this.selectedIndex = index;
        }
        if ((this.messages != null) && (this.messages.size() > index)) {
            Object[] entry = (Object[]) this.messages.elementAt(index);
            if (entry != null) {
                String id = (String) entry[0];
                String timestamp = (String) entry[1];
                int in = Integer.valueOf(timestamp).intValue();
                menu.setFolder(id, in, this.peerId, primary);
            }
        }
        updateLayout();
    }

    public String getPeerId() {
        return this.peerId;
    }

    /**
     * Thumbnail height for scaleImage; 10 until a screen is constructed and recomputes it.
     */
    public static int maxImageSize = 10;

    public static Image scaleImage(Image image) {
        return ImageViewer.scaleToHeight(image, maxImageSize);
    }

    /**
     * Acts on the shared card only when it exists and has focus.
     */
    public static void stopAudio() {
        if ((audioPlayer != null) &&
                (audioPlayer.isFocused())) {
            audioPlayer.isEnabled();
        }
    }

    public static String getAudioTitle() {
        String s = audioPlayer.getName();
        return s;
    }

    /**
     * Reloads the image cache after the base refresh.
     */
    public void refresh() {
        super.refresh();
        ImageCache.getInstance().reload();
    }

    public void refreshList() {
        this.messageList.hasSelectedItem();
    }

    public Vector getExtraItems() {
        return this.extraItems;
    }

    /**
     * Sets the cache entry the card shows next; showCurrentMessage ignores it when out of range.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * Shared by every instance and read by the static helpers; the screen constructed last is its
     * listener.
     */
    public static CarouselCard audioPlayer;
    private CarouselList messageList;
    private WrappedTextView inputBox;
    private FolderItem primaryMenu = null;
    private FolderItem secondaryMenu;
    /**
     * Set when a refresh is asked for while this screen is not on display; consumed by the next
     * onVisibilityChanged.
     */
    private boolean pendingRefresh = false;
    /**
     * True until the first refresh loads the vectors, so loading happens once per instance.
     */
    private boolean firstLoad = true;
    private Vector messages = new Vector();
    private String peerId;
    /**
     * Index into the ImageCache entries shown by the card, kept within 0 to count - 1 by the wrap
     * logic.
     */
    private int currentIndex = 0;
    /**
     * Selected list row, or -1 while the header card has focus; set by updateItemIcon and the
     * focus keys.
     */
    private int selectedIndex = -1;
    private TitleBar2 headerLabel;
    /**
     * Softkey bars chosen by updateLayout: player with options, list with cancel, and empty with
     * back only.
     */
    private SoftkeyBar playerLayout;
    private SoftkeyBar listLayout;
    private SoftkeyBar emptyLayout;
    private Vector extraItems;

}
