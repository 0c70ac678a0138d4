/*
 * Plain data holder for one server message: its id, title, text, creation timestamp and an
 * optional action button.
 */
package com.pelvalia.data.message;

public class Message {
    public String title;
    public String text;
    public boolean dissmisable;
    public MessageButton button;
    public int id;
    public long timestamp;

    public static class MessageButton {
        public String title;
        public String action;
    }
}
