/*
 * Builds a popup panel that sits directly above the soft-key bar. It stacks a header over a list
 * container: in style 1 the header is a chat row for a contact, and in style 2 it is a coloured
 * title bar. The list container holds an optional error icon and a read-only message. The
 * constructor sizes the body in text lines, adds up the total height, places everything upward
 * from the soft-key bar top, and focuses the list when the text does not fit. paint adds a black
 * strip above the header.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AlertPopup extends Panel
{
    public AlertPopup(int communityId, String popupTitle, String popupBody, int style, SoftKeys softKeys)
    {
        // Passes a null contact; only style 1 reads the contact.
        this(communityId, popupTitle, popupBody, style, (Contact2)null, softKeys);
    }

    public AlertPopup(int communityId, String popupTitle, String popupBody, int style, Contact2 contact, SoftKeys softKeys)
    {
        super(communityId, softKeys);

        Widget header = null;
        ListContainer listContainer = null;

        // Style must be 1 or 2, because only these create the header and list container that the
        // code below uses unconditionally.
        if (style == 1)
        {
            header = contactRow = new ChatRow(communityId, 4);
            contactRow.setMessage(contact, true);
        }
        else if (style == 2)
        {
            header = buttonList = new TitleBar(popupTitle);
            buttonList.setPadding(StyleManager.scrollDelay, StyleManager.scrollSpeed, StyleManager.scrollDelay, StyleManager.scrollSpeed);
            buttonList.setFont(StyleManager.fontMedium);
            buttonList.setTextColor(16777215);
            buttonList.setColor(StyleManager.getColor(communityId, 1));
        }

        messageField = new SelectableText(communityId);
        messageField.setTransparent(true);
        messageField.setPadding(StyleManager.scrollDelay, StyleManager.scrollMax, StyleManager.scrollDelay, StyleManager.scrollMax);
        messageField.setFont(StyleManager.fontMedium);
        messageField.setReadOnly(true);
        messageField.setText(popupBody);
        int lineHeight = messageField.getLineHeight();
        int bodyContentH = 0;

        if (style == 1)
        {
            // Body height is a whole number of text lines; for example, a line height of 14 with a
            // step of 3 gives 42 pixels.
            bodyContentH = lineHeight * StyleManager.scrollStep;
            listContainer = new ListContainer(new PageBackground(communityId, 7));
            messageField.setTextColor(0);
        }
        else if (style == 2)
        {
            bodyContentH = lineHeight * StyleManager.scrollStepLarge;
            listContainer = new ListContainer(new PageBackground(communityId, 6));
            messageField.setTextColor(StyleManager.getColor(communityId, 1));
        }

        AnimatedImageItem errorIcon = null;

        // The icon needs the community flag (default true), style 2 and colour scheme 1, and its
        // height then grows the body.
        if (ConfigurationManager.getInstance().getCommunityBoolean(communityId, "displayPopupIcon", true) && style == 2 && StyleManager.colorScheme == 1)
        {
            errorIcon = new AnimatedImageItem(StyleManager.loadImage("error.png"));
            errorIcon.setTransparent(true);
            errorIcon.setWidth(width);
            errorIcon.setPadding(0, StyleManager.scrollMax, 0, 0);
            bodyContentH = bodyContentH + errorIcon.getHeight2();
        }

        // Total height is the top strip plus top and bottom padding plus header plus body; for
        // example, 2 + 2·4 + 20 + 42 = 72, so top is barTop − 72.
        height = StyleManager.listColumns + (StyleManager.scrollMax << 1) + header.getHeight2() + bodyContentH;
        top = softKeys.barTop - height;
        header.setWidth(width);
        // The header starts below the strip that paint fills black.
        header.setPosition(0, top + StyleManager.listColumns);
        listContainer.setBounds(0, top + StyleManager.listColumns + header.getHeight2(), width, (StyleManager.scrollMax << 1) + bodyContentH);
        listContainer.setLineHeight(lineHeight);
        // errorIcon may be null here when no icon was built.
        listContainer.setChildren(new Widget[]{errorIcon, messageField});

        if (style != 1)
        {
            listContainer.addItem(new PageBackground(communityId, 8));
        }

        content = new Widget();
        content.setBounds(0, top, width, height);
        content.setChildren(new Widget[]{header, listContainer});

        // The list takes focus only when the message does not fit on screen.
        if (!StringUtil.fitsOnScreen(communityId, messageField.getText()))
        {
            setFocus(listContainer);
        }

        content.refresh();
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        // The black strip is listColumns pixels high at the popup's top; super.paint then draws
        // the content below it.
        g.fillRect(0, top, width, StyleManager.listColumns);
        super.paint(g);
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getColumnCount()
    {
        return 1;
    }

    private SelectableText messageField;
    private TitleBar buttonList;
    private ChatRow contactRow;
    /**
     * Read once from the screen width when the class loads, and shared by all popups.
     */
    private static int width = StyleManager.screenWidth;
    private int top;
    private int height;
}
