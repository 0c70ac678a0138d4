/*
 * Shows a list of three invite sources, opens the friends-invite screen for the tapped one, and
 * rewrites that source's text when the screen returns. onCreate fills mSources so that each
 * entry's id equals its array position. The click handler sends that id out under the "invites
 * source" extra. onActivityResult reads the id back and uses it to index mSources directly, then
 * invalidates the adapter so the rows redraw.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.adapters.InviteSourcesAdapter;
import com.pelvalia.adapters.InviteSourcesAdapter.InviteSource;
import com.pelvalia.data.user.InviteSourceType;
import com.pelvalia.util.Logger;

public class UserInviteSourcesActivity extends OurActivity implements InviteSourceType {
	private static final String TAG = Logger.generateTAG(UserInviteSourcesActivity.class);

	public static final String EXTRAS_MESSAGE = "message text";

	public static final int REQUEST_INVITE = 10;
	
	private ListView viewList;
	
	/**
	 * Fixed at three slots and filled in onCreate. The id that goes to and comes back from the
	 * invite screen is used as an index here, so ids must stay 0 to 2 and match their positions.
	 */
	private InviteSource [] mSources = new InviteSource[3];
	private InviteSourcesAdapter mAdapter;
	
	@Override
	public boolean useNavigationBar() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_invite_sources);

		viewList = (ListView) findViewById(android.R.id.list);
		viewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long flags) {
				// The id of the tapped entry travels to UserInviteFriendsActivity, which is
				// expected to return it under the same extra name.
				InviteSource source = mAdapter.getItem(position);

				Intent intent = new Intent(UserInviteSourcesActivity.this, UserInviteFriendsActivity.class);
				intent.putExtra("invites source", source.id);
				startActivityForResult(intent, REQUEST_INVITE);
			}
		});
		
		// create sources list
		mSources[0] = new InviteSource(0, getString(R.string.user_invite_facebook), R.drawable.facebook);
		mSources[1] = new InviteSource(1, getString(R.string.user_invite_twitter), 0);
		mSources[2] = new InviteSource(2, getString(R.string.user_invite_phone), 0);
		
		// create adapter and set
		mAdapter = new InviteSourcesAdapter(this, mSources);
		viewList.setAdapter(mAdapter);
		
		// set message text
		String text = getIntent().getStringExtra(EXTRAS_MESSAGE);
		// Without this extra the header keeps the text from the layout.
		if (text != null) {
			// title
			TextView tv = (TextView) findViewById(R.id.headerText);
			tv.setText(text);
		}
		
		// done btn
		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

		// Results without data are ignored. A missing "invites source" extra yields -1, so no slot
		// is touched.
		if (requestCode == REQUEST_INVITE && data != null) {

			int source = data.getIntExtra("invites source", -1);
			
			// check source
			if (source != -1) {
				if (resultCode == RESULT_OK) {
					
					int count = data.getIntExtra("friends added", 0);
				
					// Example: a count of 3 turns the pending template into its text with every
					// "%num%" replaced by "3". A count of 0, or a missing extra, shows the
					// nobody-added string instead.
					if (count == 0) {
						// we haven't selected anyone
						mSources[source].text = getString(R.string.user_invite_nobody_added);
					} else {
						// selected someone
						String temp = getString(R.string.user_invite_pending_template);
						mSources[source].text = temp.replace("%num%", Integer.toString(count));
					}
					
					// refresh UI
					mAdapter.notifyDataSetInvalidated();
				}
			}
		}

	}

}
