/*
 * Stand-in for the JSR-120 Wireless Messaging API interface of the same name
 * (javax.wireless.messaging). No Maven registry serves JSR-120: on a phone it is the maker's SMS
 * stack. Only the members MobileUtils and the sms connection stand-in use are here.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is bytes.
 */
public interface BinaryMessage extends Message {
	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}
