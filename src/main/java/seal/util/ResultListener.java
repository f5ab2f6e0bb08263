/*
 * Callback interface that reports a result as either a text message or an integer code.
 */
package seal.util;

public interface ResultListener {
    void onMessage(String message);
    void onCode(int code);
}
