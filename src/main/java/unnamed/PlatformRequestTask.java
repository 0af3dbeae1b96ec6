/*
 * Hands a URL to the platform through Main.instance.platformRequest. When configure has marked the
 * task offline, run instead shows a confirmation alert and returns. Otherwise run optionally
 * executes controller action 100 first and adds a scheme to bare "www" URLs. Unless pre-login
 * billing is active, it saves every community to RMS before making the request. configure and run
 * share the offline flag and communityIndex, so configure must be called before run for the alert
 * path to be taken.
 */
package unnamed;

import java.util.Hashtable;

import ui.Main;

public final class PlatformRequestTask
    extends AsyncAction
{
    private String url;
    private boolean silent = false;
    private boolean preRequest = false;
    private int communityIndex = -1;
    private boolean offline;
    public PlatformRequestTask(String url)
    {
        super(false);
        
        this.url = url;    
    }
    
    public PlatformRequestTask(String url,boolean silent)
    {
        super(false);
        
        this.url = url;
        this.silent = silent;
    }
    
    public PlatformRequestTask(String url,boolean silent,boolean preRequest,int communityIndex)
    {
        super(false);
        
        this.url = url;
        this.silent = silent;
        this.preRequest = preRequest;
        this.communityIndex = communityIndex;
    }
    
    public final void run()
    {
		if (offline)
		{
			// ask for confirmation first; the accept option runs this task again
			Hashtable ht = new Hashtable();
			
			// Clearing offline before the alert means that, when accept runs this task again, it
			// goes straight to the request instead of showing the alert once more.
			configure(false, communityIndex);
			ht.put
			    ("title",Strings.get(communityIndex,Strings.LAUNCH_ALERT_TITLE));
			ht.put
				("text",Strings.get(communityIndex,Strings.LAUNCH_ALERT_TEXT));
			ht.put
				("cmdLine",new SoftKeys(new MenuOption(Strings.get(communityIndex,Strings.LAUNCH_ALERT_ACCEPT),this),
											new MenuOption(Strings.get(communityIndex,Strings.LAUNCH_ALERT_DECLINE),new UserControllerAction(communityIndex,98))));        
			
			AlertManager.getInstance().showAlertOptions(communityIndex, 16, true, ht);
			return;
		}
		
		DebugScreen.logValue("PLATFORM REQUEST: ["+url+"]",3);
		boolean res = false;
        try
        {
        	if (preRequest)
        	{
        		new UserControllerAction(communityIndex,100).execute();
        	}
        	
        	if (url.startsWith("www"))
        	{
        		url = "http://" + url;
        	}
        	
        	// Makes sure the billing manager instance exists before its static pre-login state is
        	// read.
        	BillingManager.getInstance(-1);
        	if( !BillingManager.isPreLoginActive() ){
        		saveCommunities();
        	}
        	
        	res = Main.instance.platformRequest(url);
        	
        	boolean ignorePlatformResponse = ConfigurationManager.getInstance().getBoolean("ignorePlatformResponse",false);
        	// Silent tasks always dispatch action 0. Non-silent tasks dispatch it only when the
        	// platform returned true and ignorePlatformResponse is false.
        	if ((!ignorePlatformResponse || this.silent) && (res||this.silent))
        	{
        		AsyncAction.dispatchAction(new ActionCommand(0));
        	}
        }
        catch (Throwable e)
        {
        	// Any failure, including in the RMS saves, is only logged, and action 0 is then not
        	// dispatched.
        	DebugScreen.log(this,e, "");
        }
    }
    
    private static void saveCommunities()
    {
		// Saves communities 0 to communityCount - 1 in order.
		int count = CommunityController.communityCount;
		for (int i = 0; i < count; ++i) 
		{
			DebugScreen.logValue("Saving "+ "RMS for community " + 
					Strings.get(i, Strings.COMMUNITY_NAME)
					, 5);
			CommunityController.getInstance();
			CommunityController.getCommunity(i)
					.saveToRms();
			
		}
    }
    
    /**
     * Passing true makes the next run show the confirmation alert for the given community instead
     * of requesting the URL.
     */
    public final void configure(boolean joinFailed, int communityIndex)
    {
        this.offline = joinFailed;
        this.communityIndex = communityIndex;

    }
}
