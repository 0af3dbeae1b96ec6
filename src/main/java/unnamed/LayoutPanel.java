/*
 * Stacks four children vertically to fill this widget: child 0 at the top, child 1 below it, child
 * 3 pinned to the bottom, and child 2 given the height left between them. Children 0, 1 and 3 are
 * laid out first because the middle bounds need their heights. With height 320 and heights 20, 30
 * and 30, child 2 starts 50 below the top and is 240 tall.
 */
package unnamed;

public final class LayoutPanel extends Widget {
    public final void layout() {
        // Requires at least four children.
        Widget panel = this.children[0];
        Widget softkeyLeft = this.children[1];
        Widget centerContent = this.children[2];
        Widget softkeyRight = this.children[3];

        // Layout each panel and determine heights
        // Layout panel
        panel.setWidth(this.width);
        panel.layout();
        int panelHeight = panel.getHeight2();
        panel.setPosition(this.x, this.y);

        // Layout softkeyLeft
        softkeyLeft.setWidth(this.width);
        softkeyLeft.layout();
        int topHeight = softkeyLeft.getHeight2();
        softkeyLeft.setPosition(this.x, this.y + panelHeight);

        // Layout softkeyRight
        softkeyRight.setWidth(this.width);
        softkeyRight.layout();
        int bottomHeight = softkeyRight.getHeight2();
        softkeyRight.setPosition(this.x, this.y + this.height - bottomHeight);

        // Layout center panel last, based on other heights
        centerContent.setBounds(
                this.x,
                this.y + panelHeight + topHeight,
                this.width,
                this.height - panelHeight - topHeight - bottomHeight
        );
        centerContent.layout();
    }
}
