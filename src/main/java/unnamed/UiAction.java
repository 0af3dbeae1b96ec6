/*
 * Base class for runnable UI actions. runAction runs a non-null action immediately on the calling
 * thread and returns whether it ran.
 */
package unnamed;

public abstract class UiAction implements Runnable {

    public static boolean runAction(UiAction action) {
        if(action != null) {
            (new StringBuffer()).append("INSERT ACTION: ").append(action.getClass().getName()).append(" ").append(action.toString()).toString();
            action.run();
            return true;
        } else {
            return false;
        }
    }

    public abstract void run();
}
