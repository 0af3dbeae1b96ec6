/*
 * Shows a centered, bordered popup with a scrollable grid of choices. In mode 0 the grid holds a
 * community's emoticon images and a label under the title names the selected item; in mode 1 it
 * holds special characters and there is no such label. The constructor sizes the box with the same
 * arithmetic as refresh, builds the title, the optional message label and a ScrollList wrapping
 * the ItemGrid, and groups them under rootGroup. Key and pointer input move the grid selection and
 * keep the message label in step, and confirming keys run the panel's left softkey command.
 * refresh recomputes the box and repositions rootGroup's children by index.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceDialog
        extends AbstractMenuLayer {
    /**
     * Shared by every dialog and read once, when the class loads, from UiStyle.mediumFont.
     */
    private static Font font = UiStyle.mediumFont;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    /**
     * Gap between the box edge and its contents, also kept between the box and the screen edges.
     */
    private int padding = 8;
    private TitleBar2 messageLabel;
    /**
     * Held per dialog. The value this dialog's constructor sets is what updateLayout uses for it.
     */
    private int contentTop;
    private ScrollList itemList;
    private ItemGrid choiceList;

    public ChoiceDialog(String title, int screenId, SoftkeyBar actions) {
        this(0, title, screenId, actions);
    }

    public ChoiceDialog(int mode, String title, int screenId, SoftkeyBar actions) {
        super(screenId, actions);
        // The box starts as a square with the shorter screen side, then shrinks to leave padding
        // on each side and room for the softkey bars. On a 240x320 screen with padding 8 and a bar
        // height of 20: side 240, width min(240, 224)=224, height min(240, 264)=240, so offsetX=8
        // and offsetY=40.
        if (UiStyle.screenHeight >= UiStyle.screenWidth) {
            this.width = (this.height = UiStyle.screenWidth);
        } else {
            this.width = (this.height = UiStyle.screenHeight);
        }
        this.width = Math.min(this.width, UiStyle.screenWidth - 2 * this.padding);
        this.height = Math.min(this.height, UiStyle.screenHeight - 2 * (this.padding + SoftkeyBar.barHeight));

        this.offsetX = ((UiStyle.screenWidth - this.width) / 2);
        this.offsetY = ((UiStyle.screenHeight - this.height) / 2);
        // refresh repeats the sizing; rootGroup is still null here, so it skips the child layout.
        refresh();

        TitleBar2 titleLabel = new TitleBar2(title);
        titleLabel.setFont(font);
        titleLabel.setAlignment(0);
        titleLabel.setFallbackColor(16777215);
        titleLabel.setOffset(1, 0);
        // padding << 1 is twice the padding, one gap on each side.
        titleLabel.setWidth(this.width - (this.padding << 1));
        titleLabel.setPosition(this.offsetX + this.padding, this.offsetY + this.padding);
        if (mode == 0) {
            this.messageLabel = new TitleBar2("");
            this.messageLabel.setFont(font);
            this.messageLabel.setAlignment(0);
            this.messageLabel.setFallbackColor(16777215);
            this.messageLabel.setOffset(1, 0);
            this.messageLabel.setWidth(this.width - (this.padding << 1));
            this.messageLabel.setPosition(this.offsetX + this.padding, this.offsetY + titleLabel.getHeight2() + this.padding);

            // contentTop is measured from offsetY and adds the title height, the message height,
            // the padding and one more pixel; with both labels 20 high it is 49.
            contentTop = titleLabel.getHeight2() + this.messageLabel.getHeight2() + this.padding + 1;
        } else if (mode == 1) {
            this.messageLabel = null;
            // Without the message label the grid starts right under the title, for example at 29
            // for a 20-high title.
            contentTop = titleLabel.getHeight2() + this.padding + 1;
        }
        Image[] images;
        int count;
        if (mode == 0) {
            int bundleId = screenId;
            // Each code of the community's resource bundle is turned into its image in the same
            // order, and the grid also receives the emoticon names.
            String[] names = ResourceLoader.forCommunity(screenId).getCodes();
            images = new Image[count = names.length];
            for (int index = 0; index < count; index++) {
                images[index] = ResourceLoader.forCommunity(bundleId).getImage(names[index]);
            }
            this.choiceList = new ItemGrid(screenId, images, ResourceLoader.forCommunity(screenId).getEmoticonNames());

            // Shows the label of the initially selected item before the first paint.
            this.messageLabel.setText(this.choiceList.getSelectedLabel());
        } else if (mode == 1) {
            String[] names = ConfigManager.getInstance().getSpecialCharacters();

            this.choiceList = new ItemGrid(screenId, mode, names);
        }
        this.itemList = new ScrollList(new ScreenBackdrop(screenId, 1));
        // The list fills the box from contentTop down to the bottom padding.
        this.itemList.setBounds(this.offsetX + this.padding, this.offsetY + contentTop, this.width - (this.padding << 1), this.height - contentTop - this.padding);

        // The list scrolls by one row of the choice grid.
        this.itemList.setStep(this.choiceList.getItemHeight());

        this.itemList.setChildren(new Widget[]{this.choiceList});
        this.rootGroup = new Widget();
        // The order of the children matters, because refresh addresses sceneGraph, the title, the
        // message label and the list by index.
        this.rootGroup.setChildren(new Widget[]{this.sceneGraph, titleLabel, this.messageLabel, this.itemList});
        // sceneGraph spans the full screen width at the title bar's height, from the top of the
        // screen.
        this.sceneGraph.setBounds(0, 0, UiStyle.screenWidth, TitleBar.barHeight);
        setFocusedItem(this.itemList);
        this.rootGroup.layout();
        System.out.println("container lenght " + this.rootGroup.getChildren().length);
    }


    public final void paint(Graphics graphics) {
        // On touch devices the choice list is told whether the list scrolls before drawing, so its hit
        // areas follow the highlight padding.
        if ((TextUtil.hasTouch()) &&
                (this.choiceList != null) && (this.itemList != null)) {
            this.choiceList.setHighlight(this.itemList.canScroll());
        }
        // Two frames are drawn before the children: one at the box edge and one inset by 2 pixels
        // on every side.
        GraphicsUtils.drawBorder(graphics, this.offsetX, this.offsetY, this.width, this.height, 3, 3, new int[]{15132390, 16777215});


        GraphicsUtils.drawBorder(graphics, this.offsetX + 2, this.offsetY + 2, this.width - 4, this.height - 4, 1, 1, new int[]{13421772, 16777215});


        super.paint(graphics);
    }

    public final int getType() {
        return 0;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final boolean canSelect(int keyCode) {
        // Always consumes the key. The grid moves its selection first, and the message label is
        // updated even when the key was not handled.
        boolean handled = this.choiceList.moveSelection(keyCode);
        int action;
        if (this.messageLabel != null) {
            this.messageLabel.setText(this.choiceList.getSelectedLabel());
            this.messageLabel.layout();
        }
        if (handled) {
            boolean moved = false;
            // Keys -1 and -3 scroll back one step and are passed on as -1; keys -2 and -4 scroll
            // forward and are passed on as -2. The base class therefore only sees these two codes.
            if ((keyCode == -1) || (keyCode == -3)) {
                moved = this.choiceList.updateScroll(-1);
                keyCode = -1;
            } else if ((keyCode == -2) || (keyCode == -4)) {
                moved = this.choiceList.updateScroll(1);
                keyCode = -2;
            }
            if (moved) {
                // After the grid has scrolled, checkScroll decides where focus goes: 1 moves to
                // the next item, 2 to the previous one, and any other value lets the base class
                // handle the key.
                if ((action = this.choiceList.checkScroll()) == 1) {
                    moveFocusNext();
                } else if (action == 2) {
                    moveFocusPrevious();
                } else {
                    super.canSelect(keyCode);
                }
            }
        }
        // Keys -5 and 10 confirm through the panel's left command, whether or not the grid moved.
        if ((keyCode == -5) || (keyCode == 10)) {
            this.panel.getLeftCommand().execute();
        }
        return true;
    }

    public final String getText() {
        return this.choiceList.getSelectedLabel();
    }

    public final boolean canShow(int keyCode) {
        return false;
    }

    public final boolean onClick(int x1, int y1, int x2, int y2) {
        // The x coordinates pass through TextUtil.clampTo with 0 before use. If the base class
        // claims the click, only the label text changes; otherwise the grid treats it as a release
        // and the label is laid out again. Always returns true.
        x1 = TextUtil.clampTo(x1, 0);
        x2 = TextUtil.clampTo(x2, 0);
        if (super.onClick(x1, y1, x2, y2)) {
            if (this.messageLabel != null) {
                this.messageLabel.setText(this.choiceList.getSelectedLabel());
            }
            return true;
        }
        this.choiceList.onPointerReleased(x1, y1, x2, y2);
        if (this.messageLabel != null) {
            this.messageLabel.setText(this.choiceList.getSelectedLabel());
            this.messageLabel.layout();
        }
        return true;
    }

    public final boolean onPointerMove(int x1, int y1, int x2, int y2) {
        int clampedX1 = TextUtil.clampTo(x1, 0);
        int clampedX2 = TextUtil.clampTo(x2, 0);
        boolean handled;
        // When the grid accepts the move through onPointerReleased, the left command runs and its
        // result is returned; otherwise the move is consumed.
        if (this.choiceList.onPointerReleased(clampedX1, y1, clampedX2, y2)) {
            handled = this.panel.getLeftCommand().execute();
        } else {
            handled = true;
        }
        return handled;
    }

    public final void refresh() {
        // Can run from the constructor before rootGroup and choiceList exist, which is why both
        // are checked for null.
        if (UiStyle.screenHeight >= UiStyle.screenWidth) {
            this.width = (this.height = UiStyle.screenWidth);
        } else {
            this.width = (this.height = UiStyle.screenHeight);
        }
        this.width = Math.min(this.width, UiStyle.screenWidth - 2 * this.padding);
        this.height = Math.min(this.height, UiStyle.screenHeight - 2 * (this.padding + SoftkeyBar.barHeight));
        System.out.println("UPDATE SIZE WIDTH " + this.width + " HEIGHT " + this.height);
        this.offsetX = ((UiStyle.screenWidth - this.width) / 2);
        this.offsetY = ((UiStyle.screenHeight - this.height) / 2);
        super.refresh();

        if (this.rootGroup != null) {
            Widget[] components = this.rootGroup.getChildren();
            // The children are resized while holding rootGroup's monitor.
            synchronized (this.rootGroup) {
                if (this.choiceList != null) {
                    // The grid gets the same inner width and height that the item list gets for
                    // its bounds.
                    this.choiceList.setSize(this.width - (this.padding << 1), this.height - contentTop - this.padding);
                }
                System.out.println("components.length=" + components.length);


                // Index 0 is sceneGraph, which keeps the full screen width.
                components[0].setWidth(UiStyle.screenWidth);


                System.out.println("components[0]=" + components[0].toString());


                // Index 1 is the title, placed at the box's top-left padding corner.
                components[1].setWidth(this.width - (this.padding << 1));

                components[1].setPosition(this.offsetX + this.padding, this.offsetY + this.padding);


                System.out.println("components[1]=" + components[1].toString());


                // Index 2 holds the message label, or in mode 1 (setChildren drops the null slot) the
                // item list, which alone also gets the list bounds.
                components[2].setWidth(this.width - (this.padding << 1));

                components[2].setPosition(this.offsetX + this.padding, this.offsetY + components[1].getHeight2() + this.padding);

                if (components[2] == this.itemList) {
                    components[2].setBounds(this.offsetX + this.padding, this.offsetY + contentTop, this.width - (this.padding << 1), this.height - contentTop - this.padding);
                }


                System.out.println("components[2]=" + components[2].toString());

                // Only mode 0 has a fourth child, the item list, which gets the same bounds as in
                // the constructor.
                if (components.length > 3) {
                    components[3].setBounds(this.offsetX + this.padding, this.offsetY + contentTop, this.width - (this.padding << 1), this.height - contentTop - this.padding);


                    System.out.println("components[3]=" + components[3].toString());
                }
            }
        }
    }
}
