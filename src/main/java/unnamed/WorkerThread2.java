/*
 * A Thread whose run calls execute; the sleep helper ignores any exception thrown while sleeping.
 */
package unnamed;

public abstract class WorkerThread2 extends Thread {

	public WorkerThread2() {
	}

	protected WorkerThread2(String name) {
		super(name);
	}

	public static void sleep(long milies) {
		try {
			Thread.sleep(milies);
		} catch (Exception e) {
		}
	}

	public final void run() {
		execute();
	}

	public abstract void execute();

}
