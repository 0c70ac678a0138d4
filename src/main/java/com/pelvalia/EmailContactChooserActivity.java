/*
 * Lets the user pick email recipients from the device contacts and then hands them to a send
 * chooser. onCreate reads any preselected addresses from the starting intent and runs
 * PickContactsTask. That task loads contacts off the main thread behind a progress dialog, then
 * builds the list adapter with a blank row for typing a new address. Row taps, the address dialog
 * and the add button all edit the shared mSelectedEmailsList. The done button turns that list into
 * the recipients of an ACTION_SEND intent. The task is created with the instance and executed
 * once, in onCreate, since an AsyncTask instance can run only once.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.adapters.ContactChooserAdapter;
import com.pelvalia.adapters.ContactChooserAdapter.ContactViewHolder;
import com.pelvalia.localytics.BaseLocalyticsListactivity;
import com.pelvalia.reflect.EmailChooser;
import com.pelvalia.reflect.EmailChooser.ContactInfo;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

import java.util.ArrayList;

public class EmailContactChooserActivity extends BaseLocalyticsListactivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = Logger
			.generateTAG(EmailContactChooserActivity.class);

	/**
	 * Intent extra key holding the preselected addresses as a string ArrayList.
	 */
	public static final String EMAIL_CHOOSED_LIST = "email:choosed";

	private PickContactsTask mTask;
	private ContactChooserAdapter mAdapter;
	private ListView mList;
	private static ContactInfo mContact;

	/**
	 * Addresses currently selected: filled from the intent, passed to the background contact load,
	 * then added to and removed from by row taps, the address dialog and the add button.
	 */
	private ArrayList<String> mSelectedEmailsList;

	public EmailContactChooserActivity() {
		// Created with the instance so mTask is never null when onDestroy dismisses its dialog and
		// cancels it.
		this.mTask = new PickContactsTask();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_chooser_layout);
		this.mList = getListView();
		this.mList.setOnItemClickListener(this);
		this.mList.setFastScrollEnabled(true);
		findViewById(R.id.doneButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		final Intent starter = getIntent();
		mSelectedEmailsList = starter
				.getStringArrayListExtra(EMAIL_CHOOSED_LIST);
		// When the intent carries no list, an empty one is used instead.
		if (mSelectedEmailsList == null) {
			Log.e(TAG, "There's no retrievedEmailsList");
			mSelectedEmailsList = new ArrayList<String>();
		}

		this.mTask.execute();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed so it does not outlive the activity; after cancel(true)
		// AsyncTask calls onCancelled instead of onPostExecute, so no adapter is built for a
		// destroyed activity.
		if (this.mTask.progress != null && this.mTask.progress.isShowing()) {
			this.mTask.progress.dismiss();
		}
		this.mTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		if (mContact != null) {
			onCreateContextMenu(menu);
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Adds one menu entry per address of mContact; nothing is added while mContact is null.
	 */
	public static void onCreateContextMenu(final ContextMenu menu) {
		if (mContact != null) {
			for (int i = 0; i < mContact.emails.size(); i++) {
				final CharSequence seq = mContact.emails.get(i);
				menu.add(seq);

			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		return super.onContextItemSelected(item);
	}

	public void onClick(final View v) {

		switch (v.getId()) {
		case R.id.doneButton:
			// With at least one selected address, the addresses become the EXTRA_EMAIL array of a
			// send intent shown through the system chooser; on both paths the activity finishes
			// with RESULT_CANCELED and no result intent.
			if (this.mSelectedEmailsList.size() > 0) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("plain/text");
				final String[] emails = new String[mSelectedEmailsList.size()];
				this.mSelectedEmailsList.toArray(emails);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
				startActivity(Intent.createChooser(sendIntent, "Send Mail"));
				setResult(RESULT_CANCELED);
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case R.id.cancelButton:
			setResult(RESULT_CANCELED);
			finish();

			break;

		case R.id.addEmailButton:
			final TextView emailText = this.mAdapter.getEmailText();
			final String newEmail = emailText.getText().toString();
			// An empty or malformed address shows an alert and leaves the field and the selection
			// unchanged.
			if (TextUtils.isEmpty(newEmail)
					|| !Util.validateEmail(emailText.getText().toString())) {

				Util.showAlert(R.string.user_email_invalid_title,
						R.string.user_email_invalid, this);

				break;
			}
			if (!TextUtils.isEmpty(newEmail)) {
				final ContactInfo newContact = new ContactInfo(newEmail,
						newEmail, true);

				// When no adapter exists yet, the new contact becomes the only row of a fresh
				// adapter.
				if (this.mAdapter == null) {
					final ArrayList<ContactInfo> tempContacts = new ArrayList<ContactInfo>();
					tempContacts.add(newContact);
					this.mAdapter = new ContactChooserAdapter(this,
							tempContacts, this);
					this.mList.setAdapter(this.mAdapter);

				} else {

					// Duplicates are found through ContactInfo equality in contains; otherwise
					// correctPosition is called on the adapter and the new contact goes to the top
					// of the list.
					if (this.mAdapter.contacts.contains(newContact)) {
						Util.showAlert(R.string.user_email_invalid_title,
								R.string.add_email_error_exists, this);
					} else {
						this.mAdapter.correctPosition();
						this.mAdapter.contacts.add(0, newContact);
						this.mAdapter.notifyDataSetChanged();

					}

				}
				// The typed address is selected, the field emptied and the soft keyboard hidden
				// using the field's window token.
				this.mSelectedEmailsList.add(newEmail);
				emailText.clearFocus();
				emailText.setText(null);
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
			}
			break;

		default:
			break;
		}

	}

	private class PickContactsTask extends
			AsyncTask<Void, Void, ArrayList<ContactInfo>> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			this.progress = new ProgressDialog(EmailContactChooserActivity.this);
			this.progress.show();
		}

		@Override
		protected ArrayList<ContactInfo> doInBackground(final Void... params) {

			final ArrayList<ContactInfo> contacts = EmailChooser
					.getContacts(EmailContactChooserActivity.this,
							mSelectedEmailsList);
			return contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactInfo> result) {
			super.onPostExecute(result);

			// A cancelled task skips the dismiss at the end; its progress dialog is dismissed in
			// onDestroy.
			if (isCancelled()) {
				return;
			}
			// A null result from getContacts is treated as no contacts, so the blank entry row is
			// still shown.
			if (result == null) {
				result = new ArrayList<ContactInfo>();
			}

			// The extra row for typing a new address goes right after the preselected contacts
			if (mSelectedEmailsList != null && mSelectedEmailsList.size() > 0) {
				// With three preselected addresses the blank row goes to index 3; with none it
				// goes to index 0, the top.
				result.add(mSelectedEmailsList.size(), new ContactInfo(null,
						null));

			} else {
				result.add(0, new ContactInfo(null, null));
			}

			mAdapter = new ContactChooserAdapter(
					EmailContactChooserActivity.this, result, EmailContactChooserActivity.this);
			
			if (mAdapter != null) {
				mList.setAdapter(mAdapter);
				
			} else {
				Log.e(TAG, "adapter null");
			}

			
			// isFinishing skips dismissing a dialog whose activity is already going away;
			// onDestroy dismisses it in that case.
			if (progress != null && !isFinishing()) {
				progress.dismiss();
			}
		}
	}

	/**
	 * Offers each address of a contact that has several; picking one selects just that address and
	 * checks the row, while cancelling the dialog unchecks it.
	 */
	private void showEmailsDialog(final ContactInfo contact, final CheckBox check) {
		final String[] emails = contact.emails.toArray(new String[contact.emails
				.size()]);
		new AlertDialog.Builder(this).setTitle(R.string.select_email).setItems(emails,
				new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog,
							final int which) {
						Toast.makeText(getApplicationContext(),
								contact.emails.get(which), Toast.LENGTH_SHORT)
								.show();
						mSelectedEmailsList.add(contact.emails.get(which));
						check.setChecked(true);
						contact.isChecked = true;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(final DialogInterface dialog) {
				check.setChecked(false);
				contact.isChecked = false;

			}
		}).show();
	}

	public void onItemClick(final AdapterView<?> parent, final View view,
			final int pos, final long id) {

		// The checkbox in the row's view holder decides whether this tap selects or deselects the
		// contact.
		final ContactInfo contact = (ContactInfo) this.mList
				.getItemAtPosition(pos);
		final ContactViewHolder holder = (ContactViewHolder) view.getTag();
		final CheckBox check = holder.contactCheckbox;
		final boolean isChecked = check.isChecked();
		Log.e(TAG, String.valueOf(isChecked));
		if (!isChecked) {
			// A contact with several addresses goes through the dialog; with one, its only address
			// is selected directly.
			if (contact.emails.size() > 1) {
				showEmailsDialog(contact, check);
			} else {
				check.setChecked(true);
				contact.isChecked = true;
				this.mSelectedEmailsList.add(contact.emails.get(0));
			}
		} else {
			if (contact.emails.size() > 1) {
				// Removes one occurrence of each of the contact's addresses found in the
				// selection, so whichever address was picked from the dialog is dropped and the
				// row unchecked.
				for (final String delEmail : contact.emails) {
					if (mSelectedEmailsList.contains(delEmail)) {
						mSelectedEmailsList.remove(delEmail);
						check.setChecked(false);
						contact.isChecked = false;
					}
				}
			} else if (mSelectedEmailsList.contains(contact.emails.get(0))) {
				mSelectedEmailsList.remove(contact.emails.get(0));
				check.setChecked(false);
				contact.isChecked = false;
			}
		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back always finishes with RESULT_CANCELED and consumes the key; other keys get the
		// default handling.
		boolean keyEvent = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			keyEvent = true;
			break;

		default:
			keyEvent = super.onKeyDown(keyCode, event);
			break;
		}

		return keyEvent;
	}
}
