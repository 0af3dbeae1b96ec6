package unnamed;

import java.util.Hashtable;

/**
 * Sets up the one shared ProtocolHandler and connects each community to it. The first start()
 * creates the handler, registers it with the channel registry and starts the transport thread;
 * later calls only clear the transport queue. openCommunity wires a TransactionManager, DataModel,
 * CommunityUIHandler and MessageProcessor for one server id and passes the shared handler as
 * request sender, so start() must run first or the sender is null.
 */
public final class SessionStarter {
    private static ProtocolHandler handler;

    public static void start() {
        if (SessionStarter.handler == null) {
            SessionStarter.handler = new ProtocolHandler();
            ChannelRegistry.getInstance().setListener(SessionStarter.handler);
            TransportThread.getInstance().start();
        }
        else {
            TransportThread.getInstance().clearQueue();
        }
    }

    public static CommunityUIHandler openCommunity(final int serverId) {
        final TransactionManager transactionManager = new TransactionManager(serverId);
        final DataModel dataModel = new DataModel();
        dataModel.setServerId(serverId);
        final Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();
        // The UI handler gets the server id under the communityID key.
        hashtable.put("communityID", new Integer(serverId));
        final CommunityUIHandler communityUIHandler = new CommunityUIHandler();
        communityUIHandler.setComponents(dataModel, transactionManager);
        communityUIHandler.loadParams(hashtable);
        final MessageProcessor listener = new MessageProcessor(dataModel, communityUIHandler);
        transactionManager.setRequestSender(SessionStarter.handler);
        transactionManager.setListener(listener);
        // The processor starts only after the manager has both its sender and its listener.
        listener.start();
        return communityUIHandler;
    }

    static {
        SessionStarter.handler = null;
    }
}
