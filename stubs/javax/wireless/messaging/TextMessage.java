// Stand-in for the WMA (JSR-120) API, which no package registry serves: only the members this program calls,
// plus getPayloadText, which the stand-in SMS centre needs to read the text back.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);

    String getPayloadText();
}
