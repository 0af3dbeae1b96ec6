/*
 * Lists search results or chat rooms in a CarouselList and acts as that carousel's item source.
 * Mode 0 binds Contact2 entries into ChatRow widgets, and modes 1 and 2 show ChatRoomInfo entries
 * in ListItem widgets with name, owner and member count. The carousel asks for a count and has the
 * primary or alternate widget rebound per index. Commands come through onCommand, and a row tick
 * with timestamp 0 and code 5 triggers leaveItem. A footer notice appears once the result count
 * reaches the configured limit.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class RoomsListScreen extends BaseListScreen implements ItemSource, Callback {
    private Vector results;
    private CarouselList roomList;
    private MenuEntry optionsBar;
    private Widget resultsPanel;
    private Widget selectedPanel;
    private int mode;

    public RoomsListScreen(int themeId, int mode, Hashtable data) {
        // The base screen first gets a Back-only softkey bar. It is replaced below once the
        // options entry for the mode is known.
        super(themeId, new SoftkeyBar(null, new MenuEntry(Strings.get(themeId, Strings.BACK), new CommandTask("BACK"))));
        this.mode = mode;
        if(this.mode == 0) {
            optionsBar = new MenuEntry(Strings.get(themeId, Strings.OPTIONS), new CommandTask("CONTACT_OPTIONS"));
            resultsPanel = new ChatRow(themeId, 5);
            // A timestamp of 0 is what onTick matches to recognise this row's callbacks.
            resultsPanel.setTimestamp(0L);
            resultsPanel.setListener(this);
            selectedPanel = new ChatRow(themeId, 5);
        } else if(this.mode == 1 || this.mode == 2) {
            optionsBar = new MenuEntry(Strings.get(themeId, Strings.OPTIONS), new ContactMenu(19, themeId));
            resultsPanel = new ListItem(themeId, 1);
            resultsPanel.setTimestamp(0L);
            resultsPanel.setListener(this);
            selectedPanel = new ListItem(themeId, 1);
        }
        panel = new SoftkeyBar(optionsBar, new MenuEntry(Strings.get(themeId, Strings.BACK), new CommandTask("BACK")));
        String title = "";
        if(this.mode == 0 || this.mode == 1) {
            title = Strings.get(themeId, Strings.RESULTS_TITLE);
        } else if(this.mode == 2) {
            title = Strings.get(themeId, Strings.CHAT_ROOMS_TITLE);
        }
        // The header item is left out when the header bar setting is off.
        headerLeft.setComponents(new Widget[]{displayHeaderBar ? new HeaderItem(themeId) : null, new TitleBar2(themeId, title)});
        // The table must hold a Vector under "results", because its size is read below.
        results = (Vector) data.get("results");
        if(this.mode == 0) {
            roomList = new CarouselList(this, new ScreenBackdrop(themeId, 1));
            roomList.setAlignMode(2);
            roomList.refreshItems();
            roomList.layoutItems();
            headerRight.setComponents(new Widget[]{roomList});
            // The carousel takes the body slot directly in the root panel's children.
            rootGroup.setChildren(new Widget[]{sceneGraph, headerLeft, roomList, footerBar});
            setFocusedItem(roomList);
        } else if(this.mode == 1 || this.mode == 2) {
            roomList = new CarouselList(this, new ScreenBackdrop(themeId, 1));
            roomList.setAlignMode(2);
            roomList.refreshItems();
            roomList.layoutItems();
            headerRight.setComponents(new Widget[]{roomList});
            rootGroup.setChildren(new Widget[]{sceneGraph, headerLeft, roomList, footerBar});
            setFocusedItem(roomList);
        }
        // The limit defaults to 20. At the limit, "$" in the notice is replaced by the number, so
        // 20 results with limit 20 show the notice.
        int roomsLimit = ConfigManager.getInstance().getCommunityInt(themeId, "roomsListItemsLimit", 20);
        if(results.size() >= roomsLimit) {
            footerBar.setComponents(new Widget[]{new TitleBar2(themeId, TextUtil.replace(Strings.get(themeId, Strings.LIST_LIMIT_REACHED), "$", (new StringBuffer()).append("").append(roomsLimit).toString()))});
        }
        rootGroup.layout();
    }

    public void onEnter(UserInterface fromUI, boolean isNew, int menuResult) {
        // Results reload when the screen is newly entered with menu result 0 or 1, or when
        // returning from a menu layer that is not a MenuLayer.
        if(isNew && (menuResult == 0 || menuResult == 1) || ((fromUI instanceof AbstractMenuLayer) && !(fromUI instanceof MenuLayer))) {
            refreshResults();
            AlertManager.getInstance().show(screenId, 1);
        }
    }

    public void refreshResults() {
        // The old selection index is reapplied after the reload. A negative index (nothing
        // selected) is skipped.
        int index = roomList.getSelectedIndex();
        // Reloads from the community's groups, replacing the Vector passed to the constructor.
        results = AppController2.getInstance().getCommunityData(screenId).getGroups();
        roomList.refreshItems();
        if(index >= 0) {
            roomList.moveSelection(index);
        }
        roomList.layoutItems();
        rootGroup.layout();
        ((Canvas) MainCanvas.getInstance()).repaint();
    }

    public void onCommand(Object o) {
        if(o.equals("JOIN")) {
            String id = ((ChatRoomInfo) results.elementAt(roomList.getSelectedIndex())).getId();
            CommunityUIHandler data = AppController2.getInstance().getCommunityData(screenId);
            // Joining continues only when the room is muted or the conversation limit is not
            // reached. Otherwise the command does nothing.
            if(data.isMuted(id) || !ConversationManager.getInstance().isConversationLimitReached(screenId, null)) {
                Hashtable p = new Hashtable();
                p.put("roomKey", id);
                String mode2 = data.getCurrentMode();
                // The alias is locked only when a non-empty current mode exists and unique chat
                // aliases are enabled for the community.
                if(mode2 != null && !"".equals(mode2) && ConfigManager.getInstance().getCommunityBoolean(screenId, "enableUniqueChatAlias", false)) {
                    p.put("isAliasEditable", new Boolean(false));
                } else {
                    p.put("isAliasEditable", new Boolean(true));
                }
                UiAction.runAction(new ScreenNavigator(screenId, 32, p));
            }
        } else if(o.equals("CONTACT_OPTIONS")) {
            // This branch assumes the selected result is a Contact2.
            Contact2 c = (Contact2) results.elementAt(roomList.getSelectedIndex());
            optionsBar = new MenuEntry(Strings.get(screenId, Strings.OPTIONS), new ContactMenu(18, c, screenId));
            optionsBar.execute();
        } else if(o.equals("BACK")) {
            // Mode 0 goes back through action 99, and modes 1 and 2 navigate to screen 5.
            if(mode == 0) {
                UiAction.runAction(new ActionTask(screenId, 99));
            } else if(mode == 1 || mode == 2) {
                UiAction.runAction(new ScreenNavigator(screenId, 5));
            }
        }
    }

    public int getItemCount() {
        return results.size();
    }

    /**
     * Modes 1 and 2 join the currently selected room, not necessarily the given index, and return
     * true.
     */
    public boolean leaveItem(int index) {
        if(mode == 0) {
            return ((ChatRow) resultsPanel).isEnabled();
        } else if(mode == 1 || mode == 2) {
            onCommand("JOIN");
            return true;
        } else {
            return false;
        }
    }

    public Widget getPrimaryIcon() {
        return resultsPanel;
    }

    public Widget getAlternateIcon() {
        return selectedPanel;
    }

    public void updateItemIcon(int item, boolean primary) {
        // primary chooses the results widget, and otherwise the alternate widget is rebound.
        Widget icon = primary ? resultsPanel : selectedPanel;
        if(mode == 1 || mode == 2) {
            ChatRoomInfo room = (ChatRoomInfo) results.elementAt(item);
            ((ListItem) icon).setLabelsWithCount(room.getName3(), room.getOwner(), room.getMemberCount());
            ((ListItem) icon).setIcon(UiStyle.loadImageAt(screenId, "chatroom-search.png"));
        } else {
            ((ChatRow) icon).bindData((Contact2) results.elementAt(item), primary);
        }
    }

    public void onTick(long i, int command) {
        // Only the results widget has timestamp 0. A ListItem sends 5 on release while hidden is
        // set.
        if(i == 0L && command == 5) {
            leaveItem(roomList.getSelectedIndex());
        }
    }
}
