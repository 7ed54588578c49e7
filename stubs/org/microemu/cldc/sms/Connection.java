// Stand-in for the SMS carrier, a billing service, behind Connector.open("sms://<number>"): MicroEmulator
// 2.0.4 has no sms: protocol. Its ConnectorImpl loads org.microemu.cldc.<scheme>.Connection with
// Class.forName from its own (system) class loader and calls ConnectionImplementation.openConnection.
// It answers UNPAID: send() throws IOException unless a test has set paying = true.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** Set only by tests; nothing else switches billing on. */
    public static boolean paying = false;
    /** Address ("sms://...") and text of the last message the carrier accepted; null until one was. */
    public static String lastAddress, lastText;
    /** send() calls so far, paid or not. */
    public static int sendCount;

    private String address;

    /** Back to the defaults: unpaid, nothing sent. */
    public static synchronized void reset() {
        paying = false;
        lastAddress = lastText = null;
        sendCount = 0;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        synchronized (Connection.class) {
            sendCount++;
            if (!paying) {
                throw new IOException("SMS not delivered: unpaid");
            }
            lastAddress = address;
            lastText = ((Text) msg).text;
        }
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
