// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, not served by any
// registry; only the members SmsSender calls.
package javax.wireless.messaging;

/**
 * JSR-120 also declares getAddress, setAddress and getTimestamp; none exist here.
 */
public interface Message {
}
