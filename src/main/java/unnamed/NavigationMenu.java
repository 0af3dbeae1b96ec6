/*
 * Supplies the items of the navigation carousel: one entry for each index below
 * AppController2.conversationsIndex plus a conversations entry when the controller has a
 * conversations tab. Labels and icons are static caches filled on first construction, with two
 * images per entry. isItemEnabled switches the controller into mode 1 when the conversations entry
 * is chosen and back into mode 2 when leaving it, storing the screen to return to in
 * currentScreen; other indexes go to the wrapped carousel. setListener must be called before
 * isItemEnabled or refresh, which use the listener.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class NavigationMenu implements ItemSource2{
	private ImageStrip listener;
	private OverlayCarousel delegate;
	private static String[] labels;
	private static Image[] icons;
	/**
	 * Screen remembered on entering the conversations entry and set back on leaving it; reset
	 * clears it.
	 */
	private BaseListScreen currentScreen;
	private boolean enabled;

	public NavigationMenu(OverlayCarousel delegate) {
        this.delegate=delegate;
        this.enabled=true;
        loadIcons();
        loadLabels();
	}

	public final void setListener(ImageStrip listener) {
        this.listener=listener;
	}

	public final int getCount() {
		// Example: with conversationsIndex 4 and a conversations tab the count is 5; without the
		// tab it is 4.
		return AppController2.conversationsIndex + (AppController2.getController().hasConversationsTab() ? 1 : 0);
	}

	public final boolean isItemEnabled(int index) {
		if(index==AppController2.conversationsIndex) {
			//selected conversations 
			if(!AppController2.getController().hasConversationsTab()) return false;
			
			// The controller's current screen must be a BaseListScreen; it is put back after
			// selectIndex and getScreen have been called for its id.
			BaseListScreen prev=(BaseListScreen) AppController2.getController().getCurrentScreen();
			AppController2.getController().selectIndex(((UserInterface) prev).id);
			this.currentScreen=(BaseListScreen) AppController2.getController().getScreen(((UserInterface) prev).id);
			AppController2.getController().setScreen(prev);
	        AppController2.getController().setMode(1);
	        return true;
		}
		else if(listener.getPendingIndex()==AppController2.conversationsIndex) {
			// conversations -> navigations menu
			AppController2.getController().setScreen(this.currentScreen);
			AppController2.getController().selectIndex(index);
			AppController2.getController().setMode(2);
			return true;
		}
		// Indexes other than the conversations entry, reached while not leaving it, are decided by
		// the wrapped carousel.
		return this.delegate.isItemEnabled(index);
	}

	public final void setItems(Object event) {}

	public final void refresh() {
		listener.selectIndex(AppController2.getController().getSelectedIndex());
	}

	public final void reset() {this.currentScreen=null;}

	public final boolean isEmpty() {
			return AppController2.getController().isVisible();
	}
    public final int size2() {
    	// enabled is only set in the constructor, so this always yields 1|4|8, which is 13.
    	return (enabled?1:0) | 0x4 | 0x8;
    }
    public final Image getImage(int index, boolean focused) {
        // Entry n uses slot 2n, or 2n+1 when focused; for example, entry 3 focused reads slot 7.
        return icons[(index<<1)+(focused?1:0)];
    }
    public final int getSelectedIndex() { return 40; }
    public final int getColumns() {
   	 return 52;
   }
    public final String getLabel(int index) {
   	 return labels[index];
   }
    
    // two images per entry: normal and focused
    private static void loadIcons() {
        if (icons == null) {
        	// Example: conversationsIndex 4 gives 10 slots, 0..7 loaded per screen index i/2 and
        	// 8..9 holding the conversations images.
        	icons=new Image[(AppController2.conversationsIndex<<1) + 2];
        	int i;
            for(i=0;i<AppController2.conversationsIndex<<1;i+=2) {
                icons[i]=UiStyle.loadImageAt(i/2,"Lat_nav_BL_01.png");
                icons[i+1]=UiStyle.loadImageAt(i/2,"Lat_nav_BL_02.png");
            }
              icons[AppController2.conversationsIndex<<1]=UiStyle.loadImage("Lat_nav_conversations_01.png");
              icons[(AppController2.conversationsIndex<<1)+1]=UiStyle.loadImage("Lat_nav_conversations_02.png");
          }
       }

    private static void loadLabels() {
          if (labels == null) {
              // One label per screen index from that screen's title string, plus a fixed
              // "Conversations" label in the last slot.
              labels = new String[AppController2.conversationsIndex+1];
              int labels_len = labels.length - 1;

              for(int i=0;i<labels_len;++i) {
                  labels[i] = Strings.get(i, Strings.TITLE);
              }
              labels[AppController2.conversationsIndex]="Conversations";
          }
       }
}
