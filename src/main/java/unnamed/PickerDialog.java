/*
 * Draws a centred square popup holding a header label, an optional detail label and a scrolling
 * PickerList, and keeps the detail text in step with the list's selection. The constructor and
 * refresh take the shorter screen side, shrink it to leave padding and space for softkey bars, and
 * centre the box. refresh then repositions the children by their index in rootGroup, so it depends
 * on the order set in the constructor. Key and pointer input go to the list first; the detail
 * label is then updated, and at the list's ends focus passes to a neighbouring component.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PickerDialog extends Popup {
    private static Font font = ScreenInfo.defaultFont;
    private Label detailItem;
    /**
     * Box geometry in screen pixels, recomputed on every refresh; padding is fixed at 8.
     */
    private int x, y, width, height, padding;
    /**
     * Distance from y to the top of the scroll panel: the header height, plus the detail height
     * when shown, plus padding and one pixel.
     */
    private int contentTop;
    private ScrollPanel form;
    private PickerList list;

    public PickerDialog(String headerText, int screenId, SoftkeyBar style) {
        this(0, headerText, screenId, style);
    }

    // listStyle 0: icon list with a detail label, 1: text choices
    public PickerDialog(int listStyle, String headerText, int screenId, SoftkeyBar style) {
        super(screenId, style);
        padding = 8;
        // For example, on a 240x320 screen the side is 240, the width becomes min(240, 240-16) =
        // 224 and x = (240-224)/2 = 8.
        if (ScreenInfo.height >= ScreenInfo.width)
           height =  width = ScreenInfo.width;
        else
           height = width = ScreenInfo.height;

        width = Math.min(width, ScreenInfo.width - 2 * padding);
        // The height leaves padding and one softkey bar height at both the top and the bottom.
        height = Math.min(height, ScreenInfo.height - 2 * (padding + SoftkeyBar.height));

        x = (ScreenInfo.width - width) / 2;
        y = (ScreenInfo.height - height) / 2;
        refresh();

         Label itemHeader = new Label(headerText);
         itemHeader.setFont(font);
         itemHeader.setAlignment(0);
         itemHeader.setFallbackColor(0xffffff);
         itemHeader.setOffset(1, 0);
         // padding << 1 is twice the padding, so the label spans the inner width of the box.
         itemHeader.setWidth(width - (padding << 1));
         itemHeader.setPosition(x + padding, y + padding);

        // Style 0 places the detail label under the header and reserves its height in contentTop;
        // style 1 has no detail label.
        if (listStyle == 0) {
            detailItem = new Label("");
            detailItem.setFont(font);
            detailItem.setAlignment(0);
            detailItem.setFallbackColor(0xffffff);
            detailItem.setOffset(1, 0);
            detailItem.setWidth(width - (padding << 1));
            detailItem.setPosition(x + padding, y
                    + itemHeader.getHeight2() + padding);

            contentTop = itemHeader.getHeight2()
                    + detailItem.getHeight2() + padding + 1;
        } else if (listStyle == 1) {
            detailItem = null;
            contentTop = itemHeader.getHeight2() + padding + 1;
        }

        if (listStyle == 0) {
            String[] iconImageIds = IconSet.forScreen(screenId).getIconNames();
            Image[] iconImages = new Image[iconImageIds.length];
            // Image i is looked up by name i, so the images keep the order of getIconNames.
            for (int i = 0; i < iconImages.length; i++) {
                iconImages[i] = IconSet.forScreen(screenId).getImage(
                        iconImageIds[i]);
            }

            list = new PickerList(screenId, iconImages, IconSet.forScreen(screenId).getLabels());
            // Seeds the detail label with the initial selection.
            detailItem.setText(list.getSelectedText());
        } else if (listStyle == 1) {
            String[] choices = Config.getInstance()
                    .getChoices();
            list = new PickerList(screenId, listStyle, choices);
        }

        form = new ScrollPanel(new PanelStyle(screenId,
                1));
        // The panel runs from contentTop down to one padding above the box bottom; its view height
        // is the list's full content height, so it can scroll when the list is taller.
        form.setBounds(x + padding, y + contentTop,
                width - (padding << 1), height
                        - contentTop - padding);
                form.setViewHeight(list.getContentHeight());
        form.setChildren(
                new Widget[] { list });

        rootGroup = new Widget();
        // refresh addresses these children by position and checks whether index 2 is the form, so
        // this order must stay.
        rootGroup.setChildren(new Widget[] { backdrop,
                itemHeader, detailItem, form });
        // The backdrop spans the full screen width at title bar height.
        backdrop.setBounds(0, 0, ScreenInfo.width, TitleBar.height);

        addComponent(form);
        rootGroup.layout();

        System.out.println("container lenght " + rootGroup.getComponents().length);

    }

    public final void paint(Graphics g) {
        // Only in landscape is the list told whether the panel can scroll.
        if (Utils.isLandscape()) {
            if (list != null && form != null) {
                list.setScrollable(form.canScroll());
            }
        }

        // A 3-pixel outer border and then a 1-pixel inner border inset by 2 are drawn first, so
        // super.paint draws the children over them.
        Painter.drawBorder(g, x, y, width, height, 3, 3, new int[] {
                0xe6e6e6, 0xffffff });

        Painter.drawBorder(g, x + 2, y + 2, width - 4,
                height - 4, 1, 1, new int[] { 0xcccccc,
                        0xffffff });

        super.paint(g);

    }

    public final int getType() {
        return 0;
    }

    public final boolean isFocusable() {
        return true;
    }

    /**
     * Always returns true, so every key is reported as consumed whatever the list did with it.
     */
    public final boolean handleKey(int code) {
        boolean result = true;

        boolean success = list.processKey(code);
        // The detail label is updated even when processKey returns false.
        if (detailItem != null) {
            detailItem.setText(list.getSelectedText());
            detailItem.layout();
        }

        if (success) {
            int nextFocusCode = 0;
            boolean boundary = false;

            // Codes -1 and -3 move the selection up and -2 and -4 move it down; nextFocusCode
            // keeps that direction for the base popup.
            if (code == -1
                    || code == -3) {
                nextFocusCode = -1;
                boundary = list.moveSelection(-1);
            } else if (code == -2
                    || code == -4) {
                nextFocusCode = -2;
                boundary = list.moveSelection(1);
            }

            // A true result from moveSelection is taken as reaching an end of the list; an exit
            // direction other than 1 or 2 passes the key to the base popup.
            if (boundary) {
                // 1 leaves towards the next component, 2 towards the previous one
                int nc = list.getExitDirection();
                if (nc == 1)
                    getRootGroup().moveFocusNext();
                else if (nc == 2)
                    getRootGroup().moveFocusPrevious();
                else
                    super.handleKey(nextFocusCode);
            }

        }
        // Codes -5 and 10 trigger a relayout of the panel's carousel overlay.
        if (code == -5
                || code == 10) {
            super.panel.getCarouselOverlay().layout();
        }

        return result;
    }

    public final String getValue() {
        return list.getSelectedText();
    }

    public final boolean canShow(int code) {
        return false;
    }

    /**
     * x and startX are clamped with 0 first; if the base popup does not take the click, the list
     * handles it as a release. Either way it returns true.
     */
    public final boolean onClick(int x, int y, int startX, int startY) {
        x = Utils.clamp(x, 0);
        startX = Utils.clamp(startX, 0);

        boolean b = super.onClick(x, y, startX, startY);
        if (b){
            if (detailItem != null)
                detailItem.setText(list.getSelectedText());
            return true;
        }else{

            b = list.onPointerReleased(x, y, startX,
                    startY);
            if (detailItem != null){
                detailItem.setText(list.getSelectedText());
                detailItem.layout();
            }

        }
        return true;
    }

    /**
     * Drag moves reach the list as releases; only when the list reports a change is the carousel
     * overlay laid out, and its result returned.
     */
    public final boolean onPointerMove(int x, int y, int startX, int startY){
        x = Utils.clamp(x, 0);
        startX = Utils.clamp(startX, 0);

        boolean b = true;

        if( list.onPointerReleased(x, y, startX,
                startY)){
          b = super.panel.getCarouselOverlay().layout();
        }

        return b;

    }

    /**
     * Repeats the constructor's geometry so that a change in screen size is picked up.
     */
    public final void refresh() {
        if (ScreenInfo.height >= ScreenInfo.width)
           height =  width = ScreenInfo.width;
        else
           height = width = ScreenInfo.height;

        width = Math.min(width, ScreenInfo.width - 2 * padding);
        height = Math.min(height, ScreenInfo.height - 2 * (padding + SoftkeyBar.height));

        System.out.println("UPDATE SIZE WIDTH " + width + " HEIGHT " + height);

        x = (ScreenInfo.width - width) / 2;
        y = (ScreenInfo.height - height) / 2;

        super.refresh();

        // The constructor calls this before the widgets exist, so both rootGroup and list may
        // still be null here.
        if (rootGroup != null) {
            Widget c[] = rootGroup.getComponents();
            // Child sizes and positions are changed while holding the rootGroup lock.
            synchronized (rootGroup) {
                if (list != null) {
                    list.setSize(width - (padding << 1), height- contentTop - padding);
                }
                System.out.println("components.length="+c.length);

                c[0].setWidth(ScreenInfo.width);
                System.out.println("components[0]="+c[0].toString());

                c[1].setWidth(width - (padding << 1));
                c[1].setPosition(x + padding, y + padding);
                System.out.println("components[1]="+c[1].toString());

                c[2].setWidth(width - (padding << 1));
                c[2].setPosition(x + padding, y + c[1].getHeight2() + padding);
                // When index 2 is the form, its bounds are reset from contentTop, overriding the
                // position set just above.
                if (c[2] == form)
                    c[2].setBounds(x + padding, y + contentTop, width- (padding << 1), height- contentTop - padding);
                System.out.println("components[2]="+c[2].toString());

                // With four children, index 3 holds the form and gets the same bounds as in the
                // constructor.
                if(c.length > 3){
                    c[3].setBounds(x + padding, y + contentTop, width- (padding << 1), height- contentTop - padding);
                    System.out.println("components[3]="+c[3].toString());
                }
            }
        }
    }
}
