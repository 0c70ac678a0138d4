/*
 * Runs a social-network disconnect off the main thread behind a progress dialog. onPreExecute
 * shows the dialog. doInBackground asks the social manager to unassociate the network, passing
 * this task as the callback, and marks the user as no longer connected. onPostExecute dismisses
 * the dialog and passes the captured response to the caller's handler.
 */
package com.pelvalia.data.social;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.Response;
import com.pelvalia.ui.SmartDialog;

public class SocialDisassociateTask extends AsyncTask<Void, Void, Void> implements SocialCommunicator.SocialDisassociateHandler {
    final private SmartDialog mDialog;
    private SocialCommunicator.SocialDisassociateHandler handler;
    private Response response;
    private String social;

    public SocialDisassociateTask(Context context, SocialCommunicator.SocialDisassociateHandler handler, String social) {
        this.handler = handler;
        this.social = social;
        // The dialog text is the social_disconnecting string with every %type% replaced by the
        // network's display name.
        mDialog = new SmartDialog.Builder(context, context.getString(R.string.social_disconnecting)
                .replaceAll("%type%",SocialTypes.getSocialName(context, social)), true).build();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        App.getSocialManager().unAssociate(social, this);
        App.getUserManager().setConnectedToSocialNetwork(social, false);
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
        // The response is whatever handleResponse stored before this runs, and it stays null if
        // handleResponse was never called.
        handler.handleResponse(response);
    }

    @Override
    public void handleResponse(Response response) {
        this.response = response;
    }
}
