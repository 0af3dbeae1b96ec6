package unnamed;

/**
 * Listener for changes to <code>Transaction</code>
 * model objects.
 */
public interface ItemListener {
   
    public void onItemAdded(Transaction item);
    
    public void onItemRemoved(Transaction item);
    
    public void onItemChanged(Transaction item);
}
