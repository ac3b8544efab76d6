/*
 * Opens a web page in an embedded WebView. The URL and toolbar title come from the
 * url_to_be_loaded_in_web_view and title extras, with built-in defaults when those keys are
 * absent. The page runs with JavaScript, DOM storage and database storage on, and with file and
 * content access off. A custom WebViewClient turns mailto links into an ACTION_SEND email intent
 * and lets every other link load inside the WebView.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;

public class WebViewActivity extends BaseActivity {

    /**
     * These defaults are used when the intent has no extras or lacks either key.
     */
    private String url = "http://portal.example/";
    private String title = "Quickline";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.web_view, true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("url_to_be_loaded_in_web_view")) {
                url = extras.getString("url_to_be_loaded_in_web_view");
            }

            if (extras.containsKey("title")) {
                title = extras.getString("title");
            }
        }
        setTitle(title);
        Logger.logDebug("Title: " + title);
        Logger.logDebug("URL: " + url);

        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            webView.loadUrl(url);
            webView.getSettings().setJavaScriptEnabled(true);
            // Overview mode together with a wide viewport scales wide pages down to fit the screen
            // width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabasePath("/data/data/"
                    + webView.getContext().getPackageName()
                    + "/databases/");

            webView.setWebViewClient(new WebViewClient() {

                // Returning true for mailto stops the WebView from trying to load it. Returning
                // false lets every other URL load in place.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("mailto:")) {
                        // The to and cc values each become one-element arrays, the form
                        // EXTRA_EMAIL and EXTRA_CC expect. Fields the link lacks are left out of
                        // the intent.
                        MailTo mt = MailTo.parse(url);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        if (mt.getTo() != null) {
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                    mt.getTo()
                            });
                        }
                        if (mt.getCc() != null) {
                            i.putExtra(Intent.EXTRA_CC, new String[]{
                                    mt.getCc()
                            });
                        }
                        if (mt.getSubject() != null) {
                            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        }
                        if (mt.getBody() != null) {
                            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        }
                        i.setType("text/plain");
                        // Checks for a handler first, so a device with no email app gets a toast
                        // instead of an ActivityNotFoundException.
                        if (i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                        } else {
                            DialogUtils.showToast(activity, "No email app found");
                        }
                        return true;
                    }
                    return false;
                }
            });

            webView.setWebChromeClient(new WebChromeClient());
        }

        // Logged once per creation, whereas the prescription screen logs on every resume.
        FenritecApplication.getInstance().getAnalyticsTracker().logScreenView(this,
                "Webview Screen", getClass().getSimpleName());
    }
}
