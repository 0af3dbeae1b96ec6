/*
 * A worker thread that repeatedly marks its task's model as running and passes decrementPending
 * the pending count's change since the previous pass, until countPending returns zero; it then
 * sets running to false.
 */
package unnamed;

final class CacheWorkerThread extends Thread {
  private final CacheTask task;

  private int lastCount;

  CacheWorkerThread(CacheTask owner) {
    task = owner;
    // Snapshot taken at construction, so the first pass measures growth from creation time.
    lastCount = CacheTaskHelper.countPending(CacheTask.getModel(task));
  }

  public final void run() {
    boolean cond = true;
    // Keeps working until no pending entries remain
    while (cond) {
      CacheTaskHelper.setRunning(CacheTask.getModel(task), CacheTask.getModel(task).ALL);
      CacheTaskHelper.decrementPending(CacheTask.getModel(task), CacheTaskHelper
          .countPending(CacheTask.getModel(task))
          - lastCount);
      cond = 0 != CacheTaskHelper.countPending(CacheTask.getModel(task));
      lastCount = CacheTaskHelper.countPending(CacheTask.getModel(task));
    }
    CacheTaskHelper.setRunning(CacheTask.getModel(task), false);
  }
}
