/*
 * Loads the user's friends in the background, shows them in an expandable list built from the two
 * lists in the response, and sends invites for the friends marked in the adapter. Each onStart
 * runs GetFriendsListTask, which clears the adapter, shows a cancellable progress dialog, and on
 * success builds InviteFriendAdapter and expands every group. The continue button writes the ids
 * of marked friends into a JSON array and hands it to InviteFriendsTask. On completion that task
 * returns RESULT_OK with the invite count. Leaving by cancel, by back or by a cancelled load keeps
 * the RESULT_CANCELED set in onCreate.
 */
package com.pelvalia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.adapters.InviteFriendAdapter;
import com.pelvalia.data.social.SocialCommunicator;
import com.pelvalia.data.user.Friend;
import com.pelvalia.data.user.FriendsListResponse;
import com.pelvalia.data.user.InviteSourceType;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class UserInviteFriendsActivity extends OurListActivity implements InviteSourceType
{
    /**
     * Intent extra keys. EXTRAS_FRIENDS_ADDED matches the literal key under which
     * InviteFriendsTask writes the count.
     */
    public static final String EXTRAS_SOURCE         = "invites source";
    public static final String EXTRAS_FRIENDS_ADDED  = "friends added";

    private static final String TAG = Logger.generateTAG(UserInviteFriendsActivity.class);

    /**
     * Null until a load succeeds. sendInvites reads it to find the selected friends.
     */
    private InviteFriendAdapter     mAdapter;
    private ExpandableListView      viewList;

    public boolean useNavigationBar()
    {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user_invite);
        viewList = (ExpandableListView)findViewById(android.R.id.list);

        TextView text = (TextView)findViewById(R.id.headerText);
        text.setText("Invite friends");
        ImageView icon = (ImageView)findViewById(R.id.headerIcon);
        icon.setImageResource(R.drawable.facebook);
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.continueButton).setOnClickListener(sendInvites);

        // Default result, returned unless InviteFriendsTask completes. The launching intent is
        // passed back as the result data.
        setResult(RESULT_CANCELED, getIntent());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so returning to the screen reloads the list and builds a fresh
        // adapter.
        new GetFriendsListTask(this).execute();
    }

    private class GetFriendsListTask 
    extends AsyncTask<Void, Void, FriendsListResponse>
    implements SocialCommunicator.FriendsListHandler
    {
        /**
         * Set by handleResponse during doInBackground and returned from there.
         */
        private FriendsListResponse mResponse;
        private final ProgressDialog mDialog;
        
        public GetFriendsListTask(Context context)
        {
            mDialog = new ProgressDialog(context);
            // Cancelling the dialog cancels the task, which leads to onCancelled and closes the
            // activity.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    GetFriendsListTask.this.cancel(true);
                }
            });
            mDialog.setMessage(context.getResources().getText(R.string.progress_processing));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Clearing the adapter first makes the continue button ignore clicks until the new
            // list arrives.
            viewList.setAdapter((ExpandableListAdapter)null);
            mAdapter = null;
            mDialog.show();
        }

        @Override
        protected FriendsListResponse doInBackground(Void... arg0)
        {
            // mResponse is returned right after this call, so this relies on getFriendsList
            // calling handleResponse before it returns.
            SocialCommunicator.getFriendsList(this);
            return mResponse;
        }

        @Override
        protected void onPostExecute(FriendsListResponse result)
        {
            super.onPostExecute(result);
            mDialog.dismiss();

            // helper.handleResponse returning true means it dealt with the result itself. Only
            // otherwise is the list built or code 75 checked.
            if( !helper.handleResponse(result, true) ){

                if(result.isSuccessful()) {
                    mAdapter = new InviteFriendAdapter(
                            UserInviteFriendsActivity.this,
                            result.friendsOnLayar,
                            result.friendsOnSource);
                    viewList.setAdapter(mAdapter);
                    int count = mAdapter.getGroupCount();
                    // Expands every group so all friends are visible without tapping.
                    for (int i = 0; i < count; i++) {
                        viewList.expandGroup(i);
                    }
                } else {
                    // Code 75 shows the no-friends toast and closes. Other unsuccessful codes do
                    // nothing more here.
                    if(result.getResponseCode() == 75) {
                        SmartToast.makeText(getApplicationContext(), R.string.user_invite_no_friends, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            mDialog.dismiss();
            finish();
        }

        public void handleResponse(FriendsListResponse response)
        {
            mResponse = response;
        }
    }

    private class InviteFriendsTask
    extends AsyncTask<Void, Void, Void> 
    {
        /**
         * Number of selected friends, returned to the caller under the "friends added" extra.
         */
        private final int           mCount;
        private final String        mJsonIds;
        private final ProgressDialog mDialog;
        
        public InviteFriendsTask(Context context, int count, String ids)
        {
            mCount = count;
            mJsonIds = ids;
            
            mDialog = new ProgressDialog(context);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    InviteFriendsTask.this.cancel(true);
                }
            });
            mDialog.setMessage(context.getResources().getText(R.string.progress_processing));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(true);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // onPostExecute reports RESULT_OK with the count whenever this returns without the
            // task being cancelled.
            SocialCommunicator.inviteFriends(mJsonIds);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            mDialog.dismiss();
            
            // Reuses the launching intent as result data and adds the count to it.
            Intent intent = getIntent();
            intent.putExtra("friends added", mCount);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Only the dialog is dismissed. The activity stays open and its result remains
            // RESULT_CANCELED.
            mDialog.dismiss();
        }
    }

    /**
     * Nothing is sent while mAdapter is not set. Before the friends list loads, or after a failure, it is null.
     */
    private View.OnClickListener sendInvites = new View.OnClickListener() {
        public void onClick(View v) {
            if (mAdapter == null) {
                return;
            }
            try {
                int         invitesSelected = 0;
                // Walks every group and child in adapter order. Example: with 2 friends marked in
                // the first group and 1 in the second, invitesSelected is 3 and the array lists
                // those three ids in that order. With none marked, an empty array is sent with a
                // count of 0.
                JSONStringer jsonBuilder = new JSONStringer().array();
                int countGroups = mAdapter.getGroupCount(); 
                for (int g=0; g < countGroups; g++) {
                    int countItems = mAdapter.getChildrenCount(g); 
                    for (int i=0; i < countItems; i++) {
                        Friend item = (Friend)mAdapter.getChild(g, i);
                        if (item.sendInvite) {
                            jsonBuilder.value(item.id);
                            invitesSelected++;
                        }
                    }
                }
                jsonBuilder.endArray();
                
                new InviteFriendsTask(UserInviteFriendsActivity.this, invitesSelected, jsonBuilder.toString())
                    .execute();
                
            } catch (JSONException e) {
                // no invites are sent when the id list cannot be built
            }
        }
    };
}
