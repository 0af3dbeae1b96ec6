/*
 * Shows a carousel of contacts with checkboxes and, depending on mode, sends a typed message or
 * invites the checked contacts. Mode 0 broadcasts to the checked contacts, mode 1 invites them
 * using the ID attribute as recipient, and mode 2 lists the members of that recipient's
 * conversation and allows one choice. The constructor builds the widgets and fills items, then
 * sizes selected to match before the list, which gets this screen as its source, is refreshed.
 * Selection changes arrive through toggleItem, soft keys and keys end in onCommand, and onEnter
 * reacts once to a return from another screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageSendScreen extends BaseScreen implements Selectable, IndexPredicate, Callback
{
  /**
   * Two shared row widgets are reused for every row; updatePane loads a contact into one of them,
   * choosing selectedPane when its selection argument is true.
   */
  private ChatRow  selectedPane;
  private ChatRow  unselectedPane;
  private CarouselList     list;
  private Vector           items;
  /**
   * Parallel to items: selected[i] is the checkbox state of items.elementAt(i), so both must keep
   * the same length.
   */
  private boolean[]        selected;
  private int              maxSelect;
  /**
   * Must equal the number of true entries in selected, because getSelectedNames sizes its result
   * array from it.
   */
  private int              selectedCount;
  private T9TextBox       input;
  private MenuOption   backCommand;
  private MenuOption   actionCommand;
  /**
   * 0 is send message, 1 is invite, 2 is member message; it picks the title, whether a text input
   * exists, the item source and the soft keys.
   */
  private int              mode;
  /**
   * Set only in modes 1 and 2, from the "ID" attribute.
   */
  private String           recipient;
  /**
   * Makes onEnter replace the conversation state at most once.
   */
  private boolean          notified;

  public MessageSendScreen (int screenId, int max, int mode, Hashtable attributes)
  {
    super (screenId);
    this.mode = mode;
    this.maxSelect = max;
    this.notified = false;
    
    // Runs before the widgets exist because it reads only mode and screenId.
    this.initCommands();

    CarouselList list;
    TitleBar titleBar = null;

    /* Create the widgets. */
    this.selectedPane = new ChatRow (screenId, 2);
    this.unselectedPane = new ChatRow (screenId, 2);
    if (mode == 0)
    {
      titleBar = new TitleBar (screenId, Strings.get (screenId, Strings.SEND_MESSAGE_TITLE));
    }
    else
    {
      if (mode == 1)
      {
        titleBar = new TitleBar (screenId, Strings.get (screenId, Strings.INVITE));
      }
      else if (mode == 2)
      {
        titleBar = new TitleBar (screenId, Strings.get (screenId, Strings.MEMBER_MESSAGE_TITLE));
      }
    }
    if ((mode == 0) || (mode == 2))
    {
      // Falls back to 200 characters when the community setting is absent.
      int maxChars = ConfigurationManager.getInstance ().getCommunityInt (screenId, "maxCharactersPerOutgoingMessage", 200);

      this.input = new T9TextBox (screenId, maxChars, 0, 0);

      footerBar.setChildren (new Widget[] {input});
    }
    if ((mode == 1) || (mode == 2))
    {
      // In mode 0 attributes is never read, so it may be null there.
      this.recipient = (String) attributes.get ("ID");
    }
    headerBar.setChildren (new Widget[] { (headerEnabled) ? (new HeaderItem(screenId)) : null, titleBar});
    list = new CarouselList (this, new PageBackground (screenId, 1));
    list.setLayout (2);
    this.list = list;

    /* Initialize the data. */
    if ((mode == 0) || (mode == 1))
    {
      /* Get the full contact list. */
      this.items = CommunityController.getInstance ().getSession (screenId).filterContacts (
                        ConversationManager.getContactList (screenId));
      if (this.items == null)
      {
        this.items = new Vector ();
      }
      else
      {
        /* Remove the contacts that are already members of the session. */
        ChatSession controller = CommunityController.getInstance ().getSession (this.screenId);
        // The index only moves on when nothing was removed, since removeElementAt shifts later
        // contacts down; for [a, b, c] with a a member, b moves to index 0 and is checked next.
        for (int i = 0; i < items.size ();)
        {
          Contact2 handler = (Contact2) items.elementAt (i);
          String id = handler.getId ();
          if (controller.hasMember (id))
          {
            items.removeElementAt (i);
          }
          else
          {
            i++;
          }
        }
      }
    }
    else if (mode == 2)
    {
      /* Get the list of contacts from this conversation. */
     
      Contact2 handler;

      /* Get the Contact Entry. */
      Vector contacts = ConversationManager.getInstance ().getContactEntry (
                               recipient, this.screenId).getMembers ();
      this.items = new Vector ();
      int size = contacts.size ();
      for (int i = 0; i < size; i++)
      {
        ConversationManager.getInstance ();
        handler = (Contact2) ConversationManager.getOrCreateDomain
                       ((String) contacts.elementAt (i), this.screenId);
        // Each member row is shown with status 1, whatever status the looked-up contact held.
        handler.setStatus (1);
        items.addElement (handler);
      }
      items.trimToSize ();
    }
    // Done for every mode after items is final, so every item index has a checkbox slot, all
    // starting unchecked.
    this.selected = new boolean[items.size ()];
    this.selectedCount = 0;

    list.setStartIndex (0);

    /* Update the list's view of the data. */
    list.refresh ();

    // With no contacts the list is left out and a wrapped message takes its place, with focus on
    // the footer so typing still reaches the input.
    if (items.size () > 0)
    {
      FolderItem.setChildren (new Widget[] {headerBar, list, footerBar});
      list.setFocusedIndex (0);
      setFocus (list);
    }
    else
    {
      SelectableText text;

      text = new SelectableText (screenId);
      text.setText (Strings.get (screenId, Strings.NO_CONTACTS));
      text.setFont (StyleManager.fontMedium);
      text.setAlignment (0);
      text.setSize (0, 0);
      text.setWrapping (true);
      bodyBar.setChildren (new Widget[] {text});
      FolderItem.setChildren (new Widget[] {headerBar, bodyBar, footerBar});
      setFocus (footerBar);
    }
    FolderItem.layout ();
  }

  private void initCommands ()
  {
    this.backCommand = new MenuOption (Strings.get (screenId,
          Strings.BACK), new ItemCommand ("BACK"));
    // Modes 0 and 2 get SEND and an input-options menu; mode 1 gets INVITE with BACK.
    if ((mode == 0) ||
        (mode == 2))
    {
      this.actionCommand = new MenuOption (Strings.get (screenId,
            Strings.SEND), new ItemCommand ("SEND"));
    }
    else
    {
      if (mode == 1)
      {
        this.actionCommand = new MenuOption (Strings.get (screenId,
              Strings.INVITE), new ItemCommand ("INVITE"));
      }
    }
    if ((mode == 0) ||
        (mode == 2))
    {
      commands = new SoftKeys (new MenuOption (
                            Strings.get (screenId, Strings.INPUT_OPTIONS),
                            new ContactMenuTask (27, screenId)),
                       actionCommand);
      
    }
    else
    {
      commands = new SoftKeys (actionCommand, backCommand);
    }
  }

  public final Widget getSelectedPane ()
  {
    return this.selectedPane;
  }

  public final int getItemCount ()
  {
    return items.size ();
  }

  public final Widget getUnselectedPane ()
  {
    return unselectedPane;
  }

  /**
   * Returns false only when the limit blocks a new check, after showing an alert; otherwise it
   * stores the new state and updates the checkbox on selectedPane.
   */
  public final boolean toggleItem (int index)
  {
    boolean flag;
    /* Update the selection. */
    if (mode == 2)
    {
      if (selected[index])
      {
        this.selectedCount = 0;
        flag = false;
      }
      else
      {
        this.selectedCount = 1;
        flag = true;
        // A fresh array clears every other check, so mode 2 keeps one choice: checking row 5 after
        // row 3 leaves only row 5 set.
        this.selected = new boolean[items.size ()];
        setFocus (footerBar);
      }
    }
    else
    {
      if (selected[index])
      {
        this.selectedCount--;
        flag = false;
      }
      else
      {
        // With maxSelect 3 and three checked, a fourth check is refused and nothing changes.
        if (selectedCount < maxSelect)
        {
          this.selectedCount++;
          flag = true;
        }
        else
        {
          Hashtable attributes = new Hashtable ();
          attributes.put ("title", Strings.get (screenId, Strings.ALERT_TITLE));
          attributes.put ("text", Strings.get (screenId, Strings.MAX_SELECTION_REACHED));
          AlertManager.getInstance ().showAlertOptions (screenId, 16, true, attributes);
          return false;
        }
      }
    }
    selected[index] = flag;
    this.selectedPane.setChecked (flag);
    return true;
  }

  public final void updatePane (int index, boolean selection)
  {
    ChatRow pane;

    pane = (selection) ? this.selectedPane : this.unselectedPane;
    pane.setContact ((Contact2) items.elementAt (index), selection);
    // The checkbox comes from selected rather than from the selection argument, which only picks
    // the pane.
    pane.setChecked (selected[index]);
  }

  private String[] getSelectedNames ()
  {
     int    i, index, count;
    // Filled in list order; for checks at rows 1 and 4 the result holds those two IDs in that
    // order.
    String[] s = new String[selectedCount];
    for (i = 0, index = 0, count = items.size (); i < count; i++)
    {
      if (selected[i])
      {
        s[index++] = ((Contact2) items.elementAt (i)).getId ();
      }
    }
    return s;
  }

  public final void onCommand (Object command)
  {
    Hashtable attributes;

    attributes = new Hashtable ();
    if (command.equals ("BACK"))
    {
      Screen current = CommunityController.getInstance ()
                           .getActiveScreen (this.screenId);
      // Only mode 2 opened while the active screen is a CarouselControl goes back to the
      // individual chat with recipient; every other case finishes the state.
      if (this.mode != 2 || !(current instanceof CarouselControl))
      {
        ConversationManager.getInstance ().finishState (screenId);
      }
      else
      {
        /* Go back to the conversation this screen was opened from. */
        ConversationManager.getInstance ().openIndividualChat (
               this.recipient, this.screenId, 0);
      }
    }
    else if (command.equals ("SEND"))
    {
      /* Focus an empty input; deny the reply when no contact is selected. */
      if (input.isEmpty ())
      {
        setFocus (footerBar);
      }
      // A missing contact is reported with an alert; an empty body only returns, with focus
      // already moved to the input above.
      if (selectedCount == 0)
      {
        attributes.put ("title", Strings.get (screenId, Strings.ALERT_TITLE));
        attributes.put ("text", Strings.get (screenId, Strings.NO_CONTACT_SELECTED));
        AlertManager.getInstance ().showAlertWithData (screenId, 32, attributes);
        return;
      }

      /* Make sure the body is not blank, deny the reply. */
      else if (input.isEmpty ())
      {
        return;
      }

      /* Dispatch the content. */
      switch (mode)
      {
        case 0 :
          CommunityController.getInstance ().getSession (this.screenId)
             .sendBroadcast (this.getSelectedNames (), input.getText ());
          attributes.put ("title", Strings.get (screenId, Strings.ALERT_TITLE));
          attributes.put ("text", Strings.get (screenId, Strings.MESSAGE_SENT));
          AlertManager.getInstance ().showAlertWithData (screenId, 16,
             attributes);
          input.setText ("", true);
          // Rebuilds the soft keys after the input is cleared so the screen starts over for the
          // next message.
          this.initCommands ();
          break;
        case 2 :
          // Mode 2 uses the row the list reports as selected, not the selected array, and passes
          // that contact's handle with the typed text to renameContact.
          int index = list.getSelectedIndex ();
          Contact2 contact = (Contact2) items.elementAt (index);
          String id = contact.getHandle ();
          ConversationManager.getInstance ().renameContact (this.screenId,
                  this.recipient, id, input.getText ());
          break;
        default :
          break;
      }
    }
    else if (command.equals ("INVITE"))
    {
      if (this.selectedCount == 0)
      {
        attributes.put ("title", Strings.get (screenId, Strings.ALERT_TITLE));
        attributes.put ("text", Strings.get (screenId, Strings.NO_CONTACT_SELECTED));
        AlertManager.getInstance ().showAlertWithData (screenId, 32, attributes);
        return;
      }
      CommunityController.getInstance ().getSession (this.screenId)
         .createGroup (this.getSelectedNames (), this.recipient);
      attributes.put ("title", Strings.get (screenId, Strings.ALERT_TITLE));
      attributes.put ("text", Strings.get (screenId, Strings.INVITATION_SENT));
      AlertManager.getInstance ().showAlertWithData (screenId, 16, attributes);
      // After the invitation is sent, the screen leaves through the same path as the back key.
      this.onCommand ("BACK");
    }
    else if (command.equals ("EMOTICON_OK"))
    {
      // The selection is read while getCurrentScreen still returns the emoticon screen the cast
      // expects, before restoreMainScreen.
      String chars = ((EmoticonScreen) ScreenManager.getInstance ()
                                   .getCurrentScreen ()).getSelection ();
      ScreenManager.getInstance ().restoreMainScreen ();
      input.insert (chars);
    }
    else if (command.equals ("EMOTICON_CANCEL"))
    {
      ScreenManager.getInstance ().restoreMainScreen ();
    }
    else if (command == "QUICK_TEXT")
    {
      Hashtable attr = new Hashtable ();
      // Passes this screen under "convScreen" to screen 18; setText is the method here that
      // accepts text pushed in from outside.
      attr.put ("convScreen", this);
      CommunityController.getInstance ().openScreen (this.screenId, 18, attr);
      CommunityController.getInstance ().refresh ();
    }
  }

  public final boolean onKeyPressed (int key)
  {
    if ((mode == 0) || (mode == 2))
    {
      /* The fire key sends the message. */
      if (key == -5 && input.isFocused ())
      {
        this.onCommand ("SEND");
        return true;
      }

      /* Text keys go to the input. */
      if (KeyUtils.isTextKey (key))
      {
        setFocus (footerBar);
        return input.handleKey (key);
      }
    }
    return super.onKeyPressed (key);
  }

  /**
   * Offers the action command as an arrowed item only while it is not the current soft key;
   * otherwise returns null.
   */
  public final ArrowedItem getCommandDescriptor ()
  {
    if (this.commands.current != this.actionCommand)
    {
      return new ArrowedItem (actionCommand.getLabel (),
               actionCommand.getAction ());
    }
    return null;
  }

  public final void setText (String text)
  {
    input.insert (text);
  }

  public final void onEnter (Screen awaiting, boolean back, int result)
  {
    // Coming back with result 0 or 2 hands the conversation state to the active screen; notified
    // stops later returns from doing it again.
    if ( (back) && (result == 2 || result == 0)
        && (! notified))
    {
      ConversationManager.getInstance ().replaceState (this.screenId,
            (BaseScreen)CommunityController.getInstance ().getActiveScreen (this.screenId));
      notified = true;
    }
  }
}
