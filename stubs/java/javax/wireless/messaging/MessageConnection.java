/*
 * Stand-in for the JSR-120 Wireless Messaging API interface of the same name
 * (javax.wireless.messaging). No Maven registry serves JSR-120: on a phone it is the maker's SMS
 * stack. Connector.open("sms://...") gives org.microemu.cldc.sms.Connection, which implements
 * this and writes sent messages to a file on this machine. Only the members MobileUtils uses are
 * here, with the values the JSR-120 specification gives the constants.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that sends messages.
 */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";
	String BINARY_MESSAGE = "binary";

	/** A new message of the type, addressed to the connection's address when it has one. */
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
