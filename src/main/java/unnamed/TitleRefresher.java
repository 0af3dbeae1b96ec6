package unnamed;

import ui.Main;

public class TitleRefresher extends WorkerThread
{
  public ChatScreen chat;
  public long intervalMs;
  public boolean blinkState;
  public boolean paused;

  public TitleRefresher(ChatScreen owner,
      ChatScreen chatForm, long interval)
  {
    this.blinkState = false;

    paused = false;

    this.chat = chatForm;
    try {
      this.intervalMs = interval;
      this.start();
    }
    catch (Exception exc) {
    }
  }

  public void work()
  {
    // Each pass waits up to intervalMs inside refreshTitle, then flips blinkState so the unread
    // count and normal title alternate.
    while (!paused && !stopped) {
      refreshTitle();

      blinkState = !blinkState;
    }
  }

  private synchronized void refreshTitle() {
    try {
      wait(intervalMs);
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    if (!chat.isShown())
      return;

    // Messages already in the open chat's contact list are subtracted so the title counts only
    // unread or pending messages elsewhere.
    int n = chat.target instanceof Contact?((Contact)chat.target).getMessages().size():0;
    int unreadCount = Main.dm.getUnreadCount() +
                      Main.dm.getPendingCount() - n;
    if (blinkState && unreadCount > 0)
    {
      chat.setTitle(Settings.formatMessage(398, "" + unreadCount));
    }
    else
      chat.updateTitle();
  }

  /**
   * Wakes the interval wait early.
   */
  public synchronized void resume() {
    paused = false;
    this.notifyAll();
  }

}
