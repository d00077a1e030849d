/*
 * Stand-in for the JSR-120 (WMA) interface of this name: the members the game calls, no implementation.
 * Nothing implements it: Connector.open("sms://...") fails in MicroEmulator, so every purchase by SMS fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
