package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConversationMessageItem extends Widget implements Checkable, CarouselControl
{
	// label font
	private static Font senderFont = StyleManager.fontSmall;
	private static Font timeFont = StyleManager.fontSmall;
	private static Font bodyFont = StyleManager.fontMedium;
	private static Font systemFont = StyleManager.fontMediumItalic;
	private static Font noticeFont = StyleManager.fontMediumBold;
	private static Font highlightFont = StyleManager.fontMediumItalic;
	
	// space between sender and time
	private static int spaceWidth = senderFont.stringWidth(" ");
	
	// pixels from left to start of text
	private static int leftMargin = StyleManager.leftMargin;
	
	// x-tra spacing
	private static int topMargin = 4; // small spacing right margin
	private static int paddingTop = 2;
	private static int paddingBottom = 2;
	
	/**
	 * The sender of the message.
	 */
	private ScrollingLabel senderLabel;
	
	/**
	 * The time at which the message was received.
	 */
	private ScrollingLabel timeLabel;
	
	/**
	 * The text of the message.
	 */
	private SelectableText messageText;

	private boolean hasHeader;

	private int conversationId;

	private boolean showSeparator;
	private boolean highlighted;
		
	/**
	 * Creates a ConversationMessage object with the specified properties.
	 * 
	 * @param transactionId
	 * @param sender
	 * @param isReceived
	 * @param time
	 * @param text
	 * @param mType
	 *            - message type
	 */
	public ConversationMessageItem(int transactionId, String sender, boolean isReceived, long time, String text, int mType)
	{
		this.conversationId = transactionId;
		senderLabel = new ScrollingLabel();
		senderLabel.setOpaque(true);
		senderLabel.setColor(0xe90000);
		senderLabel.setFont(senderFont);
		senderLabel.setText(sender);
		
		timeLabel = new ScrollingLabel();
		timeLabel.setOpaque(true);
		timeLabel.setAutoWidth(true);
		timeLabel.setColor(0x808080);
		timeLabel.setFont(timeFont);
		timeLabel.setText(Strings.formatTime(time));

		// message text
		messageText = new SelectableText(transactionId);
		messageText.setOpaque(true);
		messageText.setSelectable(true);
		if (mType != 8) {
			messageText.setColor(0x000000);
			messageText.setFont(bodyFont);
		}
		else {
			messageText.setColor(0x00007e);
			messageText.setFont(highlightFont);
		}
		messageText.setText(text);
		
		hasHeader = true;
		highlighted = isReceived;
		showSeparator = true;
	}
	
	/**
	 * Creates a ConversationMessageItem without the associated contact name and times instead a "system message" sent from the service
	 * 
	 * @param transactionId
	 * @param text
	 * @param mType
	 */
	public ConversationMessageItem(int transactionId, String text, int mType)
	{
		this.conversationId = transactionId;
		// message text
		messageText = new SelectableText(transactionId);
		messageText.setOpaque(true);
		messageText.setText(text);
		if (mType == -1) {
			messageText.setColor(0x000000);
			messageText.setFont(systemFont);
		}
		else if (mType == -2) {
			messageText.setColor(0xe90000);
			messageText.setFont(noticeFont);
		}
		else if (mType == 256 || mType == 128) {
			messageText.setColor(0x00007e);
			messageText.setFont(noticeFont);
		}
		else {
			{DebugScreen.logValue("Strange - unknown message type while creating a ConversationMessage. mType: " + mType, 2);}
			messageText.setColor(0x00007e);
			messageText.setFont(noticeFont);
			
			text = "[" + mType + "] " + text;
			messageText.setText(text);
		}
		
		hasHeader = false;
		showSeparator = true;
	}
	
	/**
	 * Returns the height of the item.
	 * 
	 * @return the height of the item
	 */
	public int getHeight2() {		
		return paddingTop
		+ (hasHeader ? senderLabel.getTextHeight() : 0)
		+ messageText.getLayoutHeight() + paddingBottom
		+ 1; // + 1 for the line between messages
	}

	public void setWidth(int width)
	{
		super.setWidth(width);
		messageText.setWidth(width - (leftMargin + topMargin));
	}
	
	/**
	 * Updates the layout of the message.
	 */
	public void refresh() {
		if (hasHeader) {
	        senderLabel.setAutoWidth(true); // make sure auto width is on, then let the label tell how wide it really is
	        senderLabel.refresh();
	        
	        timeLabel.refresh();
	        
	        // decide whtherthe name needs to be truncated (and if so, where)
	        int maxSenderWidth = width - (leftMargin + timeLabel.getWidth2() + spaceWidth + topMargin);
	        if (senderLabel.getWidth2() > maxSenderWidth) {
	        	// override the sender width and re-layout
	        	senderLabel.setAutoWidth(false);
	        	senderLabel.setWidth(maxSenderWidth);
	        	senderLabel.refresh();
	        }
		}

        messageText.refresh();
	}
	
	/**
	 * Paints the message.
	 * 
	 * @param g
	 *            - graphics
	 */
	public void paint(Graphics g) {
		final int messageColor=0xffffff;
		
		if (highlighted) {
			g.setColor(messageColor);
			g.fillRect(posX, posY + 1, StyleManager.screenWidth, this.getHeight2() - 1);
		}

		int xpos = posX + leftMargin;
		int ypos = posY + paddingTop;
		if (hasHeader) {
			// name
			senderLabel.setPosition(xpos, ypos);
			senderLabel.paint(g);

			// time
			timeLabel.setPosition(xpos + senderLabel.getWidth2() + spaceWidth, ypos);
			timeLabel.paint(g);

			ypos += senderLabel.getHeight2();
		}

		// message text
		messageText.setPosition(xpos, ypos);
		messageText.paint(g);

		
		if (showSeparator && !highlighted) {
			// item separator			
			g.setColor(messageColor);
			g.fillRect(posX, posY, StyleManager.screenWidth, 1);
		}
	}
	
	public static int getBodyHeight() {
		return bodyFont.getHeight();
	}

	public boolean isChecked() {
		// at this point, a link was clicked. the link is part of the highlight group, so 
		// get the link name to act on it.
		String link;
		if ((link = messageText.getSelectedLinkText()) != null) {
			if (StringUtil.isContactAddress(conversationId, link)) {
				AsyncAction.dispatchAction(new UserControllerAction(conversationId, 24, link));
			}
			else {
				Hashtable events = new Hashtable();
				events.put("text", link);
				events.put("style", new Integer(1));
				AsyncAction.dispatchAction(new ContactMenuTask(26, events, conversationId));
			}
		}
		
		return false;
	}

	public String getSelectedLinkText() {
		return messageText.getSelectedLinkText();
	}

	public void setSelected(boolean selected) {
		super.setSelected(selected);
		messageText.setSelected(selected);
	}
	
	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public boolean hasPendingAt(int offset) {
		if (messageText.hasPendingAt(offset))
			return true;
		
		return false;
	}

	
	public boolean isAvailable(int amount) {
		return false;
	}

	
	public boolean hasNext() {
		return false;
	}

	public boolean isCurrent() {
		return messageText.isCurrent();
	}
	
	public boolean hasPrevious() {
		return messageText.hasPrevious();
	}

	public void moveNext() {
		messageText.moveNext();
	}

	public void movePrevious() {
		messageText.movePrevious();
	}
}
