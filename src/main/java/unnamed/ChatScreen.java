/*
 * Shows a one-to-one chat with a single contact and handles the commands typed or chosen on it.
 * The header holds a contact view and the shared ConversationItem, `headerRight` is a scrollable
 * list of MessageItem bubbles, and the footer holds the text input, sometimes with a
 * last-message-time bar above it. Refreshes go through `requestRefresh`: it either marks a refresh
 * as pending or calls `onVisibilityChanged` at once, which pulls messages through `loadHistory`,
 * trims the list to `maxMessages` and fixes the scroll position. `onCommand` dispatches string
 * tokens, and `getCommands` rebuilds the option menu from the contact's current state each time it
 * is called.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Receives the string tokens of every ActionCommand built with `this` as listener, and those
 * tokens are routed in `onCommand`.
 */
public final class ChatScreen extends BaseListScreen implements CommandListener2 {
   private Contact2 contact;
   private Command2 sendCommand;
   private Command2 sendPictureCommand = null;
   private Command2 attachCommand;
   private Command2 quickTextCommand;
   private Command2 endCommand;
   private Command2 blockCommand;
   private Command2 blockAndDeleteCommand;
   private Command2 backCommand;
   private Action backItem;
   private Command2 addContactCommand;
   private Command2 textActivatedCommand;
   private Command2 emoticonCommand;
   private Command2 smileyCommand;
   private Command2 callCommand;
   private TextInputScreen messageInput;
   private ContactItem historyView;
   /**
    * Upper bound on bubbles kept in the list, read from community config `maxMsgsNumber` (default
    * 30); `onVisibilityChanged` drops the oldest beyond it.
    */
   private int maxMessages;
   /**
    * Set by `requestRefresh` when a refresh cannot run now; `onVisibilityChanged` reads and clears
    * it, so a deferred refresh runs once.
    */
   private boolean refreshPending = false;
   /**
    * Decided before new messages are loaded: true when the list was already at the bottom or could
    * not scroll, so new content should stay in view.
    */
   private boolean autoScroll;
   private TitleBar2 lastMessageItem;
   private boolean supportLastMessageTime = false;
   /**
    * Tracks whether `lastMessageItem` is currently in the footer, so `loadHistory` swaps the
    * footer children only when that state flips.
    */
   private boolean lastMessageShown = false;
   /**
    * Lets `onEnter` mark the contact as notified only on the first qualifying entry of this screen
    * instance.
    */
   private boolean firstShow;

   public ChatScreen(int screenId, Contact2 contact) {
      super(screenId);
      this.maxMessages = ConfigManager.getInstance().getCommunityInt(screenId, "maxMsgsNumber", 30);
      this.contact = contact;
      this.firstShow = true;
      this.sendCommand = new Command2(new ActionCommand("SEND", this), Strings.get(this.screenId, 52));
      // The picture command starts out present only when pictures are not restricted and
      // `enableSendIMPicture` is on; `getCommands` later replaces it based on
      // `ContactManager.canBlock`.
      if(!AppController.getInstance().getCommunityState(this.screenId).isPictureRestricted() && ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableSendIMPicture", false)) {
         this.sendPictureCommand = new Command2(new MenuCommand(24, this.screenId), Strings.get(this.screenId, 53), -1, 2);
      }

      this.textActivatedCommand = new Command2(new ActionCommand("TEXT_ACTIVATED", this), Strings.get(this.screenId, 177), -1, 2);
      this.emoticonCommand = new Command2(new ChatAction(this.screenId, 12), Strings.get(this.screenId, 21));
      this.smileyCommand = new Command2(new ChatAction(this.screenId, 73), Strings.get(this.screenId, 105));
      this.attachCommand = new Command2(new ChatAction(this.screenId, 55), Strings.get(this.screenId, 60));
      this.quickTextCommand = new Command2(new ActionCommand("QUICK_TEXT", this), Strings.get(this.screenId, 57));
      this.endCommand = new Command2(new ActionCommand("END", this), Strings.get(this.screenId, 7));
      // Back exists twice: as the right softkey Action and as a menu Command. `getCommands` adds
      // the menu form only when the right softkey is not `backItem`.
      this.backItem = new Action(Strings.get(this.screenId, 2), new ActionCommand("BACK"));
      this.backCommand = new Command2(new ActionCommand("BACK"), Strings.get(this.screenId, 2));
      AppController.getInstance();
      // An add-contact entry is offered only for someone not yet in the community contact data;
      // `getCommands` repeats this test so the entry disappears once the contact is added.
      if(!AppController.getCommunityData(this.screenId).hasContact(this.contact.getId())) {
         this.addContactCommand = new Command2(new ActionCommand("ADD_CONTACT", this), Strings.get(this.screenId, 27));
      } else {
         this.addContactCommand = null;
      }

      // The left softkey carries MenuCommand 9 and the right one is back; `getCommands` reads the
      // left command's target back as a MenuCommand.
      this.panel = new SoftkeyBar(new Action(Strings.get(screenId, 5), new MenuCommand(9, screenId)), this.backItem);
      this.initCommands();
      this.historyView = new ContactItem(screenId, 4);
      this.historyView.bindData(contact, true);
      ConversationItem.getInstance(screenId);
      // The shared ConversationItem is blocked while this chat is open; the BACK command and
      // `onExit` unblock it.
      if(!ConversationItem.isPlaceholder()) {
         ConversationItem.getInstance(screenId).setBlocked(true);
      }

      // The left header shows the contact view and the shared ConversationItem, which gets sort
      // key 1 and reports to this screen.
      super.headerLeft.setChildren(new Widget[]{this.historyView, ConversationItem.getInstance(screenId)});
      ConversationItem.getInstance(screenId).setSortKey(1L);
      ConversationItem.getInstance(screenId).setListener(this);
      super.headerRight.reset();
      // The message list starts empty with one text line of spacing between bubbles, and this
      // screen listens to it.
      super.headerRight.setSpacing(MessageItem.getLineHeight());
      super.headerRight.setChildren(new Widget[0]);
      super.headerRight.setListener(this);
      this.supportLastMessageTime = ConfigManager.getInstance().getCommunityBoolean(screenId, "supportLastMessageTime", false);
      // The last-message-time bar is built only when `supportLastMessageTime` is on; it is not
      // placed in the footer until `loadHistory` finds a time to show.
      if(this.supportLastMessageTime) {
         this.lastMessageItem = new TitleBar2(screenId, "");
         this.lastMessageItem.setFont(UiStyle.smallBoldFont);
         this.lastMessageItem.setShadowColor(UiStyle.softKeyShadow);
         this.lastMessageItem.setFallbackColor(UiStyle.softKeyColor);
         this.lastMessageItem.setOffset(1, 0);
         this.lastMessageItem.reload();
         this.lastMessageItem.setVisible(true);
         this.lastMessageItem.setFocused(false);
      }

      String displayName = "";
      if(contact != null) {
         displayName = contact.getDisplayName();
      }

      // The input's label is the contact's display name, or empty when no contact is given.
      // Outgoing text is capped by `maxCharactersPerOutgoingMessage`, default 200.
      this.messageInput = new MultiLineTextField(displayName, screenId, ConfigManager.getInstance().getCommunityInt(screenId, "maxCharactersPerOutgoingMessage", 200), 0, 0);
      super.footerBar.setChildren(new Widget[]{(Widget)this.messageInput});
      this.lastMessageShown = false;
      this.setFocusedItem(super.footerBar);
      this.rootGroup.layout();
      // Only marks a refresh as pending, so history is first loaded when `onVisibilityChanged`
      // later runs, for example from `onEnter`.
      this.requestRefresh(false);
   }

   /**
    * A null sender means the local user, and the bubble is then flagged outgoing. The name is the
    * sender's display name, or in layout mode 1 the own contact's name, or else string 45. A blank
    * name falls back to the contact id, and layout mode 1 appends string 265. Example: a null
    * sender with layout mode 0 gives name string 45 and outgoing true.
    */
   private MessageItem createMessage(Contact2 sender, long timeMillis, String text) {
      boolean outgoing = false;
      String name;
      if(sender != null) {
         name = sender.getDisplayName();
      } else {
         if(UiStyle.layoutMode == 1) {
            AppController.getInstance();
            name = AppController.getCommunityData(this.screenId).getOwnContact().getDisplayName();
         } else {
            name = Strings.get(this.screenId, 45);
         }

         outgoing = true;
      }

      if(StringUtil.isBlank(name)) {
         Contact2 source = sender;
         if(sender == null) {
            AppController.getInstance();
            source = AppController.getCommunityData(this.screenId).getOwnContact();
         }

         name = source.getId();
      }

      if(UiStyle.layoutMode == 1) {
         name = name + " " + Strings.get(this.screenId, 265);
      }

      return new MessageItem(this.screenId, name, outgoing, timeMillis, text, 1);
   }

   /**
    * Builds a text-only bubble of the given type; this class uses -2 for local notices and errors
    * and -1 for delivered-message entries from history.
    */
   private MessageItem createNotice(String text, int type) {
      return new MessageItem(this.screenId, text, type);
   }

   public final void onEnter(UserInterface previous, boolean shown, int reason) {
      // `&&` binds tighter than `||`, so this runs when the screen is shown with reason 0 or 1, or
      // whenever the previous display was a menu layer. With force false, `onVisibilityChanged`
      // only acts if a refresh is pending.
      if(shown && (reason == 0 || reason == 1) || previous instanceof AbstractMenuLayer) {
         this.onVisibilityChanged(false);
         ConversationItem.getInstance(this.screenId).refresh(false);
         ConversationItem.getInstance(this.screenId).updateUnreadIndicator();
      }

      // Hides this community's alert on entry. When subscribed, it marks the contact as notified
      // once, guarded by `firstShow`.
      if(shown && reason == 0 || reason == 2 && !MainCanvas.getInstance().isMenuActive() || reason == 3 || previous instanceof AbstractMenuLayer) {
         AlertManager.getInstance().hideAlert(this.screenId);
         AppController.getInstance();
         if(AppController.getCommunityState(this.screenId).isSubscribed() && this.firstShow) {
            AppController.getInstance();
            AppController.getCommunityState(this.screenId).setNotified(this.contact.getId(), true);
            this.firstShow = false;
         }
      }

   }

   private boolean isActive() {
      return MainCanvas.getInstance().getCurrentDisplay() == this;
   }

   public final void onVisibilityChanged(boolean force) {
      boolean pending = this.refreshPending;
      this.refreshPending = false;
      if(pending || force) {
         // Sampled before loading, because adding bubbles changes `isAtBottom`.
         this.autoScroll = super.headerRight.isAtBottom() || !super.headerRight.isScrollable();
         this.historyView.bindData(this.contact, true);
         this.rootGroup.layout();
         // A non-empty list gets only fresh messages appended. An empty one is rebuilt from the
         // whole history, and the view then always sticks to the bottom.
         if(super.headerRight.getChildren().length > 0) {
            this.loadHistory(true);
         } else {
            this.autoScroll = true;
            this.loadHistory(false);
         }

         // keep only the newest messages and shift the scroll offset by the height of the dropped ones
         Widget[] children = super.headerRight.getChildren();
         int count = children.length;
         boolean trimmed;
         if(count <= this.maxMessages) {
            trimmed = false;
         } else {
            // Example: with `maxMessages` 30 and 33 children of height 20, children 3–32 are kept
            // and the saved offset drops by 60, so the same bubbles stay on screen. The offset is
            // put back only when not auto-scrolling and the list can scroll.
            int scrollPosition = super.headerRight.getScrollPosition();
            Widget[] kept = new Widget[this.maxMessages];
            int target = 0;
            for(int i = count - this.maxMessages; i < count; i++) {
               kept[target] = children[i];
               target++;
            }

            for(int i = 0; i < count - this.maxMessages; i++) {
               scrollPosition -= children[i].getHeight();
            }

            super.headerRight.setChildren(kept);
            if(!this.autoScroll && super.headerRight.isScrollable()) {
               super.headerRight.setScrollPosition(scrollPosition);
            }

            trimmed = true;
         }

         // An explicit layout runs only on the untrimmed path, after `setChildren` was skipped.
         if(!trimmed) {
            super.headerRight.layout();
         }

         if(this.autoScroll) {
            // Scrolling to `Integer.MAX_VALUE` jumps to the end and can move the selection, so
            // when the list has focus its selected index is saved and put back.
            int selectedIndex = -1;
            if(this.getFocusedItem() == super.headerRight) {
               selectedIndex = super.headerRight.getSelectedIndex();
            }

            super.headerRight.setScrollPosition(Integer.MAX_VALUE);
            if(selectedIndex > -1) {
               super.headerRight.setSelectedIndex(selectedIndex);
            }
         }
      }
   }

   public final void onResume() {
      // Rebinds the contact, for example to pick up a new display name, but lays out and repaints
      // only when this screen is the current display.
      this.historyView.bindData(this.contact, true);
      if(this.isActive()) {
         this.rootGroup.layout();
         MainCanvas.getInstance().repaintCurrentDisplay();
      }

   }

   public final void onCommand(Object command) {
      if(command.equals("QUICK_TEXT")) {
         // The quick-text screen (18) gets this screen under `convScreen`, and the current alert
         // is claimed before the screen is swapped.
         Hashtable params = new Hashtable();
         params.put("convScreen", this);
         AlertManager.getInstance().tryClaim(this.screenId);
         AppController.getInstance().replaceScreen(this.screenId, 18, params);
         AppController.getInstance().showIfCurrent(this.screenId, 0);
      } else {
         String text;
         if(command.equals("EMOTICON_OK")) {
            // The popup's value must be read before `restoreMainScreen`, because after that the
            // current display is no longer the dialog.
            text = ((PopupDialog)MainCanvas.getInstance().getCurrentDisplay()).getValue();
            MainCanvas.getInstance().restoreMainScreen();
            this.messageInput.appendText(text);
         } else if(command.equals("EMOTICON_CANCEL")) {
            MainCanvas.getInstance().restoreMainScreen();
         } else if(command.equals("SEND")) {
            MainCanvas.getInstance().resetLayers();
            text = this.messageInput.getText();
            // Empty input sends nothing. In the first three cases the text is echoed as an
            // outgoing bubble with a -2 notice under it, the input is cleared, and a forced
            // refresh runs. Only the last case queues the text, and it adds no bubble here.
            if(!text.equals("")) {
               AppController.getInstance();
               if(AppController.getCommunityData(this.screenId).isDirectChat(this.contact.getId())) {
                  MessageItem message = this.createMessage((Contact2)null, System.currentTimeMillis(), text);
                  super.headerRight.addChild(message);
                  MessageItem notice = this.createNotice(Strings.get(this.screenId, 179), -2);
                  super.headerRight.addChild(notice);
                  this.messageInput.commitText("", true);
                  this.onVisibilityChanged(true);
               } else if(!ContactManager.canSend(this.contact, this.screenId)) {
                  MessageItem message = this.createMessage((Contact2)null, System.currentTimeMillis(), text);
                  super.headerRight.addChild(message);
                  MessageItem notice = this.createNotice(Strings.get(this.screenId, 180), -2);
                  super.headerRight.addChild(notice);
                  this.messageInput.commitText("", true);
                  this.onVisibilityChanged(true);
               } else if(!ContactManager.hasNetwork(this.screenId)) {
                  MessageItem message = this.createMessage((Contact2)null, System.currentTimeMillis(), text);
                  super.headerRight.addChild(message);
                  String noticeText = Strings.get(this.screenId, 178);
                  // Replaces only the first occurrence of character code 37 in string 178 with
                  // string 5. Example: with the marker at index 3, the result is characters 0–2,
                  // then string 5, then everything after index 3.
                  if(noticeText.indexOf(37) != -1) {
                     noticeText = noticeText.substring(0, noticeText.indexOf(37)) + Strings.get(this.screenId, 5, false) + noticeText.substring(noticeText.indexOf(37) + 1, noticeText.length());
                  }

                  MessageItem notice = this.createNotice(noticeText, -2);
                  super.headerRight.addChild(notice);
                  this.messageInput.commitText("", true);
                  this.onVisibilityChanged(true);
               } else {
                  this.messageInput.commitText("", true);
                  AppController.getInstance();
                  AppController.getCommunityData(this.screenId).queueMessage(this.contact.getId(), text);
               }
            }
         } else if(command.equals("EMOTICON_OK") || command.equals(ActionCommand.OK_TOKEN)) {
            text = ((PopupDialog)MainCanvas.getInstance().getCurrentDisplay()).getValue();
            MainCanvas.getInstance().restoreMainScreen();
            this.setInputText(text);
         } else if(command.equals("BACK")) {
            MainCanvas.getInstance().resetLayers();
            // Leaving the chat saves empty default input text and puts the contact into a group if
            // it has none. It then schedules a contact-list refresh and clears the
            // ConversationItem's hidden and blocked flags before switching to screen 5 and home.
            this.messageInput.commitTextDefault("");
            AppController.getInstance();
            if(AppController.getCommunityData(this.screenId).getGroup(this.contact.getId()) == null) {
               AppController.getInstance();
               AppController.getCommunityState(this.screenId).addToGroup(this.contact.getId());
            }

            ContactListScreen2.getInstance(this.screenId).scheduleRefresh(false);
            ConversationItem.getInstance(this.screenId).setHidden(false);
            ConversationItem.getInstance(this.screenId).setBlocked(false);
            AppController.getInstance().showScreen(this.screenId, 5);
            AppController.getInstance().returnToHome();
            AppController.getInstance().setReady(false);
         } else if(command.equals("END")) {
            // Ends the conversation through ContactManager and then reuses the whole BACK path.
            ContactManager.ensureLoaded();
            ContactManager.endConversation(this.screenId, this.contact);
            this.onCommand("BACK");
         } else {
            if(command.equals("BLOCK")) {
               // Runs ChatAction 7 (or 9 for BLOCK_N_DELETE) on this contact, then selects the
               // shared ConversationItem.
               UiAction.runAction(new ChatAction(this.screenId, 7, this.contact));
               ConversationItem.getInstance(this.screenId).select(true);
            } else if(command.equals("BLOCK_N_DELETE")) {
               UiAction.runAction(new ChatAction(this.screenId, 9, this.contact));
               ConversationItem.getInstance(this.screenId).select(true);
            } else if(command.equals("SENDPIC")) {
               try {
                  // The camera is opened and the alert slot claimed before capture starts; every
                  // path of this branch returns.
                  CameraController camera = CameraController.getInstance();
                  camera.open(this.screenId);
                  AlertManager.getInstance().tryClaim(this.screenId);
                  camera.startCapture();
                  return;
               } catch (Exception e) {
                  long elapsed = CameraController.getInstance().getElapsedTime();
                  if("CAMERA_USAGE_DELAY".equals(e.getMessage())) {
                     AlertManager.getInstance().clearAlert(this.screenId);
                     // The remaining wait is `CameraUsageDelay` (default 30000 ms) minus the
                     // elapsed time, shown in whole seconds followed by the part of template 33
                     // after character code 36. Example: elapsed 12000 gives remaining 18000,
                     // shown as 18.
                     long remaining = ConfigManager.getInstance().getInt("CameraUsageDelay", 30000) - elapsed;
                     Hashtable alert = new Hashtable();
                     String template = Strings.get(this.screenId, 33);
                     String waitText = (int)remaining / 1000 + template.substring(template.indexOf(36) + 1, template.length());
                     String alertText = Strings.get(this.screenId, 35) + ", " + waitText;
                     alert.put("title", Strings.get(this.screenId, 11));
                     alert.put("text", alertText);
                     AlertManager.getInstance().postAlertDefault(this.screenId, 32, alert);
                     return;
                  }

                  // Any other camera failure shows the generic alert with title 11 and text 35.
                  AlertManager.getInstance().clearAlert(this.screenId);
                  Hashtable alert = new Hashtable();
                  alert.put("title", Strings.get(this.screenId, 11));
                  alert.put("text", Strings.get(this.screenId, 35));
                  AlertManager.getInstance().postAlertDefault(this.screenId, 32, alert);
                  return;
               }
            } else {
               if(command.equals("ADD_CONTACT")) {
                  MainCanvas.getInstance().restoreMainScreen();
                  UiAction.runAction(new ChatAction(this.screenId, 17, this.contact));
                  return;
               }

               if(command.equals("TEXT_ACTIVATED")) {
                  // Assumes a valid selected MessageItem; `getCommands` offers this command only
                  // when the selected child is a MessageItem with non-null text.
                  Widget selected = super.headerRight.getChildren()[super.headerRight.getSelectedIndex()];
                  Hashtable params = new Hashtable();
                  params.put("text", ((MessageItem)selected).getText());
                  params.put("style", new Integer(1));
                  UiAction.runAction(new MenuCommand(26, params, this.screenId));
               }
            }
         }
      }

   }

   public final MenuLayer getCommands() {
      // Rebuilt on every call, so the entries reflect the current selection, contact membership,
      // config and input visibility.
      Command2 backEntry = null;
      Command2 menuEntry = null;
      int textSelected = 0;
      int selectedIndex = super.headerRight.getSelectedIndex();
      // The copy-text entry appears only when a real index is selected and that child is a
      // MessageItem with text.
      if(super.headerRight.getChildren().length > 0 && selectedIndex > -1) {
         Widget selected = super.headerRight.getChildren()[selectedIndex];
         if(selected != null && selected instanceof MessageItem && ((MessageItem)selected).getText() != null) {
            textSelected = 1;
         }
      }

      if(this.panel.getRightCommand() != this.backItem) {
         backEntry = this.backCommand;
      }

      AppController.getInstance();
      if(!AppController.getCommunityData(this.screenId).hasContact(this.contact.getId())) {
         this.addContactCommand = new Command2(new ActionCommand("ADD_CONTACT", this), Strings.get(this.screenId, 27));
      } else {
         this.addContactCommand = null;
      }

      AppController.getInstance();
      // A direct chat offers only block-and-delete, through ChatAction 8. Otherwise a contact not
      // in the list always gets a BLOCK entry. A listed contact gets an entry only with
      // `enableBlockToAllContacts`, and its token is BLOCK_N_DELETE when
      // `enableBlockWithoutDelete` is off and BLOCK when it is on.
      if(AppController.getCommunityData(this.screenId).isDirectChat(this.contact.getId())) {
         this.blockCommand = null;
         this.blockAndDeleteCommand = new Command2(new ChatAction(this.screenId, 8, this.contact), Strings.get(this.screenId, 10), 8);
      } else {
         this.blockAndDeleteCommand = null;
         if(!ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableBlockWithoutDelete", true)) {
            AppController.getInstance();
            if(!AppController.getCommunityData(this.screenId).hasContact(this.contact.getId())) {
               this.blockCommand = new Command2(new ActionCommand("BLOCK", this), Strings.get(this.screenId, 8));
            } else if(ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableBlockToAllContacts", false)) {
               this.blockCommand = new Command2(new ActionCommand("BLOCK_N_DELETE", this), Strings.get(this.screenId, 9));
            }
         } else {
            AppController.getInstance();
            if(!AppController.getCommunityData(this.screenId).hasContact(this.contact.getId())) {
               this.blockCommand = new Command2(new ActionCommand("BLOCK", this), Strings.get(this.screenId, 8));
            } else if(ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableBlockToAllContacts", false)) {
               this.blockCommand = new Command2(new ActionCommand("BLOCK", this), Strings.get(this.screenId, 8));
            }
         }
      }

      ContactManager.ensureLoaded();
      // The send-picture entry is kept only while `ContactManager.canBlock` returns true for this
      // contact.
      if(ContactManager.canBlock(this.screenId, this.contact)) {
         this.sendPictureCommand = new Command2(new MenuCommand(24, this.screenId), Strings.get(this.screenId, 53), -1, 2);
      } else {
         this.sendPictureCommand = null;
      }

      boolean callEnabled = ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableCallContact", false);
      String phoneNumber = this.contact.getPhoneNumber();
      // Calling is offered only when `enableCallContact` is on and the contact has a non-empty
      // phone number.
      if(callEnabled && phoneNumber != null && !phoneNumber.equals("")) {
         this.callCommand = new Command2(new ChatAction(this.screenId, 49, phoneNumber), Strings.get(this.screenId, 151));
      }

      MenuCommand menuCommand = (MenuCommand)this.panel.getLeftCommand().getTarget();
      // When the input is hidden, the left softkey's menu becomes active and its item is added to
      // this menu; otherwise that menu is switched off.
      if(((Widget)this.messageInput).isHidden()) {
         menuCommand.setActive(true);
         menuEntry = menuCommand.getItem();
      } else {
         menuCommand.setActive(false);
      }

      // Position in this array sets menu order; entries not chosen above are passed as null.
      Command2[] commands = new Command2[]{textSelected != 0?this.textActivatedCommand:null, this.sendCommand, null, menuEntry, this.sendPictureCommand, this.attachCommand, this.addContactCommand, this.quickTextCommand, this.blockCommand, this.blockAndDeleteCommand, this.callCommand, backEntry, this.endCommand, this.emoticonCommand, this.smileyCommand};
      return new MenuLayer(commands);
   }

   private boolean loadHistory(boolean onlyNew) {
      ContactManager.ensureLoaded();
      ConversationHistory history = ContactManager.getConversation(this.screenId, this.contact.getId());
      if(this.supportLastMessageTime) {
         String lastTime;
         // When a last incoming time exists, the bar shows string 184 with it. A change to the
         // footer's children changes the space left for the list, so the method lays out and calls
         // itself once. The flipped `lastMessageShown` stops a second round.
         if(history != null && (lastTime = StringUtil.prefix(history.getLastIncomingId(), 0)) != null) {
            this.lastMessageItem.setText(Strings.get(this.screenId, 184, lastTime));
            if(!this.lastMessageShown) {
               super.footerBar.setChildren(new Widget[]{this.lastMessageItem, (Widget)this.messageInput}, 1);
               this.lastMessageShown = true;
               if(this.getFocusedItem().equals(super.footerBar)) {
                  this.setFocusedItem(super.footerBar);
               }

               this.rootGroup.layout();
               // the footer changed, so load again with the new layout
               return this.loadHistory(onlyNew);
            }
         } else if(this.lastMessageShown) {
            super.footerBar.setChildren(new Widget[]{(Widget)this.messageInput});
            this.lastMessageShown = false;
            super.footerBar.layout();
            return this.loadHistory(onlyNew);
         }
      }

      if(history != null) {
         // A full reload clears the list and resets the read index, so every stored message is
         // replayed from the start.
         if(!onlyNew) {
            super.headerRight.setChildren(new Widget[0]);
            history.resetReadIndex();
         }

         Message2 message;
         // With `onlyNew`, messages that are not fresh are consumed without being shown.
         while((message = history.nextUnreadMessage()) != null) {
            if(onlyNew && !message.isFresh()) {
               continue;
            }

            MessageItem item;
            // Priority 16 marks an error whose body must parse as an int (otherwise `parseInt`
            // throws), shown as a -2 notice. Delivered entries become -1 notices. Read ones become
            // bubbles from the contact, and the rest become outgoing bubbles.
            if(message.getPriority() == 16) {
               int errorCode = Integer.parseInt(message.getBody());
               item = this.createNotice(ErrorCodes.describe(errorCode, this.screenId), -2);
            } else if(message.isDelivered()) {
               item = this.createNotice(message.getBody(), -1);
            } else if(message.isRead()) {
               item = this.createMessage(this.contact, message.getTimeMillis(), message.getBody());
            } else {
               item = this.createMessage((Contact2)null, message.getTimeMillis(), message.getBody());
            }

            super.headerRight.addChild(item);
         }

         ContactManager.ensureLoaded();
         AppController.getInstance();
         AppController.getCommunityData(this.screenId).getContact(history.takePendingText());
         AppController.getInstance();
         // Once displayed, the conversation is marked read and the shared ConversationItem is
         // selected; returns false only when there is no history at all.
         AppController.getCommunityData(this.screenId).markRead(this.contact.getId());
         ConversationItem.getInstance(this.screenId).select(true);
         return true;
      } else {
         return false;
      }
   }

   public final void addNotice(String text) {
      // The notice is added first; the refresh then runs now if this screen is current, or waits
      // as pending.
      MessageItem notice = this.createNotice(text, -2);
      super.headerRight.addChild(notice);
      this.requestRefresh(true);
      this.rootGroup.layout();
   }

   public final void requestRefresh(boolean immediate) {
      // A refresh runs immediately only when asked and this screen is showing; otherwise it waits
      // for the next `onVisibilityChanged` with a pending flag.
      if(immediate && this.isActive()) {
         this.onVisibilityChanged(true);
         MainCanvas.getInstance().repaintCurrentDisplay();
      } else {
         this.refreshPending = true;
      }

   }

   public final Contact2 getContact() {
      return this.contact;
   }

   public final void setInputText(String text) {
      this.messageInput.appendText(text);
   }

   public final boolean canSelect(int keyCode) {
      boolean canMove = false;
      // Text-entry keys always go to the input. Other keys go to the base class first, and then,
      // unless the overlay carousel is showing, -3 and -4 may switch the ConversationItem's tab.
      if(InputKeys.isTextInputKey(keyCode)) {
         return this.handleInput(keyCode);
      } else if(super.canSelect(keyCode)) {
         return true;
      } else if(!super.displayOverlayCarousel) {
         int tab = 0;
         if(keyCode == -3) {
            // Key -3 selects tab 2 only when the message list is empty, and -4 selects tab 1 only
            // when it has a selection; otherwise the key is reported as not handled.
            canMove = ConversationItem.getInstance(this.screenId).getMessageList().isEmpty();
            tab = 2;
         } else if(keyCode == -4) {
            canMove = ConversationItem.getInstance(this.screenId).getMessageList().hasSelection();
            tab = 1;
         }

         if(canMove) {
            ConversationItem.getInstance(this.screenId).getConversationModel().selectTab(tab);
            ConversationItem.getInstance(this.screenId).getMessageList().refreshView();
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final ImageStrip getFooter() {
      // The image strip is returned only while the overlay carousel is displayed; otherwise there
      // is no footer.
      return super.displayOverlayCarousel?ConversationItem.getInstance(this.screenId).getMessageList().getStrip():null;
   }

   public final void onExit(UserInterface next, boolean hidden) {
      // Work is done only when the screen is really hidden, and only then is the base `onExit`
      // called. The ConversationItem is unblocked and gets focus if any conversations are pending.
      if(hidden) {
         ConversationItem.getInstance(this.screenId).setBlocked(false);
         ContactManager.ensureLoaded();
         if(ContactManager.countPending(this.screenId) > 0) {
            ConversationItem.getInstance(this.screenId).setFocused(true);
         }

         super.onExit(next, hidden);
      }
   }

   public final boolean handleInput(int keyCode) {
      // Typing while browsing history brings the view back first: the ConversationItem is
      // unhidden, a refresh is forced, the list scrolls to the end and focus returns to the input
      // before the key is passed on.
      if(this.getFocusedItem() != super.footerBar) {
         if(ConversationItem.getInstance(this.screenId).isHidden()) {
            ConversationItem.getInstance(this.screenId).setHidden(false);
         }

         this.requestRefresh(true);
         super.headerRight.setScrollPosition(Integer.MAX_VALUE);
         this.setFocusedItem(super.footerBar);
      }

      return this.messageInput.canSelect(keyCode);
   }

   public final void onTick(long source, int direction) {
      // Ticks from source 1 reuse the key handling: direction 0 acts as key -3 and direction 1 as
      // key -4, before the base class sees the tick.
      if(source == 1L) {
         if(direction == 0) {
            this.canSelect(-3);
         } else if(direction == 1) {
            this.canSelect(-4);
         }
      }

      super.onTick(source, direction);
   }

   public final boolean canScroll() {
      return true;
   }
}
