import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    private final String address;
    private final String text;

    /**
     * Keeps only digits, plus '+' as the very first character.
     */
    public SmsSender(String number, String payload) {
        StringBuffer buffer = new StringBuffer();
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                if (Character.isDigit(number.charAt(i)) || number.charAt(i) == '+' && i == 0) {
                    buffer.append(number.charAt(i));
                }
            }
        }
        address = CommonUtils.concat("sms://", buffer.toString());
        text = payload;
    }

    /**
     * Any failure, including a bad address or a failed cast, shows the failure alert. The
     * connection is closed on every path.
     */
    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            ScreenUtils.showAlert("SMS", CommonUtils.getText(71));
        } catch (Throwable e) {
            ScreenUtils.showAlert("SMS", CommonUtils.getText(55));
        } finally {
            CommonUtils.closeObject(connection);
        }
    }
}
