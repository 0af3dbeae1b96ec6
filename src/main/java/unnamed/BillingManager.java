/*
 * Runs the billing flow for one community, or for community -1 during a general or idle billing
 * session. Instances live in a static array indexed by community id plus one. The generalBilling
 * and idleBilling flags are static and shared by every instance; while either is set, messages and
 * screens go through the dedicated billingSession and the screen stack instead of the community's
 * own screen. Server requests arrive through onBillingResponse, requestBilling or onConnectionLost
 * and all reach onBillingRequest, which shows alert 16 or screen 11 or 23. endBilling drops the
 * instance, restores a screen or runs an exit action, and marks the app ready.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class BillingManager {
   private static AppController2 app = AppController2.getInstance();
   private int communityId;
   /**
    * Screen that was current when the billing dialog first appeared; endBilling puts it back
    * unless it is a ProgressScreen.
    */
   private BaseListScreen pendingAction;
   private CommunityController billingRequest;
   /**
    * Id of the billing request being handled, used by buildBillingInfo to fetch the server's
    * message or error code; resetBillingState sets it to -1.
    */
   private int requestCode;
   /**
    * Both flags are static, so they hold for every instance; the constructor clears both whenever
    * a new instance is built.
    */
   private static boolean idleBilling;
   private static boolean generalBilling;
   /**
    * Set once alert 16 has been shown; later requests then go to showBillingDialog, which opens
    * screen 23 directly. Only endBilling clears it.
    */
   private boolean billingPrompted = false;
   /**
    * Session opened by startGeneralBilling or checkIdleBilling; buildBillingInfo and
    * submitMessages use it only while isBillingActive() is true.
    */
   private CommunityUIHandler billingSession = null;
   /**
    * Never reassigned in this class, so screens 11 and 23 in the active-billing path are sent with
    * target -1.
    */
   private int sessionId = -1;
   // The billing dialog's arguments: its OK reads the message when pressed, so a question that
   // arrives while the dialog is up is the one that screen 23 shows.
   private final Hashtable promptArgs = new Hashtable();
   // slot 0 holds the instance for community -1
   private static BillingManager[] instances = new BillingManager[AppController2.communityCount + 1];

   /**
    * Ids must lie in -1..communityCount-1, since the slot is id + 1. With a single community,
    * every id collapses to -1; for example getInstance(0) returns slot 0. Instances are created
    * lazily and kept until endBilling clears their slot.
    */
   public static BillingManager getInstance(int communityId) {
      if (communityId != -1 && AppController2.communityCount == 1) {
         communityId = -1;
      }

      if (instances[communityId + 1] == null) {
         instances[communityId + 1] = new BillingManager(communityId);
      }

      return instances[communityId + 1];
   }

   /**
    * Community -1 always allows both the IM and the login billing commands; a real community reads
    * each flag from its config, defaulting to true.
    */
   private BillingManager(int communityId) {
      generalBilling = false;
      idleBilling = false;
      this.communityId = communityId;
      if (communityId == -1) {
         this.imEnabled = true;
         this.loginEnabled = true;
      } else {
         this.imEnabled = ConfigManager.getInstance().getCommunityBoolean(communityId, "billingIMEnabled", true);
         this.loginEnabled = ConfigManager.getInstance().getCommunityBoolean(communityId, "billingLoginEnabled", true);
      }
   }

   /**
    * During active billing, the messages go through the billing session with flag true; otherwise
    * through the community's session with false. Either way, progress screen 4 then replaces the
    * view, with mode 0 and an empty softkey bar.
    */
   public final void submitMessages(Vector messages) {
      String messageText;
      if (isBillingActive()) {
         this.billingSession.sendMessages(messages, true);
         messageText = Strings.get(Strings.BILLING_PROGRESS);
      } else {
         messageText = Strings.getForCommunity(this.communityId, Strings.SENDING_PROGRESS);
         AppController2.getCommunityData(this.communityId).sendMessages(messages, false);
      }

      Hashtable args;
      (args = new Hashtable()).put("messageText", messageText);
      args.put("progressMode", new Integer(0));
      args.put("commandLine", new SoftkeyBar(null, null));
      sendCommand(this.communityId, 4, args, 1);
   }

   /**
    * With no billingURL configured, no dialog appears and billing ends without exit. Otherwise the
    * dialog's arguments are the shared promptArgs, so a screen-23 navigator built earlier sees the
    * newest message.
    */
   private void showBillingDialog(boolean connectionError) {
      if (this.pendingAction == null) {
         this.pendingAction = (BaseListScreen)AppController2.getScreen(this.communityId);
      }

      boolean billingEnabled = false;
      if (!ConfigManager.getInstance().getCommunityString(this.communityId, "billingURL", "").equals("")) {
         billingEnabled = true;
      }

      boolean hasInternetAccess = false;
      if (!billingEnabled) {
         this.endBilling(false);
      } else {
         CommunityUIHandler session = AppController2.getCommunityData(this.communityId);
         ChatMessage msgInfo = this.buildBillingInfo(connectionError);
         Hashtable args = this.promptArgs;
         if (msgInfo != null) {
            args.put("message", msgInfo);
         } else if (args.get("message") == null) {
            // Screen 23, which the dialog's command opens, needs a message; until the server's
            // arrives it gets an empty one, as the login-billing prompt below does.
            args.put("message", new ChatMessage());
         }

         String title = null;
         if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "isGeneralBillingTitle", true)) {
            title = Strings.get(Strings.BILLING_TITLE);
         } else {
            title = Strings.getForCommunity(this.communityId, Strings.COMMUNITY_BILLING_TITLE);
         }

         args.put("title", title);
         // The body text is always the session's error text for code 902, whatever the request
         // was.
         args.put("text", session.getErrorText(902));
         hasInternetAccess = false;
         SoftkeyBar menu;
         // Logged in, imEnabled chooses between opening screen 23 and running action 56; logged
         // out, loginEnabled makes the same choice.
         if (session.isLoggedIn()) {
            if (this.imEnabled) {
               menu = new SoftkeyBar(new MenuEntry(Strings.getForCommunity(this.communityId, Strings.BILLING_COMMAND), new ScreenNavigator(this.communityId, 23, args)), null);
            } else {
               menu = new SoftkeyBar(new MenuEntry(Strings.getForCommunity(this.communityId, Strings.BILLING_COMMAND), new ActionTask(this.communityId, 56)), null);
            }
         } else if (this.loginEnabled) {
            menu = new SoftkeyBar(new MenuEntry(Strings.getForCommunity(this.communityId, Strings.BILLING_COMMAND), new ScreenNavigator(this.communityId, 23, args)), null);
         } else {
            menu = new SoftkeyBar(new MenuEntry(Strings.getForCommunity(this.communityId, Strings.BILLING_COMMAND), new ActionTask(this.communityId, 56)), null);
         }

         args.put("cmdLine", menu);
         // The first call shows alert 16. Later calls carrying a server message open screen 23 at
         // once, and later calls with no message only update promptArgs.
         if (!this.billingPrompted) {
            this.billingPrompted = true;
            AlertManager.getInstance().showWithOptions(this.communityId, 16, true, args);
         } else if (msgInfo != null) {
            UiAction.runAction(new ScreenNavigator(this.communityId, 23, args));
         } else {
            this.billingPrompted = true;
         }
      }

   }

   public final void showBilling() {
      this.showBillingDialog(false);
   }

   /**
    * Stores the code before anything else, because buildBillingInfo reads requestCode.
    */
   private void onBillingRequest(int code, boolean connectionError) {
      this.requestCode = code;
      // debug text, built but not logged
      (new StringBuffer()).append("Billing: onBillingRequest. Community ID:").append(this.communityId).append(". ID:").append(code).append(". Connection Lost Error? ").append(connectionError).toString();
      if (!generalBilling && !idleBilling) {
         CommunityUIHandler session = AppController2.getCommunityData(this.communityId);
         // The login-error prompt applies only when the config flag is set and the user is not
         // logged in.
         boolean errorPrompt = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "showErrorOnLoginAskBilling", false) && !session.isLoggedIn();
         boolean billingEnabled = !ConfigManager.getInstance().getCommunityString(this.communityId, "billingURL", "").equals("");
         // Grouped as (billingEnabled && !errorPrompt) || billingPrompted || connectionError, so a
         // lost connection or an earlier prompt always reaches the dialog.
         if (billingEnabled && !errorPrompt || this.billingPrompted || connectionError) {
            this.showBillingDialog(connectionError);
            return;
         }

         Hashtable args = new Hashtable();
         args.put("message", new ChatMessage());
         args.put("title", Strings.getForCommunity(this.communityId, Strings.COMMUNITY_BILLING_TITLE));
         args.put("text", Strings.getForCommunity(this.communityId, Strings.LOGIN_BILLING_TEXT));
         SoftkeyBar menu;
         // This reads the config directly rather than loginEnabled; action 62 is used when login
         // billing is allowed, 56 otherwise.
         if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "billingLoginEnabled", true)) {
            menu = new SoftkeyBar(new MenuEntry(Strings.getForCommunity(this.communityId, Strings.BILLING_COMMAND), new ActionTask(this.communityId, 62)), null);
         } else {
            menu = new SoftkeyBar(new MenuEntry(Strings.getForCommunity(this.communityId, Strings.BILLING_COMMAND), new ActionTask(this.communityId, 56)), null);
         }

         args.put("cmdLine", menu);
         AlertManager.getInstance().showWithOptions(this.communityId, 16, true, args);
         this.billingPrompted = true;
      } else {
         // During an active billing session, no alert is used: connection errors and messages
         // without details go straight to screen 23. Others first show notice screen 11, whose
         // Continue opens screen 23 with the same arguments.
         Hashtable args = new Hashtable();
         ChatMessage msgInfo;
         msgInfo = this.buildBillingInfo(connectionError);
         if (connectionError || !msgInfo.hasDetails()) {
            args.put("message", msgInfo);
            sendCommand(this.sessionId, 23, args, 1);
            return;
         }

         if (msgInfo != null) {
            this.billingPrompted = true;
            args.put("message", msgInfo);
            args.put("messageTitle", Strings.get(Strings.BILLING_TITLE));
            // The notice text is taken from community 0's strings.
            args.put("messageText", Strings.getForCommunity(0, Strings.BILLING_NOTICE_TEXT));
            args.put("commandLine", new SoftkeyBar(new MenuEntry(Strings.get(Strings.CONTINUE_COMMAND), new ScreenNavigator(this.sessionId, 23, args)), null));
            sendCommand(this.sessionId, 11, args, 1);
         }
      }

   }

   public final void onBillingResponse(int reqId) {
      this.onBillingRequest(reqId, false);
   }

   /**
    * The flag is set first so that endBilling, even on the disabled path, takes the general branch
    * and runs action 1 on community -1. With more than one community, slot 1 is aliased to slot 0,
    * so getInstance(0) returns this same instance. Otherwise a community-0 session is opened with
    * a CommunityController as its billing listener, and the returned request code is stored.
    */
   public final void startGeneralBilling() {
      generalBilling = true;
      if (AppController2.communityCount > 1) {
         instances[1] = instances[0];
      }

      if (!ConfigManager.getInstance().getBoolean("generalBillingEnabled", false)) {
         this.endBilling(true);
      } else {
         SessionStarter.start();
         this.billingSession = SessionStarter.openCommunity(0);
         this.billingRequest = new CommunityController(0, this.billingSession);
         this.billingSession.setBillingListener(this.billingRequest);
         this.requestCode = this.billingSession.requestBilling();
      }

   }

   private void resetBillingState() {
      this.billingSession = null;
      this.billingRequest = null;
      generalBilling = false;
      idleBilling = false;
      this.requestCode = -1;
   }

   /**
    * Clearing this instance's slot makes the next getInstance build a fresh one that rereads
    * config. In general or idle mode, the alias in slot 1 is removed too and the session is
    * dropped; exit runs action 1 (general) or 67 (idle), and a non-exit posts MessageEvent(0). In
    * normal mode, the saved screen is restored if there is one; otherwise exit runs action 2, and
    * a non-exit shows the community when logged in or screen 2 when not.
    */
   public final void endBilling(boolean exit) {
      this.billingPrompted = false;
      if (AppController2.communityCount > 0) {
         instances[this.communityId + 1] = null;
      }

      if (generalBilling) {
         if (AppController2.communityCount > 1) {
            instances[1] = null;
         }

         this.pendingAction = null;
         this.resetBillingState();
         if (exit) {
            UiAction.runAction(new ActionTask(-1, 1));
         } else {
            UiAction.runAction(new MessageEvent(0));
         }
      } else if (idleBilling) {
         if (AppController2.communityCount > 1) {
            instances[1] = null;
         }

         this.pendingAction = null;
         this.resetBillingState();
         if (exit) {
            UiAction.runAction(new ActionTask(-1, 67));
         } else {
            UiAction.runAction(new MessageEvent(0));
         }
      } else if (exit) {
         if (this.pendingAction != null && !(this.pendingAction instanceof ProgressScreen)) {
            AppController2.setScreen(this.communityId, this.pendingAction);
            this.pendingAction = null;
            app.refresh();
         } else {
            UiAction.runAction(new ActionTask(this.communityId, 2));
         }
      } else if (this.pendingAction != null && !(this.pendingAction instanceof ProgressScreen)) {
         AppController2.setScreen(this.communityId, this.pendingAction);
         this.pendingAction = null;
         app.refresh();
      } else if (AppController2.getCommunityState(this.communityId).isLoggedIn()) {
         app.showCommunity(this.communityId);
         app.refresh();
      } else {
         sendCommand(this.communityId, 2, (Hashtable)null, 1);
      }

      AppController2.getInstance().setReady(true);
   }

   public static boolean isBillingActive() {
      return generalBilling || idleBilling;
   }

   /**
    * During billing, target is ignored and the screen is pushed onto the stack; otherwise it
    * replaces the target community's screen and is then shown with transition eltype.
    */
   public static void sendCommand(int target, int command, Hashtable args, int eltype) {
      if (isBillingActive()) {
         AppController2.getInstance().pushScreenWithParams(command, args, eltype);
      } else {
         AppController2.getInstance().replaceScreen(target, command, args);
         AppController2.getInstance().showCurrentScreen(eltype);
      }

   }

   public final void onConnectionLost(int requestCode) {
      this.onBillingRequest(requestCode, true);
   }

   /**
    * For a lost connection, the text is the error text for the request's error code with the code
    * appended; code 7 gives "text(7)". Otherwise, the session returns the billing message for
    * requestCode.
    */
   private ChatMessage buildBillingInfo(boolean isConnectionLost) {
      CommunityUIHandler session = null;
      if (isBillingActive()) {
         session = this.billingSession;
      } else {
         session = AppController2.getCommunityData(this.communityId);
      }

      ChatMessage message;
      if (isConnectionLost) {
         int messageID = session.getErrorCode(this.requestCode);
         String messageText = session.getErrorText(messageID) + "(" + messageID + ")";
         message = new ChatMessage();
         message.setText(messageText);
      } else {
         message = session.getBillingMessage(this.requestCode);
      }

      return message;
   }

   private boolean imEnabled;
   private boolean loginEnabled;

   /**
    * Does nothing if idle billing is already set; otherwise it sets the flag and aliases slot 1
    * before deciding. With the default threshold of 1380000 ms, an idle time of 1400000 ms starts
    * billing, while 1000000 ms calls endBilling(true), which then runs action 67 on community -1.
    */
   public final void checkIdleBilling() {
      boolean idleBillingEnabled = ConfigManager.getInstance().getBoolean("BillingOnIdleExitEnabled", false);
      long timeSinceLastUserInput = System.currentTimeMillis() - app.getLastInputTime();
      int billingIdleTime = ConfigManager.getInstance().getInt("IdleBillingCheckRate", 1380000);
      if (!idleBilling) {
         idleBilling = true;
         if (AppController2.communityCount > 1) {
            instances[1] = instances[0];
         }

         if (idleBillingEnabled && timeSinceLastUserInput >= (long)billingIdleTime) {
            // Input time is reset so the next check measures idleness from now.
            app.setLastInputTime(System.currentTimeMillis());
            app.suspend();
            String messageText = Strings.get(Strings.BILLING_PROGRESS);
            Hashtable args;
            (args = new Hashtable()).put("messageText", messageText);
            args.put("progressMode", new Integer(0));
            args.put("commandLine", new SoftkeyBar(null, null));
            sendCommand(this.communityId, 4, args, 0);
            this.billingSession = SessionStarter.openCommunity(-1);
            this.billingRequest = new CommunityController(-1, this.billingSession);
            this.billingSession.setBillingListener(this.billingRequest);
            this.requestCode = this.billingSession.requestBilling();
         } else {
            this.endBilling(true);
         }
      }

   }

   /**
    * Starts the billing dialog for a request the server refused for lack of credit.
    */
   public final void requestBilling(int code) {
      // Same route as onBillingResponse: not treated as a connection error.
      this.onBillingRequest(code, false);
   }
}
