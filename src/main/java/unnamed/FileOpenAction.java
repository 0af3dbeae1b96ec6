/*
 * Opens a URL through the MIDlet's platformRequest after writing each community's stored data.
 * When a warning is set, run() instead shows an alert whose continue entry runs this same action
 * again with the warning already cleared; the cancel entry runs ActionTask 98. Whether
 * MessageEvent(0) follows depends on the platform's answer and on alwaysNotify.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import ui.Main;

public final class FileOpenAction
extends UiAction {
    private String url;
    /**
     * When true, MessageEvent(0) also runs after a false result or an exception.
     */
    private boolean alwaysNotify;
    private int communityId;
    private boolean warning;

    public FileOpenAction(final String url) {
        this.alwaysNotify = false;
        this.communityId = -1;
        this.url = url;
    }

    public FileOpenAction(final String url, final boolean alwaysNotify) {
        this.alwaysNotify = false;
        this.communityId = -1;
        this.url = url;
        this.alwaysNotify = alwaysNotify;
    }

    public final void run() {
        if (this.warning) {
            System.out.println("PLATFORM REQUEST: display warning");
            // Cleared before the alert is shown, so choosing continue reaches the request path
            // instead of showing the alert again.
            this.setWarning(false, this.communityId);
            final Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            hashtable.put("title", Strings.get(this.communityId, Strings.browserWarningTitle));
            hashtable.put("text", Strings.get(this.communityId, Strings.browserWarningText));
            hashtable.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(this.communityId, Strings.browserWarningContinue), this), new MenuEntry(Strings.get(this.communityId, Strings.browserWarningCancel), new ActionTask(this.communityId, 98))));
            AlertManager.getInstance().showWithOptions(this.communityId, 16, true, hashtable);
            return;
        }
        try {
            if (this.url.toLowerCase().startsWith("www")) {
                this.url = "http://" + this.url;
            }
            // Written before the request, since a true result from platformRequest means the
            // MIDlet must exit before the platform acts on it.
            saveAllCommunities();
            // MessageEvent(0) runs after a true result unless ignorePlatformResponse is set.
            // Otherwise it runs only when alwaysNotify is set.
            if (!((MIDlet) Main.instance).platformRequest(this.url) || ConfigManager.getInstance().getBoolean("ignorePlatformResponse", false)) {
                if (this.alwaysNotify) {
                    UiAction.runAction(new MessageEvent(0));
                }
                return;
            }
            UiAction.runAction(new MessageEvent(0));
        }
        catch (Exception ex) {
            if (this.alwaysNotify) {
                UiAction.runAction(new MessageEvent(0));
            }
        }
    }

    private static void saveAllCommunities() {
        // Covers community ids from 0 up to AppController2.communityCount minus one.
        for (int communityCount = AppController2.communityCount, i = 0; i < communityCount; ++i) {
            new StringBuffer().append("Saving RMS for community ").append(Strings.get(i, Strings.communityName)).toString();
            AppController2.getInstance();
            AppController2.getCommunityData(i).saveRms();
        }
    }

    /**
     * Also sets the community whose strings the warning alert uses.
     */
    public final void setWarning(final boolean warning, final int communityID) {
        this.warning = warning;
        this.communityId = communityID;
    }
}
