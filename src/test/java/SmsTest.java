/*
 * Checks sending the shown page's link by SMS: the number is stripped to digits and a leading
 * plus, and the message line is appended to the outbox file whose path Host puts in the sms.outbox
 * property. Each test compares the outbox before and after, as earlier sends may have left text in
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    /**
     * Sends the link of the page shown to number and returns the alert that follows.
     */
    private static Alert send(String number) throws Exception {
        // The text box of the menu entry takes the number; OK sends.
        TextBox box = (TextBox) Host.open("Send link by SMS");
        box.setString(number);
        Browser.instance.commandAction(Browser.instance.ok, box);
        Host.waitFor(() -> Host.current() instanceof Alert);
        // the browser asked for before it must not cover the alert
        Host.settle();
        Alert alert = (Alert) Host.current();
        // Returning to the browser lets the next open find its menu.
        javax.microedition.lcdui.Display.getDisplay(HandlerSettingsCanvas.midlet).setCurrent(Browser.instance);
        return alert;
    }

    private static String outbox() throws Exception {
        File file = new File(System.getProperty("sms.outbox"));
        // A missing file reads as empty, so the first send has something to compare against.
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void theLinkGoesToTheCleanedNumber() throws Exception {
        Host.go(Host.url("/shared"));
        String before = outbox();
        // Spaces, parentheses and the dash are removed and the plus kept, and the success alert
        // shows text 71.
        assertEquals(CommonUtils.getText(71), send("+1 (555) 010-99").getString());
        assertEquals(before + "SMS to +155501099: " + Host.url("/shared") + "\n", outbox());
    }

    @Test
    public void aNumberWithNoDigitsFails() throws Exception {
        String before = outbox();
        // Without digits, the alert shows text 55 and nothing is written.
        assertEquals(CommonUtils.getText(55), send("call me").getString());
        assertEquals(before, outbox());
        assertFalse(outbox().contains("sms://"));
    }
}
