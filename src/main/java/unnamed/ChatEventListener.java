/*
 * Declares the notifications a chat screen receives: contact and describer changes, system message
 * and message list updates, status text and name changes, idle mode switches and the end of the
 * block list. It also declares two queries on an arbitrary object: whether it is active, and
 * removal of its first message.
 */
package unnamed;

public interface ChatEventListener {

	public abstract void friendAdded(Contact contact);

	public abstract void friendRemoved(String contactName);

	public abstract void describerAdded(Describer describer);

	public abstract void describerRemoved(String contactName, String describerName);

	public abstract void sysMsgListChanged(boolean newMessageExists);

	public abstract void handleSysMsg(RecordEntry RecordEntry, boolean newMessageExists);

	public abstract void nameChanged(ChatGroup contact, String contactName);

	public abstract void personDescriberChanged(Contact contact, String contactName, String describerName, String describerTag);

	public abstract void blockListDone();

	public abstract void msgsListChanged(Contact contact, RecordEntry RecordEntry);

	public abstract void statusTextChanged(Contact contact);

	public abstract void setIdleMode();

	public abstract void stopIdleMode();

	public abstract boolean isActive(Object object);

	public abstract void removeFirstMessage(Object object);

	public abstract void setUserServices(Contact contact);

}
