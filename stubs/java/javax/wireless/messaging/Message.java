/*
 * Stand-in for the JSR-120 Wireless Messaging API interface of the same name
 * (javax.wireless.messaging). No Maven registry serves JSR-120: on a phone it is the maker's SMS
 * stack. The connection behind it (org.microemu.cldc.sms.Connection) writes sent messages to a
 * file on this machine; only the members MobileUtils and that connection use are here.
 */
package javax.wireless.messaging;

/**
 * A message with the address it goes to ("sms://+number").
 */
public interface Message {
	String getAddress();

	void setAddress(String address);
}
