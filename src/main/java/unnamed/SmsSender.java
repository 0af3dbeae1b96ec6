package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message on its own thread. The same address opens the connection and addresses
 * the message. Any exception ends the run without a result reaching the caller.
 */
final class SmsSender extends Thread {

	private final String address;
	private final String text;

	SmsSender(final String address, final String text) {
		this.address = address;
		this.text = text;
	}

	public final synchronized void run() {

		MessageConnection connection = null;
		try {

			connection = (MessageConnection) Connector.open(address);

			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

			message.setAddress(address);
			message.setPayloadText(text);

			connection.send(message);
			connection.close();

			String report = new StringBuffer().append("SMS has been send to ").append(address).toString();

		} catch (final Exception e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (final Exception ignored) {
				}
			}
			return;
		}
	}
}
