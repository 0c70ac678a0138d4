/*
 * Dialog data that also carries the actions it offers; the list stays null until filled.
 */
package com.pelvalia.data;

import java.util.ArrayList;

public class ActionsDialogData extends DialogData {
    public ArrayList<PoiAction> actions = null;

    public ActionsDialogData(String title, String description, String icon) {
        super(title, description, icon);
    }

    public ActionsDialogData() {
    }
}
