// Stand-in for the WMA (JSR-120) API, which no package registry serves: only the members this program calls.
package javax.wireless.messaging;

public interface Message {
}
