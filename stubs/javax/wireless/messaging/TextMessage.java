/*
 * Stand-in for the JSR-120 (WMA) interface of this name: the members the game calls, no implementation.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
