/*
 * Runs a social-account association in the background while a progress dialog is visible.
 * onPreExecute shows the dialog, and doInBackground asks the social manager to associate, passing
 * this task as the callback so the result is stored in a field. onPostExecute dismisses the dialog
 * and forwards the stored response to the caller's handler. If no response was delivered by the
 * time doInBackground returned, null is forwarded.
 */
package com.pelvalia.data.social;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.ui.SmartDialog;

public class SocialAssociateTask extends AsyncTask<Void, Void, Void> implements
        SocialCommunicator.SocialAssociateHandler {

    private SocialCommunicator.SocialAssociateHandler handler;
    private String social;
    private SocialAssociateResponce response;
    /**
     * Built in the constructor, so the task must be created with a Context able to host a dialog.
     */
    private final SmartDialog mDialog;

    public SocialAssociateTask(Context context, SocialCommunicator.SocialAssociateHandler handler, String social) {
        this.handler = handler;
        this.social = social;
        SmartDialog.Builder builder = new SmartDialog.Builder(context,
                R.string.social_associating, true);
        mDialog = builder.build();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The task is passed as its own handler; the response field is filled through
        // handleResponse below.
        App.getSocialManager().associate(social, this);
        return null;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog.show();
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mDialog.dismiss();
        // The outer handler is optional; without it the result is dropped after the dialog closes.
        if (handler != null) {
            handler.handleResponse(response);
        }
    }

    @Override
    public void handleResponse(SocialAssociateResponce response) {
        this.response = response;
    }

}
