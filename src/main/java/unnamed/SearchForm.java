/*
 * Search form with two modes: mode 0 asks for first, last and display name to find contacts, and
 * any other mode asks for a room name and topic. The constructor builds the softkey bar, the
 * header title and the input fields. onCommand handles the SEARCH command: it checks that at least
 * one field is filled, then runs an action with the entered text in a Hashtable. onEnter shows
 * alert slot 16 for this screen unless that slot is reserved, then reserves it.
 */
package unnamed;

import java.util.Hashtable;

public final class SearchForm extends BaseListScreen implements Callback {
    private int mode = 0;
    private int capacity;
    private ContactListItem firstNameField;
    private ContactListItem lastNameField;
    private ContactListItem displayNameField;
    private MenuEntry searchCommand;
    private MenuEntry clearCommand;

    public SearchForm(final int screenId, final int mode) {
        // The superclass needs a softkey bar before the commands exist, so an empty one is passed
        // here and replaced once they are built.
        super(screenId, new SoftkeyBar((MenuEntry) null, (MenuEntry) null));
        this.mode = mode;
        // Per-community limit, 64 if unset, passed to every input field.
        this.capacity = ConfigManager.getInstance().getCommunityInt(screenId, "usernameCapacity", 64);
        this.searchCommand = new MenuEntry(Strings.getString(screenId, Strings.searchLabel),
                new CommandTask("SEARCH"));
        this.clearCommand = new MenuEntry(Strings.getString(screenId, Strings.clearLabel),
                new ScreenNavigator(screenId, 5));
        this.panel = new SoftkeyBar(this.searchCommand, this.clearCommand);
        this.refresh();
        String title;
        if (mode == 0) {
            title = Strings.getString(screenId, Strings.contactSearchTitle);
        } else {
            title = Strings.getString(screenId, Strings.roomSearchTitle);
        }

        Object unused = null;
        Widget titleBar;
        super.headerLeft.setChildren(new Widget[] {
                this.displayHeaderBar ? new HeaderItem(screenId) : null,
                titleBar = new TitleBar2(screenId, title)});
        // Layout mode 1 with screen id -1 uses the icon bar spacing, and every other case uses the
        // title margins; both add the conversation icon offset on the right.
        if (UiStyle.layoutMode == 1 && screenId == -1) {
            titleBar.setPadding(UiStyle.iconBarGap, 0,
                    UiStyle.iconBarPadding + UiStyle.conversationIconOffsetRight,
                    UiStyle.iconBarHeight);
        } else {
            titleBar.setPadding(UiStyle.titleBarMarginLeft, UiStyle.titleMarginTop,
                    UiStyle.titleMarginRight + UiStyle.conversationIconOffsetRight,
                    UiStyle.titleMarginBottom);
        }

        if (mode == 0) {
            this.firstNameField = new ContactListItem(screenId, 262144, this.capacity, "",
                    new StringBuffer().append(Strings.getString(screenId, Strings.firstNameLabel))
                            .append(":").toString(),
                    "", 0);
            this.lastNameField = new ContactListItem(screenId, 262144, this.capacity, "",
                    new StringBuffer().append(Strings.getString(screenId, Strings.lastNameLabel))
                            .append(":").toString(),
                    "", 0);
            this.displayNameField = new ContactListItem(screenId, 262144, this.capacity, "",
                    new StringBuffer()
                            .append(Strings.getString(screenId, Strings.displayNameLabel)).append(":")
                            .toString(),
                    "", 0);
            super.headerRight.setChildren(
                    new Widget[] {this.firstNameField, this.lastNameField, this.displayNameField});
        } else {
            // In room mode only two fields are built, so displayNameField stays null and is read
            // only when mode is 0.
            this.firstNameField = new ContactListItem(screenId, 262144, this.capacity, "",
                    new StringBuffer().append(Strings.getString(screenId, Strings.roomNameLabel))
                            .append(":").toString(),
                    "", 0);
            this.lastNameField = new ContactListItem(screenId, 262144, this.capacity, "",
                    new StringBuffer().append(Strings.getString(screenId, Strings.roomTopicLabel))
                            .append(":").toString(),
                    "", 0);
            super.headerRight
                    .setChildren(new Widget[] {this.firstNameField, this.lastNameField});
        }

        super.headerRight.getPreviousSibling(new ScreenBackdrop(screenId, 3));
        // Layout runs only after both header groups have their children.
        super.rootGroup.layout();
        this.displayOverlayCarousel(super.headerRight);
    }

    /**
     * Only the "SEARCH" command does anything; other commands are ignored.
     */
    public final void onCommand(final Object command) {
        if (command.equals("SEARCH")) {
            if (this.mode == 0) {
                // getTitle is read as the entered text; when all three fields are empty an error
                // alert is shown in slot 16 and no search runs.
                if (this.firstNameField.getTitle().equals("")
                        && this.lastNameField.getTitle().equals("")
                        && this.displayNameField.getTitle().equals("")) {
                    Hashtable alertParams;
                    (alertParams = new Hashtable()).put("text",
                            Strings.getString(this.screenId, Strings.errorText));
                    alertParams.put("title", Strings.getString(this.screenId,
                            Strings.errorTitle));
                    AlertManager.getInstance()
                            .showWithData(this.screenId, 16, alertParams);
                    return;
                }

                // Empty fields still go into the query as empty strings, and the query is run as
                // action 29.
                Hashtable query;
                (query = new Hashtable()).put("firstName", this.firstNameField.getTitle());
                query.put("lastName", this.lastNameField.getTitle());
                query.put("displayName", this.displayNameField.getTitle());
                super.headerRight.setFocusedChild(super.headerRight.getFocusedChild());
                UiAction.runAction(
                        new ActionTask(this.screenId, 29, query));
            } else {
                if (this.firstNameField.getTitle().equals("")
                        && this.lastNameField.getTitle().equals("")) {
                    Hashtable alertParams;
                    (alertParams = new Hashtable()).put("text",
                            Strings.getString(this.screenId, Strings.errorText));
                    alertParams.put("title", Strings.getString(this.screenId,
                            Strings.errorTitle));
                    AlertManager.getInstance()
                            .showWithData(this.screenId, 16, alertParams);
                    return;
                }

                // Room searches use the keys roomName and roomTopic and run as action 30.
                Hashtable query;
                (query = new Hashtable()).put("roomName", this.firstNameField.getTitle());
                query.put("roomTopic", this.lastNameField.getTitle());
                UiAction.runAction(
                        new ActionTask(this.screenId, 30, query));
            }
        }
    }

    /**
     * reserve follows show, so a later entry skips the alert while the slot stays reserved.
     */
    public final void onEnter(final UserInterface screen, final boolean back, final int transition) {
        if (!AlertManager.getInstance().isSlotReserved(this.screenId)) {
            AlertManager.getInstance().show(this.screenId, 16);
        }

        AlertManager.getInstance().reserve(this.screenId);
    }

    /**
     * The overlay is the carousel itself when the carousel flag is set, otherwise the separate
     * carousel overlay.
     */
    public final AccessChecker getOverlay() {
        if (super.displayOverlayCarousel) {
            return AppController2.getInstance().getCarousel();
        } else {
            return AppController2.getInstance().getCarouselOverlay();
        }
    }

    /**
     * A footer strip exists only when the carousel is shown: it is the carousel's parent strip,
     * and otherwise null.
     */
    public final ImageStrip getFooter() {
        if (super.displayOverlayCarousel) {
            return AppController2.getInstance().getCarousel().getParentStrip();
        } else {
            return null;
        }
    }
}
