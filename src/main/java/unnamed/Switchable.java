package unnamed;

/**
 * Target of the select-all (52) and deselect-all (53) actions: switches every entry on or off.
 */
public interface Switchable {

    public void setEnabled(boolean on);
}
