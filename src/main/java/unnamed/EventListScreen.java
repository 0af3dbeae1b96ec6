/*
 * List screen for one community that shows either conversations plus pending entries and, when
 * rooms are enabled, room history (mode 0), or all users of the session (any other mode). Contents
 * are rebuilt lazily: refreshOrPostpone and refreshIfCurrent either rebuild at once or set a
 * postponed flag, and setVisibleState rebuilds items only when that flag or its argument asks for
 * it. The screen is handed to its CarouselList as the Selectable source: getSelectedIndex reports
 * the item count, setItemEnabled binds item i into one of two reused panes, and isItemEnabled
 * performs the action for item i.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class EventListScreen extends BaseScreen implements Selectable, Callback {
	public EventListScreen(int communityIndex) {
		this(communityIndex, 0);
	}

	/**
	 * Mode 0 gets a menu key backed by ContactMenuTask 11; other modes get a JOIN key that
	 * onResult handles. Both get a close key through ScreenTask 5.
	 */
	public EventListScreen(int communityIndex, int filterType) {
		super(communityIndex);
		mode = filterType;

		if (mode == 0) {
			softKeys = new SoftKeys(new MenuOption(Strings.get(communityIndex, Strings.MENU),
											  new ContactMenuTask(11,
																  communityIndex)),
								new MenuOption(Strings.get(communityIndex, Strings.CLOSE),
											   new ScreenTask(communityIndex, 5)));
		} else {
			softKeys = new SoftKeys(new MenuOption(Strings.get(communityIndex,
												 Strings.JOIN), new ItemCommand("JOIN")),
								new MenuOption(Strings.get(communityIndex, Strings.CLOSE),
											   new ScreenTask(communityIndex, 5)));
		}

		// Kept so setVisibleState can restore these keys after an empty list has replaced them
		// with a close-only key.
		listSoftKeys = softKeys;

		actionBar = new ChatRow(communityIndex, 3);
		actionBar.setFocusable(false);
		screenParts = new Widget[] {
						  actionBar, ConversationItem.getInstance(communityIndex)
					  };

		headerBar.setChildren(screenParts);
		headerBar.setFocusable(false);

		header = new SelectableText(communityIndex);
		header.setText(Strings.get(communityIndex, Strings.NO_EVENTS));
		header.setFont(StyleManager.fontMedium);
		header.setAlignment(0);
		header.setOffset(0, 0);
		header.setMultiline(true);
		header.setPadding(4, 4, 4, 4);

		bodyBar.setChildren(new Widget[] {header});

		firstPane = new ListItem(communityIndex, 1);
		secondPane = new ListItem(communityIndex, 1);

		listView = new CarouselList(this, new PageBackground(communityIndex, 1));
		listView.setListMode(2);

		// Passing false only sets the postponed flag, so the list is first built on the
		// setVisibleState call made by onEnter.
		refreshOrPostpone(false);

		container.setChildren(new Widget[] {headerBar, bodyBar, footerBar});
	}

	/**
	 * With postpone true and this screen current, it rebuilds and repaints at once; in every other
	 * case it only marks the screen postponed for the next setVisibleState.
	 */
	private void refreshOrPostpone(boolean postpone) {
		if (postpone) {
			if (this.equals(ScreenManager.getInstance().getCurrentScreen())) {
				setVisibleState(true);
				ScreenManager.getInstance().requestScreenRepaint();

				return;
			}
		}

		postponed = true;

		DebugScreen.logValue(
			"****************************** EventListScreen-EVENT POSTPONED *****************************",
			2);
	}

	public final void onEnter(Screen oldScreen, boolean isPrevScreen, int i) {

		ConversationItem.getInstance(this.zOrder).setGrouped(true);

		setBody(listView);
		container.relayout();
		setVisibleState(false);
		listView.setSelected(true);
		ConversationItem.getInstance(this.zOrder).updateTitle();
	}

	/**
	 * Rebuilds items when a refresh was postponed or stateChanged is true; the flag is cleared
	 * first, so one postponed refresh is consumed once.
	 */
	public final void setVisibleState(boolean stateChanged) {
		boolean wasPostponed = postponed;
		postponed = false;

		if (wasPostponed || stateChanged) {
			ChatSession session = CommunityController.getInstance()
								  .getSession(zOrder);
			int selectedIndex = listView.getSelectedIndex();
			actionBar.setMessage(CommunityController.getInstance().getSession(zOrder).getStatusText(), true);

			if (mode == 1) {
				items = session.getAllUsers();
			} else {
				Vector conversationList = ConversationManager.getInstance()
										  .getConversations(zOrder);
				Vector searchResults = new Vector();

				for (int i = 0; i < conversationList.size(); i++) {
					Conversation convInstance = (Conversation) conversationList
												.elementAt(i);
					// Participant element 1 is looked up as the contact; on a null result a hidden
					// placeholder Contact2 is built from that name.
					Contact2 contact = CommunityController.getInstance().getSession(zOrder)
									   .getContact((String) convInstance.getParticipants()
										   .elementAt(1));

					if (contact != null) {
						searchResults.addElement(contact);
					} else {
						Contact2 newContact = new Contact2();
						String contactName = (String) convInstance
											 .getParticipants().elementAt(1);
						// Only the part before the first resource separator is kept as the name.
						int resourcePos = contactName.indexOf(AddressUtils.RESOURCE_SEPARATOR);

						if (resourcePos != -1) {
							contactName = contactName.substring(0, resourcePos);
						}

						newContact.setName(contactName);
						newContact.setShortName(contactName);
						newContact.setVisible(false);
						newContact.setAvatar(convInstance);
						searchResults.addElement(newContact);
					}
				}

				items = searchResults;

				// Appended after the conversations; row binding and activation dispatch on each
				// element's type (Contact2, String or ChatRoomInfo).
				String[] pendingUsers = session.getPendingIds();
				Vector pendingInvites = session.getPendingRequests();

				for (int i = 0; i < pendingUsers.length; i++) {
					items.addElement(pendingUsers[i]);
				}

				if (pendingInvites != null) {
					for (int i = 0; i < pendingInvites.size(); i++) {
						items.addElement(pendingInvites.elementAt(i));
					}
				}

				if (ConversationManager.getInstance()
						.isRoomsEnabled(zOrder)) {
					Vector roomHistory = session.getHistory();

					if (roomHistory != null) {
						for (int i = 0; i < roomHistory.size(); i++) {
							items.addElement(roomHistory.elementAt(i));
						}
					}
				}

			}

			// A non-empty list shows the list body with the saved soft keys; an empty one shows
			// the no-events text body with only a close key.
			if (items.size() > 0) {
				container.setChildren(new Widget[] {headerBar, listView, footerBar});
				setBody(listView);
				softKeys = listSoftKeys;
				listView.setItemCount(0);
			} else {
				ConversationItem.getInstance(this.zOrder).activate(true);
				container.setChildren(new Widget[] {headerBar, bodyBar, footerBar});
				softKeys = new SoftKeys(null,
									new MenuOption(Strings.get(zOrder, Strings.CLOSE),
												   new ScreenTask(zOrder, 5)));
			}

			// Restores the old selection clamped to the new size: selected 5 with 3 items selects
			// 2, and no prior selection selects 0.
			if (selectedIndex >= 0) {
				if (selectedIndex < items.size()) {
					listView.selectIndex(selectedIndex);
				} else {
					listView.selectIndex(items.size() - 1);
				}
			} else {
				listView.selectIndex(0);
			}

			listView.refresh();
		}
	}

	/**
	 * Returns the number of items rather than a selection.
	 */
	public final int getSelectedIndex() {
		return items.size();
	}

	/**
	 * Acts on item itemIndex by type: a contact opens its chat, a String opens ScreenTask 15 with
	 * it as "contact", and a room info joins in mode 1, requests details via ScreenTask 36 when
	 * incomplete, or otherwise opens the room. Returns true in every case.
	 */
	public final boolean isItemEnabled(int itemIndex) {
		Object currentItem = items.elementAt(itemIndex);

		if (currentItem instanceof Contact2) {
			ConversationManager.getInstance().openChat((Contact2) currentItem,
				zOrder);
		} else if (currentItem instanceof String) {
			Hashtable formParams = new Hashtable();
			formParams.put("contact", currentItem);

			ScreenTask formTask = new ScreenTask(zOrder, 15, formParams);
			formTask.setMode(0);
			formTask.run();
		} else if (currentItem instanceof ChatRoomInfo) {
			ChatRoomInfo invite = (ChatRoomInfo) currentItem;

			if (mode == 1) {
				onResult("JOIN");
			} else if (!invite.isComplete()) {
				Hashtable inviteParams = new Hashtable();
				inviteParams.put("ID", invite.getName());

				AsyncAction.dispatchAction(new ScreenTask(zOrder, 36, inviteParams));
			} else {
				CommunityController.getInstance().getController(zOrder)
				.openRoom(invite.getName(), false);
			}
		}

		return true;
	}

	public final Widget getFirstRow() {
		return firstPane;
	}

	public final Widget getLastRow() {
		return secondPane;
	}

	/**
	 * highlighted picks firstPane, otherwise secondPane. Contacts use pane mode 0; strings and
	 * rooms use mode 1 with an icon and labels.
	 */
	public final void setItemEnabled(int itemIndex, boolean highlighted) {
		ListItem pane = highlighted ? firstPane : secondPane;

		if (items.elementAt(itemIndex) instanceof Contact2) {
			pane.setMode(0);
			pane.bindItem(
				(Contact2) items.elementAt(itemIndex),
				highlighted);
		} else if (items.elementAt(itemIndex) instanceof String) {
			String handle = (String) items.elementAt(itemIndex);
			pane.setMode(1);
			pane.setIcon(StyleManager.loadImageAt(zOrder, "read_system_message16.png"));
			pane.setLabels(handle, null);
		} else if (items.elementAt(itemIndex) instanceof ChatRoomInfo) {
			ChatRoomInfo roomData = (ChatRoomInfo) items.elementAt(itemIndex);
			pane.setMode(1);
			boolean invitationShown = false;

			// Outside mode 1 with rooms enabled, complete rooms are drawn as invitations labelled
			// with their domain; all other rooms get a room icon, a different one when locked, and
			// their topic.
			if (mode != 1
				&& ConversationManager.getInstance()
				.isRoomsEnabled(zOrder)) {
				if (roomData.isComplete()) {
					pane.setIcon(StyleManager.loadImageAt(zOrder, "RoomInvitationIcon.png"));

					String fullName = roomData.getTitle2();
					String server = ConversationManager.getInstance().getOrCreateDomain(
						roomData.getStatus(),
						zOrder).getLabel();
					pane.setLabels(fullName, server);

					invitationShown = true;
				}
			}

			if (!invitationShown) {
				if (roomData.isLocked()) {
					pane.setIcon(StyleManager.loadImageAt(zOrder, "RoomIconNewMessages.png"));
				} else {
					pane.setIcon(StyleManager.loadImageAt(zOrder, "RoomIcon.png"));
				}

				pane.setLabels(roomData.getTitle2(), roomData.getTopic());
			}
		}

		if (highlighted) {
			ConversationItem.getInstance(this.zOrder).updateTitle();
		}
	}

	/**
	 * Selected list index, or -1 when there are no items.
	 */
	public final int getSelectedIndex2() {
		if (items.size() > 0) {
			return listView.getSelectedIndex();
		}

		return -1;
	}

	public final void onLeave(Screen newScreen, boolean isPrevScreen) {
		if (isPrevScreen) {
			ConversationItem.getInstance(this.zOrder).setGrouped(false);
			ConversationItem.getInstance(this.zOrder).activate(false);
			super.onLeave(newScreen, isPrevScreen);
		}
	}

	/**
	 * JOIN dispatches UserControllerAction 48 with the name of the selected item, which must be a
	 * ChatRoomInfo.
	 */
	public final void onResult(Object result) {
		if (result.equals("JOIN")) {
			int selectedIx = listView.getSelectedIndex();
			ChatRoomInfo invitation = (ChatRoomInfo) items.elementAt(selectedIx);
			AsyncAction.dispatchAction(new UserControllerAction(zOrder, 48,
					invitation.getName()));
		}
	}

	/**
	 * Refreshes the first EventListScreen found: the target itself (postponed), else the main
	 * screen (immediate if current), else the previous main screen (postponed). Returns whether
	 * one was found.
	 */
	public static boolean refreshIfCurrent(BaseScreen target) {
		boolean isMatch = false;

		if (target instanceof EventListScreen) {
			EventListScreen eventScreen = (EventListScreen) target;
			eventScreen.refreshOrPostpone(false);
			isMatch = true;
		} else if (ScreenManager.getInstance().getMainScreen() instanceof
				EventListScreen) {
			EventListScreen mainScreen = (EventListScreen) ScreenManager.getInstance()
										 .getMainScreen();
			mainScreen.refreshOrPostpone(true);
			isMatch = true;
		} else if (ScreenManager.getInstance().getPreviousMainScreen() instanceof
				   EventListScreen) {
			EventListScreen prevScreen = (EventListScreen) ScreenManager.getInstance()
										 .getPreviousMainScreen();
			prevScreen.refreshOrPostpone(false);
			isMatch = true;
		}
		return isMatch;
	}

	/**
	 * 0 lists conversations and pending entries; 1 lists all users and joins rooms.
	 */
	private int mode = 0;

	private Vector items;

	private CarouselList listView;

	private SelectableText header;

	private ListItem firstPane;

	private ListItem secondPane;

	private ChatRow actionBar;

	private Widget[] screenParts;

	private boolean postponed = false;

	private SoftKeys listSoftKeys;
}
