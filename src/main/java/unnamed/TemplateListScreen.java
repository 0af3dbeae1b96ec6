/*
 * Lists message templates for one screen context and hands the chosen one back to the screen that
 * opened it. The constructor swaps in an OK/options softkey bar, keeping the original in savedRoot
 * to restore when a template is chosen, then builds the list. Choosing a template (the OK command,
 * or tapping the row already selected) writes its text into the return screen's input. EDIT opens
 * an editor screen built by ScreenNavigator with the row index and text, and BACK returns without
 * text. onEnter reloads the list while keeping the selection, so edits show up.
 */
package unnamed;

import java.util.Hashtable;

public final class TemplateListScreen extends BaseListScreen implements Callback {

    private Command2[] items;
    private BaseListScreen returnScreen;
    /**
     * The panel inherited from BaseListScreen, put back when a template is chosen.
     */
    private SoftkeyBar savedRoot;

    public TemplateListScreen(int i, BaseListScreen screen) {
        super(i, null);
        returnScreen = screen;
        savedRoot = this.panel;
        this.panel = new SoftkeyBar(new MenuEntry(Strings.get(i, Strings.leftSoftKeyLabel), new CommandTask("OK")), new MenuEntry(Strings.get(i, Strings.rightSoftKeyLabel), new ContactMenu(10, i)));
        // The header item appears only when headerEnabled is set; otherwise its slot is null.
        super.header.setChildren(new Widget[] {
            headerEnabled ? new HeaderItem(i) : null, new TitleBar2(i, Strings.get(i, Strings.templatesTitle))
        });
        refresh();
        reloadTemplates();
    }

    public final void onEnter(UserInterface screen, boolean flag, int i) {
        if(flag && (i == 0 || i == 1))
            if(flag && (i == 0 || i == 1)) {
                // Reloads after returning, for example from the editor, and restores the same row
                // index so the cursor does not jump to the top.
                i = list.getSelectedIndex();
                reloadTemplates();
                list.setSelectedIndex(i);
            }
    }

    public final void onCommand(Object obj) {
        // All three commands act on the selected row. The emptyEntry placeholder label is turned
        // into an empty string, so neither the editor nor the return screen receives the
        // placeholder text.
        String text = items[list.getSelectedIndex()].getText();
        if(obj.equals("EDIT")) {
            Hashtable hashtable = new Hashtable();
            if(text.equals(Strings.text(Strings.emptyEntry)))
                text = "";
            hashtable.put("index", new Integer(list.getSelectedIndex()));
            hashtable.put("text", text);
            AppController2.getInstance();
            // Screen type 14 is built from a Hashtable carrying the row index as an Integer under
            // "index" and the text under "text".
            AppController2.show((BaseListScreen) new ScreenNavigator().createScreen(this.screenId, 14, hashtable));
            AppController2.getInstance().refresh();
        } else if(obj.equals("OK")) {
            if(text.equals(Strings.text(Strings.emptyEntry)))
                text = "";
            this.panel = savedRoot;
            AppController2.getInstance();
            AppController2.show(returnScreen);
            AppController2.getInstance().refresh();
            // Only these three screen types receive the text; any other return screen is shown
            // unchanged.
            if((returnScreen instanceof ConversationScreen))
                ((ConversationScreen)returnScreen).setInputText(text);
            else if((returnScreen instanceof ConversationScreen2))
                ((ConversationScreen2)returnScreen).setInputText(text);
            else if((returnScreen instanceof SendToManyScreen))
                ((SendToManyScreen)returnScreen).setMessageText(text);
            AlertManager.getInstance().clearSlot(this.screenId, false);
        } else if(obj.equals("BACK")) {
            AppController2.getInstance();
            AppController2.show(returnScreen);
            AppController2.getInstance().refresh();
            AlertManager.getInstance().clearSlot(this.screenId, false);
        }
    }

    private void reloadTemplates() {
        AppController2.getInstance();
        CommunityController communitycontroller = AppController2.getController(this.screenId);
        String as[];
        try {
            // Reads stored data into the controller. A failing load is ignored, and the list is
            // built from whatever the controller already holds.
            RmsManager.load(communitycontroller);
        } catch(Exception e) { }
        AppController2.getInstance();
        as = AppController2.getController(this.screenId).getEmoticons();
        new StringBuffer().append("################my strings -templates :").append(as[0]).toString();
        items = new Command2[as.length];
        for(int i = 0; i < as.length; i++) {
            // Every row carries the same OK command, so activating any row selects its text.
            items[i] = new Command2(new CommandTask("OK"), as[i]);
            items[i].setMode(0);
        }

        list.setItems(items);
        list.setBackground(new ScreenBackdrop(this.screenId, 3));
        setBody(list);
        rootGroup.layout();
    }

    public final boolean onPointerMove(int type, int button, int x, int y) {
        // Inside the list, a pointer event that the base class handles without changing the
        // selection means the user touched the row already selected, which counts as choosing it.
        // Outside the list, the event goes straight to the base class.
        if(x >= list.getX() && x <= list.getX() + list.getWidth2() && y >= list.getY() && y <= list.getY() + list.getHeight2()) {
            int selectedIndex = list.getSelectedIndex();
            boolean flag = super.onPointerMove(type, button, x, y);
            int selectedIndex2 = list.getSelectedIndex();
            if(flag && selectedIndex == selectedIndex2)
                onCommand("OK");
            return flag;
        } else {
            return super.onPointerMove(type, button, x, y);
        }
    }

    public final boolean onClick(int type, int button, int x, int y) {
        int selectedIndex = list.getSelectedIndex();
        boolean flag = super.onClick(type, button, x, y);
        int selectedIndex2 = list.getSelectedIndex();
        if(flag && selectedIndex == selectedIndex2)
            onCommand("OK");
        return flag;
    }
}
