/*
 * Title, description and icon text for a dialog; the no-argument constructor leaves all three
 * null.
 */
package com.pelvalia.data;

public class DialogData {
    public String description;
    public String icon;
    public String title;

    public DialogData(String title, String description, String icon) {
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public DialogData() {
    }
}
