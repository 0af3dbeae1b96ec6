/*
 * Shows a terms text with accept and decline softkeys, either the app-wide terms (id -1) or one
 * community's terms. The constructor picks the commands by id and by the back flag, then builds
 * the softkey bar, the header and a wrapped text body. onCommand reacts to the command strings
 * that CommandTask sends: ACCEPT, ACCEPT_BACK or DECLINE_BACK. For id -1, onCommand always signs
 * the user in and starts billing, whatever the command is.
 */
package unnamed;

import java.util.Hashtable;

public final class IdentityScreen
extends BaseListScreen
implements Callback {
    /**
     * Static, so building a new screen replaces the entries that any earlier instance used.
     */
    private static MenuEntry acceptCommand;
    private static MenuEntry declineCommand;

    public IdentityScreen(final int n, final String text, final String text2, final boolean b) {
        super(n, null);
        switch (n) {
            // App-wide terms: declining raises MessageEvent(4) rather than a command string.
            case -1: {
                acceptCommand = new MenuEntry(Strings.get(Strings.termsAccept), new CommandTask("ACCEPT"));
                declineCommand = new MenuEntry(Strings.get(Strings.termsDecline), new MessageEvent(4));
                break;
            }
            default: {
                // Without the back flag, the community's dirty mark is cleared until ACCEPT sets
                // it again, and declining navigates to the community's screen 2.
                if (!b) {
                    AppController2.getInstance();
                    AppController2.getCommunityState(n).clearDirty();
                    acceptCommand = new MenuEntry(Strings.get(n, Strings.communityTermsAccept), new CommandTask("ACCEPT"));
                    declineCommand = new MenuEntry(Strings.get(n, Strings.communityTermsDecline), new ScreenNavigator(n, 2));
                    break;
                }
                // With the back flag, both answers return as commands that rebuild screen 2 with a
                // termsAccepted value.
                acceptCommand = new MenuEntry(Strings.get(n, Strings.communityTermsAccept), new CommandTask("ACCEPT_BACK"));
                declineCommand = new MenuEntry(Strings.get(n, Strings.communityTermsDecline), new CommandTask("DECLINE_BACK"));
                break;
            }
        }
        super.panel = new SoftkeyBar(IdentityScreen.acceptCommand, IdentityScreen.declineCommand);
        super.sceneGraph.setChildren(new Widget[] { super.panel.createPopup() });
        if (n == -1) {
            super.headerLeft.setChildren(new Widget[] { new HeaderItem(n), new TitleBar2(n, text) });
        }
        else {
            // The first child is null when displayHeaderBar is off; the carousel or its overlay
            // follows displayOverlayCarousel, as in getOverlay.
            super.headerLeft.setChildren(new Widget[] {
                    (Widget) (super.displayHeaderBar ? new HeaderItem(n) : null), (Widget) (super.displayOverlayCarousel ? AppController2.getInstance().getCarousel() : AppController2.getInstance().getCarouselOverlay()), new TitleBar2(n, text)
            });
        }
        final WrappedTextView wrappedTextView = new WrappedTextView(n);
        wrappedTextView.setFont(UiStyle.menuSmallFont);
        wrappedTextView.validate();
        wrappedTextView.setText(text2);
        // Layout mode 1 adds 6 px above the text.
        if (UiStyle.layoutMode == 1) {
            wrappedTextView.setPadding(0, 6, 0, 0);
        }
        // The bottom spacer is one text line high.
        super.headerRight.setSpacerVBottom(wrappedTextView.getLineHeight());
        super.headerRight.setChildren(new Widget[] { wrappedTextView });
        super.headerRight.setBackdrop(new ScreenBackdrop(n, 3));
    }

    public final void onEnter(final UserInterface focusedItem, final boolean b, final int n) {
        // Only when b is true and n is 0 or 1: focus goes to the text pane for the app-wide terms
        // and to the header for a community, then the whole screen is laid out again.
        if (b && (n == 0 || n == 1)) {
            if (super.screenId == -1) {
                this.setFocusedItem(super.headerRight);
            }
            else {
                this.setFocusedItem(super.headerLeft);
            }
            super.rootGroup.layout();
        }
    }

    public final void onCommand(final Object o) {
        switch (super.screenId) {
            case -1: {
                // Ignores the command object and always signs in, saves settings and starts
                // general billing.
                AppController2.getInstance().markSignedIn();
                AppController2.getInstance().saveSettings();
                BillingManager.getInstance(super.screenId).startGeneralBilling();
                break;
            }
            default: {
                if (o.equals("ACCEPT")) {
                    AppController2.getInstance();
                    AppController2.getCommunityState(super.screenId).markDirty();
                    // seamlessLogin (default false) chooses ActionTask 33; otherwise ActionTask 2
                    // runs.
                    if (ConfigManager.getInstance().getCommunityBoolean(super.screenId, "seamlessLogin", false)) {
                        UiAction.runAction(new ActionTask(super.screenId, 33));
                    }
                    else {
                        UiAction.runAction(new ActionTask(super.screenId, 2));
                    }
                    break;
                }
                if (o.equals("ACCEPT_BACK")) {
                    final Hashtable<String, Boolean> hashtable = new Hashtable<String, Boolean>();
                    // Screen 2 is rebuilt with termsAccepted true, then showIfCurrent is called
                    // with 0.
                    hashtable.put("termsAccepted", new Boolean(true));
                    AppController2.getInstance().replaceScreen(super.screenId, 2, hashtable);
                    AppController2.getInstance().showIfCurrent(super.screenId, 0);
                    break;
                }
                if (o.equals("DECLINE_BACK")) {
                    AppController2.getInstance();
                    // The dirty mark is cleared before screen 2 is rebuilt with termsAccepted
                    // false.
                    AppController2.getCommunityState(super.screenId).clearDirty();
                    final Hashtable<String, Boolean> hashtable2 = new Hashtable<String, Boolean>();
                    hashtable2.put("termsAccepted", new Boolean(false));
                    AppController2.getInstance().replaceScreen(super.screenId, 2, hashtable2);
                    AppController2.getInstance().showIfCurrent(super.screenId, 0);
                    break;
                }
                // Any other command string does nothing.
                break;
            }
        }
    }

    public final AccessChecker getOverlay() {
        if (super.screenId != -1) {
            return super.displayOverlayCarousel ? AppController2.getInstance().getCarousel() : AppController2.getInstance().getCarouselOverlay();
        }
        return null;
    }

    public final ImageStrip getFooter() {
        if (super.screenId != -1) {
            // A footer exists only when the carousel itself, not its overlay, is shown.
            return super.displayOverlayCarousel ? AppController2.getInstance().getCarousel().getParentStrip() : null;
        }
        return null;
    }
}
