/*
 * Builds one form screen whose content and actions depend on an integer mode. The constructor
 * picks soft keys, title, field label, field capacity and which widgets go into the header, body
 * or footer bars. onResult then maps the command strings raised by those soft keys and by the
 * domain selector onto calls into the session, conversation, billing, alert or navigation
 * managers. Mode values come from a static counter, so they follow declaration order. onEnter and
 * onLeave acquire, dismiss and release the community's alert slot for some modes. The join-room
 * mode keeps the screen it was entered from in a static field, so BACK can return there.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Displays a simple form with a text entry 
 * field, some static text and an "Ok" button.  
 * Generally used as a dialog to get a single string 
 * input from the user
 */
public final class EntryFormScreen extends BaseScreen implements Callback {
	
  /**
   * Static initialisers run in textual order, so MODE_SEND_MESSAGE is 0, MODE_STATUS_TEXT is 1,
   * and so on up to MODE_SEND_SMS at 12; inserting a constant in the middle shifts every later
   * value.
   */
  private static int modeCounter = 0;
  public static final int MODE_NONE = -1;
  public static final int MODE_SEND_MESSAGE = modeCounter++;
  public static final int MODE_STATUS_TEXT = modeCounter++;
  public static final int MODE_TEMPLATE_TEXT = modeCounter++;
  public static final int MODE_VERIFICATION = modeCounter++;
  public static final int MODE_JOIN_ROOM = modeCounter++;
  public static final int MODE_RENAME_CONTACT = modeCounter++;
  public static final int MODE_ADD_CONTACT = modeCounter++;
  public static final int MODE_SEND_TO = modeCounter++;
  public static final int MODE_PROFILE = modeCounter++;
  public static final int MODE_ADD_USER = modeCounter++;
  public static final int MODE_OUTGOING_MESSAGE = modeCounter++;
  public static final int MODE_EDIT_NICKNAME = modeCounter++;
  public static final int MODE_SEND_SMS = modeCounter++;

  private int mode;
  /**
   * Only set in verification mode, where it labels the right soft key that raises CANCEL.
   */
  private String prompt;
  /**
   * Comes from the community configuration, and stays null during pre-login. The last entry is
   * special: when it is selected, getDomainSuffix adds nothing and DOMAIN_CHANGED swaps the field
   * label.
   */
  private String[] domains;
  private ChoiceGroup domainSelector;

  /**
   * The main entry field. It stays null in verification mode when showVerification is false, in
   * join-room mode when the alias is not editable, and in outgoing-message and SMS modes; code
   * that reads it must keep to those modes.
   */
  private OptionItem inputField;
  /**
   * Created in MODE_NONE, ADD_USER, ADD_CONTACT and PROFILE; onResult reads it for ADD and for
   * profile SAVE.
   */
  private OptionItem firstNameField;
  /**
   * Created only in profile mode, and read only by profile SAVE.
   */
  private OptionItem lastNameField;

  /**
   * Used only in outgoing-message and SMS modes, where it is placed in the footer instead of the
   * body.
   */
  private TextInputBase messageField;
  /**
   * Non-null only in outgoing-message mode, where it shows the recipient in the header bar.
   */
  private ChatRow recipientView;
  private SelectableText headerLabel;
  private SelectableText domainLabel;
  private SelectableText roomKeyLabel;

  /**
   * SEND_TO, EDIT_NICKNAME and RENAME_CONTACT read this table without a null check, and so does
   * verification OK. JOIN_ROOM and PROFILE accept null.
   */
  private Hashtable params;
  /**
   * Index passed to setTemplate on SAVE in template mode; -1 when the caller gives none.
   */
  private int templateIndex = -1;
  /**
   * Holds "ID" from params for SEND_TO and EDIT_NICKNAME, and "roomKey" for JOIN_ROOM.
   */
  private String itemId = "";
  /**
   * Set from params for SEND_TO, EDIT_NICKNAME and RENAME_CONTACT, looked up by key for outgoing
   * messages, and replaced by the looked-up or created contact on SEND in send-message mode.
   */
  private Contact2 contact = null;
  /**
   * Destination passed to StringUtil.send; it is the contact's note for outgoing messages and
   * defaultText for SMS.
   */
  private String recipientAddress = "";
  /**
   * Decides whether verification mode shows an input field and whether OK sends its text or a
   * blank entry.
   */
  private boolean showVerification = false;
  private boolean firstTimeLogin = false;
  /**
   * Static, so it is shared by all instances. It is set in onEnter for join-room mode and cleared
   * when BACK uses it.
   */
  private static BaseScreen returnScreen;
  /**
   * Read from params "isAliasEditable" in join-room mode. It chooses between an editable alias
   * field and a read-only room-key label.
   */
  private boolean aliasEditable = false;

  public EntryFormScreen(int communityId, int mode) {
	// Passes null params, so this constructor suits only modes that do not read params.
	this(communityId, mode, "", -1, null);
  }
  
  public EntryFormScreen(int communityId, int mode, String defaultText) {
    this(communityId, mode, defaultText, -1, null);
  }
  
  public EntryFormScreen(int communityId, int mode, String defaultText, int templateIndex) {
    this(communityId, mode, defaultText, templateIndex, null);
  }

  public EntryFormScreen(int communityId, int mode, String defaultText,
		  	int templateIndex, Hashtable params) {
    super(communityId, null);

    this.params = params;

    // save the index of the template for MODE_TEMPLATE_TEXT
    this.templateIndex = templateIndex;

    this.mode = mode;

    // Both modes need params holding a String "ID" and a Contact2 "RECIPIENT".
    if(mode == EntryFormScreen.MODE_SEND_TO || 
        mode == EntryFormScreen.MODE_EDIT_NICKNAME) {
      this.itemId = (String) params.get("ID");
      this.contact = (Contact2) params.get("RECIPIENT");
    }

    // MODE_NONE and ADD_USER get a menu key and an ADD key. A second name field is created,
    // prefilled with defaultText and limited to usernameCapacity (64 when unset).
    if(mode == EntryFormScreen.MODE_NONE || mode == EntryFormScreen.MODE_ADD_USER) {
      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId, 
        		  Strings.MENU_LABEL), new ContactMenuTask(22, communityId)),
          new MenuOption(Strings.get(communityId, 
        		  Strings.ADD_LABEL), new ItemCommand("ADD")));

      int maxCharacters = ConfigurationManager.getInstance().getCommunityInt(communityId,
          "usernameCapacity", 64);

      firstNameField = new OptionItem(communityId,
          262144, maxCharacters,
          defaultText, Strings.get(communityId, Strings.USERNAME_HINT), "", 0);
    }
    else if(mode == EntryFormScreen.MODE_SEND_MESSAGE  ||
    		mode == EntryFormScreen.MODE_OUTGOING_MESSAGE  ||
    		mode == EntryFormScreen.MODE_SEND_SMS) {
      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId, 
        		  Strings.SEND_LABEL), new ItemCommand("SEND")),
          new MenuOption(Strings.get(communityId, 
        		  Strings.CANCEL_LABEL), new UserControllerAction(communityId, 99)));
    }
    else if(mode == EntryFormScreen.MODE_STATUS_TEXT) {
      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId, 
            		  Strings.SAVE_LABEL), new ItemCommand("SAVE")),
          new MenuOption(Strings.get(communityId, 
        		  Strings.CANCEL_LABEL), new UserControllerAction(communityId, 99)));
    }
    else if(mode == EntryFormScreen.MODE_TEMPLATE_TEXT) {
      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId, 
            		  Strings.SAVE_LABEL), new ItemCommand("SAVE")),
          new MenuOption(Strings.get(communityId, 
        		  Strings.CANCEL_LABEL), new UserControllerAction(communityId, 99)));
    }
    else if(mode == EntryFormScreen.MODE_VERIFICATION) {
      // During pre-login the general billing setting decides whether the verification field shows;
      // otherwise the community setting decides. Both default to hidden.
      if(BillingManager.isPreLoginActive()) {
        showVerification = ConfigurationManager.getInstance()
          .getBoolean("generalBillingShowVerificationScreen", false);
      } else {
        showVerification = ConfigurationManager.getInstance()
          .getCommunityBoolean(communityId,
        		  "billingShowVerificationScreen", false);
      }

      String OKString;

      // A communityId of -1 means no community, so community-independent default strings are used.
      if(communityId == -1) {
        prompt = Strings.get(Strings.PROMPT_DEFAULT);
        OKString = Strings.get(Strings.OK_DEFAULT);
      }
      else {
        prompt = Strings.get(communityId, Strings.PROMPT);
        OKString = Strings.get(communityId, Strings.OK_LABEL);
      }

      softKeys = new SoftKeys(
          new MenuOption(OKString, new ItemCommand("OK")),
          new MenuOption(prompt, new ItemCommand("CANCEL")));

      headerLabel = new SelectableText(communityId);
      headerLabel.setFont(StyleManager.captionFont);
      headerLabel.setWrapping(true);

      // In verification mode the header label shows defaultText as the message above the optional
      // code field.
      headerLabel.setText(defaultText);
    }
    else if(mode == EntryFormScreen.MODE_JOIN_ROOM) {
      // When params is given, "isAliasEditable" must hold a Boolean, because it is unboxed without
      // a null check.
      if (params != null) {
        this.itemId = (String) params.get("roomKey");
        this.aliasEditable = ((Boolean) params.get("isAliasEditable")).booleanValue(); 
      }

      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId, 
        		  Strings.JOIN_LABEL), new ItemCommand("JOIN")),
          new MenuOption(Strings.get(communityId, 
        		  Strings.CANCEL_LABEL), new ItemCommand("BACK")));

    }
    else if(mode == EntryFormScreen.MODE_EDIT_NICKNAME) {
    	softKeys = new SoftKeys(
    			new MenuOption(Strings.get(communityId,
    					Strings.OK_LABEL), new ItemCommand("OK")),
    					new MenuOption(Strings.get(communityId,
    			        		 Strings.CANCEL_LABEL), new UserControllerAction(communityId, 99)));
    }  
    else if(mode == EntryFormScreen.MODE_RENAME_CONTACT) {
      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId,
        		  Strings.RENAME_LABEL), new ItemCommand("RENAME")),
          new MenuOption(Strings.get(communityId, Strings.CANCEL_LABEL),
        		  new UserControllerAction(communityId, 99)));
    }
    else if(mode == EntryFormScreen.MODE_SEND_TO) {
      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId, Strings.SEND_LABEL), new ItemCommand("SEND")),
          new MenuOption(Strings.get(communityId, Strings.CANCEL_LABEL), 
        		  new UserControllerAction(communityId, 99)));
    }

    // ADD_CONTACT sets the same menu and ADD keys as MODE_NONE, but with a different menu task and
    // its own name field.
    if(mode == EntryFormScreen.MODE_ADD_CONTACT) {
      softKeys = new SoftKeys(
          new MenuOption(Strings.get(communityId, Strings.MENU_LABEL), new ContactMenuTask(21, communityId)),
                          new MenuOption(Strings.get(communityId, 
                        		  Strings.ADD_LABEL), new ItemCommand("ADD")));
      int maxCharacters = ConfigurationManager.getInstance().getCommunityInt(communityId,
                                        "usernameCapacity", 64);

      firstNameField = new OptionItem(communityId, 262144, maxCharacters,
                                              defaultText, Strings.get(communityId,
                                                      Strings.USERNAME_HINT), "", 0);
    }

	  String oldName = "";
  
	  // Profile mode. A true "firstTimeLogin" in params leaves only a SAVE key, so the user cannot
	  // cancel the first profile entry.
	  if(mode == EntryFormScreen.MODE_PROFILE) {
		  
	    // if we are in the edit mode, restore the first and last names
		  if (params != null) {
			  Boolean flag = (Boolean)params.get("firstTimeLogin");
			  if ((flag != null) && (flag.booleanValue()== true)) {
				  firstTimeLogin = true;
			  }
		  }
	      
	    if(firstTimeLogin == true) {
	      softKeys = new SoftKeys(
	          new MenuOption(Strings.get(communityId, 
	              Strings.SAVE_FIRST_TIME_LABEL), new ItemCommand("SAVE")),
	          null);
	    } else {
	      softKeys = new SoftKeys(
	          new MenuOption(Strings.get(communityId, 
	              Strings.SAVE_LABEL), new ItemCommand("SAVE")),
	          new MenuOption(Strings.get(communityId, 
	              Strings.CANCEL_LABEL), new ItemCommand("BACK", this)));
	    }

	    headerLabel = new SelectableText(communityId);
	    headerLabel.setFont(StyleManager.captionFont);
	    headerLabel.setWrapping(true);

	    headerLabel.setText(defaultText);

	    headerLabel.setFocusable(true);

	    // Without params both name fields start empty. With params, "properties" must be a Vector
	    // of at least six elements: indices 4 and 5 give the first and last name, and null becomes
	    // "". "displayName" becomes oldName, which later prefills the main field.
	    if(params == null) {
			  firstNameField = new OptionItem(communityId, 
			      262144, 
			      ConfigurationManager.getInstance().getCommunityInt(communityId,
			      "usernameCapacity", 64), "", Strings.get(communityId, Strings.FIRST_NAME_HINT), "", 0);
		  
			  lastNameField = new OptionItem(communityId, 
			      262144, 
			      ConfigurationManager.getInstance().getCommunityInt(communityId,
			      "usernameCapacity", 64), "", Strings.get(communityId, Strings.LAST_NAME_HINT), "", 0);
	    } else {
	        Vector v = (Vector)params.get("properties");
	        
	        oldName = (String)params.get("displayName");
	        
	        String pf = (String)v.elementAt(4);
	        if(pf == null) {
	          pf = "";
	        }

	        String pl = (String)v.elementAt(5);

	        if(pl == null) {
	          pl = "";
	        }

		    int maxCharacters = ConfigurationManager.getInstance()
		      .getCommunityInt(communityId, "usernameCapacity", 64);
		    
	        firstNameField = new OptionItem(communityId, 
	            262144, 
	            maxCharacters, 
	            pf, Strings.get(communityId, Strings.FIRST_NAME_HINT), "", 0);
	        
	        lastNameField = new OptionItem(communityId, 
	            262144, 
	            ConfigurationManager.getInstance().getCommunityInt(communityId,
	            "usernameCapacity", 64), pl, Strings.get(communityId, Strings.LAST_NAME_HINT), "", 0);
	    }
    }
    
    // Title
    String titleLabel = "";
    
    // When "modeAddMenu" is on, ADD_USER and MODE_NONE get separate menu titles; otherwise both
    // use the generic add title.
    if(mode == EntryFormScreen.MODE_NONE || mode == EntryFormScreen.MODE_ADD_USER) {
    	boolean tabAddMode=ConfigurationManager.getInstance().getCommunityBoolean(communityId, "modeAddMenu", false);

    	if (tabAddMode){
    		if (mode == EntryFormScreen.MODE_ADD_USER) {
    			titleLabel = Strings.get(communityId, Strings.ADD_USER_MENU);
    		} else {
    			titleLabel = Strings.get(communityId, Strings.ADD_CONTACT_MENU);
    		}
    	} else {
    		titleLabel = Strings.get(communityId, Strings.ADD_TITLE);
    	}
    }
    else if(mode == EntryFormScreen.MODE_ADD_CONTACT) {
      titleLabel = Strings.get(communityId, Strings.ADD_CONTACT_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_SEND_MESSAGE  ||
    		mode == EntryFormScreen.MODE_SEND_TO) {
      titleLabel = Strings.get(communityId,  Strings.SEND_TO_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_STATUS_TEXT) {
      titleLabel = Strings.get(communityId,  Strings.STATUS_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_TEMPLATE_TEXT) {
      titleLabel = Strings.get(communityId,  Strings.TEMPLATE_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_VERIFICATION) {
      // Uses the general title when there is no community or "isGeneralBillingTitle" is true (the
      // default); only an explicit false gives the community billing title.
      titleLabel = 
    	  (communityId == -1 || 
    	   ConfigurationManager.getInstance()
    	     .getCommunityBoolean(communityId, 
    	                  "isGeneralBillingTitle", true)) ? 
    		  Strings.get(Strings.GENERAL_TITLE) : 
    		  Strings.get(communityId, Strings.BILLING_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_JOIN_ROOM) {
      titleLabel = Strings.get(communityId, Strings.JOIN_ROOM_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_RENAME_CONTACT) {
      titleLabel = Strings.get(communityId, Strings.RENAME_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_PROFILE) {
      titleLabel = Strings.get(communityId, Strings.PROFILE_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_EDIT_NICKNAME) {
      titleLabel = Strings.get(communityId, Strings.EDIT_NICKNAME_TITLE);
    }
    else if(mode == EntryFormScreen.MODE_OUTGOING_MESSAGE) {
    	titleLabel = Strings.get(communityId,  Strings.OUTGOING_TITLE);
    	recipientView = new ChatRow(communityId, 4);
    	// defaultText is the key of an existing contact in the session here, and the contact's
    	// note becomes the send address.
    	ChatSession my = CommunityController.getNavigator().getSession(communityId);
    	contact = my.getContact(defaultText);
    	recipientView.setMessage(contact, false);
    	recipientAddress = contact.getNote();
    }
    else if(mode == EntryFormScreen.MODE_SEND_SMS) {
    	// In SMS mode defaultText is the recipient address itself, and it also appears as its own
    	// title bar.
    	recipientAddress = defaultText;
    	titleLabel = Strings.get(communityId,  Strings.OUTGOING_TITLE);
    }

    // The HeaderItem is left out only when the header is disabled outside pre-login, and the title
    // bar is left out during pre-login. SMS shows the address title instead of recipientView,
    // which is null in every mode except outgoing.
    if(mode == EntryFormScreen.MODE_SEND_SMS) {
    	headerBar.setChildren(new Widget[]{
    		(!headerEnabled && !BillingManager.isPreLoginActive()) ? null: new HeaderItem(communityId),
    		new TitleBar(communityId, defaultText),
    		BillingManager.isPreLoginActive() ? null : new TitleBar(communityId, titleLabel)
    	});
    } else {
	    headerBar.setChildren(new Widget[]{
		(!headerEnabled && !BillingManager.isPreLoginActive()) ? null: new HeaderItem(communityId),
	  	recipientView,
	  	BillingManager.isPreLoginActive() ? null : new TitleBar(communityId, titleLabel)
	    });
    }

    // Builds the label shown with the main field. intMode stays 0 except in the final fallback
    // branch (MODE_NONE, ADD_USER, SEND_MESSAGE, outgoing and SMS), where 262144 is also used as
    // the input-mode argument.
    String verifyPinText = "";
    int intMode = 0;

      if(mode == EntryFormScreen.MODE_STATUS_TEXT ||
              mode == EntryFormScreen.MODE_TEMPLATE_TEXT) {
        verifyPinText = "";
      }
      else if(mode == EntryFormScreen.MODE_VERIFICATION) {
        verifyPinText = "";
      }
      else if(mode == EntryFormScreen.MODE_JOIN_ROOM) {
    	  
        // An editable alias gets an alias label on the field. Otherwise a separate read-only
        // room-key label widget is built and shown above the user name.
        if (aliasEditable) {
          verifyPinText = Strings.get(communityId, Strings.ALIAS_LABEL) + ":";
        } else {
            verifyPinText = Strings.get(communityId, Strings.ROOM_KEY_LABEL) + ":";
            
            roomKeyLabel = new SelectableText(communityId);
            roomKeyLabel.setFont(StyleManager.statusFont);
            roomKeyLabel.setWrapping(true);
            roomKeyLabel.setPadding(0, 4, 0, 4);
            
            roomKeyLabel.setText(verifyPinText);
        }
      }
      else if(mode == EntryFormScreen.MODE_RENAME_CONTACT) {
        // RENAME_CONTACT needs params holding a Contact2 under "contact", and its name goes into
        // the label.
        Contact2 rename = (Contact2) params.get("contact");
        String shortName = rename.getName();

        verifyPinText = Strings.get(communityId, Strings.RENAME_PREFIX) + " " + shortName + ":";
      }
      else if(mode == EntryFormScreen.MODE_ADD_CONTACT) {
        verifyPinText = Strings.get(communityId, Strings.ADD_CONTACT_PREFIX) + ":";
      }
      else if(mode == EntryFormScreen.MODE_PROFILE) {
        verifyPinText = 
            Strings.get(communityId, Strings.PROFILE_LABEL);
      }
      else if(mode == EntryFormScreen.MODE_SEND_TO) {
          // The label is formatted with the short name of the contact taken from params
          // "RECIPIENT".
          verifyPinText = 
            Strings.get(communityId, 
                        Strings.SEND_TO_PREFIX, contact.getShortName());
      }
      else if(mode == EntryFormScreen.MODE_EDIT_NICKNAME) {
          verifyPinText = 
              Strings.get(communityId, Strings.EDIT_NICKNAME_LABEL);
      }
      else {
        verifyPinText = Strings.get(communityId, Strings.DEFAULT_LABEL) + ":";
        intMode = 262144;
      }

    String preEntry = "";
    int capacity;

    // Profile limits the display name and verification allows 4 characters with no prefill. Other
    // modes read a mode-specific capacity (template defaults to 90, the rest to 64), and the
    // prefill is defaultText, with null read as "".
    if(mode == EntryFormScreen.MODE_PROFILE) {
    	capacity = ConfigurationManager.getInstance().getCommunityInt(communityId, 
    			"displayNameCapacity", 64);
    }
    else if(mode == EntryFormScreen.MODE_VERIFICATION) {
    	  capacity = 4;
    	  preEntry = "";
    }
    else {
      if(mode == EntryFormScreen.MODE_TEMPLATE_TEXT) {
          capacity = ConfigurationManager.getInstance().getCommunityInt(communityId,
              "maxCharactersPerUserTemplate", 90);
      } 
      else if (mode == EntryFormScreen.MODE_JOIN_ROOM) {
    	// Join-room mode overwrites defaultText with the current user's name, so the caller's text
    	// is ignored. When the alias is not editable, that name is shown read-only in headerLabel
    	// and later sent as the join name.
    	defaultText = CommunityController.getNavigator().getSession(communityId).getCurrentUserName();

        if (!aliasEditable) {
        	
            this.headerLabel = new SelectableText(communityId);
            this.headerLabel.setFont(StyleManager.statusFont);
            this.headerLabel.setWrapping(true);
            this.headerLabel.setText(defaultText);
        }

        capacity = ConfigurationManager.getInstance().getCommunityInt(communityId,
                "usernameCapacity", 64);
      }
      else if(mode == EntryFormScreen.MODE_STATUS_TEXT) {
    		capacity = ConfigurationManager.getInstance().getCommunityInt(communityId,
                    "statusTextCapacity", 64);
      } else if(mode == EntryFormScreen.MODE_RENAME_CONTACT) {
    		capacity = ConfigurationManager.getInstance().getCommunityInt(communityId, 
                    "displayNameCapacity", 64);
      } else {
    		capacity = ConfigurationManager.getInstance().getCommunityInt(communityId,
                    "usernameCapacity", 64);
      }

      if(defaultText == null) {
        defaultText = "";
      }
      preEntry = defaultText;
    }

    // ADD_CONTACT passes KeyConstants.stateCount as the last argument, and ADD_USER passes "@"
    // where other modes pass "". Profile prefills oldName only when params were given.
    if(mode == EntryFormScreen.MODE_ADD_CONTACT) {
    	  inputField = new OptionItem(communityId,
                  524288, capacity, preEntry, verifyPinText, "", KeyConstants.stateCount);
    } else if (mode == EntryFormScreen.MODE_ADD_USER) {
    	  inputField = new OptionItem(communityId, 0, 
    	    		 ConfigurationManager.getInstance().getCommunityInt(communityId, 
    	                     "usernameCapacity", 64), preEntry, verifyPinText, "@", 0); 
    } else if(mode == EntryFormScreen.MODE_PROFILE) {
      if(params == null) {
        inputField = new OptionItem(communityId, 
                intMode,
                capacity,
                "",
                verifyPinText, Strings.get(communityId, Strings.PROFILE_LABEL), 0);
      } else {
        inputField = new OptionItem(communityId,
                intMode,
                capacity,
                oldName,
                verifyPinText, Strings.get(communityId, Strings.PROFILE_LABEL), 0);
      }
    } else if(mode == EntryFormScreen.MODE_SEND_TO) {
    	// SEND_TO always starts empty and is the only mode passing the extra true argument.
    	inputField = new OptionItem(communityId, 0, capacity, "", verifyPinText, "", 0, true);
    } else if(mode != EntryFormScreen.MODE_OUTGOING_MESSAGE &&
    		mode != EntryFormScreen.MODE_SEND_SMS) {
      if(mode == EntryFormScreen.MODE_EDIT_NICKNAME) {
    	inputField = new OptionItem(communityId, 0, capacity, "", verifyPinText, "", 0);
      } else if(mode == EntryFormScreen.MODE_VERIFICATION && !showVerification) {
    	// Verification without showVerification has no field, so only the header message appears
    	// and OK sends a blank code.
    	inputField = null;
      } else if(mode == EntryFormScreen.MODE_RENAME_CONTACT) {
    	contact = (Contact2) params.get("contact");
    	inputField = new OptionItem(communityId,
                    intMode, capacity, contact.getShortName(), verifyPinText, "", 0);
      } else if(mode == EntryFormScreen.MODE_JOIN_ROOM) {
    	if(aliasEditable) {
    	  inputField = new OptionItem(communityId,
                    intMode, capacity, preEntry, verifyPinText, "", 0);
    	} else {
    	  inputField = null;
    	}
      } else {
    	inputField = new OptionItem(communityId,
                    intMode, capacity, preEntry, verifyPinText, "", 0);
      }
    } else {
    	// Outgoing and SMS modes use a T9 text box limited by "maxCharactersPerOutgoingMessage"
    	// (200 when unset) instead of inputField.
    	messageField = new T9TextBox(communityId, 
    			ConfigurationManager.getInstance().getCommunityInt(communityId,
    					"maxCharactersPerOutgoingMessage", 200),
    					0, 0);
    }

    // Only set when a field exists, since several modes leave inputField null.
    if(inputField != null) {
      inputField.setWidth(10);
    }

    boolean newNickSupported = false;

  // Outside pre-login, reads the new-nick option and the community domain list. During pre-login
  // both stay off, so no domain selector is built.
  if(BillingManager.isPreLoginActive() == false) {
      newNickSupported =  (ConfigurationManager.getInstance()).getCommunityBoolean(communityId, "supportedAddContactNewNick", false);

    domains = CommunityController.getNavigator().getConfig(communityId).getDomains();
  }
  else {
    domains = null;
  }

    // These modes show a single column of widgets. Verification may pass a null inputField, and a
    // fixed join room shows the room-key label and the user name instead of a field.
    if(mode == EntryFormScreen.MODE_JOIN_ROOM
          || mode == EntryFormScreen.MODE_VERIFICATION
          || mode == EntryFormScreen.MODE_TEMPLATE_TEXT
          || mode == EntryFormScreen.MODE_STATUS_TEXT
          || mode == EntryFormScreen.MODE_RENAME_CONTACT
          || mode == EntryFormScreen.MODE_EDIT_NICKNAME) {
      if(mode == EntryFormScreen.MODE_VERIFICATION) {
    	  bodyBar.setChildren(new Widget[] { headerLabel,inputField});
      } else if(mode == EntryFormScreen.MODE_JOIN_ROOM && !aliasEditable) { 
    	  bodyBar.setChildren(new Widget[] { roomKeyLabel,headerLabel});
      } else {
    	  bodyBar.setChildren(new Widget[] { inputField});
      }
    }
    else if(domains != null && mode != EntryFormScreen.MODE_PROFILE
    		&& mode != EntryFormScreen.MODE_OUTGOING_MESSAGE
    		&& mode != EntryFormScreen.MODE_SEND_SMS) {
      // The selector style is a global setting, not a per-community one; its DOMAIN_CHANGED
      // command is handled at the top of onResult.
      int displayStyle = ConfigurationManager.getInstance().getInt("SignInDomainSelectionType", 0);

      domainSelector = new ChoiceGroup(communityId, new ItemCommand("DOMAIN_CHANGED"), displayStyle, domains, 0, "", false);
      domainSelector.setPadding(0, -4, 0, 0);
      domainLabel = new SelectableText(communityId);
      domainLabel.setFont(StyleManager.statusFont);
      domainLabel.setWrapping(true);
      domainLabel.setTextColor(StyleManager.getColor(communityId, 1));
      domainLabel.setPadding(0, 4, 4, 4);

      final String OTHER_HELP = Strings.get(communityId, Strings.DOMAIN_LABEL);

      domainLabel.setText(OTHER_HELP);

      if((mode == EntryFormScreen.MODE_NONE
              || mode == EntryFormScreen.MODE_ADD_USER
              || mode == EntryFormScreen.MODE_ADD_CONTACT) && newNickSupported) {
          if(mode == EntryFormScreen.MODE_ADD_CONTACT) {
        	bodyBar.setChildren(new Widget[] {inputField,firstNameField});
        }
        else {
            bodyBar.setChildren(new Widget[] {domainLabel,domainSelector,inputField,firstNameField});
        }
      }
      else {
          if(mode == EntryFormScreen.MODE_ADD_CONTACT) {
        	bodyBar.setChildren(new Widget[] {inputField});
          }
          else {
            bodyBar.setChildren(new Widget[] {domainLabel,domainSelector,inputField});
          }
      }
    }
    else if((mode == EntryFormScreen.MODE_NONE
          || mode == EntryFormScreen.MODE_ADD_CONTACT) &&
          newNickSupported) {
        	  bodyBar.setChildren(new Widget[] {inputField,firstNameField});
      }
      else {
    	  if(mode == EntryFormScreen.MODE_ADD_USER) {
        	  bodyBar.setChildren(new Widget[] {inputField,firstNameField,lastNameField,this.headerLabel});
    	  }
    	  else if (mode == EntryFormScreen.MODE_PROFILE) {
    		  bodyBar.setChildren(new Widget[] {headerLabel,inputField,firstNameField,lastNameField});
    		  // Profile puts the header first but moves focus to the display-name field, so
    		  // editing starts there.
    		  int fieldPosition = bodyBar.indexOfChild(inputField);
    		  bodyBar.focusChild(fieldPosition);
    	  }
          else if (mode != EntryFormScreen.MODE_OUTGOING_MESSAGE &&
        		  mode != EntryFormScreen.MODE_SEND_SMS) {
    		  bodyBar.setChildren(new Widget[] {inputField});
          }
          else {
        	  // Outgoing and SMS modes put the message box in the footer, so the body holds only
        	  // the background.
        	  footerBar.setChildren(new Widget[] {messageField});        	  
    	  }
      }

    // The background is appended after every mode's children, then the body is installed and the
    // root repainted.
    bodyBar.addChild(new PageBackground(communityId, 3));
    setBody(bodyBar);
    rootPanel.refresh();
  }
  
  /**
   * Handles the command strings from soft keys and the domain selector. Most branches return
   * early, and a command that does not match the current mode does nothing.
   */
  public final void onResult(Object obj) {

    // Selecting the last domain entry calls setText with the "domain changed" label; any other
    // entry restores the default label. Both paths repaint and return without further checks.
    if(obj.equals("DOMAIN_CHANGED")) {
      if(domainSelector.getSelectedIndex() == domains.length-1) {
        inputField.setText(Strings.get(communityId, Strings.DOMAIN_CHANGED_LABEL) + ":");
        inputField.refresh();
        bodyBar.refresh();
      } else {
        inputField.setText(Strings.get(communityId, Strings.DEFAULT_LABEL) + ":");
        inputField.refresh();
        bodyBar.refresh();
      }
      return;
    }

  // For the four add and send modes, every command except CANCEL first checks the configuration
  // for the input plus the domain suffix. When containsUser is false, an error alert is shown and
  // nothing else happens.
  if((mode == EntryFormScreen.MODE_NONE ||
          mode == EntryFormScreen.MODE_ADD_CONTACT ||
          mode == EntryFormScreen.MODE_ADD_USER ||
          mode == EntryFormScreen.MODE_SEND_MESSAGE)
    && (!obj.equals("CANCEL"))) {
    
    if(!CommunityController.getNavigator().getConfig(communityId).containsUser(inputField.getText() + getDomainSuffix())) {
		  // build an alert messagebox
		  Hashtable params = new Hashtable();
		  
		  int msc = CommunityController.getNavigator().getSession(communityId).getErrorState(-1);
		  
		  
		  params.put("title", Strings.get(communityId, Strings.ERROR_TITLE));
		  
		  String tempVar = Strings.get(communityId, Strings.ERROR_TEXT);
		  		  
		  // Only error states above 99 are shown; a state of 404, for example, appends "\n(code:
		  // 404)" to the error text.
		  if (msc > 99) {
			  tempVar += "\n(code: " + msc + ")";
		  }

		  params.put("text", tempVar);
		  params.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.get(communityId, Strings.OK_LABEL), new UserControllerAction(communityId, 98))));

		  AlertManager.getInstance().showAlertWithData(communityId, 16, params);
		  
		  return;
	  }
  }


    if(mode == EntryFormScreen.MODE_NONE 
    		|| mode == EntryFormScreen.MODE_ADD_CONTACT || mode == EntryFormScreen.MODE_ADD_USER) {

      // The domain suffix is appended only for non-empty input in MODE_NONE and ADD_USER, and
      // never in ADD_CONTACT. A short name is set only when the first-name field exists and is
      // non-empty. MODE_NONE and ADD_USER then dispatch action 17, and ADD_CONTACT dispatches
      // action 28.
      if(obj.equals("ADD")) {
      	Contact2 c = new Contact2();
        String s = inputField.getText(); 
        if(!"".equals(s) && (mode == EntryFormScreen.MODE_NONE || mode == EntryFormScreen.MODE_ADD_USER)) {
          s += getDomainSuffix();
        }
        c.setName(s);
        if (!(firstNameField == null || "".equals(firstNameField.getText()))) 
        	c.setShortName(firstNameField.getText());
     
        if(mode == EntryFormScreen.MODE_NONE || mode == EntryFormScreen.MODE_ADD_USER) {
        	AsyncAction.dispatchAction(new UserControllerAction(communityId, 17, c));
        } else if(mode == EntryFormScreen.MODE_ADD_CONTACT) {
        	AsyncAction.dispatchAction(new UserControllerAction(communityId, 28, c));
        }
      }
      else if(obj.equals("CANCEL")) {
        // Shows screen 4 with a cancel message and no soft keys, then deletes the contact keyed by
        // the session key. A false result from deleteContact sends the user back to the main
        // screen.
        Hashtable newScreenParams = new Hashtable();

        newScreenParams.put("messageText", Strings.get(communityId, Strings.CANCEL_MESSAGE_TEXT));
        newScreenParams.put("progressMode", new Integer(0));
        newScreenParams.put("commandLine", new SoftKeys(null, null));

        CommunityController.getNavigator().showScreenWithParams(communityId, 4,
                         newScreenParams);

        CommunityController.getNavigator().refresh();

        ChatSession cc = CommunityController.getNavigator().getSession(communityId);
        boolean cancel = cc.deleteContact(CommunityController.getNavigator().getConfig(communityId).getSessionKey(), true);

        if(!cancel) {
          ScreenManager.getInstance().restoreMainScreen();
        }

        return;
      }
    }
    else if(mode == EntryFormScreen.MODE_SEND_MESSAGE) {
      if(obj.equals("SEND")) {
        // Get the absolute address for the contact
        final String address = inputField.getText() + 
                    getDomainSuffix();
        
          ConversationManager cm = ConversationManager.getInstance();
          contact = cm.getOrCreateDomain(address, communityId);

          // A blank recipient shows an error and stops. A typed key that matches an existing one
          // shows an invalid-contact alert instead of opening a chat.
          boolean invalid = StringUtil.isBlank(inputField.getText());

          if(invalid == true) {
        	  // build an alert messagebox
        	  Hashtable params = new Hashtable();
        	  
        	  params.put("title", Strings.get(communityId, Strings.ERROR_TITLE));
        	  params.put("text", Strings.get(communityId, Strings.EMPTY_RECIPIENT_ERROR));

        	  params.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.get(communityId, Strings.OK_LABEL), new UserControllerAction(communityId, 98))));

        	  AlertManager.getInstance().showAlertWithData(communityId, 16, params);
        	  
        	  return;
          }

          if(!CommunityController.getNavigator().getSession(communityId).hasMatchingKey(inputField.getText())) {
            ConversationManager.getInstance().openChat(contact, communityId);
            return;
          }
          else {
        	  // Build an alert messagebox!
        	  Hashtable params = new Hashtable();
        	  
        	  params.put("title", Strings.get(communityId, Strings.ERROR_TITLE));
        	  params.put("text", Strings.get(communityId, Strings.INVALID_CONTACT_ERROR));

        	  params.put("cmdLine",
        			  new SoftKeys(null, 
        			  new MenuOption(Strings.get(communityId, Strings.OK_LABEL), 
        	  new UserControllerAction(communityId, 98))));

        	  AlertManager.getInstance().showAlertWithData(communityId, 16, params);
          }
      }
    }
	  else if(mode == EntryFormScreen.MODE_OUTGOING_MESSAGE || mode == EntryFormScreen.MODE_SEND_SMS) {
      if(obj.equals("SEND")) {
				// Sends the message box text to recipientAddress, sets the screen transition step
				// to 3, then dispatches action 99, the same action the cancel keys use.
				StringUtil.send(recipientAddress, messageField.getText());
				ScreenManager.getInstance().transitionStep = 3;
				AsyncAction.dispatchAction(new UserControllerAction(communityId, 99));
				return;
        }
	  } else if(mode == EntryFormScreen.MODE_STATUS_TEXT) {
      if(obj.equals("SAVE")) {
    	// Stores the typed status under the current contact's type, then closes this screen.
    	CommunityController.getNavigator().getSession(communityId).updateContact(CommunityController.getNavigator().getSession(communityId).getCurrentContact().getType(),
    			inputField.getText());
    	CommunityController.getNavigator().closeScreen(communityId);
    	CommunityController.getNavigator().refresh();
        return;
      }
    }
    else if(mode == EntryFormScreen.MODE_TEMPLATE_TEXT) {
      if(obj.equals("SAVE")) {
        DebugScreen.logValue("SAVING TEMPLATE TEXT", 2);
        String result = inputField.getText();

        // if the entered template is empty
        // revert to the default template
        if(result.equals("")) {
          result = Strings.get(Strings.DEFAULT_TEMPLATE);
        }

        CommunityController.getNavigator().getConfig(communityId).setTemplate(templateIndex,
                result);

        CommunityController.getNavigator().getConfig(communityId).saveTemplates();

        CommunityController.getNavigator().closeScreen(communityId);
    	CommunityController.getNavigator().refresh();
        return;
      }
    }

    else if(mode == EntryFormScreen.MODE_VERIFICATION) {
  	  
      if(obj.equals("OK")) {
    	  
          // The billing message is always a three-element Vector: the original message's key, the
          // selected option, and either the typed code or "" when the field is hidden.
          // Verification therefore needs params holding "message" and "selectedOption".
          TextMessage2 origMessage = 
                  (TextMessage2)params.get("message");

          String selectedOption = (String)params.get("selectedOption");

          Vector tm = new Vector();
          tm.addElement(origMessage.getKey3());
          tm.addElement(selectedOption);

          
          if(showVerification) {
            tm.addElement(inputField.getText());
          }
          else {
            tm.addElement(""); // add a blank entry
          }

          BillingManager.getInstance(communityId).sendBillingMessage(tm);
          return;
      }
      else if(obj.equals("CANCEL")) {
		// CANCEL ends the billing flow through finishBilling(false) for both the no-community and
		// the community case.
		if (communityId == -1) {
			BillingManager.getInstance(communityId).finishBilling(false);
		} else {
			BillingManager.getInstance(communityId).finishBilling(false);
        }
      }
    }
    else if(mode == EntryFormScreen.MODE_RENAME_CONTACT) {
      if(obj.equals("RENAME")) {

        Contact2 renameContact = (Contact2) params.get("contact");

        String origName = renameContact.getName();
        String newName = inputField.getText();

        // An empty or null new name writes the error title and text into the caller's params table
        // and shows it as an alert. Otherwise the old and new names go to approveContact and the
        // screen closes.
        if (newName == null || newName.equals("")) {
        	
        	params.put("title", Strings.get(communityId, Strings.ERROR_TITLE));
        	params.put("text", Strings.get(communityId, Strings.EMPTY_NAME_ERROR));
            
        	AlertManager.getInstance().showAlertOptions(communityId, 16, true, params);
            
        	return;       

        } else {
        	CommunityController.getNavigator().getSession(communityId).approveContact(origName, newName);
        	CommunityController.getNavigator().closeScreen(communityId);
        	CommunityController.getNavigator().refresh();
        }
      }
    }
    else if(mode == EntryFormScreen.MODE_JOIN_ROOM) {
      if(obj.equals("JOIN")) {

        String name = null;
        
        // An editable alias is read from the field and passed to dropUser before joining. A fixed
        // alias uses the current user name shown in headerLabel.
        if (inputField != null) {
            name = inputField.getText();
            
            CommunityController.getNavigator().getSession(communityId).dropUser(name);
          } else {
        	  name = this.headerLabel.getText();
          }

        ConversationManager.getInstance().joinRoom(communityId, itemId, name);
        return;
      } else if (obj.equals("BACK")) {
          // A stored return screen is used once and cleared before navigating, so a later BACK
          // falls through to action 99.
          if (returnScreen != null) {
              BaseScreen returnScr = returnScreen;
              returnScreen = null;
              CommunityController.getNavigator().setScreen(communityId, returnScr);
              CommunityController.getNavigator().refresh();
              return;
          }

          AsyncAction.dispatchAction(new UserControllerAction(communityId, 99));
          return;
      }
    }
	  else if(mode == EntryFormScreen.MODE_PROFILE) {
	    if(obj.equals("SAVE")) {
	      // The main field holds the display name and is sent together with the first and last
	      // names, keyed by the current contact's name. If the current screen is a chat view,
	      // confirm dialog or sign-in screen, screen 5 is pushed; otherwise this screen closes.
	      // Tab 0 is then selected.
	      String pin = inputField.getText();

	      if(pin != null) {
	        // all is well -- save the values
	        Hashtable entry = new Hashtable();
	 
	        entry.put("first name", firstNameField.getText());
	        entry.put("last name", lastNameField.getText());
	        entry.put("key", CommunityController.getNavigator().getSession(communityId).getCurrentContact().getName());

	        CommunityController.getNavigator().getSession(communityId).sendRequest(entry, pin);
	        if(CommunityController.getNavigator().getCurrentScreen(communityId) instanceof ChatView ||
	        		CommunityController.getNavigator().getCurrentScreen(communityId) instanceof ConfirmDialog ||
	            CommunityController.getNavigator().getCurrentScreen(communityId) instanceof SignInScreen) {
	        	CommunityController.getNavigator().pushScreen(communityId, 5);
	          }
	        else {
	        	CommunityController.getNavigator().closeScreen(communityId);
	        }
	        
	        CommunityController.getNavigator().selectTab(communityId, 0);
	      }
	      return;
	    } else if(obj.equals("BACK")) {
	      // Profile BACK opens screen 5 from a chat view or confirm dialog; from anywhere else it
	      // dispatches action 99.
	      if(CommunityController.getNavigator().getCurrentScreen(communityId) instanceof ChatView ||
	    		  CommunityController.getNavigator().getCurrentScreen(communityId) instanceof ConfirmDialog) {
	        AsyncAction.dispatchAction(new ScreenTask(communityId, 5));
	        }
	      else {
	        AsyncAction.dispatchAction(new UserControllerAction(communityId, 99));
	      }
	      return;
	    }
	  }
	  else if(mode == EntryFormScreen.MODE_SEND_TO) {
	      if(obj.equals("SEND")) {
	        // Renames the contact identified by itemId from its current short name to the typed
	        // name.
	        final String name = inputField.getText();
	        ConversationManager.getInstance().renameContact(communityId, itemId, contact.getShortName(), 
	                              name);
	        return;
	      }
	    }
	  else if(mode == EntryFormScreen.MODE_EDIT_NICKNAME) {
		  if(obj.equals("OK")) {
			  // Moves the contact identified by itemId to the new nickname, deactivates the
			  // community's conversation item, then shows screen 5.
			  String newNickName = inputField.getText();
			  ChatSession session = CommunityController.getNavigator().getSession(communityId);
			  session.moveContact(itemId, contact.getName(), newNickName);
			  
			  ConversationItem.getInstance(communityId).activate(false);
			  AsyncAction.dispatchAction(new ScreenTask(communityId, 5));
		  }
	  }
  }
  
  public final void onEnter(Screen dest, boolean previous, int result) {
	  // The screen to return to is saved only when the current screen is not another entry form,
	  // so chained forms keep the first non-form screen.
	  if (mode == MODE_JOIN_ROOM && !(CommunityController.getNavigator().getCurrentScreen(communityId) instanceof EntryFormScreen)) {
		  returnScreen = (BaseScreen) CommunityController.getNavigator().getCurrentScreen(communityId);
	  }
	  
	  // Every mode except SEND_MESSAGE and JOIN_ROOM acquires the community's alert slot on entry;
	  // onLeave releases it only for STATUS_TEXT.
	  if(mode != EntryFormScreen.MODE_SEND_MESSAGE 
                  && mode != EntryFormScreen.MODE_JOIN_ROOM) {
          AlertManager.getInstance().acquire(communityId);
      }

    if(mode != EntryFormScreen.MODE_OUTGOING_MESSAGE &&
            mode != EntryFormScreen.MODE_VERIFICATION &&
            mode != EntryFormScreen.MODE_TEMPLATE_TEXT &&
            mode != EntryFormScreen.MODE_STATUS_TEXT &&
            mode != EntryFormScreen.MODE_SEND_SMS &&
            inputField != null) {

      // Places the cursor at text length minus one, so "abc" gives position 2 and empty text gives
      // -1.
      inputField.moveCursor(inputField.getText().length() - 1);
    }
    
    // Alerts are dismissed when returning with result 0 to MODE_NONE or join room, on result 2
    // with no dialog open, or on result 3. Pre-login and join-room mode skip the dismiss.
    if( ((mode == EntryFormScreen.MODE_NONE ||
    		mode == EntryFormScreen.MODE_JOIN_ROOM)
         && previous == true 
         && result == 0) ||
         (result == 2 &&
         		!ScreenManager.getInstance().isDialogOpen()) || 
           (result == 3)) {
       if(!BillingManager.isPreLoginActive() &&
                       !BillingManager.isPreLoginActive() &&
                           mode != EntryFormScreen.MODE_JOIN_ROOM) {
        AlertManager.getInstance().dismiss(communityId);
       }

    }
    // The base screen's enter handling runs after this form's own setup.
    super.onEnter(dest, previous, result);
  }
  
  /**
   * Returns the selected domain entry unchanged with no separator, so the caller's concatenation
   * relies on the entry itself. It returns "" when the text already has "@", when there is no
   * domain list, or when the last entry is selected. domainSelector must exist whenever domains is
   * non-null.
   */
  private String getDomainSuffix() {
  	String domain = "";
  	if(inputField.getText().indexOf("@") == -1 && domains != null && domainSelector.getSelectedIndex() != domains.length-1) 
    domain = domains[domainSelector.getSelectedIndex()]; 
  	return domain;
  }

  public final int getMode() {
    return mode;
  }

  public final void onLeave(Screen source, boolean selectWait) {
	  // Leaving the profile form in a wait selection marks the community as logged out and clears
	  // its alert slot.
	  if(selectWait && (mode == EntryFormScreen.MODE_PROFILE)) {
		CommunityController.getNavigator().getConfig(communityId).setLoggedIn(false);
		AlertManager.getInstance().clearSlot(communityId, false);
  	  }
    else if (mode == EntryFormScreen.MODE_STATUS_TEXT) {
      // Releases the alert slot that onEnter acquired for status-text mode.
      AlertManager.getInstance().release(communityId);
    }

    super.onLeave(source, selectWait);
  }
}
