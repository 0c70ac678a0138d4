package com.pelvalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * The terms of use, which must be accepted once before the app starts. Accepting stores that and
 * starts the app again with the link it was opened with; declining leaves the app.
 */
public class TermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        String terms = getIntent().getStringExtra("terms");
        ((TextView) findViewById(R.id.termsText)).setText(Html.fromHtml(terms != null ? terms : ""));

        findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit writes the flag before Main is started.
                PreferenceManager.getDefaultSharedPreferences(TermsActivity.this).edit()
                        .putBoolean("PREFS_TERMS_31_ACCEPTED", true).commit();
                Intent intent = new Intent(TermsActivity.this, Main.class);
                // The link the terms screen was opened with is passed on to Main, or null if there
                // was none.
                intent.setData(getIntent().getData());
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.declineButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Declining stores nothing.
                finish();
            }
        });
    }
}
