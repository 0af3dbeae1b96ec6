/*
 * Sign-in screen whose content depends on screenMode. Mode 1 parses bodyText into an info line
 * plus icon items. Mode 2 adds an auto-login checkbox to the footer and, if configured, a presence
 * chooser. Any other mode shows bodyText as it is. The SEAMLESS_LOGIN command stores the checkbox
 * state and the chosen presence, then runs either an auto-login action or a sign-in action. The
 * carousel overlay and footer are offered only for seamless login.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Main;

public final class SignInScreen2 extends BaseListScreen implements CommandListener2 {
    
    private boolean seamlessLogin = false;
    private CheckItem signInCheckbox;
    private ChoiceItem presenceSelect;
    private int mode;
    
    public SignInScreen2(int i, String title,
			String bodyText, SoftkeyBar panel, boolean seamless) {
    	// A screen built without a mode uses mode 0, which shows bodyText unparsed.
    	this(i, title, bodyText, panel, seamless, 0);
    }
    
	public SignInScreen2(int i, String title, String bodyText,
			SoftkeyBar panel, boolean seamless, int screenMode) {
		super(i, panel);
		
		mode = screenMode;
		// UI
		seamlessLogin = seamless;
        // The header bar appears when displayHeaderBar is set, billing is active or the id is -1.
        // The carousel, or its overlay depending on displayOverlayCarousel, appears only for
        // seamless login. The title bar needs billing inactive and a non-empty title.
        super.headerLeft.setChildren(new Widget[] {
                displayHeaderBar || BillingManager.isBillingActive() || i == -1 ? 
                        new HeaderItem(i) 
                        : null,
                seamlessLogin ? 
                        (super.displayOverlayCarousel ?  AppController.getInstance().getCarousel()
                                : AppController.getInstance().getCarouselOverlay()) 
                        : null, 
                		(!BillingManager.isBillingActive() && title != null && title.length() > 0) ?                		           		
                	             new TitleBar2(i, title) : null                                              
        });

        WrappedTextView infoTxt = new WrappedTextView(i);
        infoTxt.setFont(UiStyle.menuSmallFont);
        infoTxt.rebuild();        
        
        IconBarItem[] items = null;
        int nlCount = 1;
        if (mode == 1) {
            // In mode 1 the info text is '#' segment 1, and the icon count is one less than the
            // number of '$' segments. Item j takes its file name from '#' segment 2 + 2j and its
            // label from segment 3 + 2j. For example, three '$' segments give two icons built from
            // segments 2/3 and 4/5.
            infoTxt.setText(StringUtil.segmentAt(bodyText, '#', 1));
            nlCount = StringUtil.countSegments(bodyText, '$');
            items = new IconBarItem[nlCount - 1];
            for (int j = 0; j < items.length; j++) {
                String labelName = StringUtil.segmentAt(bodyText, '#', 3 + 2 * j).trim();
                String fileName = StringUtil.segmentAt(bodyText, '#', 2 + 2 * j);
                fileName = fileName.substring(1, fileName.length());
                
                String name = null;
                // The four listed names are matched ignoring case and get a plain ".png" suffix;
                // every other name gets "_02.png". The name keeps its original case, so "envelope"
                // gives "envelope.png" and "other" gives "other_02.png".
                if (Main.equalsIgnoreCaseNullSafe(fileName, "blocked_friend") ||
                        Main.equalsIgnoreCaseNullSafe(fileName, "conversations") ||
                        Main.equalsIgnoreCaseNullSafe(fileName, "envelope") ||
                        Main.equalsIgnoreCaseNullSafe(fileName, "envelope_offline")) {
                    name = new StringBuffer().append(fileName).append(".png").toString();
                } else {
                    name = new StringBuffer().append(fileName).append("_02.png").toString();
                }
                Image iconImage = UiStyle.loadImageAt(i, name);
                items[j] =
                        new IconBarItem(i, labelName, iconImage, 8);
            }
        } else {
            infoTxt.setText(bodyText);
        }
        
        
        if (screenMode == 2) {
            // The checkbox starts from the community's stored auto-login flag.
            signInCheckbox = new CheckItem(i, AppController.getInstance().getCommunityState(i).isAutoLogin(), Strings.getForCommunity(
					i, Strings.PRESENCE_LABEL));
            
            boolean isPresence = ConfigManager.getInstance().getCommunityBoolean(i,
                    "showPresenceSelect", false);
            // The presence chooser is built only when showPresenceSelect is set, which defaults to
            // false. Labels are taken by index, and each icon is the selected-state image for the
            // status id of the item at the same index.
            if (isPresence) {                   
                int orientationPolicy = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);
    			Vector statusItems = ContactMenu.getStatusItems(i);
                String[] choiceLabels = new String[statusItems.size()];
                for (int c = 0; c < choiceLabels.length; c++) {
                    choiceLabels[c] = ContactMenu.getProfileItemText(i, c);
                }
                
                Image[] choiceIcons = new Image[choiceLabels.length];
                for (int icon = 0; icon < choiceLabels.length; icon++) {
                		int statusId = ((MenuItem)statusItems.elementAt(icon)).getStatusId();                	
                        choiceIcons[icon] = UiStyle.loadImageAt(i,
                        	ConfigManager.getInstance().getStatusImage(i, statusId, true));
                }
                AppController.getInstance();
                // The stored login type is mapped to a list position so that the chooser starts on
                // the current status.
                int selectedStatus = AppController.getCommunityState(i).getLoginType();
                	                	   
                presenceSelect = new ChoiceItem(i, 
        				orientationPolicy,
        				choiceLabels,
        				choiceIcons,
        				ConfigManager.getInstance().getStatusIndexOf(super.screenId, selectedStatus),
        				new StringBuffer().append(Strings.getForCommunity(i, Strings.STATUS_LABEL)).append(":").toString(), false);	    	    						
            }
        }

        // The content group's height is set to a single text line.
        super.headerRight.setHeight(infoTxt.getLineHeight());

		
        Widget[] items2 = null;
        // Mode 2 gives [info, chooser], where the chooser slot is null if it was not built.
        // Otherwise the array has nlCount slots: mode 1 fills slots after the info text with the
        // icons, and other modes keep nlCount at 1, leaving the info text alone.
        if (mode == 2) {
            items2 = new Widget[2];
            items2[1] = presenceSelect;
        } else {
            items2 = new Widget[nlCount];
        }
        
        items2[0] = infoTxt;
        
        
        if (mode == 1) {
            for (int i1 = 1; i1 < items2.length; i1++) {
                items2[i1] = items[i1 - 1];
            }
        }
        super.headerRight.setChildren(items2);
        
        super.headerRight.setBackdrop(new ScreenBackdrop(i, 3));
        // The footer holds the checkbox, which exists only in mode 2.
        footerBar.setChildren(new Widget[] {
                signInCheckbox});
        footerBar.setBackdrop(new ScreenBackdrop(i, 3));
        
        // Mode 2 focuses the content group and selects the chooser's position in it. Other modes
        // focus the left header.
        if (mode == 2) {
            setFocusedItem(super.headerRight);
            super.headerRight.setSelectedIndex(super.headerRight.indexOfChild(presenceSelect));
        } else {
            setFocusedItem(headerLeft);
        }
        rootGroup.layout();    
	}
	
    public final void onEnter(UserInterface previousScreen, boolean goingBack, int action) {
        if (mode == 2) {
            // Because && binds tighter than ||, the alert shows for going back with action 0, for
            // action 2 while the menu is inactive, or for action 3.
            if (goingBack && (action == 0) || (action == 2 && !MainCanvas.getInstance().isMenuActive()) || (action == 3)) {
                AlertManager.getInstance().showAlert(super.screenId, 1);
            }
            
            // Mode 2 never calls super.onEnter.
        } else {
            super.onEnter(previousScreen, goingBack, action);
        }
    }

    public final AccessChecker getOverlay() {
        if (seamlessLogin) {
            return super.displayOverlayCarousel ?  AppController.getInstance().getCarousel()
                    : AppController.getInstance().getCarouselOverlay();
        } else {
            return null;
        }
    }

    public final ImageStrip getFooter() {
        if (seamlessLogin) {
            return super.displayOverlayCarousel ?  AppController.getInstance().getCarousel().getParentStrip()
                    : null;
        } else {
            return null;
        }
    }
    
    public final void onCommand(Object command) {
        if (command.equals("SEAMLESS_LOGIN")) {
        	// A community that can auto-login runs chat action 33. Otherwise the application is
        	// marked started and sign-in action 3 is built with backToSignInScreen set to false.
        	CommunityController cd = AppController.getInstance().getCommunityState(super.screenId);
        	Runnable action;
        	if (cd.canAutoLogin()) {
        		action = new ChatAction(super.screenId, 33);
        	} else {
        		AppController.getInstance().setStarted(true);
        		Hashtable extraData = new Hashtable();
        		extraData.put("backToSignInScreen", new Boolean(false));        		
        		action = new ActionFactory(super.screenId, 3, extraData);
        	}
            int presence;
            // Without a chooser the stored login type is kept; with one, the chosen position is
            // mapped back to a status id.
            if (presenceSelect == null) {
            	presence = cd.getLoginType();
            } else { 
            	int selectedPosition = presenceSelect.getSelectedIndex();
            	int selectedStatus = -1;
            	selectedStatus = ConfigManager.getInstance().getStatusId(super.screenId, selectedPosition);
                presence = selectedStatus;
            }

            // The auto-login flag and presence are stored before the action runs.
            cd.setAutoLoginAndType(signInCheckbox.isChecked(), presence);
            
            action.run();
        }
    }
    
    public final boolean canSelect(int uiActionType) {
        boolean res = super.canSelect(uiActionType);
        
        // For action types -5 and 10, an active, checked checkbox opens screen 20 and returns
        // home. The result from the base class is returned unchanged either way.
        if (uiActionType == -5 || uiActionType == 10) {
	           if ((signInCheckbox != null) && signInCheckbox.isActive()) {
	                if (signInCheckbox.isChecked()) {
                        AppController.getInstance().showScreen(super.screenId, 20);
                        AppController.getInstance().returnToHome();
	                }
	            }
        }	        
        
        return res;
    }
}
