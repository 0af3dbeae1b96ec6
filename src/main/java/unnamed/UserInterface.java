package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Controller aggregate for the user interface, defines event handlers for the user interface.
 */
public class UserInterface {

	/**
	 * Panel: The panel.
	 */
	public SoftkeyBar panel;

	/**
	 * Scene Graph, holding the panel popup.
	 */
	public ScrollList sceneGraph;

	/**
	 * Root Group, other visual elements.
	 */
	public Widget rootGroup;
	
	/**
	 * The currently focused item.
	 */
	SelectableItem focusedItem;
	

	public int screenId;

	/**
	 * The screen id under the names that the gen-C screens and controllers read it by. All of
	 * them are set once, with screenId, by the constructor.
	 */
	public int id, appId, accountId, accountIndex, communityId, index;
	
	
	/**
	 * Constructor.
	 * 
	 * @param screenId The screen for the panel.
	 * @param panel The panel to use.
	 */
	public UserInterface(int screenId, SoftkeyBar panel)  {
		this.screenId = screenId;
		this.id = this.appId = this.accountId = this.accountIndex = this.communityId = this.index = screenId;
		this.panel = panel;
		// The scene graph sits on the backdrop for screenId and holds only the panel popup when a
		// panel is given.
		this.sceneGraph = new ScrollList(new ScreenBackdrop(screenId, 0));

		this.sceneGraph.validate();
		
		if (panel != null) {
			this.sceneGraph.setComponents(new Widget[] { panel.createPopup() });
		}

		this.sceneGraph.setMode(2);
	}//UserInterface
	
	
	public final SelectableItem getFocusedItem(){
		return this.focusedItem;
	}
	
	
	/**
	 * Paint the UI.
	 * 
	 * @param g Graphics hardware.
	 */
	public void paint(Graphics g) {
		// rootGroup stays null until set, so painting checks it.
		if (rootGroup != null) {
			rootGroup.paint(g);
		}
		
		if (panel != null) {
			panel.activateMenu();
		}
	}//paint
	
	/**
	 * Checks whether the currently selected item can be selected.
	 * 
	 * @param keyCode Based on keycode.
	 * @return Can be selected.
	 */
	public boolean canSelect(int keyCode) {
		AccessChecker item = this.focusedItem;
		if (item != null && item.canSelect(keyCode)) {
			return true;
		}
		
		return false;
	}//canSelect
	
	/**
	 * Check whether the currently selected item can be shown (displayed).
	 * 
	 * @param keyCode Based on keycode.
	 * @return Can be shown.
	 */
	public boolean canShow(int keyCode){
		AccessChecker item = this.focusedItem;
		if(item != null && item.canShow(keyCode)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the currently focused item
	 * 
	 * @param item SelectableItem to set as focused
	 */
	public final void setFocusedItem(SelectableItem item) {
		// Items that are not Widgets are ignored. The previous focus gets setHidden(false) and the
		// new one setHidden(true). A component that is not focused passes the request on to its
		// next sibling in rootGroup.
		if (item instanceof Widget) {
			Widget component = (Widget) item;
			if(component.isFocused()) {
				if (focusedItem != null && focusedItem instanceof Widget) {
					Widget old = (Widget) focusedItem;
					old.setHidden(false);
				}		
				component.setHidden(true);
				this.focusedItem = item;
			}
			else{
				//Navigate through the siblings and update the UI Focus
				final Widget sibling = rootGroup.getNextSibling(component); 
				if (sibling != null && sibling instanceof SelectableItem){
					this.setFocusedItem((SelectableItem)sibling);
				}
			}
		}
	}//setFocusedItem
	
	
	
	/**
	 * Moves the focus to the next sibling in the parent group, if that sibling accepts it.
	 * 
	 * @return boolean - true if focus was successfully moved; else false
	 */
	public final boolean moveFocusNext() {
		// Moves only if the next sibling reports isSelected; the old focus is refreshed before the
		// switch and the parent is laid out afterwards.
		final SelectableItem current = this.focusedItem;

		if (current != null && current instanceof Widget){
			
			final Widget curComp 	= 	(Widget)current;
		    final Widget parent = curComp.getParent();
			
			if(null != parent){
				final Widget next = parent.getNextSibling(curComp);
				
				if(null != next && next instanceof SelectableItem){		
					final SelectableItem nextFocus = (SelectableItem)next;
					if(nextFocus.isSelected()){
						//Refresh the current Focus
						this.focusedItem.refresh();
						//Update focus 
						this.focusedItem = nextFocus;
						//Refresh parent Layout
						parent.layout();
						
					
						return true;
					}
				}
			}
		}

		return false;
	}//moveFocusNext
	
	/**
	 * Moves the focus to the previous sibling in the parent group, if that sibling accepts it.
	 * 
	 * @return boolean - true if focus was successfully moved; else false
	 */	
	public final boolean moveFocusPrevious(){
		// Unlike moveFocusNext, the gate is isEmpty and the old focus is reset.
		final SelectableItem current = this.focusedItem;

		if (current != null && current instanceof Widget){
			
			final Widget curComp 	= 	(Widget)current;
		    final Widget parent = curComp.getParent();
			
			if(null != parent){
				final Widget prev = parent.getPreviousSibling(curComp);
				
				if(null != prev && prev instanceof SelectableItem){		
					final SelectableItem prevFocus = (SelectableItem)prev;
					if(prevFocus.isEmpty()){
						
						//Reset the current instance
						this.focusedItem.reset();
						//Update focus
						this.focusedItem = prevFocus;
						//Refresh parent Layout
						parent.layout();

						
						return true;
					}
				}
			}
		}	
		
		return false;
	}//moveFocusPrevious
	
	
	
	
	/**
	 * Handle entry into the interface, extend this!
	 * 
	 * @param target Target interface.
	 * @param isStacking True if stacking on top of entry.
	 * @param entryPoint Relevant entry point, if any.
	 */
	public void onEnter(UserInterface target, boolean isStacking, int entryPoint)
	{
	}

	/**
	 * Handle exit from the interface, extend this!
	 * 
	 * @param current Current interface.
	 * @param isStacking True if stacking from entry.
	 */
	public void onExit(UserInterface current, boolean isStacking)
	{
	}


	/**
	 * Handle pointer down.
	 * 
	 * @param x
	 * @param y
	 * @return handled
	 */
	public boolean onPointerDown(int x, int y) {
		
		//Check if target was the title bar or one of the soft buttons
		new StringBuffer().append("Interface.onPointerDown: ").append(x).append(",").append(y).toString();
		// In the split landscape layout the title strip, from 0 to barHeight inclusive, goes to
		// the scene graph. The bottom strip goes to the panel: for example, with a screenHeight of
		// 320 and a barHeight of 40, that is y from 280 to 320.
		if (UiStyle.isSplitCmdLineLandscape() && y >= 0 && y <= TitleBar.barHeight) {
			return this.sceneGraph.pointerPressed(x, y);
		}
		else {
			if (this.panel != null && (y >= UiStyle.screenHeight - SoftkeyBar.barHeight)
					&& (y <= UiStyle.screenHeight - SoftkeyBar.barHeight + SoftkeyBar.barHeight)) {
				return this.panel.onPointerPressed(x, y);
			}
		}
	
		final Widget[] children  = this.rootGroup.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			int left = children[i].getX();
			int top = children[i].getY();
			int right = left + children[i].getWidth2();
			int bottom = top + children[i].getHeight2();
			// Bounds are inclusive, and the first child in array order that handles the press wins
			// and takes focus if it is selectable.
			if (x >= left && x <= right && y >= top && y <= bottom)
			{
				// handled?
				if( children[i].onPointerPressed(x,y) )
				{
					// handled, is it our new focus?
					if( !children[i].equals(this.focusedItem) )
					{
						if ( children[i] instanceof SelectableItem)
						{
							// no but switch it
							this.setFocusedItem((SelectableItem)children[i]);
						}
					}
					return true;
				}
			}
		}
		return false;
	}//onPointerDown
	
	
	
	/**
	 * Handle click.
	 * 
	 * @param orgX
	 * @param orgY
	 * @param x
	 * @param y
	 * @return handled
	 */
	public boolean onClick(int orgX, int orgY, int x, int y)
	{
		new StringBuffer().append("Interface.onClick: ").append(x).append(",").append(y).toString();
		if (UiStyle.isSplitCmdLineLandscape() && y >= 0 && y <= TitleBar.barHeight) {
			// A release in the title strip is routed to the scene graph's pointerDragged.
			return this.sceneGraph.pointerDragged(orgX, orgY, x, y);
		}
		else {
			if (this.panel != null && (y >= UiStyle.screenHeight - SoftkeyBar.barHeight)
					&& (y <= UiStyle.screenHeight - SoftkeyBar.barHeight + SoftkeyBar.barHeight)) {
				return this.panel.onPointerReleased(orgX, orgY, x, y);
			}
		}
		final Widget[] children = this.rootGroup.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			int left = children[i].getX();
			int top = children[i].getY();
			int right = left + children[i].getWidth2();
			int bottom = top + children[i].getHeight2();
			if (x >= left && x <= right && y >= top && y <= bottom)
			{
				// handled?
				if( children[i].onPointerReleased(orgX, orgY, x, y) )
				{
					// handled, is it our new focus?
					if( !children[i].equals(this.focusedItem) )
					{
						if ( children[i] instanceof SelectableItem)
						{
							// no but switch it
							this.setFocusedItem((SelectableItem)children[i]);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Handle pointer drag.
	 * @param orgX
	 * @param orgY
	 * @param x
	 * @param y
	 * @return handled
	 */
	public boolean onPointerMove(int orgX, int orgY, int x, int y)
	{
		final Widget[] children = this.rootGroup.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			int left = children[i].getX();
			int top = children[i].getY();
			int right = left + children[i].getWidth2();
			int bottom = top + children[i].getHeight2();
			if (x >= left && x <= right && y >= top && y <= bottom)
			{
				// handled?
				if( children[i].onPointerDragged(orgX, orgY, x, y) )
				{
					// handled, is it our new focus?
					if( !children[i].equals(this.focusedItem) )
					{
						if ( children[i] instanceof SelectableItem)
						{
							// no but switch it
							this.setFocusedItem((SelectableItem)children[i]);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Offer a pointer move to the interactive children.
	 * @param x
	 * @param y
	 * @return handled
	 */
	public boolean onScroll(int x, int y, int orgX, int orgY)
	{
		// No bounds test here; each interactive child is offered the move in turn until one
		// handles it.
		final Widget[] children  = this.rootGroup.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			if (children[i].isInteractive())
			{
				if( children[i].onPointerMoved(x, y, orgX,orgY) )
				{
					return true;
				}
				
			}
		}
		return false;
	}

	
	//---------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Handle tick.
	 * 
	 * @param delta Time since last tick in ms.
	 * @param counter Tick counter.
	 */
	public void onTick(long delta, int counter)
	{
	}




	/**
	 * Refresh the interface (recalculate layout etc).
	 */
	public void refresh() {
		if(null != this.rootGroup) {
			// The root is sized to the full screen minus the softkey bar before layout, so layout
			// sees the current size.
			this.rootGroup.setSize(UiStyle.screenWidth, UiStyle.screenHeight - SoftkeyBar.barHeight);
		}
		
		if (panel != null) {
			this.sceneGraph.setComponents(new Widget[] { panel.createPopup() });
			SoftkeyBar.layoutLabels();
		}
		
		//The Interface may not be initialised
		if(null != this.rootGroup)
			this.rootGroup.layout();
	}//refresh

	public boolean canScroll()
	{
		// By default this interface does not scroll.
		return false;
	}

	/*
	 * The focus setter and getter under the names that the gen-C screens use.
	 */

	public final void setFocusItem(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void focusWidget(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void setBody(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void setContent(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void setLayout(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void setActiveList(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void setActiveContainer(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void setActiveScroller(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void setActiveChild(SelectableItem item) {
		setFocusedItem(item);
	}

	public final void displayOverlayCarousel(SelectableItem item) {
		setFocusedItem(item);
	}

	public final SelectableItem getFocusedWidget() {
		return this.focusedItem;
	}

	public final SelectableItem getActiveList() {
		return this.focusedItem;
	}

	public final SelectableItem getActiveContainer() {
		return this.focusedItem;
	}

	/*
	 * The widget listener callback under the names that some widgets call it by.
	 */

	public final void onValueChanged(long source, int value) {
		onTick(source, value);
	}

	public final void refreshState(long source, int value) {
		onTick(source, value);
	}
}
