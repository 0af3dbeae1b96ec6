package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Chat with one peer. It holds messages, participants, an unread counter, a read cursor and
 * pending text.
 */
public final class Conversation implements Storable
{
    private int status;
    private int id;
    private String pendingText = "";
    private Vector messages, participants;
    private long lastMessageTime = -1, lastOutgoingTime = -1;
    private int unreadCount = 0, readIndex;
    private static int idCounter = 0;
    private static Object lock = new Object();

    public Conversation() {
        // Ids run 1..10000 and then wrap. The instance after id 10000 gets 0, and the static
        // counter is not locked.
        if (++idCounter > Conversation.MAX_ID) idCounter = 0;
        this.id = idCounter;
        this.messages = new Vector();
        this.participants = new Vector();
        this.status = 0;
        this.readIndex = 0;
    }

    public final Vector getMessages() {
        return this.messages;
    }

    public final Vector getParticipants() {
        return this.participants;
    }

    public final boolean addMessage(final ChatMessage message, final int communityId) {
        String participant, peer;
        boolean isOutgoing = false;
        final int messageLimit = ConfigManager.getInstance().getCommunityInt(communityId, "maxMsgsNumber", -1);
        if (message.isIncoming()) {
            // incrementar o número de mensagens não lidas
            isOutgoing = true;
            this.incrementUnread(messageLimit);
            participant = message.getSender();
            peer = message.getRecipient();
        } else {
            peer = message.getSender();
            participant = message.getRecipient();
        }
        // A primeira entrada da lista de participantes é o interlocutor
        if (this.participants.isEmpty()) this.participants.addElement(peer);
        // A participant is added when new. It is also added when it matches the peer while the
        // peer is the only entry, so the list can hold the peer twice.
        boolean setParticipant = participant != null && (!this.participants.contains(participant)
                || (TextUtil.matchesParticipant(participant, peer, communityId) && this.participants.size() == 1));
        // set message's participant
        if (setParticipant) this.participants.addElement(participant);
        // se tamanho de msg precisa ser limitado, e está na posição limite, remover o primeiro, antes de adicionar a nova no final
        if (this.messages.size() >= messageLimit && messageLimit != -1) {
            // Shifting readIndex keeps nextMessage on the same message after the head is removed.
            // Example: limit 3, readIndex 2 becomes 1.
            this.readIndex--;
            ((ChatMessage)this.messages.elementAt(0)).release();
            this.messages.removeElementAt(0);
        }

        final String text;
        if (ConfigManager.getInstance().getCommunityBoolean(communityId, "enableUTF8URLEncoding", false)
                && (text = message.getContent()) != null && TextUtil.containsUrl(text)
                && TextUtil.isUrlAllowed(communityId, text)) {
            // The part before the first "http:" is kept as is, and only the rest goes through
            // encodeUrl before being stored with setText.
            message.setText(text.substring(0, text.indexOf("http:")) + TextUtil.encodeUrl(text.substring(text.indexOf("http:"))));
        }

        this.messages.addElement(message);

        this.lastMessageTime = message.getTime();
        // lastOutgoingTime moves only for outgoing messages; lastMessageTime moves for every
        // message.
        if (isOutgoing) this.lastOutgoingTime = message.getTime();
        return true;
    }

    public final void resetReadIndex() {
        this.readIndex = 0;
    }

    public final ChatMessage nextMessage() {
        ChatMessage message = null;
        if (this.messages.size() > this.readIndex) {
            message = (ChatMessage)this.messages.elementAt(this.readIndex);
            ++this.readIndex;
        }
        return message;
    }

    public final int getUnreadCount() {
        return this.unreadCount;
    }

    public final void decrementUnread() {
        if (this.unreadCount > 0) --this.unreadCount;
    }

    public final void clearUnread() {
        this.unreadCount = 0;
    }

    private void incrementUnread(final int messageLimit) {
        // -1 indica que não há limite de mensagens
        if (messageLimit == -1 || this.unreadCount < messageLimit) ++this.unreadCount;
    }

    /**
     * Field order must match readFrom exactly.
     */
    public final void writeTo(final DataOutputStream output) throws IOException {
        output.writeInt(this.status);
        output.writeInt(this.id);
        output.writeUTF(this.pendingText);
        int count = this.messages.size();
        // Messages are written only when rmsSaveTextMessages is true. The same value must hold at
        // load time, or the later fields are read misaligned.
        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false)) {
            output.writeInt(count);
            for (int i = 0; i < count; i++) {
                ((ChatMessage) this.messages.elementAt(i)).writeTo(output);
            }
        }
        count = this.participants.size();
        output.writeInt(count);
        for (int i = 0; i < count; i++) output.writeUTF((String)this.participants.elementAt(i));
        output.writeLong(this.lastMessageTime);
        output.writeLong(this.lastOutgoingTime);
        output.writeInt(this.unreadCount);
    }

    public final void readFrom(final DataInputStream input) throws IOException {
        this.status = input.readInt();
        this.id = input.readInt();
        this.pendingText = input.readUTF();
        // When the preference is false, the current messages vector is kept and nothing is read
        // for it.
        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false)) {
            int count = input.readInt();
            this.messages = new Vector(count);
            for (int i = 0; i < count; i++) {
                final ChatMessage message = new ChatMessage();
                message.readFrom(input);
                this.messages.addElement(message);
            }
        }
        final int count = input.readInt();
        this.participants = new Vector(count);
        for (int j = 0; j < count; j++) this.participants.addElement(input.readUTF());
        this.lastMessageTime = input.readLong();
        this.lastOutgoingTime = input.readLong();
        this.unreadCount = input.readInt();
    }

    public final String getName() {
        return null;
    }

    public final void reset() {
    }

    public final long getLastOutgoingTime() {
        return this.lastOutgoingTime;
    }

    public final long getLastMessageTime() {
        return this.lastMessageTime;
    }

    /**
     * Entries are joined with '#', so a text containing '#' comes back from takePendingText as
     * several entries. Example: "a" then "b" is stored as "a#b".
     */
    public final void appendPendingText(final String text) {
        if (text != null) {
            synchronized (Conversation.lock) {
                if (this.pendingText.length() == 0) {
                    this.pendingText = new StringBuffer().append(this.pendingText).append(text).toString();
                } else {
                    this.pendingText = new StringBuffer().append(this.pendingText).append(Conversation.PENDING_TEXT_SEPARATOR).append(text).toString();
                }
            }
            return;
        }
    }

    public final String[] takePendingText() {
        final String packedList;
        // Read and clear happen under one lock, so text appended concurrently lands either in this
        // batch or the next one, never in neither.
        synchronized (Conversation.lock) {
            packedList = this.pendingText;
            this.pendingText = "";
        }
        final char separator = Conversation.PENDING_TEXT_SEPARATOR;
        final int tokenCount = TextUtil.countTokens(packedList, separator);
        final String[] tokens = new String[tokenCount];
        for (int i = 0; i < tokenCount; ++i) {
            // tokenAt is 1-based here, hence i + 1.
            tokens[i] = TextUtil.tokenAt(packedList, separator, i + 1);
        }
        return tokens;
    }

    public final String getDescription() {
        return new StringBuffer().append("Conversation").append(VersionInfo.getVersionTag()).toString();
    }

    public final boolean readIfPresent(final DataInputStream dataInputStream) throws IOException {
        this.readFrom(dataInputStream);
        return true;
    }

    private static final char PENDING_TEXT_SEPARATOR = '#';
    private static final int MAX_ID = 10000;

    public final void onMessageRead() {
        decrementUnread();
    }

    /**
     * Marks the conversation as changed since it was loaded.
     */
    public final void markModified() {
        this.status = 1;
    }

    public final long getLastActivityTime() {
        return getLastMessageTime();
    }
}
