/*
 * Background thread that waits the configured communitiesLoaderSleepTime, 500 ms by default, then,
 * unless the id is -1, initializes communities when fewer than two are counted, makes the id
 * current and calls showIfCurrent with it.
 */
package unnamed;

final class CommunityLoader extends Thread
{
  private int communityId;

  public CommunityLoader(int communityId)
  {
    this.communityId = communityId;
  }

  public final void run()
  {
    try
    {
      Thread.sleep(ConfigManager.getInstance().getInt("communitiesLoaderSleepTime", 500));
    }
    catch (Exception localException)
    {
    }

    if (communityId != -1) {
      if (AppController2.communityCount < 2)
        AppController2.getInstance().initCommunities();
      AppController2.getInstance();
      AppController2.setCurrentCommunity(communityId);
      AppController2.getInstance().showIfCurrent(communityId, 1);
    }
  }
}
