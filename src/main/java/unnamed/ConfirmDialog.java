/*
 * Builds a two-button confirmation screen whose commands, header and reply depend on whether a
 * community is given or the id is -1 before login. The constructor fills the soft keys, the header
 * bar and a wrapped message body. onEnter shows a panel once the screen becomes active. onResult
 * carries out the acceptance, either starting pre-login billing or remembering the user and
 * dispatching a login action.
 */
package unnamed;

/**
 * Presents simple yes/no questions to the user.
 * 
 */
public final class ConfirmDialog extends BaseScreen implements Callback {

	/**
	 * Static, so each new dialog replaces the commands of any earlier one.
	 */
	private static MenuOption acceptCommand;
	private static MenuOption cancelCommand;

	/**
	 * Creates a new confirmation screen in the specified scenario.
	 * 
	 * @param screenCommunityId
	 *            community of the screen, -1 before login
	 * @param title
	 *            title of the screen
	 * @param text
	 *            message to be present to the user
	 */
	public ConfirmDialog(final int screenCommunityId, final String title, final String text) {
		super(screenCommunityId, null);
		// Before login (-1), the labels come from the global strings and cancel is
		// ActionCommand(4). Otherwise community strings are used and cancel is a ScreenTask with
		// code 2 for that community.
		switch(screenCommunityId){
		case -1:
			acceptCommand = new MenuOption( Strings.get(Strings.ACCEPT_LABEL), new ItemCommand("ACCEPT"));		
			cancelCommand = new MenuOption( Strings.get(Strings.DECLINE_LABEL), new ActionCommand(4));
			break;
		default:
			acceptCommand = new MenuOption( Strings.get(screenCommunityId, Strings.CONFIRM_LABEL), new ItemCommand("ACCEPT"));
			cancelCommand = new MenuOption( Strings.get(screenCommunityId, Strings.CANCEL_LABEL), new ScreenTask(screenCommunityId, 2)); 
		break;
		}
		
		softKeys = new SoftKeys(acceptCommand, cancelCommand);

		if (screenCommunityId == -1) {
			headerBar.setChildren(new Widget[] { new HeaderItem(screenCommunityId),
					new TitleBar(screenCommunityId, title)});
		} else {
			// The header slot is null when headerEnabled is false, and overlayEnabled picks the
			// contacts screen or the fallback screen as the second child.
			headerBar.setChildren(new Widget[] {
					headerEnabled ? new HeaderItem(screenCommunityId)	: null,
					overlayEnabled ? CommunityController.getNavigator().getContactsScreen() : CommunityController.getNavigator().getFallbackScreen(), new TitleBar(screenCommunityId, title)
			});
		}
		final SelectableText messageText = new SelectableText(screenCommunityId);
		messageText.setFont(ResourceLoader.captionFont);
		messageText.setWrapping(true);
		messageText.setText(text);
		if (ResourceLoader.colorScheme == 1 ){
			messageText.setPadding(0, 6, 0, 0);
		}
		
		// The body starts one text line tall, and the page background is added after the message.
		bodyBar.setHeight(messageText.getLineHeight());
		bodyBar.setChildren(new Widget[] { messageText });	
		bodyBar.addChild(new PageBackground(screenCommunityId, 3));
	}

	public void onEnter(final Screen screen, final boolean active,
			final int options) {
		if (active) {
			// Reacts only to activation with options 0 or 1: the body panel is shown before login
			// and the header panel otherwise.
			if ((options == 0) || (options == 1)) {
				if (this.screenCommunityId == -1) {
					showPanel(bodyBar);
				} else {
					showPanel(headerBar);
				}
			frame.refresh();
			}
		}

	}

	public void onResult(final Object ignore) {
		switch (this.screenCommunityId) {
		case -1:
			CommunityController.getNavigator().setNavigating(true);
			CommunityController.getNavigator().showRoot();
			BillingManager.getInstance(this.screenCommunityId).startPreLogin();
			break;	
		default:
			CommunityController.getNavigator();
			// Marks the community's user to be remembered before either login action is
			// dispatched; seamlessLogin defaults to false, which selects action code 2.
			Community community = CommunityController.getCommunity(this.screenCommunityId);
			community.rememberUser();
			// With 'seamlessLogin' the login into the community follows the accepted billing.
			if (ConfigurationManager.getInstance().getCommunityBoolean(screenCommunityId, "seamlessLogin", false)) {
				AsyncAction.dispatchAction(new UserControllerAction(this.screenCommunityId, 33));
			} else {
				AsyncAction.dispatchAction(new UserControllerAction(this.screenCommunityId, 2));
			}
		}

	}	

	/**
	 * Both overlay and header are null before login; with a community, the header is also null
	 * unless overlayEnabled.
	 */
	public IndexPredicate createOverlay() {
		if (this.screenCommunityId != -1) {
			return overlayEnabled ? CommunityController.getNavigator().getContactsScreen() : CommunityController.getNavigator().getFallbackScreen();
		}
		
		return null;		
	}
	
	public ItemStrip createHeader() {
		if (this.screenCommunityId != -1) {
			return overlayEnabled ? CommunityController.getNavigator().getContactsScreen().createHeader() : null ;
		}
		
		return null;
	}
}
