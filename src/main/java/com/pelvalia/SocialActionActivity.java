package com.pelvalia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvalia.data.social.SocialCommunicator;

/**
 * The social network's page (extra "ActionType") for logging in with it (extra "IsLogin") or for
 * linking it to the account. The page ends on the app's callback link: result 11 when the network
 * is linked, 12 when that failed (with the extra "Email" the network gave, if any).
 */
public class SocialActionActivity extends DestroyInformerHelper {

    private String mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        mService = getIntent().getStringExtra("ActionType");
        boolean isLogin = getIntent().getBooleanExtra("IsLogin", false);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself.
                return onPageRequested(Uri.parse(url));
            }
        });
        webView.loadUrl(isLogin ? SocialCommunicator.getLoginURL(mService) : SocialCommunicator.getConnectURL(mService));
    }

    /** Ends the page on the network's callback; every other page loads in the view. */
    boolean onPageRequested(Uri uri) {
        // Only a "layarinternal" link that is this service's callback ends the page; every other
        // link loads normally.
        if (!"layarinternal".equals(uri.getScheme()) || !SocialCommunicator.isCallback(uri, mService)) {
            return false;
        }
        if (LayarInternalHandler.isSuccessResult(LayarInternalHandler.parseInternalUri(uri))) {
            // Stored as linked before the result is set, so the caller sees the network as linked.
            App.getSocialManager().setSocialsLinked(mService, true);
            setResult(11);
        } else {
            // "Email" is null when the callback carries no email parameter.
            setResult(12, new Intent().putExtra("Email", uri.getQueryParameter("email")));
        }
        finish();
        return true;
    }
}
