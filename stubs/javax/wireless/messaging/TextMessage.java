// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage, not served by any
// registry; only the members SmsSender calls.
package javax.wireless.messaging;

/**
 * JSR-120 also declares getPayloadText, so this stub cannot read the text back.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
