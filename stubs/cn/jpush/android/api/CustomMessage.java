// Stand-in for the push service's CustomMessage: a pass-through message and its extras (JSON).
package cn.jpush.android.api;

public class CustomMessage {
    public String messageId;
    public String title;
    public String message;
    public String extra;
}
