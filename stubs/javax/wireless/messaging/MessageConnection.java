// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection, not served by
// any registry; only the members SmsSender calls (close() comes from javax.microedition.io.Connection).
package javax.wireless.messaging;

import java.io.IOException;

/**
 * JSR-120 also has receive, numberOfSegments, setMessageListener and TEXT_MESSAGE; none exist
 * here.
 */
public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
