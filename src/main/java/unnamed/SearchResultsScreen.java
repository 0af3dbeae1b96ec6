/*
 * Lists the results of a search as either contacts (mode 0) or chat rooms (mode 1) in a carousel
 * that uses this screen as its item source. The mode set in the constructor decides which widgets
 * show each result, what the options soft key opens, what selecting an item does and where Back
 * leads. The first results come from the "results" entry of the parameter table; refreshResults
 * later reloads them from the account's session. Soft key commands arrive in onResult as the
 * strings "JOIN", "CONTACT_OPTIONS" and "BACK".
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Screen listing search results for contacts
 * or chat rooms.
 *
 */
public final class SearchResultsScreen extends BaseScreen implements Selectable, Callback {
  
    /**
     * Holds Contact2 elements in mode 0 and ChatRoomInfo elements in mode 1; bindItem and onResult
     * cast them to match.
     */
    private Vector             results;
    private CarouselList              resultList;
   
    private MenuOption      optionsCommand;
   
    /**
     * Bound to the highlighted result and returned by getSelectedItem; secondaryPanel is used for
     * the other items.
     */
    private Widget             primaryPanel;
  
   
    private Widget             secondaryPanel;

    /** Result mode: 0 for contacts, 1 for chat rooms. */
    private int mode;

   
    public SearchResultsScreen(int id, int aMode, Hashtable params) {
        super(id, null);
        mode = aMode;
        // A mode other than 0 or 1 leaves the options command, both panels and the result list
        // unset.
        if (mode == 0) {
            optionsCommand = new MenuOption(Strings.get(id,
                                                      Strings.OPTIONS),
                                                      new ItemCommand("CONTACT_OPTIONS"));
            primaryPanel = new ChatRow(id, 5);
            secondaryPanel = new ChatRow(id, 5);
        } else if (mode == 1) {
            optionsCommand = new MenuOption(
              Strings.get(id, Strings.OPTIONS), new AccountList(19, id));
            primaryPanel = new ChoiceList(id, 1);
            secondaryPanel = new ChoiceList(id, 1);
        }

        softKeys = new SoftKeys(optionsCommand,
                            new MenuOption(
                            Strings.get(id, Strings.BACK), 
                            new ItemCommand("BACK")));

        headerBar.setItems(new Widget[]{(headerEnabled ? new HeaderItem(id) : null),
            new TitleBar(id, "Search Results")});

        // The parameter table must hold a Vector under "results", because its size is read further
        // down.
        results = (Vector) params.get("results");


        if (mode == 0) {
            resultList = new CarouselList(this, new PageBackground(id, 1));
	    resultList.setScrollbarMode(2);
            resultList.updateItems(0);
            resultList.layout();
            bodyBar.setItems(new Widget[]{resultList});

            // The result list takes the body bar's place in the panel, so the body bar is not
            // shown.
            panel.setItems(new Widget[]{headerBar, resultList, footerBar});

            setActiveWidget(resultList);
        } else if (mode == 1) {
            resultList = new CarouselList(this, new PageBackground(id, 1));
	    resultList.setScrollbarMode(2);
            resultList.updateItems(0);
            resultList.layout();
            bodyBar.setItems(new Widget[]{resultList});
            
            panel.setItems(new Widget[]{headerBar, resultList, footerBar});

            setActiveWidget(resultList);
        }

        // When the count reaches the limit a footer notice appears; for example, with the default
        // limit of 20 and 20 results, every "$" in the message becomes "20".
        int numResultsLimit = ConfigurationManager.getInstance().getInt(id, "searchLimit", 20);
	if (results.size() >= numResultsLimit) {
            String heading = StringUtil.replace(Strings.get(id, Strings.SEARCH_LIMIT_REACHED), "$",
                        "" + numResultsLimit); //$NON-NLS-1$


            footerBar.setItems(new Widget[]{new TitleBar(id, heading)});
        }


        panel.layout();
    }

    /**
     * Called when screen is shown.
     */
    public final void onEnter(final Screen prevScreen,
                              final boolean isBack,
                              final int returnInfo) {

	// Refreshes on a back return with info 0 or 1, or when arriving from a Panel that is not a
	// MenuScreen.
	if (((isBack)
            && ((returnInfo == 0)
            || (returnInfo == 1)))
	    || (prevScreen instanceof Panel && !(prevScreen instanceof MenuScreen))) {
            refreshResults();
            AlertManager.getInstance().update(id, 1);
        }
    }

    /**
     * Rebuild the result list.
     *
     * This method tries to keep the hilighted
     * items when possible.
     */
    public final void refreshResults() {
        int carouselIndex;

        // Taken before the reload so the same position can be highlighted again; it is reselected
        // only when it is not negative.
        carouselIndex = resultList.getSelectedIndex();

        AppController manager = AppController.getInstance();
        results = AppController.getSession(id).getSearchResults();

	resultList.updateItems(0);
        if (carouselIndex >= 0) {
	    resultList.select(carouselIndex);
	}
        resultList.layout();
        panel.layout();
        ImageScreen.getInstance().repaint();
    }

    /**
     * onResult() method handles an user input action. The method receives
     * an event object and then it will carry out the required action.
     */
    public final void onResult(final Object obj) {

        if (obj.equals("JOIN")) {
            String roomKey = ((ChatRoomInfo) results.elementAt(resultList.getSelectedIndex())).getKey();
            AppController.getInstance();
            AccountSession chatController = AppController.getSession(id);
            // The join goes ahead only when a conversation for this room already exists or the
            // account's conversation limit has not been reached.
            if (chatController.hasConversation(roomKey) || !ConversationManager.getInstance().isLimitReached(id, (Contact2) null)) {
                Hashtable paramsTbl = new Hashtable();
                paramsTbl.put("roomKey", roomKey);
                //the alias stays fixed if the community enables unique chat aliases
                String roomAlias = chatController.getChatAlias();
                // The alias becomes fixed only when a non-empty alias is already set and
                // enableUniqueChatAlias is true for the account.
                if (roomAlias != null
                    && !"".equals(roomAlias)
                    && ConfigurationManager.getInstance().getBoolean(id, "enableUniqueChatAlias", false)) {
                    paramsTbl.put("isAliasEditable", new Boolean(false));
                } else {
                    paramsTbl.put("isAliasEditable", new Boolean(true));
                }
                // Screen 32 receives the room key and the alias flag through the table and is
                // opened through dispatchAction.
                ScreenTask create = new ScreenTask(id,
                                                   32,
                                                   paramsTbl);
                AsyncAction.dispatchAction(create);
            }
        } else if (obj.equals("CONTACT_OPTIONS")) {
            // The index is checked against the current results because the list may be empty or
            // have changed since the last refresh.
            int selectedIndex = resultList.getSelectedIndex();
            if (selectedIndex >= 0 && selectedIndex < results.size()) {
                Contact2 contact = (Contact2) results.elementAt(selectedIndex);
                // A new options menu is built for the chosen contact and run at once; it also
                // replaces the field.
                optionsCommand = new MenuOption(Strings.get(id, Strings.OPTIONS), new AccountList(18, contact, id));
                optionsCommand.execute();
            }
        } else if (obj.equals("BACK")) {
            // Back dispatches user action 99 for contact results and opens screen 5 for chat room
            // results.
            if (mode == 0) {
                UserControllerAction logout = new UserControllerAction(id,
                                                                       99);
                AsyncAction.dispatchAction(logout);
            } else if (mode == 1) {
                ScreenTask create = new ScreenTask(id, 5);
                AsyncAction.dispatchAction(create);
            }
        }
    }

    public final int getItemCount() {
        return results.size();
    }

    /**
     * Selecting a chat room joins it directly through the same path as the "JOIN" command.
     */
    public final boolean onItemSelected(int index) {
        if (mode == 0) {
            return ((ChatRow) primaryPanel).activate();
        } else if (mode == 1) {
            onResult("JOIN");
            return true;
        }
        return false;
    }

    public final Widget getSelectedItem() {
        return primaryPanel;
    }

    public final Widget getItem() {
        return secondaryPanel;
    }

    public final void bindItem(int selected, boolean carousel) {
        Widget dest = carousel ? primaryPanel : secondaryPanel;
        // Chat room rows show the name, the description and a fixed search icon; contact rows
        // receive the contact and the carousel flag.
        if (mode == 1) {
            ChatRoomInfo roomInfo = (ChatRoomInfo) results.elementAt(selected);
            ((ChoiceList) dest).setText(roomInfo.getName(),
                                        roomInfo.getDescription());

            ((ChoiceList) dest).setIcon(ResourceLoader.loadImage(id, "chatroom-search.png"));
        } else {
	    ((ChatRow) dest).setContact(
		(Contact2) results.elementAt(selected), carousel);
        }
    }
}
