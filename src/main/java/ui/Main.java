package ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;

import unnamed.UiStyle;
import unnamed.SoundPlayer;
import unnamed.UiAction;
import unnamed.TextUtil;
import unnamed.ChannelRegistry;
import unnamed.ConversationManager;
import unnamed.ConfigManager;
import unnamed.AppController2;
import unnamed.Strings;
import unnamed.ActiveWindow;
import unnamed.SmsCirHandler;
import unnamed.VersionInfo;
import unnamed.ActionTask;

/**
 * The main <code>MIDlet</code> class. It also runs the top-level initialisation and 
 * shows a popup when the application is started by a wakeup SMS.
 */
public class Main extends MIDlet implements CommandListener {

    /**
	 * The singleton instance of this class.
	 */
	public static Main instance;
	
    /**
     * Set on the first startApp() so later calls, which follow pauseApp(), take the resume branch
     * instead of initialising again.
     */
    private boolean started;
  
    /**
     * Convenience variable.
     */
    public static final Boolean FALSE = new Boolean(false);
    
    /**
     * Convenience variable.
     */
    public static final Boolean TRUE = new Boolean(true);

    /** The same objects under the names the protocol classes compare against. */
    public static final Boolean TRUE_VALUE = TRUE;
    public static final Boolean FALSE_VALUE = FALSE;
    
    
	/**
	 * Compares two strings ignoring case. Returns false if either is null.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		
		// Without this check "ab" would equal "abc", because regionMatches compares only
		// a.length() characters.
		if (b.length() != a.length()) {
			return false;
		}
		
		return a.regionMatches(true, 0, b, 0, a.length());
	}
	
	public Main() {
	    // The platform constructs the MIDlet, so the static instance is set here rather than by a
	    // factory.
	    instance = this;
	}
	
    /**
     * Called when the MIDlet is started. The first call runs the initialisation 
     * routine; later calls bring the application back from the background.
     */
	public void startApp() {
		if (!started) {
		    started = true;
			
            String str;
            String sms;
		    Form smsNotification;
			
			// If the popup is enabled and the application was launched by a wakeup SMS, 
			// ask the user whether to start (deferring the call to init()). Otherwise 
			// start directly.
			if (
				(str = getAppProperty("enablePopupOnWakeupSMS")) != null && 
				str.equals("true")
			) {
				// The popup appears only when it is not suppressed and a wakeup SMS is present; in
				// every other case init() runs at once.
				if (!AppController2.getInstance().isPopupSuppressed() && (sms = SmsCirHandler.readPendingMessage()) != null) {
					smsNotification = new Form(getAppProperty("SMSWakeupTitle"));
					str = TextUtil.replace(getAppProperty("SMSWakeupMessage"), "<App-Name>", getAppProperty("MIDlet-Name"));
					
					String showContents = getAppProperty("showSMSContentsOnWakeup");
					// The SMS text goes in with a leading space only when showSMSContentsOnWakeup
					// is "true"; otherwise the placeholder is removed.
					str = TextUtil.replace(str, "<SMS content>", (showContents != null && showContents.equals("true")) ? " " + sms : "");
					smsNotification.append(str);
					
			        Command no;
			        Command yes;
			        
		            // commandAction() acts on the command type, not the label: EXIT exits and OK
		            // starts, so the types must stay as they are.
		            no = new Command("No", Command.EXIT, 1);
		            yes = new Command("Yes", Command.OK, 2);
					
			        Display d = Display.getDisplay(this);
			        
			        smsNotification.addCommand(no);
			        smsNotification.addCommand(yes);
			        // init() is deferred until the user answers "Yes" in commandAction().
			        smsNotification.setCommandListener(this);
			        d.setCurrent(smsNotification);
			        
				} else {
					init();
				}
			} else {
				init();
			}			
			return;
		} else {
			// On resume, playback and the global flags come back first, then only accounts with an
			// open connection are unpaused and their events resumed.
			SoundPlayer.unmute();
			AppController2.getInstance().setPaused(false);
			
			AppController2.getInstance().setInBackground(false);
			
			for (int i = 0; i < AppController2.accountCount; i++) {
				if (AppController2.getInstance().getConnection(i).isOpen()) {
					AppController2.getInstance().getAccount(i).setPaused(false);
					ActiveWindow activeEvent;
					if ((activeEvent = ChannelRegistry.getInstance().getChannel(i)) != null) {
						activeEvent.setStopped(false);
					}
					
				}
			}
		}		
	}
    
	/**
	 * Called when the application is put in the background.
	 */
    public void pauseApp() {
    	AppController2.getInstance().setPaused(true);
    	AppController2.getInstance().setInBackground(true);
    	
    	// Pausing touches only accounts with an open connection, the same ones the resume branch
    	// of startApp() unpauses.
    	for (int i = 0; i < AppController2.accountCount; i++) {
			if (AppController2.getInstance().getConnection(i).isOpen()) {
				AppController2.getInstance().getAccount(i).setPaused(true);
			}
		}
    	
    	SoundPlayer.mute();
    }
	
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    	// Each close is guarded on its own so one failing or null connection does not stop the
    	// others from closing.
    	if ((ConfigManager.getInstance().getBoolean("forceStopSMSCIROnExit", false))) {
    		MessageConnection[] wakeupCons;
    		if ((wakeupCons = SmsCirHandler.connections) != null) {
    			for (int idx = 0; idx < wakeupCons.length; idx++) {
    				try {
    					if (wakeupCons[idx] != null) {
    						wakeupCons[idx].close();
    					}
    				} catch (Exception e) {
    				}
    			}
    		}
    	}
    	
    	if (unconditional) {
    		AppController2.getInstance().setShuttingDown(true);
    		int idx = 0;
    		// Polls once per second; an interrupted sleep does not advance idx, and the loop gives
    		// up after the eleventh completed sleep.
    		while (AppController2.getInstance().getActiveTaskCount() > 0) {
    			try {
					Thread.sleep(1000);
					idx++;
					
					/* Stop waiting after ten seconds. */
	    			if (idx > 10) {
	    				break;
	    			}
				} catch (InterruptedException e) {
				}
    		}
    	} else {
    		// When destruction is not unconditional, throwing this exception tells the platform
    		// the MIDlet wants to keep running.
    		throw new MIDletStateChangeException();
    	}
    }	
    
    /**
     * Loads the user's preferences, initialises the subsystems and starts the UI.
     */
    private void init() {
    	// Any exception in these steps ends the MIDlet, so the UI task below is posted only after
    	// every step has succeeded.
    	try {
			ConfigManager.getInstance().initKeyMap();
			VersionInfo.getInstance();
			AppController2.getInstance();
			AppController2.start();
			ConversationManager.getInstance().initCommands();
			UiStyle.init();
		    
			Strings.getInstance().load();
		} catch (Exception e) {
			this.notifyDestroyed();
			return;
		}
        
		UiAction.runAction(new ActionTask(-1, -2));
    }
	
	/**
	 * Handles the wakeup popup: "Yes" starts the application, "No" exits.
	 * 
	 * @param c The <code>Command</code>.
	 * @param d The <code>Displayable</code> that issued the command.
	 */
	public void commandAction(Command c, Displayable d) {
		switch (c.getCommandType()) {
		case Command.ITEM: 
			break;
		case Command.OK: 
			this.init();
			break;
		case Command.EXIT:
			this.notifyDestroyed();
			return;
		case Command.BACK: 
			break;
		}
	}
}
