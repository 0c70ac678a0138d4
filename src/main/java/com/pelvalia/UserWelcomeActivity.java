/*
 * Asks the user to log in or to create an account, each in a screen started for a result. As soon
 * as either screen returns RESULT_OK, this one answers RESULT_OK and closes; the cancel button
 * answers RESULT_CANCELED. The header shows the string id from the extra "headerTextId", or
 * user_welcome_text when the extra is absent.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Asks the user to log in or to create an account (the extra "headerTextId" says why); answers
 * RESULT_OK once either is done.
 */
public class UserWelcomeActivity extends DestroyInformerHelper {

    /**
     * Request codes for the two sub-screens; onActivityResult treats both alike.
     */
    private static final int SUBACTIVITY_LOGIN = 1;
    private static final int SUBACTIVITY_CREATE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_welcome);
        ((TextView) findViewById(R.id.headerText)).setText(
                getIntent().getIntExtra("headerTextId", R.string.user_welcome_text));

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(UserWelcomeActivity.this, UserLoginActivity.class), SUBACTIVITY_LOGIN);
            }
        });
        findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(UserWelcomeActivity.this, UserCreateActivity.class), SUBACTIVITY_CREATE);
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the login screen, leaves this screen open so
        // the user can try again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
