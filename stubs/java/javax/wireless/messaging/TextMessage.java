/* Stand-in for the JSR-120 Wireless Messaging API, which MicroEmulator 2.0.4 lacks (members the client calls only). */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
