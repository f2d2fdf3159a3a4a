/*
 * Stand-in for the phone's SMS device, in place of the host's own connection of this name, which
 * opens to nothing. Each message sent is kept in SENT, as "address text", and printed.
 */
package org.microemu.cldc.sms;

import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	public static final Vector SENT = new Vector();

	private String address;

	public javax.microedition.io.Connection open(String name) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		return new TextMessage() {
			private String destination = to;
			private String text;

			public String getAddress() {
				return destination;
			}

			public void setAddress(String value) {
				destination = value;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String value) {
				text = value;
			}
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	/**
	 * Returns null at once, unlike JSR 120's receive, which blocks until a message arrives.
	 */
	public Message receive() {
		return null;
	}

	public void send(Message message) {
		String record = message.getAddress() + " " + ((TextMessage) message).getPayloadText();
		SENT.addElement(record);
		System.out.println("SMS sent to " + record);
	}

	/**
	 * The listener is dropped, so it is never notified of incoming messages.
	 */
	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
