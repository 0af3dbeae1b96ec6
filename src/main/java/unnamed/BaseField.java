/*
 * Abstract panel that only adds a second visibility flag and bounds.
 */
package unnamed;

public abstract class BaseField extends AbstractPanel {

    protected boolean visible2;
    protected int x2;
    protected int y2;
    protected int width2;
    protected int height3;

}
