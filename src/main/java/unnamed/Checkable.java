package unnamed;

/**
 * Interface for a control with a checked state.
 */
public interface Checkable {
    /**
     *  Returns whether the control is checked
     */
    public boolean isChecked();
}
