/*
 * Builds a sign-in options screen with a header, a wrapped description, and extra widgets chosen
 * by mode. Card mode (1) parses a row of IconBarItems out of menuText. Mode 2 adds an auto sign-in
 * checkbox in the footer and, if the community config allows it, a presence status choice. On
 * "SEAMLESS_LOGIN", onCommand saves the checkbox and the chosen status, then either runs action 33
 * or navigates to screen 3. When an indicator is requested, getOverlay and getFooter return the
 * online or offline filter that matches super.enabled.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Main;

public final class SignInOptionsScreen extends BaseListScreen implements Callback
{
    private ChoiceItem presenceSelect;
    private CheckItem actionItem;
    private boolean hasAction = false;
    /**
     * Holds the type argument: 1 selects card mode and 2 the sign-in variant, while any other
     * value shows only the text.
     */
    private int mode;

    public SignInOptionsScreen(final int communityId, final String optionText, final String signInText, final SoftkeyBar actionPair, final boolean showIndicator) {
        this(communityId, optionText, signInText, actionPair, showIndicator, 0);
    }

    public SignInOptionsScreen(final int communityId, final String optionText, final String menuText, final SoftkeyBar actionPair, final boolean withIndicator, final int type) {
        super(communityId, actionPair);
        this.mode = type;
        this.hasAction = withIndicator;
        // The three header slots are the header item, the online or offline filter indicator, and
        // a title bar; the title bar is left out while billing is active or when optionText is
        // null or empty.
        this.header.setChildren(new Widget[] {((this.showHeader || BillingManager.isBillingActive() || communityId == -1) ? new HeaderItem(communityId) : null),
                                withIndicator ? (super.enabled ? AppController2.getInstance().getOnlineFilter() : AppController2.getInstance().getOfflineFilter()) : null,
                                (BillingManager.isBillingActive() || optionText == null || optionText.length() <= 0) ? null : new TitleBar2(communityId, optionText)});
        final WrappedTextView options = new WrappedTextView(communityId);
        options.setFont(UiStyle.menuSmallFont);
        options.validate();
        IconBarItem[] iconBar = null;
        // Outside card mode this stays 1, so the content is only the description.
        int itemCount = SignInOptionsScreen.SINGLE_MODE_ITEM_COUNT;
        if (this.mode == SignInOptionsScreen.CARD_MODE) {
            // In card mode, menuText is split on '#': token 1 is the description, and icon slot i
            // takes its icon name from token 2+2i and its text from token 3+2i. One icon bar is
            // built for each '$'-separated token past the first.
            options.setText(TextUtil.tokenAt(menuText, SignInOptionsScreen.TEXT_OPTION_SEPARATOR, SignInOptionsScreen.OptionIndexes.MENU_DESCRIPTION_ID));
            itemCount = (TextUtil.countTokens(menuText, SignInOptionsScreen.OPTIONS_SEPARATOR));
            iconBar = new IconBarItem[itemCount - 1];
            for (int i = 0; i < iconBar.length; ++i) {
                final String smallIcon = TextUtil.tokenAt(menuText, SignInOptionsScreen.TEXT_OPTION_SEPARATOR,
                        SignInOptionsScreen.OptionIndexes.FIRST_ACTION_SLOT_ID
                        + (i << SignInOptionsScreen.OptionIndexes.SLOT_SIZE)).trim();
                final String largeIcon = TextUtil.tokenAt(menuText,
                        SignInOptionsScreen.TEXT_OPTION_SEPARATOR, SignInOptionsScreen.OptionIndexes.FIRST_ICON_ID
                        + (i << SignInOptionsScreen.OptionIndexes.SLOT_SIZE));
                String buttonId = largeIcon;
                // The icon token loses its first character. Four names then get ".png" and all
                // others get "_02.png"; for example, "Xenvelope" becomes "envelope.png" and
                // "Xchat" becomes "chat_02.png".
                buttonId = buttonId.substring(1, buttonId.length());
                if (Main.equalsIgnoreCase(buttonId, "blocked_friend")
                    || Main.equalsIgnoreCase(buttonId, "conversations")
                    || Main.equalsIgnoreCase(buttonId, "envelope")
                    || Main.equalsIgnoreCase(buttonId, "envelope_offline")) {
                    buttonId = new StringBuffer().append(buttonId).append(".png").toString();
                } else {
                    buttonId = new StringBuffer().append(buttonId).append("_02.png").toString();
                }
                final Image loadButton = UiStyle.loadImageAt(communityId, buttonId);
                iconBar[i] = new IconBarItem(communityId, smallIcon, loadButton, 8);
            }
        } else {
            options.setText(menuText);
        }
        if (type == 2) {
            // The checkbox starts from the community's saved auto sign-in flag.
            this.actionItem = new CheckItem(communityId, AppController2.getInstance().getCommunity(communityId).isAutoSignIn(), Strings.get(communityId, Strings.AUTO_SIGN_IN_LABEL));
            // Off by default; when it is off, presenceSelect stays null.
            final boolean presenceSelectEnabled = ConfigManager.getInstance().getCommunityBoolean(communityId, "showPresenceSelect", false);
            if (presenceSelectEnabled) {
                final int selectionMode = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);
                final Vector statusEntries = ContactMenu.getStatusItems(communityId);
                // Labels come from ContactMenu by position, and icons are the highlighted status
                // images for each entry's status code.
                final String[] statusLabels = new String[statusEntries.size()];
                for (int labelIndex = 0; labelIndex < statusLabels.length; labelIndex++) {
                    statusLabels[labelIndex] = ContactMenu.getProfileItemText(communityId, labelIndex);
                }
                final Image[] statusIcons = new Image[statusLabels.length];
                for (int iconIndex = 0; iconIndex < statusLabels.length; iconIndex++) {
                    final int statusCode = ((Command2) statusEntries.elementAt(iconIndex)).getStatusCode();
                    statusIcons[iconIndex] = UiStyle.loadImageAt(communityId, ConfigManager.getInstance().getStatusImage(communityId, statusCode, true));
                }
                // The current status index is mapped to a list position with getStatusIndexOf;
                // onCommand maps back with getStatusId.
                final int currentIndex = AppController2.getInstance().getCommunity(communityId).getStatusIndex();

                this.presenceSelect = new ChoiceItem(communityId, selectionMode, statusLabels, statusIcons, ConfigManager.getStatusIndexOf(this.communityId, currentIndex), new StringBuffer().append(Strings.get(communityId, Strings.PRESENCE_PREFIX)).append(":").toString(), false);
            }
        }
        // The scroll step equals one line of the description text.
        this.mainContainer.setStep(options.getLineHeight());
        Widget[] optionWidgets;
        // type and mode hold the same value, so mode 2 always gets exactly the description plus
        // the presence choice slot.
        if (type == 2) {
            optionWidgets = new Widget[2];
            optionWidgets[1] = this.presenceSelect;
        } else {
            optionWidgets = new Widget[itemCount];
        }
        optionWidgets[0] = options;
        // Slot 0 is the description and slots 1 onward are icon bars, so optionWidgets.length is
        // itemCount, one more than the number of bars.
        if (this.mode == SignInOptionsScreen.CARD_MODE) {
            for (int j = 1; j < optionWidgets.length; ++j) {
                optionWidgets[j] = iconBar[j - 1];
            }
        }
        this.mainContainer.setChildren(optionWidgets);
        this.mainContainer.getPrevious(new ScreenBackdrop(communityId, 3));
        this.footer.setChildren(new Widget[] {this.actionItem});
        this.footer.getPrevious(new ScreenBackdrop(communityId, 3));
        // Mode 2 shows the main container and moves focus to the presence choice; all other modes
        // set the header as the content.
        if (this.mode == 2) {
            this.setContent(this.mainContainer);
            this.mainContainer.focusOn(this.mainContainer.indexOf(this.presenceSelect));
        } else {
            this.setContent(this.header);
        }
        this.layout.layout();
    }

    /**
     * In mode 2, alert 1 is shown when the screen is entered with record and event 0, with event 2
     * while no menu is active, or with event 3. Other modes defer to the base class.
     */
    public final void onEnter(final UserInterface screen, final boolean record, final int event) {
        if (this.mode == 2) {
            if ((record && event == 0) || (event == 2 && !MainCanvas.getInstance().isMenuActive()) || event == 3) {
                AlertManager.getInstance().show(this.communityId, 1);
            }
        } else {
            super.onEnter(screen, record, event);
        }
    }

    /**
     * Follows the same choice as the indicator slot in the header.
     */
    public final AccessChecker getOverlay() {
        AccessChecker filter = null;
        if (this.hasAction) {
            if (super.enabled) {
                filter = AppController2.getInstance().getOnlineFilter();
            } else {
                filter = AppController2.getInstance().getOfflineFilter();
            }
        }
        return filter;
    }

    /**
     * Returns the online filter's strip only when an indicator was requested and the screen is
     * enabled; every other case returns null.
     */
    public final ImageStrip getFooter() {
        ImageStrip contactList = null;
        if (this.hasAction) {
            if (super.enabled) {
                contactList = AppController2.getInstance().getOnlineFilter().getParentStrip();
            } else {
                contactList = null;
            }
        }
        return contactList;
    }

    public final void onCommand(final Object command) {
        if (command.equals("SEAMLESS_LOGIN")) {
            Runnable signIn;
            // If seamless login is not possible, the app is marked busy and screen 3 opens with
            // backToSignInScreen set to false.
            if (AppController2.getInstance().getCommunity(this.communityId).canLoginSeamlessly()) {
                signIn = new ActionTask(this.communityId, 33);
            } else {
                AppController2.getInstance().setBusy(true);
                final Hashtable bundle = new Hashtable();
                bundle.put("backToSignInScreen", new Boolean(false));
                signIn = new ScreenNavigator(this.communityId, 3, bundle);
            }
            // Without a presence choice, the community's current status index is kept.
            int status = AppController2.getInstance().getCommunity(this.communityId).getStatusIndex();
            if (this.presenceSelect != null) status = ConfigManager
                        .getStatusId(this.communityId, this.presenceSelect.getSelectedIndex());
            // Both settings are saved before the sign-in task runs.
            AppController2.getInstance().getCommunity(this.communityId).setAutoSignInAndStatus(this.actionItem.isChecked(), status);
            signIn.run();
        }
    }

    public final boolean canSelect(final int key) {
        final boolean consumed = super.canSelect(key);
        // Once the base class has handled the key, key -5 or 10 with a hidden, checked checkbox
        // dispatches event 20 and reconnects. The base result is returned unchanged.
        if ((key == -5 || key == 10) && this.actionItem != null && this.actionItem.isHidden() && this.actionItem.isChecked()) {
            AppController2.getInstance().dispatch(this.communityId, 20);
            AppController2.getInstance().reconnect();
        }
        return consumed;
    }

    private static final int SINGLE_MODE_ITEM_COUNT = 1;
    private static final int CARD_MODE = 1;
    private static final char TEXT_OPTION_SEPARATOR = '#';
    private static final char OPTIONS_SEPARATOR = '$';

    /**
     * Token positions within menuText; icon slot i is offset by i << SLOT_SIZE, which is 2i.
     */
    private static final class OptionIndexes
    {
        public static final int MENU_DESCRIPTION_ID = 1;
        public static final int FIRST_ICON_ID = 2;
        public static final int FIRST_ACTION_SLOT_ID = 3;
        public static final int SLOT_SIZE = 1;
    }
}
