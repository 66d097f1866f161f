// Stand-in for JPush's CustomMessage: a push that carries data only and shows nothing.
package cn.jpush.android.api;

public class CustomMessage {
  public String extra;
}
