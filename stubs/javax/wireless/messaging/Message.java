/*
 * Stand-in for the JSR-120 (WMA) interface of this name: the members the game calls, no implementation.
 * MicroEmulator opens no "sms:" connection, so no message is ever sent.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
