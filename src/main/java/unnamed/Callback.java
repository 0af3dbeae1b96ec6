package unnamed;

/**
 * Defines a callback to notify the result of an asynchronous operation.
 */
public interface Callback {

    /** Called when an operation completes with the given result.
     * 
     * @param result the result of the operation
     */
    void onCommand(Object result);

}
