/*
 * Holds application-wide state in a singleton created on first use, plus static per-community
 * arrays. initServiceIndices fixes the community count and the index of each known community type;
 * initCommunities then builds one controller, session and screen per community and picks the
 * current one. replaceScreen swaps screens and keeps one previous screen per community for
 * restoreScreen, while pushScreen shows a screen with no community straight on the canvas.
 * Settings and flags are stored as one record through RmsManager, so readFrom must read exactly
 * what writeTo writes, in the same order. The second half maps many alternative method names onto
 * these members.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ui.Main;

public final class AppController2 implements Storable {

	/**
	 * Created by getInstance on first call; the constructor loads the stored record before
	 * anything else runs.
	 */
	private static AppController2 instance = null;

	/**
	 * The four arrays below are indexed by community id, 0 to communityCount - 1. initCommunities
	 * allocates the first three, so they are null before it runs.
	 */
	private static CommunityController[] communityModels;
	private static UserInterface[] screens;
	private static UserInterface[] previousScreens;
	/**
	 * Survives initCommunities: flags read by readFrom are copied into the resized array rather
	 * than discarded.
	 */
	private static boolean[] seamlessFlags;


	/**
	 * Set by initServiceIndices, which also copies it into accountCount, slotCount, MAX_SCREENS
	 * and conversationsIndex.
	 */
	public static int communityCount;

	/**
	 * Negative defaults never match a valid community id (0 and up), so a type that is not enabled
	 * keeps an index no loop will hit.
	 */
	public static int msnIndex = -2;
	public static int yahooIndex = -3;
	public static int icqIndex = -4;
	public static int aimIndex = -5;
	public static int ocIndex = -6;
	private int alertVolume;

	private boolean ready;
	private boolean dirty;
	private boolean apnAlertOn;
	private boolean retryEnabled = true;
	private boolean enabled = true;
	private boolean overlayCarousel = false;
	
	
	
	/**
	 * Read and written only inside synchronized blocks on this object, so a write from one thread
	 * is seen by the others. setShuttingDown and capturesHorizontalKeys go through this flag.
	 */
	private boolean active = false;

	public final void setActive(boolean activate) {
		synchronized (this) {
			active = activate;
		}
	}

	public final boolean getActive() {
		synchronized (this) {
			return active;
		}
	}

	/**
	 * For each community i it takes token position i + 1 of the comma-separated enabled list and
	 * compares it case-insensitively with the known type names; a match stores i in that type's
	 * index. A token matching no name sets nothing. A second call does not reset an index whose
	 * type is no longer listed.
	 */
	public static void initServiceIndices() {

		communityCount = ConfigManager.getEnabledCommunityCount();
		accountCount = slotCount = MAX_SCREENS = conversationsIndex = communityCount;
		String enabledStr = ConfigManager.getEnabledCommunities();
		for (int i = 0; i < communityCount; ++i) {

			String type = TextUtil.tokenAt(enabledStr, ',', i + 1);

			if (Main.equalsIgnoreCase(type, "OC")) {
				ocIndex = i;
			} else if (Main.equalsIgnoreCase(type, "MSN")) {
				msnIndex = i;
			} else if (Main.equalsIgnoreCase(type, "YAHOO")) {
				yahooIndex = i;
			} else if (Main.equalsIgnoreCase(type, "ICQ")) {
				icqIndex = i;
			} else if (Main.equalsIgnoreCase(type, "AIM")) {
				aimIndex = i;
			}

		}

	}

	private boolean signedIn;
	private boolean started;
	private ScreenNavigator screenFactory;
	/**
	 * Five labels of equal length, one per input mode.
	 */
	public static String[] inputModeLabels = new String[] { "Abc ", "ABC ", "abc ", "123 ", "@123" };
	public static int initialState = 0;
	public static int modeHome = 0;
	public static int modeCommunity = 1;
	public static int modeSignIn = 2;
	public static int modeSubscribe = 3;
	public static int modeOverlay = 4;
	public static int modeAlert = 5;
	/**
	 * Written to the stored record after every other field and restored by readFrom.
	 */
	public static String storedText = "";
	/**
	 * Index into screens and previousScreens for every current-screen call. initCommunities
	 * re-points it while building and assigns its final value afterwards.
	 */
	private static int currentCommunity;
	private long lastSyncTime;
	private boolean subscribed;

	public final boolean getEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean e) {
		enabled = e;
	}

	/**
	 * Private so getInstance is the only way in. RmsManager.load runs before screenFactory exists,
	 * so the load cannot rely on the factory. If the load throws, every field keeps its
	 * initialiser.
	 */
	private AppController2() {
		try {
			RmsManager.load(this);
		} catch (Exception e) {
		}
		screenFactory = new ScreenNavigator();
	}

	/**
	 * Static helper that sets ready on the given controller and always returns true.
	 */
	static boolean markReady(AppController2 app) { app.ready = true; return true; }

	/**
	 * Must run after initServiceIndices, since communityCount sizes every array. The first loop
	 * builds, for each community, a session from SessionStarter, a controller wrapped around it
	 * (set as the session's view) and an initial screen from action 2. The second loop queues a
	 * sign-in action for each community that signs in automatically: action 33 if its
	 * seamlessLogin setting is on, otherwise action 2. The first such community is also selected
	 * in the carousel. Every other community gets a fresh action-2 screen.
	 */
	public final void initCommunities() {
		communityModels = new CommunityController[communityCount];
		screens = new UserInterface[communityCount];
		previousScreens = new UserInterface[communityCount];
		if (seamlessFlags == null || seamlessFlags.length == 0) {
			seamlessFlags = new boolean[communityCount];
		} else {
			// Keeps the stored flags aligned with community ids. Example: 3 stored flags and 2
			// communities copies flags 0 and 1; 1 stored flag and 3 communities leaves flags 1 and
			// 2 false.
			boolean[] tmpSeamless = new boolean[communityCount];
			for (int i = 0; i < Math.min(seamlessFlags.length, communityCount); i++) {
				tmpSeamless[i] = seamlessFlags[i];
			}
			seamlessFlags = tmpSeamless;
		}

		// Taken before the loops run; -1 means no value, and any other value becomes the current
		// community at the end.
		final int savedSeamlessIndex = ChannelRegistry.getInstance().getActiveCount();
		boolean carouselStarted = false;
		int firstConfigurableCommunity = -1;
		SessionStarter.start();
		for (int i = 0; i < communityCount; ++i) {

			currentCommunity = i;
			CommunityUIHandler chatSession = SessionStarter.openCommunity(i);
			previousScreens[i] = null;
			communityModels[i] = new CommunityController(i, chatSession);
			chatSession.setView(communityModels[i]);
			screens[i] = screenFactory.createScreen(i, 2);
		}
		for (int i = 0; i < communityCount; ++i) {
			currentCommunity = i;

			if (ConfigManager.getInstance().getCommunityBoolean(i, "seamlessLogin", false) && communityModels[i].isAutoSignIn()) {
				new StringBuffer().append("*** seamless sign-at: community id=").append(i).toString();
				if (firstConfigurableCommunity == -1) {
					firstConfigurableCommunity = i;
				}
				UiAction.runAction(new ActionTask(i, 33, Main.FALSE));
				if (false == carouselStarted) {
					System.out.println(new StringBuffer().append("Setting Community carousel for ").append(ConfigManager.getCommunityName(i)).toString());
					getCarousel().selectIndex(i);
					carouselStarted = true;
				}
			} else if (communityModels[i].isAutoSignIn()) {
				if (firstConfigurableCommunity == -1) {
					firstConfigurableCommunity = i;
				}
				UiAction.runAction(new ActionTask(i, 2, Main.FALSE));
				if (false == carouselStarted) {
					System.out.println(new StringBuffer().append("Setting Community carousel for ").append(ConfigManager.getCommunityName(i)).toString());
					getCarousel().selectIndex(i);
					carouselStarted = true;
				}
			} else {
				new StringBuffer().append("*** sign-in: community id=").append(i).toString();

				screens[i] = screenFactory.createScreen(i, 2);
			}
		}
		// Chooses the current community in priority order: the registry's value, then the first
		// auto sign-in community, then 0.
		if (savedSeamlessIndex != -1) {
			currentCommunity = savedSeamlessIndex;
		} else if (firstConfigurableCommunity != -1) {
			currentCommunity = firstConfigurableCommunity;
		} else {
			currentCommunity = 0;
		}

		// True only when there is exactly one community. Then, or when the CommSelScreen setting
		// is off, its screen is shown at once; otherwise nothing is displayed here.
		if ((communityCount > 0) && (communityCount < 2))
			{
				setCurrentCommunity(currentCommunity);
				showCurrentScreen(1);
			}
		else if (!(ConfigManager.getInstance().getBoolean("CommSelScreen", true)))
			{
				setCurrentCommunity(currentCommunity);
				showCurrentScreen(1);
			}
	}

	/**
	 * No locking; the first caller creates the instance.
	 */
	public static AppController2 getInstance() {
		if (instance == null) {
			instance = new AppController2();
		}
		return instance;
	}
	
	private boolean carouselVisible=false;
	/**
	 * Turning on always starts the idle thread and marks the carousel visible. Turning off happens
	 * only once no controller reports isLoggedIn, so signing out one of several connected
	 * communities leaves it on. The communityId argument is not read.
	 */
	public final void setCarouselState(int communityId, boolean state) {
		if (state) { 
			
			IdleThread.ensureStarted();
			carouselVisible= true;
			getCarousel().notifyModel("ON");
			
		} else {
			// only switch off when no community is still connected
			boolean connections = true;
			// connections stays true only when no non-null controller is logged in; the loop stops
			// at the first one that is.
			int commCount = AppController2.communityCount;
			for (int i=0; i<commCount; i++) {
				CommunityController community;
				community = AppController2.communityModels[i];
				if (community != null && community.isLoggedIn()) {
					connections = false;
					break;
				}
			}
			
			if (connections) {
				IdleThread.stopThread();
				carouselVisible= false;
				getCarousel().notifyModel("OFF");
			}
		}
	}

	public final void markSignedIn() {
		signedIn = true;
	}

	public final boolean getSignedIn() {
		return signedIn;
	}

	public final boolean getSubscribed() {
		return subscribed;
	}

	/**
	 * Needs initCommunities to have run and currentCommunity to be a valid id.
	 */
	public static UserInterface getCurrentScreen() {
		return screens[currentCommunity];
	}

	public static UserInterface getScreen(int communityId) {
		return screens[communityId];
	}

	public final void showScreen(int communityId, int actionCmd) {
		replaceScreen(communityId, actionCmd, null);
	}

	public static void setScreen(int communityId, BaseListScreen screen) {
		screens[communityId] = screen;
	}

	/**
	 * A ProgressScreen is never saved as previous. For list, then progress, then result, previous
	 * stays the list, so restoreScreen skips the progress screen. The new screen is stored but not
	 * displayed; showIfCurrent displays it.
	 */
	public final void replaceScreen(int communityId, int actionCmd, Hashtable params) {
		if (!(screens[communityId] instanceof ProgressScreen)) {
			previousScreens[communityId] = screens[communityId];
		}
		screens[communityId] = screenFactory.createScreen(communityId, actionCmd, params);
	}

	/**
	 * Builds the screen with community -1 and does not store it in screens, so restoreScreen
	 * cannot return to it. It is shown at once with animation type 1.
	 */
	public final void pushScreen(int actionCmd) {
		MainCanvas.getInstance().setDisplayWithTransition(screenFactory.createScreen(-1, actionCmd), 1);

	}

	public final void pushScreenWithParams(int actionCmd, Hashtable params, int animationType) {
		MainCanvas.getInstance().setDisplayWithTransition(screenFactory.createScreen(-1, actionCmd, params), animationType);
	}

	/**
	 * Unlike replaceScreen, saves the outgoing screen as previous even if it is a progress screen.
	 */
	public final void replaceCurrentScreen(int actionCmd) {
		previousScreens[currentCommunity] = screens[currentCommunity];
		screens[currentCommunity] = screenFactory.createScreen(currentCommunity, actionCmd);
	}

	/**
	 * Static, so instance calls such as the one in resumeFromQueue reach this same method.
	 */
	public static void setCurrentScreen(BaseListScreen screen) {
		previousScreens[currentCommunity] = screens[currentCommunity];
		screens[currentCommunity] = screen;
	}

	public final void returnToHome() {
		showCurrentScreen(0);
	}

	/**
	 * Displays only when communityId is the current community and its screen exists. A background
	 * community can update its stored screen without taking over the display.
	 */
	public final void showIfCurrent(int communityId, int animationType) {
		UserInterface screen = screens[currentCommunity];
		if (screen != null && currentCommunity == communityId) {
			MainCanvas.getInstance().setDisplayWithTransition(screen, animationType);
		}
	}

	public final void showCurrentScreen(int animationType) {
		showIfCurrent(currentCommunity,animationType);
	}

	/**
	 * Goes back one level only: previous is cleared on use, so a second call builds a new action-5
	 * screen through replaceScreen.
	 */
	public final void restoreScreen(int communityId) {
		if (previousScreens[communityId] != null ) {
			screens[communityId] = previousScreens[communityId];
			previousScreens[communityId] = null;
		} else {
			replaceScreen(communityId, 5, null);
		}
	}

	/**
	 * The fallback screen is built fresh on each call and not stored, so repeated calls return
	 * different objects.
	 */
	public final UserInterface getPreviousScreen(int communityId) {
		if (previousScreens[communityId] != null) {
			return previousScreens[communityId];
		} else {
			return screenFactory.createScreen(communityId, 5, null);
		}
	}

	/**
	 * Accepts any value without a range check; subscribeToSms passes -1.
	 */
	public static void setCurrentCommunity(int communityId) {
		if (communityId != currentCommunity) currentCommunity = communityId;
	}

	public static CommunityUIHandler getCommunityData(int communityId) {
		return communityModels[communityId].getSession();
	}

	public static CommunityController getCommunityState(int communityId) {
		return communityModels[communityId];
	}

	public static int getCurrentCommunity() {
		return currentCommunity;
	}

	public final void saveSettings() {
		try {
			RmsManager.save(this);
		} catch (Exception e) {
		}
	}

	public final String getName() {
		return "AppCtrl";
	}

	/**
	 * Loads defaults from configuration. autoStart ends true only when enableAutoStart is true
	 * (default false) and isAutoStartOn is true (default true). lastSyncTime returns to 0.
	 */
	public final void reset() {
		signedIn = false;
		started = true;
		alertVolume = ConfigManager.getInstance().getInt("alertVolume", 0);
		boolean autoStartEnabled = ConfigManager.getInstance().getBoolean("enableAutoStart", false);
		boolean autoStartOn = ConfigManager.getInstance().getBoolean("isAutoStartOn", true);
		autoStart = autoStartEnabled && autoStartOn;
		apnAlertOn = ConfigManager.getInstance().getBoolean("APNAlertOn", true);
		lastSyncTime = 0;
	}

	/**
	 * Field order must match writeTo exactly. The int after subscribed and the boolean after
	 * signedIn are read and dropped, matching the 0 and false that writeTo puts in those slots.
	 * The flag count read here sizes seamlessFlags; initCommunities later fits it to
	 * communityCount.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		subscribed = stream.readBoolean();
		stream.readInt();
		signedIn = stream.readBoolean();
		stream.readBoolean();
		alertVolume = stream.readInt();
		dirty = stream.readBoolean();
		started = stream.readBoolean();
		int savedCount = stream.readInt();
		seamlessFlags = new boolean[savedCount];
		for (int i = 0; i < savedCount; ++i) {
			seamlessFlags[i] = stream.readBoolean();
		}
		ConversationManager.getInstance().setAccountIndex(stream.readInt());
		ConversationManager.getInstance().setConversationKey(stream.readUTF());
		autoStart = stream.readBoolean();
		apnAlertOn = stream.readBoolean();
		lastSyncTime = stream.readLong();
		retryEnabled = stream.readBoolean();
		storedText = stream.readUTF();
	}

	/**
	 * Record layout: subscribed, a 0 int, signedIn, a false boolean, alertVolume, dirty, started,
	 * the flag count and its flags, the conversation account index and key, autoStart, apnAlertOn,
	 * lastSyncTime, retryEnabled, storedText. A null flag array is written as count 0 with no
	 * flags.
	 */
	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeBoolean(subscribed);
		stream.writeInt(0);
		stream.writeBoolean(signedIn);
		stream.writeBoolean(false);
		stream.writeInt(alertVolume);
		stream.writeBoolean(dirty);
		stream.writeBoolean(started);
		int countToWrite = (seamlessFlags == null) ? 0 : seamlessFlags.length;
		stream.writeInt(countToWrite);
		for (int i = 0; i < countToWrite; ++i) {
			stream.writeBoolean(seamlessFlags[i]);
		}
		stream.writeInt(ConversationManager.getInstance().getAccountIndex());
		stream.writeUTF(ConversationManager.getInstance().getConversationKey());
		stream.writeBoolean(autoStart);
		stream.writeBoolean(apnAlertOn);
		stream.writeLong(lastSyncTime);
		stream.writeBoolean(retryEnabled);
		stream.writeUTF(storedText);
	}

	/**
	 * Puts the canvas's previous main screen back as the current community's screen, if there is
	 * one, then shows the current screen with animation 0.
	 */
	public static void resumeFromQueue() {
		BaseListScreen previousScreen = MainCanvas.getInstance().getPreviousMainScreen();
		if (previousScreen != null) {
			AppController2.getInstance().setCurrentScreen(previousScreen);
		}
		AppController2.getInstance().showCurrentScreen(0);
	}

	/**
	 * Checks only logged-in communities and returns true at the first one with a non-empty pending
	 * list. Needs initCommunities, since it reads communityModels.
	 */
	public static boolean hasPendingMessages() {
		ConversationManager contactMgr = ConversationManager.getInstance();
		Vector messages = null;
		for (int i = 0; i < AppController2.communityCount; ++i) {
			if (AppController2.getInstance().communityModels[i].isLoggedIn()) {
				messages = ConversationManager.getPendingMessages(i);
				if (messages != null && messages.size() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public static BaseListScreen getSessionScreen() {
		ConversationManager contactMgr = ConversationManager.getInstance();
		return contactMgr.findLatestUnread();
	}

	/**
	 * True only when the DisplayOverlayCarousel setting (default true) is on and setCarouselState
	 * last turned the carousel on.
	 */
	public final boolean shouldDisplayOverlayCarousel() {
        if(ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel",true) && this.carouselVisible)
        	return true;
        return false;
	}

	/**
	 * Created on first use; the carousel and the overlay bar below are separate objects, each
	 * built once.
	 */
	public final ImageStrip getCarousel() {
		if (carousel == null) {
			carousel = new ImageStrip( new OverlayCarousel());
		}
		return carousel;
	}
	
	public final CommunityBar getCarouselOverlay() {
		if (carouselOverlay == null) {
			carouselOverlay = new CommunityBar();
		}
		return carouselOverlay;
	}
	
	public final int getAlertVolume() { return alertVolume; }

	public final void setAlertVolume(int val) { this.alertVolume = val; }

	/**
	 * Returns 0 before initCommunities has allocated the controllers. Otherwise it counts the
	 * sessions whose connection state is non-zero.
	 */
	public final int countActiveCommunities() {
		int count = 0;
		if (communityModels == null) return count;
		int commCount = AppController2.communityCount;
		for (int i=0; i<commCount; i++) {
            CommunityUIHandler community = AppController2.getCommunityData(i);
            if (community.getConnectionState() != 0) {
                count++;
            }
		}
		return count;
	}

	public final void refresh() { returnToHome(); }

	/**
	 * Hands this controller to a ConnectionStarterThread and starts it; the work runs off the
	 * calling thread.
	 */
	public final void startRefresh(boolean bShowProgressDialog) {
		new ConnectionStarterThread( this, bShowProgressDialog).start();
	}

	public static void exitApp() { ((MIDlet)Main.instance).notifyDestroyed(); }

	public final boolean getReady() { return ready; }

	public final void setReady(boolean value) { ready = value; }

	public final void setStarted(boolean value) { started = value; }

	private boolean autoStart;
	private ImageStrip carousel;
	private CommunityBar carouselOverlay;

	public final String getDescription() { return "AppController" + VersionInfo.getVersionTag(); }

	public final boolean getDirty() { return dirty; }

	public final void clearDirty() { dirty = false; }

	/**
	 * Reads the whole record, writes it straight back through RmsManager, and always returns true.
	 */
	public final boolean readIfPresent(DataInputStream stream) throws IOException {
		readFrom(stream);
		try { RmsManager.save(this); }
		catch (Exception ex) { }
		return true;
	}

	/**
	 * Skips the store write when the flag is unchanged. Needs seamlessFlags to hold communityId,
	 * which holds after initCommunities.
	 */
	public final void setSeamlessFlag(int communityId, boolean flag) {
		if (seamlessFlags[communityId] == flag) return;
		seamlessFlags[communityId] = flag;
		try { RmsManager.save(this); } catch (Exception e) { }
	}

	/**
	 * The null check inside the loop condition makes a missing array return false.
	 */
	public static boolean anySeamlessFlag() {
		for (int i = 0; seamlessFlags != null && i < seamlessFlags.length; i++) {
			if (seamlessFlags[i]) return true;
		}
		return false;
	}

	public final boolean getAutoStart() { return autoStart; }

	public final void setAutoStart(boolean value) { autoStart = value; }

	public final void applyAutoStart() {
		if (autoStart) TextUtil.enableAutoStart();
		else TextUtil.disableAutoStart();
	}

	public final boolean getApnAlertOn() { return apnAlertOn; }

	public final void setApnAlertOn(boolean value) { apnAlertOn = value; }

	public final long getLastSyncTime() { return lastSyncTime; }

	public final void setLastSyncTime(long value) { lastSyncTime = value; }

	public final boolean getRetryEnabled() { return retryEnabled; }

	public final void setRetryEnabled(boolean value) { retryEnabled = value; }
	
	/**
	 * These three calls do nothing until getCarouselOverlay has created the bar.
	 */
	public final void setCarouselIndex(int index) {
		if(carouselOverlay != null) {
			carouselOverlay.setSelected(index);
		}
	}
	
	public final void refreshOverlay() {
		if(carouselOverlay != null) {
			carouselOverlay.suspend();
		}
	}
	
	public final void hideOverlay() {
		if(carouselOverlay != null) {
			carouselOverlay.resume();
		}
	}
	
	public final boolean getOverlayCarousel() {
		return overlayCarousel;
	}
	
	public final void setOverlayCarousel(boolean value) {
		this.overlayCarousel = value;
	}

	public static void clearPreviousScreen() { previousScreens[currentCommunity] = null; }

	/**
	 * The send result is stored in subscribed and saved before any screen is shown. Setting
	 * community -1 then pushes screen 53 after a send and 52 otherwise.
	 */
	public final void subscribeToSms() {
		boolean subscribeSuccess = sendSubscriptionSms();
		subscribed = subscribeSuccess;
		try { RmsManager.save(this); } catch (Exception e) { }
		AppController2.setCurrentCommunity(-1);
		if (subscribeSuccess) AppController2.getInstance().pushScreen(53);
		else AppController2.getInstance().pushScreen(52);
	}

	/**
	 * Returns false when the number or the message text setting is missing or empty, and when any
	 * step throws; true only after send and close complete.
	 */
	private static boolean sendSubscriptionSms() {
		try {
			String destAddress = ConfigManager.getInstance().getString("smsSubscriptionNumber", null);
			if ((destAddress == null) || (destAddress.length() <= 0)) return (false);

			// strip non-digit characters after the first one
			for (int i = 1; i < destAddress.length(); ++i) {
				if (destAddress.charAt(i) < '0' || destAddress.charAt(i) > '9') {
					destAddress = destAddress.substring(0, i) + destAddress.substring(i + 1);
					--i;
				}
			}

			String destStr = "sms://" + destAddress;
			MessageConnection connection = (MessageConnection) Connector.open(destStr);
			long sendTime = System.currentTimeMillis();
			TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(destStr);

			String msgBody = ConfigManager.getInstance().getString("smsSubscriptionMessageText", null);
			if ((msgBody == null) || (msgBody.length() <= 0)) return (false);
			textMessage.setPayloadText(msgBody);
			connection.send(textMessage);
			connection.close();
			new StringBuffer().append("Subscription SMS has been sent to ").append(destAddress).toString();
			return (true);
		} catch (Exception e) {
			return (false);
		}
	}

	/*
	 * The names below are the ones that the screens and tasks of ui.Main's version call. Most
	 * reach the members above under their names there.
	 */

	/** Kept equal to communityCount by initServiceIndices. */
	public static int accountCount;
	/**
	 * Like accountCount, kept equal to communityCount by initServiceIndices.
	 */
	public static int slotCount;
	public static int MAX_SCREENS;
	public static int conversationsIndex;

	/** The input mode that a one-shot shift or a held key returns to. */
	public static int previousInputMode = 0;

	/**
	 * Set by disconnectAll and not cleared anywhere in this class, so after it is set close never
	 * calls exitApp and isAnyAccountActive stays false.
	 */
	private boolean exiting;
	private boolean confirmationsShown = true;
	/**
	 * Starts at construction time until setLastInputTime overwrites it.
	 */
	private long lastInputTime = System.currentTimeMillis();

	public static void initialize() { initServiceIndices(); }

	/** Reads the enabled communities (as action -1 does) and marks the controller started. */
	public static void start() { initServiceIndices(); getInstance().setStarted(true); }

	public static AppController2 getNavigator() { return getInstance(); }

	public static AppController2 getController() { return getInstance(); }

	/**
	 * The getters from here to getConnection return either the session or the controller for the
	 * given id, so they share the range rules of getCommunityData and getCommunityState.
	 */
	public static CommunityUIHandler getAccount(int communityId) { return getCommunityData(communityId); }

	public static CommunityUIHandler getUserStore(int communityId) { return getCommunityData(communityId); }

	public static CommunityUIHandler getDataStore(int communityId) { return getCommunityData(communityId); }

	public static CommunityUIHandler getClient(int communityId) { return getCommunityData(communityId); }

	public static CommunityUIHandler getConversationScreen(int communityId) { return getCommunityData(communityId); }

	public static CommunityController getSession(int communityId) { return getCommunityState(communityId); }

	public static CommunityController getCommunity(int communityId) { return getCommunityState(communityId); }

	public static CommunityController getChatStore(int communityId) { return getCommunityState(communityId); }

	public static CommunityController getCommunityController(int communityId) { return getCommunityState(communityId); }

	public static CommunityController getController(int communityId) { return getCommunityState(communityId); }

	public static CommunityUIHandler getConnection(int communityId) { return getCommunityData(communityId); }

	/**
	 * These aliases all read or write currentCommunity.
	 */
	public static int getActiveSlot() { return getCurrentCommunity(); }

	public static int getCurrentIndex() { return getCurrentCommunity(); }

	public static int getActiveAccountId() { return getCurrentCommunity(); }

	public final int getSelectedIndex() { return getCurrentCommunity(); }

	public static void setActiveSlot(int communityId) { setCurrentCommunity(communityId); }

	public static void setActiveAccount(int communityId) { setCurrentCommunity(communityId); }

	public final void selectIndex(int communityId) { setCurrentCommunity(communityId); }

	public final void showCommunity(int communityId) { setCurrentCommunity(communityId); }

	public static UserInterface getCurrentView() { return getCurrentScreen(); }

	public static UserInterface getScreenFor(int communityId) { return getScreen(communityId); }

	/** The screen a request was made from: the one under the progress screen that waits for the answer. */
	public static UserInterface getScreenForAccount(int communityId) { return getInstance().getPreviousScreen(communityId); }

	public final UserInterface getScreenAt(int communityId) { return getPreviousScreen(communityId); }

	/**
	 * Like setCurrentScreen, these keep the outgoing screen as previous.
	 */
	public static void show(BaseListScreen screen) { setCurrentScreen(screen); }

	public static void setScreen(BaseListScreen screen) { setCurrentScreen(screen); }

	/** Forgets the screen kept as previous for the current community. */
	public static void clearScreen() { clearPreviousScreen(); }

	/** Drops the stored screen of the community, so that the next one is built anew. */
	public static void clearScreen(int communityId) { screens[communityId] = null; }

	/**
	 * With no community id this pushes a screen; the overloads with one replace that community's
	 * stored screen instead.
	 */
	public final void showScreen(int actionCmd) { pushScreen(actionCmd); }

	public final void showScreen(int communityId, int actionCmd, Hashtable params) { replaceScreen(communityId, actionCmd, params); }

	public final void showAccountScreen(int communityId, int actionCmd) { showScreen(communityId, actionCmd); }

	public final void navigate(int communityId, int actionCmd) { showScreen(communityId, actionCmd); }

	public final void openScreen(int communityId, int actionCmd) { showScreen(communityId, actionCmd); }

	public final void dispatch(int communityId, int actionCmd) { showScreen(communityId, actionCmd); }

	public final void openScreen(int communityId, int actionCmd, Hashtable params) { replaceScreen(communityId, actionCmd, params); }

	public final void showPopup(int actionCmd, Hashtable params, int animationType) { pushScreenWithParams(actionCmd, params, animationType); }

	/**
	 * Each of these ignores its argument, if any, and shows the current screen with animation 0.
	 */
	public final void reloadCurrent() { returnToHome(); }

	public final void resetScreen() { returnToHome(); }

	public final void refreshScreen(int communityId) { returnToHome(); }

	public final void flush() { returnToHome(); }

	public final void reconnect() { returnToHome(); }

	public final void closeAccount(int communityId) { restoreScreen(communityId); }

	public final void goBack(int communityId) { restoreScreen(communityId); }

	public final void setLoadingState(int communityId, int animationType) { showIfCurrent(communityId, animationType); }

	public final void setNavigationMode(int communityId, int animationType) { showIfCurrent(communityId, animationType); }

	public final void setScreenMode(int communityId, int animationType) { showIfCurrent(communityId, animationType); }

	public final void slide(int animationType) { showCurrentScreen(animationType); }

	public final void setMode(int animationType) { showCurrentScreen(animationType); }

	/**
	 * Rebuilds all communities through initCommunities and writes nothing to the store.
	 */
	public final void save() { initCommunities(); }

	/**
	 * The boolean aliases up to canCancel map onto the dirty, signedIn, autoStart and retryEnabled
	 * fields; resumeAll clears dirty and refreshUi saves settings.
	 */
	public final void resumeAll() { clearDirty(); }

	public final void refreshUi() { saveSettings(); }

	public final boolean isResumed() { return getDirty(); }

	public final boolean hasCommunity() { return getSignedIn(); }

	public final boolean countQueued() { return getAutoStart(); }

	public final boolean canCancel() { return getRetryEnabled(); }

	/**
	 * isSubscribed reads subscribed; isHelpAvailable reads apnAlertOn.
	 */
	public final boolean isSubscribed() { return getSubscribed(); }

	public final boolean isHelpAvailable() { return getApnAlertOn(); }

	/**
	 * setBusy stores its value in ready unchanged; suspend sets ready to false.
	 */
	public final void setBusy(boolean value) { setReady(value); }

	public final void suspend() { setReady(false); }

	/**
	 * Sets dirty, which getDirty and isResumed read and which is saved in the record.
	 */
	public final void setFirstLaunch(boolean value) { dirty = value; }

	/**
	 * Carousel state and seamless flags under account names; the second saves the record when a
	 * flag changes.
	 */
	public final void setAccountActive(int communityId, boolean active) { setCarouselState(communityId, active); }

	public final void setAccountVisible(int communityId, boolean visible) { setSeamlessFlag(communityId, visible); }

	/** False once disconnectAll has started the exit, so logouts then leave the screens alone. */
	public final boolean isAnyAccountActive() { return !exiting; }

	public final void refreshAll() { startRefresh(false); }

	/**
	 * Both filter getters create the carousel or bar on first use.
	 */
	public final ImageStrip getOnlineFilter() { return getCarousel(); }

	public final CommunityBar getOfflineFilter() { return getCarouselOverlay(); }

	public final CommunityBar getIndexFilter() { return getCarouselOverlay(); }

	public final boolean hasConversationsTab() { return hasPendingMessages(); }

	public final boolean isVisible() { return shouldDisplayOverlayCarousel(); }

	/**
	 * Both come from the canvas singleton's current state on each call.
	 */
	public final boolean isTransitioning() { return MainCanvas.getInstance().isTransitioning(); }

	/** The id of the screen on display, which the idle panel is opened for. */
	public final int getIdleHandler() { return MainCanvas.getInstance().getCurrentDisplay().screenId; }

	/**
	 * The display of the running midlet, Main.instance.
	 */
	public static Display getDisplay() { return Display.getDisplay(Main.instance); }

	/**
	 * Reads the same flag as shouldConfirmExit: true, the default, until
	 * setConfirmationsShown(false).
	 */
	public final boolean canHideConfirmations() { return confirmationsShown; }

	public final void setConfirmationsShown(boolean shown) { confirmationsShown = shown; }

	public final long getLastInputTime() { return lastInputTime; }

	public final void setLastInputTime(long time) { lastInputTime = time; }

	/**
	 * From here to restoreLast, more aliases for restoring, replacing, pushing and showing
	 * screens.
	 */
	public final void closeScreen(int communityId) { restoreScreen(communityId); }

	public final void restoreScreen(int communityId, BaseListScreen screen) { setScreen(communityId, screen); }

	public final void createScreen(int communityId, int actionCmd, Hashtable params) { replaceScreen(communityId, actionCmd, params); }

	public final void navigate(int communityId, int actionCmd, Hashtable params) { replaceScreen(communityId, actionCmd, params); }

	public final void navigate(int actionCmd, Hashtable params, int animationType) { pushScreenWithParams(actionCmd, params, animationType); }

	public final void updateProgress(int communityId, int animationType) { showIfCurrent(communityId, animationType); }

	public final void restoreLast() { returnToHome(); }

	/** An account's screen; while a progress screen waits there, the one under it. */
	public final UserInterface getScreenById(int communityId) {
		return getScreen(communityId) instanceof ProgressScreen ? getPreviousScreen(communityId) : getScreen(communityId);
	}

	/** The community bar of a contact list's footer: the navigation strip that the carousel hangs under. */
	public final ImageStrip getContactList() { return getCarousel().getParentStrip(); }

	/** While the application is shutting down, left and right no longer open the community bar. */
	public final boolean capturesHorizontalKeys() { return getActive(); }

	/** ui.Main reports its pause and its move to the background; nothing in this version reads them. */
	public final void setPaused(boolean value) { }

	public final void setInBackground(boolean value) { }

	/** While shutting down, the push connections are not restarted. */
	public final void setShuttingDown(boolean value) { setActive(value); }

	/** The wake-up popup is skipped when the user has chosen to start automatically. */
	public final boolean isPopupSuppressed() { return getAutoStart(); }

	/** Communities whose connection is still up; shutdown waits for them. */
	public final int getActiveTaskCount() { return countActiveCommunities(); }

	public final int getActiveCount() { return countActiveCommunities(); }

	/** Exit asks first until the user ticks the box that hides confirmations. */
	public final boolean shouldConfirmExit() { return confirmationsShown; }

	/**
	 * Signs out the connected communities on a thread of its own, which exits the application
	 * when none is busy any more.
	 */
	public final void disconnectAll(boolean retry) {
		// exiting is set before the thread starts, so close and isAnyAccountActive already see the
		// exit while signing out runs.
		exiting = true;
		startRefresh(retry);
	}

	/** Exits at once, unless disconnectAll has started the thread that exits when done. */
	public final void close() {
		// Once disconnectAll has set exiting, this call does nothing.
		if (!exiting) {
			exitApp();
		}
	}
}
