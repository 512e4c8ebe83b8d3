/*
 * Stand-in for a phone's SMS stack behind JSR-120 (javax.wireless.messaging), which no Maven
 * registry serves. MicroEmulator's Connector opens a URL "proto://..." through the class
 * org.microemu.cldc.<proto>.Connection (a new one for each open), so this class is what
 * Connector.open("sms://+123") gives. A sent message is not sent anywhere: it is appended as one line to the file named by
 * the system property sms.outbox (default sms-outbox.txt in the working directory) and printed
 * to standard output, so that a run can read it.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * A message connection for "sms://+number[:port]" (a client connection, whose messages go to
 * that address) or "sms://:port" (whose messages need an address of their own).
 * An outbox line reads "sms://+123 text hello" or "sms://+123 binary 0a0bff": the address, the
 * payload kind, then the text (backslash, newline and carriage return escaped as \\, \n, \r) or
 * the bytes in hex.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	private String address;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith("sms://")) {
			throw new IllegalArgumentException("not an sms URL: " + name);
		}
		String host = name.substring("sms://".length());
		int port = host.indexOf(':');
		String number = port < 0 ? host : host.substring(0, port);
		if (number.length() > 0 && !isNumber(number)) {
			throw new IllegalArgumentException("bad sms address: " + name);
		}
		address = number.length() > 0 ? name : null;
		return this;
	}

	public Message newMessage(String type) {
		if (TEXT_MESSAGE.equals(type)) {
			return new Text(address);
		}
		if (BINARY_MESSAGE.equals(type)) {
			return new Binary(address);
		}
		throw new IllegalArgumentException("message type " + type);
	}

	public void send(Message msg) throws IOException {
		if (msg == null) {
			throw new NullPointerException();
		}
		if (closed) {
			throw new IOException("connection closed");
		}
		String to = msg.getAddress();
		if (to == null) {
			throw new IllegalArgumentException("message without an address");
		}
		String line;
		if (msg instanceof TextMessage) {
			String text = ((TextMessage) msg).getPayloadText();
			line = to + " text " + escape(text == null ? "" : text);
		} else {
			byte[] data = ((BinaryMessage) msg).getPayloadData();
			line = to + " binary " + hex(data == null ? new byte[0] : data);
		}
		synchronized (Connection.class) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), StandardCharsets.UTF_8)) {
				out.write(line);
				out.write('\n');
			}
		}
		System.out.println(line);
	}

	public void close() throws IOException {
		closed = true;
	}

	// an optional '+' and at least one digit
	private static boolean isNumber(String s) {
		int start = s.startsWith("+") ? 1 : 0;
		if (start >= s.length()) {
			return false;
		}
		for (int i = start; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String escape(String text) {
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				r.append("\\\\");
			} else if (c == '\n') {
				r.append("\\n");
			} else if (c == '\r') {
				r.append("\\r");
			} else {
				r.append(c);
			}
		}
		return r.toString();
	}

	private static String hex(byte[] data) {
		StringBuilder r = new StringBuilder();
		for (byte b : data) {
			r.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return r.toString();
	}

	private static class Plain implements Message {
		private String address;

		Plain(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	private static final class Text extends Plain implements TextMessage {
		private String text;

		Text(String address) {
			super(address);
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String data) {
			text = data;
		}
	}

	private static final class Binary extends Plain implements BinaryMessage {
		private byte[] data;

		Binary(String address) {
			super(address);
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
