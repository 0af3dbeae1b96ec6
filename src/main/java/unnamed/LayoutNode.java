package unnamed;

import java.util.Vector;

/**
 * A lightweight data node for UI layout computation.
 * Stores geometric parameters (position, size) and a
 * list of child nodes for hierarchical layout.
 */
public final class LayoutNode {
    private int x;
    private int y;
    private int width;
    private int height;
    private int top;
    private int bottom;
    private int depth;
    private int kind;
    private int order;
    private Vector children;

    /**
     * Creates a layout node at the given position with a specific kind.
     *
     * @param x    horizontal position
     * @param y    vertical position
     * @param kind the node kind
     */
    public LayoutNode(int x, int y, int kind) {
        // Unlike the no-argument constructor, width, height, top, bottom, depth and order stay 0
        // here, not -1. x, y and kind have no setters and are fixed after construction.
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    /** Creates a layout node with kind 0 and all other fields set to -1 (unset). */
    public LayoutNode() {
        // -1 marks a value as unset for nodes built this way.
        this.top = -1;
        this.bottom = -1;
        this.x = -1;
        this.y = -1;
        this.width = -1;
        this.height = -1;
        this.depth = -1;
        this.kind = 0;
        this.order = -1;
    }

    /** @return the horizontal position */
    public final int getX() { return this.x; }

    /** @return the vertical position */
    public final int getY() { return this.y; }

    /** @param y the vertical position to set */
    public final void setY(int y) { this.y = y; }

    /** @return the width */
    public final int getWidth() { return this.width; }

    /** @param width the width to set */
    public final void setWidth(int width) { this.width = width; }

    /** @return the node kind */
    public final int getKind() { return this.kind; }

    /** @return the top boundary */
    public final int getTop() { return this.top; }

    /** @param top the top boundary to set */
    public final void setTop(int top) { this.top = top; }

    /** @return the bottom boundary */
    public final int getBottom() { return this.bottom; }

    /** @param bottom the bottom boundary to set */
    public final void setBottom(int bottom) { this.bottom = bottom; }

    /** @return the height */
    public final int getHeight() { return this.height; }

    /** @param height the height to set */
    public final void setHeight(int height) { this.height = height; }

    /** @return the tree depth */
    public final int getDepth() { return this.depth; }

    /** @param depth the tree depth to set */
    public final void setDepth(int depth) { this.depth = depth; }

    /** @return the layout order index */
    public final int getOrder() { return this.order; }

    /** @param order the layout order index to set */
    public final void setOrder(int order) { this.order = order; }

    /**
     * Adds a child node to this node's children list.
     * Lazily creates the children Vector on first call.
     *
     * @param child the child LayoutNode to add
     */
    public final void addChild(LayoutNode child) {
        // getChildren returns null until the first addChild, so callers must check for null.
        // Duplicates and null children are accepted.
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(child);
    }

    /** @return the children Vector, or null if no children have been added */
    public final Vector getChildren() { return this.children; }
}
