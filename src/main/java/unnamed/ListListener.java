/*
 * Callbacks for a Transaction being added to, removed from, or changed in a list.
 */
package unnamed;

public interface ListListener {
    
    public void itemAdded( Transaction item );
    public void itemRemoved( Transaction item );
    public void itemChanged( Transaction item );
    
}
