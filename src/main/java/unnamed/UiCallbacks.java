package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Event handlers for GUI elements.
 */
public interface UiCallbacks {

	// error/info display
	public void showStatus(String text);
	public void showAlert(String text);
	
	// info
	public void showTitle(String title);
	public void showText(String text);
	public void showMessages(Vector messages);
	/**
	 * Reports progress for an app by name, vendor and version, with a numeric status.
	 */
	public void showProgress(String appname, String vendor, int appversion, int status);
    
	public void setBusy(String text,boolean busy);	
	
	// add a message to the view
	public void showNotice(String message);
	public void addEntry(String title, String message);
	public void updateEntry(String title, String message);
	public void replaceEntry(String title, String message);
    
    // show a modal dialog
	public void showDetails(String tag,Hashtable filters,Hashtable values);

	// menus
	public void showSettings(Hashtable settings);
	public void addItem(String menu, String text, int nPayload);
	public void addQueuedMessage(RecordEntry entry);
	public void removeQueuedMessage(RecordEntry entry);
	
	// parsing
	public String [] parseList(String group);
	public String joinList(String[] items);
	
	/**
	 * Shows a menu whose items map to the given links.
	 */
	public void showMenu(String menu, Hashtable itemLinks);
        public String []parseTokens (String token);

}
