/*
 * Decides which popup alert each account slot shows, and tracks that choice. Each slot has an
 * assigned alert, a claimed flag and a stack of deferred type 32 alerts, all reached through one
 * lazily created instance. show picks a candidate: the assigned alert, an account error, the
 * newest pending alert, presence request or persistent stacked alert, or another slot's current
 * alert. presentAlert then claims the slot, builds an AlertScreen and shows it once canShow
 * agrees. showWithFlags builds alerts from option tables, or stacks them while slots are claimed;
 * acknowledge and clearSlot release a slot and then call show for the next alert.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class AlertManager
{
	private static AlertManager instance;

	/**
	 * The same ChatMessage object can sit in several slots at once; clearSlot finds those entries
	 * by identity and clears them together.
	 */
	private static ChatMessage[] activeAlerts; // alert currently assigned to each slot
	/**
	 * Set by reserve, which presentAlert always calls; cleared only by clearSlot and acknowledge,
	 * so reset leaves it as it is.
	 */
	private boolean[] slotClaimed = new boolean[AppController2.slotCount]; // slots whose alert screen is reserved
	/**
	 * Used as a stack: enqueue appends at the end, and dequeue and peekQueue read the last
	 * element, so the newest deferred alert comes out first. Each vector is created on first use.
	 */
	private static Vector[] pendingQueues; // per-slot queue of deferred alerts
	/**
	 * Only type 1, type 2 and persistent alerts become current; show lets another slot present
	 * this alert when that slot accepts popups from others.
	 */
	private ChatMessage currentAlert = null; // alert that may be shown on behalf of another slot
	/**
	 * Lets presentAlert skip its own canShow check, which would test the message's stored type
	 * rather than the type showWithFlags approved (a type 128 request is stored as type 32).
	 */
	private boolean preApproved = false; // set while showWithFlags presents an alert it has already checked

	/**
	 * Read once per slot from the community setting, defaulting to true; it widens the slots that
	 * show scans and lets canShow accept alerts from other slots.
	 */
	private boolean[] acceptOthersPopups = new boolean[AppController2.slotCount];

	static
	{
		// make sure the controller exists before the arrays are sized
		AppController2.getInstance();
		activeAlerts = new ChatMessage[AppController2.slotCount];
		pendingQueues = new Vector[AppController2.slotCount];
	}

	public static AlertManager getInstance()
	{
		if (instance == null)
			instance = new AlertManager();

		return instance;
	}

	private AlertManager()
	{
		for (int i = 0; i < AppController2.slotCount; i++)
			acceptOthersPopups[i] = ConfigManager.getInstance().getCommunityBoolean(i, "acceptPopupFromOthercommunity", true);
	}

	/**
	 * Returns true only when it newly claims the slot; an already claimed slot, or -1 meaning no
	 * slot, gives false and changes nothing.
	 */
	public boolean reserve(int slot)
	{
		if (slot != -1)
		{
			if (!slotClaimed[slot])
			{
				slotClaimed[slot] = true;
				return true;
			}
			else
			{
				return false;
			}
		}

		return false;
	}

	public void release(int slot)
	{
		if (slot != -1)
			clearSlot(slot, true);
	}

	/**
	 * Releases the alert on a slot from every slot holding the same object. Non-persistent type 32
	 * alerts and type 16 alerts are left assigned and claimed here; acknowledge drops those.
	 */
	public void clearSlot(int slot, boolean advance)
	{
		if (slot != -1)
		{
			if (activeAlerts[slot] != null)
			{
				if ((activeAlerts[slot].getType() != 32 || isPersistent(activeAlerts[slot]))
				        && activeAlerts[slot].getType() != 16)
				{
					ChatMessage alertToDismiss = activeAlerts[slot];

					for (int i = 0; i < AppController2.slotCount; i++)
					{
						if (activeAlerts[i] == alertToDismiss)
						{
							slotClaimed[i] = false;
							activeAlerts[i] = null;
						}
					}
				}
			}
			else
			{
				// With no alert here the object searched for is null, so every slot that also has
				// no alert is unclaimed.
				ChatMessage alertToDismiss = activeAlerts[slot];

				for (int i = 0; i < AppController2.slotCount; i++)
				{
					if (activeAlerts[i] == alertToDismiss)
					{
						slotClaimed[i] = false;
						activeAlerts[i] = null;
					}
				}
			}

			if (advance)
				show(slot, 0);
		}
	}

	public void hide(int slot)
	{
		show(slot, 0);
	}

	/**
	 * Only forceType 1 is treated specially: it skips the cross-slot scan and the current-alert
	 * takeover, leaving priority 32 with index at slot, so only this slot's queue top is popped.
	 */
	public void show(int slot, int forceType)
	{
		if (slotClaimed[slot] && activeAlerts[slot] == null)
		{
			// a claimed slot without an alert only goes on for a current alert it may take over
			if (currentAlert == null)
				return;

			if (currentAlert.getSlot() != slot && !acceptOthersPopups[slot])
				return;
		}

		if (BillingManager.isBillingActive())
			return;

		// An alert that is already assigned and still showable is simply presented again; type 1,
		// type 2 and persistent ones also become the current alert.
		if (activeAlerts[slot] != null && activeAlerts[slot].isShowable())
		{
			if (activeAlerts[slot].getType() == 2 || activeAlerts[slot].getType() == 1
			        || isPersistent(activeAlerts[slot]))
			{
				currentAlert = activeAlerts[slot];
			}

			presentAlert(slot, activeAlerts[slot].getType(), false);
			return;
		}

		activeAlerts[slot] = null;

		int alertType = 32;
		int code = AppController2.getInstance().getAccount(slot).getErrorCode();
		boolean useCurrent = false;

		// An error code other than -1 becomes a type 32 error alert, which then skips the
		// selection below. Code 503 gets an OK button that navigates through ScreenNavigator
		// instead of the closing ActionTask.
		if (code != -1)
		{
			SoftkeyBar buttons = new SoftkeyBar(new MenuEntry(Strings.get(slot, Strings.BUTTON_OK),
			        new ActionTask(slot, 98)), null);

			if (code == 503)
			{
				buttons = new SoftkeyBar(new MenuEntry(Strings.get(slot, Strings.BUTTON_OK), new ScreenNavigator(slot,
				        2)), null);
			}

			activeAlerts[slot] = new ChatMessage();
			activeAlerts[slot].setTitle(Strings.get(slot, Strings.ALERT_ERROR));

			String errorMessage = AppController2.getInstance().getAccount(slot).getErrorMessage(code);

			// Only codes above 99 are appended: 503 yields the message plus a line "(code: 503)",
			// while 42 shows the message alone.
			if (code > 99)
				errorMessage += "\n(code: " + code + ")";

			activeAlerts[slot].setText(errorMessage);
			activeAlerts[slot].setSlot(slot);
			activeAlerts[slot].setButtons(buttons);
			activeAlerts[slot].setType(32);
			activeAlerts[slot].setTimestamp(System.currentTimeMillis());
		}

		if (activeAlerts[slot] == null)
		{
			// Starts below every real time so any candidate wins; the strict comparisons keep the
			// first one found when timestamps are equal.
			long timestamp = Long.MIN_VALUE;
			int alertPriority = 32;
			int index = slot;
			boolean peeked = false;

			int start = slot;
			int end = slot + 1;

			if (acceptOthersPopups[slot])
			{
				start = 0;
				end = AppController2.slotCount;
			}

			if (forceType != 1)
			{
				// another slot's current alert takes precedence when its popups are accepted here
				if (currentAlert != null && currentAlert.getSlot() != slot && acceptOthersPopups[slot])
					useCurrent = true;

				if (!useCurrent)
				{
					ChatMessage queued = null;

					// The slot's own queue top only sets the time baseline, whether or not it is
					// persistent; if nothing newer turns up, priority 32 with index still at slot
					// makes case 32 pop it.
					if (pendingQueues[slot] != null && pendingQueues[slot].size() > 0)
						queued = (ChatMessage) pendingQueues[slot].lastElement();

					if (queued != null && queued.getTimeMillis() > timestamp)
					{
						alertPriority = 32;
						timestamp = queued.getTimeMillis();
					}

					// pick the newest pending alert among the candidate slots
					for (int i = start; i < end; i++)
					{
						// Muted accounts are skipped. Within a slot the checks run alert, then
						// presence request, then persistent queue top, each needing a newer time.
						// Example: slot 0 has an alert at 100 and slot 1 a presence request at
						// 150, so priority 1 and index 1 win.
						if (!AppController2.getAccount(i).isMuted())
						{
							ChatMessage m = (ChatMessage) AppController2.getAccount(i).getPendingAlert();
							if (m != null && m.getTimeMillis() > timestamp)
							{
								alertPriority = 2;
								timestamp = m.getTimeMillis();
								index = i;
							}

							m = (ChatMessage) AppController2.getAccount(i).getPendingPresenceRequest();
							if (m != null && m.getTimeMillis() > timestamp)
							{
								alertPriority = 1;
								timestamp = m.getTimeMillis();
								index = i;
							}

							// Only a persistent queue top counts here, and peeked makes case 32
							// take it without removing it; acknowledge removes it from the queue
							// later.
							m = peekQueue(i);
							if (m != null && m.getTimeMillis() > timestamp)
							{
								alertPriority = 32;
								peeked = true;
								timestamp = m.getTimeMillis();
								index = i;
							}
						}
					}
				}
			}

			if (!useCurrent)
			{
				switch (alertPriority)
				{
					case 1:
					{
						// Presence request
						ChatMessage m = (ChatMessage) AppController2.getAccount(index).getPendingPresenceRequest();
						// A type 16 message is not taken, so activeAlerts stays null and nothing
						// is shown on this pass.
						if (m != null && m.getType() != 16)
						{
							activeAlerts[slot] = m;
							activeAlerts[slot].setSlot(index);
							alertType = 1;
						}

						break;
					}

					case 2:
						// Alert request
						activeAlerts[slot] = (ChatMessage) AppController2.getAccount(index).getPendingAlert();
						activeAlerts[slot].setSlot(index);
						alertType = 2;

						break;

					case 32:
						// Queued
						if (peeked)
						{
							activeAlerts[slot] = peekQueue(index);
						}
						else
						{
							activeAlerts[slot] = dequeue(index);
						}

						if (activeAlerts[slot] != null)
							activeAlerts[slot].setSlot(index);

						break;

					default:
						break;
				}
			}
			else
			{
				alertType = currentAlert.getType();
			}
		}

		if (useCurrent && currentAlert != null)
		{
			presentAlert(slot, alertType, true);
			return;
		}

		if (activeAlerts[slot] != null && activeAlerts[slot].isShowable())
		{
			// The popup permission checked belongs to the alert's origin slot, not to the slot
			// that shows it.
			if (AppController2.getInstance().getAccount(activeAlerts[slot].getSlot()).canShowPopups())
			{
				if (activeAlerts[slot].getType() == 2 || activeAlerts[slot].getType() == 1
				        || isPersistent(activeAlerts[slot]))
				{
					currentAlert = activeAlerts[slot];
				}
				presentAlert(slot, alertType, false);
			}
		}
	}

	/**
	 * Claims the slot first, even when the final canShow check then keeps the screen off. The
	 * origin slot falls back to this slot when it is -1; the type picks the title, text, buttons
	 * and screen state, and unknown types keep the default strings.
	 */
	private void presentAlert(int slot, int type, boolean useCurrentAlert)
	{
		reserve(slot);

		String title = "Empty Title";
		String text = "Empty Text";
		SoftkeyBar buttons = new SoftkeyBar(new MenuEntry(Strings.get(slot, Strings.BUTTON_OK), new ActionTask(slot,
		        98)), null);

		ChatMessage m = useCurrentAlert ? currentAlert : activeAlerts[slot];

		int state = 2;
		Contact2 c = null;

		int forAccount = m.getSlot();
		if( forAccount == -1 ){
			forAccount = slot;
		}
		
		switch (type)
		{
			case 1:
				// Presence request
				title = Strings.get(forAccount, Strings.PRESENCE_REQUEST_TITLE);
				state = 1;

				// For presence requests the message title holds the sender, which is looked up
				// among the account's contacts, or a new Contact2 is built from that name when it
				// is not found.
				String from = m.getTitle();
				
				c = AppController2.getAccount(forAccount).findContact(from);
				if(c==null){
					c = new Contact2(from, "", "domain", "group", "device", true, 1);
				}
				text = m.getText();

				// A type 16 message carries a numeric code as its text; Integer.parseInt turns it
				// into the number for ErrorCodes.lookupMessage and throws NumberFormatException on
				// non-numeric text.
				if (m.getType() == 16)
				{
					title = from;
					int alert = Integer.parseInt(text);
					text = ErrorCodes.lookupMessage(alert, forAccount);

					state = 4;
				}
				else
				{
					text = c.getDisplayName() + " " + Strings.get(forAccount, Strings.PRESENCE_REQUEST_TEXT) + "\n" + text;
					buttons.setFirst(new MenuEntry(Strings.get(forAccount, Strings.BUTTON_REJECT), new ActionTask(
					        forAccount, 98)));
					buttons.setSecond(new MenuEntry(Strings.get(forAccount, Strings.BUTTON_ACCEPT), new ActionTask(
					        forAccount, 10, c)));
				}

				break;

			case 2:
				// Alert request
				state = 3;

				title = Strings.get(forAccount, Strings.ALERT_REQUEST_TITLE);
				text = m.getTitle() + ' ' + Strings.get(forAccount, Strings.ALERT_REQUEST_TEXT);

				from = m.getTitle();
				buttons.setSecond(new MenuEntry(Strings.get(forAccount, Strings.BUTTON_ALLOW), new ContactMenu(
				        28, from, forAccount)));
				buttons.setFirst(new MenuEntry(Strings.get(forAccount, Strings.BUTTON_REJECT), new ActionTask(
				        forAccount, 98)));

				break;

			case 8:
			case 128:
				title = m.getTitle();
				text = m.getText();
				buttons = (SoftkeyBar)m.getButtons();

				if (type == 128)
					state = 6;
				else
					state = 5;

				break;

			case 16:
				title = m.getTitle();
				text = m.getText();

				// The conversation is looked up on the presenting slot, while the code text is
				// resolved for the origin slot; without a matching conversation the message text
				// and buttons are used as they are.
				Conversation conv = AppController2.getAccount(slot).findConversation(title);
				if (conv != null)
				{
					int i = Integer.parseInt(text);
					text = ErrorCodes.lookupMessage(i, forAccount);
					buttons = new SoftkeyBar(new MenuEntry(Strings.get(slot, Strings.BUTTON_OK), new ActionTask(slot,
					        98)), null);
				}
				else
				{
					buttons = (SoftkeyBar)m.getButtons();
				}

				state = 4;

				break;

			case 32:
				title = m.getTitle();
				text = m.getText();
				buttons = (SoftkeyBar)m.getButtons();
				state = 2;

				break;

			default:
				break;
		}

		AlertScreen s = null;
		if (c != null)
			s = new AlertScreen(forAccount, title, text, state, c, buttons);
		else
			s = new AlertScreen(forAccount, title, text, state, buttons);

		// showWithFlags has already checked its alert with the requested type and flags; any
		// other alert is checked against the message's own type.
		if (preApproved || canShow(m, m.getType(), false))
		{
			MainCanvas.getInstance().showScreen(s);
		}
	}

	public void showWithOptions(int slot, int type, boolean useCurrentAlert, Hashtable options)
	{
		showWithFlags(slot, type, useCurrentAlert, options, false);
	}

	public void showWithData(int slot, int type, Hashtable options)
	{
		showWithFlags(slot, type, true, options, false);
	}

	/**
	 * Replaces the slot's assigned alert with one built from the option keys text, title and
	 * cmdLine. It presents that alert only when useCurrentAlert is true and canShow passes; an
	 * alert not presented stays assigned for a later show. isPrimary lets canShow ignore the
	 * origin account's popup setting.
	 */
	public void showWithFlags(int slot, int type, boolean useCurrentAlert, Hashtable options, boolean isPrimary)
	{
		SoftkeyBar buttons = new SoftkeyBar(new MenuEntry(Strings.get(slot, Strings.BUTTON_OK), new ActionTask(slot,
		        98)), null);

		String title = null;
		String text = null;
		SoftkeyBar alertButtons = null;

		int currentActive = AppController2.getActiveSlot();

		// While the active slot or the message slot is claimed, only types 8, 16 and 128 get through
		if (((!slotClaimed[currentActive] && !slotClaimed[slot]) || (type == 8
		        || type == 16 || type == 128)))
		{
			// The type 32 alert being replaced is kept on the queue, once.
			if (activeAlerts[slot] != null && activeAlerts[slot].getType() == 32
			        && (pendingQueues[slot] == null || !pendingQueues[slot].contains(activeAlerts[slot])))
				enqueue(slot, activeAlerts[slot]);

			activeAlerts[slot] = null;

			if (options != null)
			{
				text = (String) options.get("text");
				title = (String) options.get("title");

				alertButtons = (SoftkeyBar) options.get("cmdLine");
			}

			switch (type)
			{
				case 1:
					if (AppController2.getConnection(slot).isConnected())
					{
						activeAlerts[slot] = (ChatMessage) AppController2.getAccount(slot).getPendingPresenceRequest();
					}
					break;

				case 2:
					if (AppController2.getConnection(slot).isConnected())
					{
						activeAlerts[slot] = (ChatMessage) AppController2.getAccount(slot).getPendingAlert();
					}

					break;

				case 8:
					if (title == null)
						title = "Error";
					if (text == null)
						text = "ERROR";
					if (alertButtons == null)
						alertButtons = buttons;

					activeAlerts[slot] = new ChatMessage();
					activeAlerts[slot].setTitle(title);
					activeAlerts[slot].setText(text);
					activeAlerts[slot].setButtons(alertButtons);
					activeAlerts[slot].setType(8);
					break;

				case 16:
					if (title == null)
						title = "Error";
					if (text == null)
						text = "ERROR";
					if (alertButtons != null)
					{
						// rebuild the buttons so that each one also closes the alert
						MenuEntry first = null;
						MenuEntry second = null;

						if (alertButtons.getFirst() != null)
							first = new MenuEntry(alertButtons.getFirst().getLabel(), new ActionTask(slot,
							        98, alertButtons.getFirst().getAction()));
						if (alertButtons.getSecond() != null)
							second = new MenuEntry(alertButtons.getSecond().getLabel(), new ActionTask(slot,
							        98, alertButtons.getSecond().getAction()));

						alertButtons = new SoftkeyBar(first, second);
					}

					if (alertButtons == null)
						alertButtons = buttons;

					activeAlerts[slot] = new ChatMessage();
					activeAlerts[slot].setTitle(title);
					activeAlerts[slot].setText(text);
					activeAlerts[slot].setButtons(alertButtons);
					activeAlerts[slot].setType(16);
					break;

				// Both types are stored as type 32, so the queueing and persistence rules apply,
				// while presentAlert still receives the requested type and gives 128 its own
				// screen state.
				case 32:
				case 128:
					if (title == null)
						title = "Error";
					if (text == null)
						text = "ERROR";
					if (alertButtons == null)
						alertButtons = buttons;

					activeAlerts[slot] = new ChatMessage();
					activeAlerts[slot].setTitle(title);
					activeAlerts[slot].setText(text);
					activeAlerts[slot].setButtons(alertButtons);
					activeAlerts[slot].setType(32);
					activeAlerts[slot].setSlot(slot);

					// A persistent alert is also kept on the queue so it can come back after being
					// replaced; acknowledge removes it there.
					if (isPersistent(activeAlerts[slot]))
						enqueue(slot, activeAlerts[slot]);

					break;

				default:
					break;
			}

			if (activeAlerts[slot] != null)
			{
				activeAlerts[slot].setSlot(slot);
				activeAlerts[slot].setTimestamp(System.currentTimeMillis());

				if (useCurrentAlert)
				{
					if (canShow(activeAlerts[slot], type, isPrimary))
					{
						if (activeAlerts[slot].getType() == 2
						        || activeAlerts[slot].getType() == 1 || isPersistent(activeAlerts[slot]))
						{
							currentAlert = activeAlerts[slot];
						}

						preApproved = true;
						try
						{
							presentAlert(slot, type, false);
						}
						finally
						{
							preApproved = false;
						}
					}
				}
			}
		}
		else
		{
			// Otherwise a type 32 alert is queued for later
			if (type == 32)
			{
				if (options != null)
				{
					text = (String) options.get("text");
					title = (String) options.get("title");

					alertButtons = (SoftkeyBar) options.get("cmdLine");
				}

				ChatMessage m = new ChatMessage();

				if (title == null)
					title = "Error";
				if (text == null)
					text = "ERROR";
				if (alertButtons == null)
					alertButtons = buttons;

				m.setTitle(title);
				m.setText(text);
				m.setButtons(alertButtons);
				m.setType(32);
				m.setTimestamp(System.currentTimeMillis());
				m.setSlot(slot);
				enqueue(slot, m);
			}
		}
	}

	/**
	 * Requires the origin account to allow popups unless the type is 8, 16 or 128 or isPrimary is
	 * set. The alert then passes on its own slot; on another active slot it passes only if that
	 * slot accepts others' popups and the alert is type 1, type 2 or persistent. Example: a type 8
	 * alert from slot 1 while slot 0 is active gives false.
	 */
	private boolean canShow(ChatMessage m, int type, boolean isPrimary)
	{
		int activeSlot = AppController2.getInstance().getActiveSlot();
		int origin = m.getSlot();

		if ((AppController2.getInstance().getAccount(origin).canShowPopups())
		        || (type == 16)
		        || (type == 128 || type == 8 || isPrimary))
		{
			if (activeSlot == origin)
				return true;
			else if (acceptOthersPopups[activeSlot])
			{
				if (type == 1
				        || type == 2
				        || isPersistent(m))
					return true;

				return false;
			}
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Persistent means a type 32 alert whose title equals the PERSISTENT_TITLE string of its slot;
	 * null gives false.
	 */
	private static boolean isPersistent(ChatMessage m)
	{
		if (m != null)
		{
			if (m.getType() == 32
			        && Strings.get(m.getSlot(), Strings.PERSISTENT_TITLE).equals(m.getTitle()))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	private static void enqueue(int slot, ChatMessage alert)
	{
		if (pendingQueues[slot] == null)
			pendingQueues[slot] = new Vector();

		pendingQueues[slot].insertElementAt(alert, pendingQueues[slot].size());
	}

	private static ChatMessage dequeue(int slot)
	{
		ChatMessage m = null;

		if (pendingQueues[slot] != null && pendingQueues[slot].size() > 0)
		{
			m = (ChatMessage) pendingQueues[slot].lastElement();

			if (m != null)
				pendingQueues[slot].removeElementAt(pendingQueues[slot].size() - 1);
		}

		return m;
	}

	private ChatMessage peekQueue(int slot)
	{
		ChatMessage m = null;

		if (pendingQueues[slot] != null && pendingQueues[slot].size() > 0)
		{
			m = (ChatMessage) pendingQueues[slot].lastElement();

			if (!isPersistent(m))
				m = null;
		}

		return m;
	}

	/**
	 * Clears the current alert when it is the one acknowledged or when the slot has none. It also
	 * drops persistent alerts from their origin queue, hands requests back to their account, and
	 * releases the slot so show picks the next alert.
	 */
	public void acknowledge(int currentSlot)
	{
		UiAction.runAction(new MessageEvent(3));

		if ((activeAlerts[currentSlot] == null && currentAlert != null)
		        || (activeAlerts[currentSlot] != null && activeAlerts[currentSlot].equals(currentAlert)))
			currentAlert = null;

		// A persistent alert is also on its queue; it is removed there, not popped, since one shown
		// from its own queue top was already dequeued when it was selected.
		if (isPersistent(activeAlerts[currentSlot]) && pendingQueues[activeAlerts[currentSlot].getSlot()] != null)
			pendingQueues[activeAlerts[currentSlot].getSlot()].removeElement(activeAlerts[currentSlot]);

		// Non-persistent type 32 alerts and type 16 alerts are dropped here, so they never reach
		// the account removal below.
		if (activeAlerts[currentSlot] != null && ((activeAlerts[currentSlot].getType() == 32
		        && !isPersistent(activeAlerts[currentSlot])) || (activeAlerts[currentSlot].getType() == 16)))
		{
			slotClaimed[currentSlot] = false;
			activeAlerts[currentSlot] = null;
		}

		// Hand the acknowledged request back to its account
		if (activeAlerts[currentSlot] != null)
		{
			if (activeAlerts[currentSlot].getType() == 1)
				AppController2.getAccount(activeAlerts[currentSlot].getSlot()).removePresenceRequest(activeAlerts[currentSlot].getTitle());
			else
				AppController2.getAccount(activeAlerts[currentSlot].getSlot()).removeAlert(activeAlerts[currentSlot].getTitle(), activeAlerts[currentSlot].getId());
		}

		release(currentSlot);
		AppController2.getInstance().refresh();
	}

	public boolean isSlotReserved(int slot)
	{
		return slotClaimed[slot];
	}

	/**
	 * Empties the slot's queue and alert and clears the current alert whatever its slot, but
	 * leaves the slot's claimed flag set.
	 */
	public void reset(int slot)
	{
		if (pendingQueues != null && pendingQueues[slot] != null)
			pendingQueues[slot].removeAllElements();

		activeAlerts[slot] = null;
		currentAlert = null;
	}
}
