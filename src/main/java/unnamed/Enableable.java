package unnamed;

/**
 * Items that can report whether they are enabled.
 */

public interface Enableable {
    
    /**
     * True when the item is enabled.
     */
    public boolean isEnabled();
    
}
