package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One conversation: its messages, recipients, unread count and '#'-joined pending text, persisted
 * through writeTo and readFrom.
 */
public final class ConversationHistory implements Storable {

    private long lastMessageId = -1;
    private long lastIncomingId = -1;
    
    private int messageCount, conversationId;
    private Vector messages;
    private Vector recipients;
    private int unreadCount = 0;
    private int readIndex;
    private String pendingText = "";
    
    
    private static int counter = 0;
    private static Object pendingTextSyncObject = new Object();    

    public ConversationHistory() {
        // Ids run 1..10000, then 0, 1, and so on, so they repeat after 10001 instances.
        counter++;

        if (counter > 10000) {
            counter = 0;
        }

        conversationId = counter;

        messages = new Vector();
        recipients = new Vector();
        
        messageCount = 0;
        readIndex = 0;
    }

    public final Vector getMessages() { return messages; }    
    public final Vector getRecipients() { return recipients; }
    
    public final boolean addMessage(ChatMessage message, int communityId) {
        boolean received = false;

        // -1, the default, means no limit on the number of stored messages.
        int maxMessagesPerConversation =
            ConfigManager.getInstance().getCommunityInt(communityId, "maxMsgsNumber", -1);

        String participant = null, selfInfo =null;

        // Here isRead marks a received message: the participant comes from getText and the own
        // identity from getTimestamp. Other messages swap the two.
        if (message.isRead()) {
            received = true;
            // The unread count stops growing at the message limit.
            unreadCount = unreadCount < maxMessagesPerConversation ? unreadCount + 1 : unreadCount;
            
        	participant = message.getText();
    		selfInfo = message.getTimestamp();
        } else {
        	participant = message.getTimestamp();
    		selfInfo = message.getText();
        }

        // The first recipient is always the own identity taken from the first message.
        if (recipients.isEmpty()) {
            recipients.addElement(selfInfo);
        }

        // A participant is added when new, and also when it matches the own identity while that is
        // the only recipient, so a self-conversation lists it twice.
        if (participant != null &&
            !(recipients.contains(participant) &&
            !(StringUtil.sameIdentity(participant, selfInfo, communityId) && recipients.size() == 1))) {
            recipients.addElement(participant);
        }
        
        // At the limit the oldest message is dropped, and readIndex moves back one so it still
        // points at the same next message.
        if (messages.size() >= maxMessagesPerConversation && maxMessagesPerConversation != -1) {
            readIndex--;
            ((ChatMessage)messages.elementAt(0)).consumeFreshFlag();
            messages.removeElementAt(0);
        }
        
        if (ConfigManager.getInstance().getCommunityBoolean(communityId,
				"enableUTF8URLEncoding", false)) {
        	String origMsgUrl = message.getBody();
        	if (origMsgUrl != null && StringUtil.containsHttpLink(origMsgUrl)
        			&& StringUtil.needsEncoding(communityId, origMsgUrl)) 
        	{
        		// Only the part from the first "http:" onward is encoded; the text before it is
        		// kept as is.
        		int index = origMsgUrl.indexOf("http:");        		
        		String encodedUrl = StringUtil.encodeUrl(origMsgUrl.substring(index));
        		message.setText(new StringBuffer().append(origMsgUrl.substring(0, index)).append(encodedUrl).toString());
        	}
        	
        }

        messages.addElement(message);
        
        // Both ids hold message times in ms. lastIncomingId only follows received messages.
        lastMessageId = message.getTimeMillis();
        if (received) {
            lastIncomingId = message.getTimeMillis();            
        }
        
        return true;
    }

    public final void resetReadIndex() {
        readIndex = 0;
    }
    
    /**
     * Returns messages in order from readIndex, and null once past the end.
     */
    public final ChatMessage nextUnreadMessage() {
        ChatMessage res = null;

        if (messages.size() > readIndex) {
            res = (ChatMessage)messages.elementAt(readIndex);
            readIndex++;
        }
        
        return res;
    }

    public final int getUnreadCount() { return unreadCount; }
    public final void decrementUnread() {
        if (unreadCount > 0) {
            unreadCount--;
        }
    }
    public final void clearUnread() { unreadCount = 0; }

    /**
     * Field order must match readFrom. The message block is written only when rmsSaveTextMessages
     * is set, so both sides need the same setting or the stream misaligns.
     */
    public final void writeTo(DataOutputStream output) throws IOException {
        output.writeInt(messageCount);
        output.writeInt(conversationId);
        
        output.writeUTF(pendingText);
        
        int size;
        
        // text messages are stored only when rmsSaveTextMessages is set
    	size = messages.size();
        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false)) {
            output.writeInt(size);
            for (int i = 0; i < size; i++) {
                ((ChatMessage)messages.elementAt(i)).writeTo(output);
            }
        }

        size = recipients.size();
        output.writeInt(size);
        for (int i = 0; i < size; i++) {
            output.writeUTF((String)recipients.elementAt(i));
        }

        output.writeLong(lastMessageId);
        output.writeLong(lastIncomingId);
        output.writeInt(unreadCount);
    }

    public final void readFrom(DataInputStream input) throws IOException {
        messageCount = input.readInt();
        conversationId = input.readInt();

        pendingText = input.readUTF();
        
        ChatMessage rfm;
        int size;
        
        // text messages are stored only when rmsSaveTextMessages is set
        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false)) {
        	size = input.readInt();
        	// messages is replaced only when a stored block is read; otherwise the current list
        	// stays.
        	this.messages = new Vector(size);
            for (int i = 0; i < size; i++) {
                rfm = new ChatMessage();
                rfm.readFrom(input);
                messages.addElement(rfm);
            }
        }
        
        size = input.readInt();
        this.recipients = new Vector(size);
        for (int i = 0; i < size; i++) {
            recipients.addElement(input.readUTF());
        }

        lastMessageId = input.readLong();
        lastIncomingId = input.readLong();
        unreadCount = input.readInt();
    }

    public final String getDescription() {
        return new StringBuffer().append("Conversation").append(VersionInfo.getVersionTag()).toString();
    }

    // ************************ Storable implementation ************************

    public final String getName() {
        return null;
    }

    /**
     * Always reads and always reports true.
     */
    public final boolean readIfPresent(DataInputStream dis) throws IOException {
        readFrom(dis);
        return true;
    }

    public final void reset() {}

    
    // ************************ Getters/setters ************************

    public final long getLastIncomingId() {
        return lastIncomingId;
    }
    
    public final long getLastMessageId() {
        return lastMessageId;
    }
    
    /**
     * Appends text to the pending data
     * 
     * @param text
     */
    public final void appendPendingText(String text) {
    	if (text == null) {
    		return;
    	}
    	// The lock is static, so it is shared by all conversations.
    	synchronized (pendingTextSyncObject) {
    		// '#' separates entries, and the first entry gets no separator. Example: "a" then "b"
    		// gives "a#b". A text that contains '#' comes back as several entries.
    		if (pendingText.length() == 0) {
    			pendingText = new StringBuffer().append(pendingText).append(text).toString();
    		} else {
    			pendingText = new StringBuffer().append(pendingText).append('#').append(text).toString();
    		}
		}
    }
    
    /**
     * Takes and clears the pending data
     * 
     * @return - pending texts, empty if nothing
     */
    public final String[] takePendingText() {
		String pendingTxt = null;
		// Taking and clearing under the lock means an append made during the split lands in the
		// fresh string. Segments are addressed 1-based.
		synchronized (pendingTextSyncObject) {
			pendingTxt = pendingText;
        	pendingText = "";
		}
		
		int amount = 0;
		amount = StringUtil.countSegments(pendingTxt, '#');
		
		String[] texts = new String[amount];
		for (int i = 0; i < amount; i++) {
			texts[i] = StringUtil.segmentAt(pendingTxt, '#', i + 1);
		}
    	
    	return texts;
    }

}
