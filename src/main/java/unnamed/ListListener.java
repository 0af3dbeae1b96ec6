package unnamed;

/**
 * Receives add, remove and change events for Message2 items.
 */
public interface ListListener {
    
    public void itemAdded( Message2 item );
    public void itemRemoved( Message2 item );
    public void itemChanged( Message2 item );
    
}
