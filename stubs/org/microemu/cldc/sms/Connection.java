// Stand-in for the phone's SMS centre (a device). MicroEmulator's Connector uses this class for sms://
// addresses. Each sent text is delivered as one line to standard output and, when the system property
// sms.outbox is set, appended (UTF-8) to the file it names.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static final String PREFIX = "sms://";

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an sms:// address: " + name);
        }
        String number = name.substring(PREFIX.length());
        boolean hasDigit = false;
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                hasDigit = true;
                break;
            }
        }
        if (!hasDigit) {
            throw new IllegalArgumentException("No phone number in address: " + name);
        }
        address = name;
        return this;
    }

    /**
     * Only the text type is accepted here, unlike WMA, where newMessage also builds binary
     * messages.
     */
    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Unsupported message type: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("Not a text message");
        }
        StringBuffer line = new StringBuffer();
        line.append("SMS to ").append(address.substring(PREFIX.length()));
        line.append(": ").append(((TextMessage) msg).getPayloadText());
        System.out.println(line.toString());
        String outbox = System.getProperty("sms.outbox");
        if (outbox != null) {
            line.append('\n');
            OutputStream out = new FileOutputStream(outbox, true);
            try {
                out.write(line.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Closing does nothing in this stub, so send still works afterwards, unlike a WMA
     * MessageConnection, whose send throws IOException once the connection is closed.
     */
    public void close() {
    }

    private static class Text implements TextMessage {

        private String payload;

        public void setPayloadText(String data) {
            payload = data;
        }

        public String getPayloadText() {
            return payload;
        }
    }
}
