package com.pelvalia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Tells the user the account was made and a verification e-mail is on its way.
 */
public class UserCreateConfirmationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_create_confirmation);
        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only this button answers RESULT_OK; leaving with Back keeps Android's default,
                // RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
