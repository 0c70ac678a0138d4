/*
 * Builds and runs a dialog that dismisses itself when its owning activity is destroyed. Builder
 * gathers options into DialogParams, and build() passes them to the private constructor. The
 * constructor registers the dialog with the context when that context is an OnDestroyInformer,
 * picks the progress or standard layout, then setupView wires the message, list, title, icon and
 * buttons from the params. setMessage and setProgress post their updates through a Handler made in
 * onCreate, so they take effect only once the dialog has been created. Volume keys change the
 * volume directly, and the search key is swallowed.
 */
package com.pelvalia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.Logger;

/**
 * This class will link itself to an Activity so that it knows when the 
 * Activity is being destroyed, so it can be removed upon window teardown.
 * 
 * Think of it as a dialog that knows how to get out of the way.
 */
public class SmartDialog extends Dialog implements OnDestroyListener {

	private static final String TAG = Logger.generateTAG(SmartDialog.class);
	private RotateLayout viewRoot;
	private TextView viewMessage;
	private ListView viewList;
	private TextView viewProgressText;

	/**
	 * Registering with the informer lets the activity call destroyingEvent on teardown; the
	 * informer is kept so onStop can unregister the same listener.
	 */
	private SmartDialog(Context context, Builder.DialogParams params) {
		super(context, params.theme);
		if (context instanceof OnDestroyInformer) {
			OnDestroyInformer informer = (OnDestroyInformer) context;
			informer.registerOnDestroyListener(this);
			destroyInformer = informer;
		}
		setCancelable(params.cancelable);
		installContent(params);
	}

	private void installContent(Builder.DialogParams params) {
		Window w = getWindow();
		// requestFeature has to run before setContentView, which Android rejects once content
		// exists, so the layout is chosen only after this call.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		if (params.isProgress) {
			w.setContentView(R.layout.smart_dialog_progress);
		} else {
			// Only the standard layout gets a transparent window background; the progress layout
			// keeps the theme's background.
			w.setBackgroundDrawableResource(android.R.color.transparent);
			w.setContentView(R.layout.smart_dialog);
		}
		setupView(params);
	}

	private void setupView(final Builder.DialogParams params) {
		viewRoot = ((RotateLayout) findViewById(R.id.rotateLayout));
		viewRoot.useNewImplementation(true);
		viewMessage = (TextView) findViewById(R.id.message);
		viewList = (ListView) findViewById(android.R.id.list);
		viewProgressText = (TextView) findViewById(R.id.progressText);
		if (params != null) {
			// A list adapter takes priority over the message: the message area is hidden and
			// params.message is never set on the view.
			if (params.adapter != null) {
				viewList.setAdapter(params.adapter);
				viewList.setVisibility(View.VISIBLE);
				viewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The dialog is dismissed before the item callback runs, so the callback
						// sees a closed dialog; it receives the clicked row view, not the dialog.
						dismiss();
						if (params.listItemClickListener != null) {
							params.listItemClickListener.onClick(view);
						}
					}
				});
				findViewById(R.id.message_area).setVisibility(View.GONE);
			} else {
				viewMessage.setText(params.message);
			}
			// -1 is the DialogParams default and means the RotateLayout keeps its own rotation.
			if (params.rotation != -1) {
				viewRoot.setRotation(params.rotation);
			}
			// Progress dialogs skip titles, icons, buttons and the cancel and dismiss listeners;
			// only message, list and rotation apply to them.
			if (!params.isProgress) {
				// A title resource id wins over a title string; only the string branch hides the
				// title icon.
				if (params.titleId > 0) {
					((TextView) findViewById(R.id.title)).setText(params.titleId);
					findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
					findViewById(R.id.divider).setVisibility(View.VISIBLE);
				} else if (!TextUtils.isEmpty(params.title)) {
					((TextView) findViewById(R.id.title)).setText(params.title);
					findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
					findViewById(R.id.divider).setVisibility(View.VISIBLE);
					findViewById(R.id.icon).setVisibility(View.GONE);
				}
				ImageView dialogImage = (ImageView)findViewById(R.id.messageIcon);
				// The icon image is loaded from the URL by ImageManager, which is also given the
				// throbber view for the load.
				if (!TextUtils.isEmpty(params.iconUrl)) {
					dialogImage.setVisibility(View.VISIBLE);
					ProgressBar progress = (ProgressBar) findViewById(R.id.imageThrobberShare);
					ImageManager.getInstance().setActionImageBitmap(
							params.iconUrl, dialogImage, progress);
				} else {
					dialogImage.setVisibility(View.GONE);
				}
				boolean buttonsShown = false;
				// A custom button panel replaces everything in buttonPanel, so the positive and
				// negative settings below are ignored when it is set.
				if (params.viewButtonPanel != null) {
					buttonsShown = true;
					ViewGroup vg = (ViewGroup)findViewById(R.id.buttonPanel);
					vg.removeAllViews();
					vg.addView(params.viewButtonPanel,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				} else {
					Button b;
					// The positive button shows when either an id or a string is given, and the
					// string wins for its text. Example: setPositiveButton(R.string.ok, a) then
					// setPositiveButton("Go", b) shows "Go" and calls b, because both setters
					// write the same positiveClick.
					if (params.positiveId > 0 || (!TextUtils.isEmpty(params.positiveString))) {
						buttonsShown = true;
						b = (Button) findViewById(R.id.positiveButton);
						if (!TextUtils.isEmpty(params.positiveString)) {
							b.setText(params.positiveString);
						} else {
							b.setText(params.positiveId);
						}
						b.setVisibility(View.VISIBLE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
								if (params.positiveClick != null) {
									params.positiveClick.onClick(SmartDialog.this, BUTTON_POSITIVE);
								}
							}
						});
					}
					// The negative button can only be set by resource id; a zero or negative id
					// leaves it hidden.
					if (params.negativeId > 0) {
						buttonsShown = true;
						b = (Button) findViewById(R.id.negativeButton);
						b.setText(params.negativeId);
						b.setVisibility(View.VISIBLE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
								if (params.negativeClick != null) {
									params.negativeClick.onClick(SmartDialog.this, BUTTON_NEGATIVE);
								}
							}
						});
					}
				}
				if (buttonsShown) {
					findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.message_area).setBackgroundResource(R.drawable.popup_bottom_bright);
					viewList.setBackgroundResource(R.drawable.popup_bottom_bright);
				}
				if (params.cancelClick != null) {
					// A cancel listener forces the dialog to be cancelable, overriding a
					// setCancelable(false) on the Builder.
					setOnCancelListener(params.cancelClick);
					setCancelable(true);
				}
				if (params.dismiss != null) {
					this.setOnDismissListener(params.dismiss);
				}
			}
			viewRoot.invalidate();
		}
	}


	/**
	 * Created in onCreate on the thread that creates the dialog; while it is null, setMessage and
	 * setProgress drop their updates.
	 */
	private Handler mUiThread;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mUiThread = new Handler();
	}

	/**
	 * Posting through the handler lets callers on other threads change the text, since views must
	 * be touched on the thread that owns them.
	 */
	public void setMessage(final String message) {
		if (mUiThread != null) {
			mUiThread.post(new Runnable() {
				@Override
				public void run() {
					viewMessage.setText(message);
					viewRoot.invalidate();
				}
			});
		}
	}

	/**
	 * The value is shown as given with a percent sign, for example 42 shows "42%"; it is not
	 * clamped to 0..100.
	 */
	public void setProgress(final int progress) {
		if (mUiThread != null) {
			mUiThread.post(new Runnable() {
				@Override
				public void run() {
					viewProgressText.setVisibility(View.VISIBLE);
					viewProgressText.setText(progress + "%");
					viewRoot.invalidate();
				}
			});
		}
	}

	@Override
	public void destroyingEvent() {
		this.dismiss();
	}

	@Override
	protected void onStop() {
		// Unregistering on stop means the informer no longer refers to a dialog that has been
		// stopped.
		if (destroyInformer != null) {
			destroyInformer.unregisterOnDestroyListener(this);
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume and search keys are consumed on key down; the volume change itself is made in
		// onKeyUp, so each press changes the volume once.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
			keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager am = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
			// Lowers or raises the volume one step, with a sound and a vibration as feedback.
			am.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	/**
	 * Stays null when the dialog's context is not an OnDestroyInformer, and onStop then has
	 * nothing to unregister.
	 */
	private OnDestroyInformer destroyInformer = null;

	/**
	 * Each setter writes into one shared DialogParams and returns the Builder so calls can be
	 * chained. The click listeners read params when they are clicked, so setters called after
	 * build() still change which callback an already built dialog runs.
	 */
	public static class Builder {
		private final DialogParams mParams = new DialogParams();
		private final Context mContext;

		public Builder(Context context) {
			// Without a message, the message view is set to null text unless an adapter is given.
			this(context, null, false);
		}

		public Builder(Context context, int stringId) {
			this(context, stringId, false);
		}

		public Builder(Context context, int stringId, boolean isProgress) {
			// The string resource is resolved at once, so the params hold text, not an id.
			this(context, context.getString(stringId), isProgress);
		}

		public Builder(Context context, String message, boolean isProgress) {
			mContext = context;
			mParams.message = message;
			mParams.isProgress = isProgress;
		}

		public Builder setPositiveButton(int id, DialogInterface.OnClickListener onClick) {
			mParams.positiveId = id;
			mParams.positiveClick = onClick;
			return this;
		}

		public Builder setPositiveButton(String button, DialogInterface.OnClickListener onClick) {
			mParams.positiveString = button;
			mParams.positiveClick = onClick;
			return this;
		}

		public Builder setNegativeButton(int id, DialogInterface.OnClickListener onClick) {
			mParams.negativeId = id;
			mParams.negativeClick = onClick;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelClick) {
			mParams.cancelClick = onCancelClick;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener dismiss) {
			mParams.dismiss = dismiss;
			return this;
		}

		public Builder setTitle(int id) {
			mParams.titleId = id;
			return this;
		}

		public Builder setTitle(String title) {
			mParams.title = title;
			return this;
		}

		public Builder setIcon(String iconUrl) {
			mParams.iconUrl = iconUrl;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mParams.cancelable = cancelable;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter) {
			mParams.adapter = adapter;
			return this;
		}

		public Builder setListItemClick(View.OnClickListener listener) {
			mParams.listItemClickListener = listener;
			return this;
		}

		public Builder setRotation(int rotation) {
			mParams.rotation = rotation;
			return this;
		}

		public Builder setTheme(int theme) {
			mParams.theme = theme;
			return this;
		}

		public Builder setButtonView(ViewGroup viewButtonPanel) {
			mParams.viewButtonPanel = viewButtonPanel;
			return this;
		}

		public SmartDialog build() {
			// Each call creates a new dialog from the same params object, so two dialogs built
			// from one Builder share their settings.
			SmartDialog dialog = new SmartDialog(mContext,mParams);
			return dialog;
		}

		public SmartDialog show() {
			SmartDialog dialog = build();
			// show() builds a dialog and shows it at once, which runs onCreate and creates the
			// handler that setMessage and setProgress need.
			dialog.show();
			return dialog;
		}

		/**
		 * Zero ids mean no title or button, cancelable defaults to false, the theme defaults to
		 * SmartDialogTheme, and rotation -1 means no rotation is applied.
		 */
		private class DialogParams {
			public CharSequence message;
			public int positiveId;
			public String positiveString;
			public DialogInterface.OnClickListener positiveClick;
			public int negativeId;
			public DialogInterface.OnClickListener negativeClick;
			public int titleId;
			public String title;
			public String iconUrl;
			public DialogInterface.OnCancelListener cancelClick;
			public DialogInterface.OnDismissListener dismiss;
			public boolean cancelable = false;
			public int theme = R.style.SmartDialogTheme;
			public ListAdapter adapter;
			public boolean isProgress;
			public int rotation = -1;
			public ViewGroup viewButtonPanel;
			public View.OnClickListener listItemClickListener;
		}
	}
}
