/*
 * Creates the shared connection listener and starts Transport on the first init call; later init
 * calls only clear Transport's queue. openSession builds a ChatSession for one community and wires
 * a new DataModel, TransactionManager and MessageProcessor around it. It hands the shared listener
 * to the TransactionManager as its connection, so init must run before any session is opened.
 */
package unnamed;

import java.util.Hashtable;

public final class SessionFactory {

	private static AddressUtils sessionListener = null;

	public static void init() {
		if (sessionListener == null) {
			sessionListener = new AddressUtils();

			ConnectionManager.getInstance().setListener(sessionListener);
			Transport.getInstance().start();
		}
		else
		{
			Transport.getInstance().clearQueue();
		}
	}

	public static ChatSession openSession(int communityIndex) {

		MessageProcessor listener = null;
		TransactionManager transactionManager = new TransactionManager(
				communityIndex);
		DataModel dataModel = new DataModel();
		dataModel.setModelIndex(communityIndex);
		Hashtable init = new Hashtable();
		init.put("communityID", new Integer(communityIndex));
		ChatSession cc = new ChatSession();
		cc.attachServices(dataModel, transactionManager);
		cc.setCommunityId(init);
		listener = new MessageProcessor(dataModel, cc);
		transactionManager.setConnection(sessionListener);
		transactionManager.setListener(listener);
		// The processor thread starts only after every service is attached to the session.
		listener.start();
		return cc;

	}
}
