/*
 * Shows one web page in a WebView, with the toolbar title, a progress bar, and back and close
 * buttons. onCreate uses the views that bindView finds, so they must be bound before the extras
 * are read. PDF addresses open through the Google Docs viewer. Links without an http prefix go to
 * another app. The back key walks the page history before leaving, and onNetworkRetry loads the
 * same address again.
 */
package com.zenredor.util;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.refactored.utils.Utils;

/**
 * Shows the web page of the "url" extra under the "title" extra.
 */
public class WebviewActivity extends BaseActivityNew {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tilebutton_webview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            // title is only set when extras exist. Without a "url" extra, nothing is loaded.
            title.setText(extras.getString("title"));
        }
        FontContainer.setFont(App.latoBold, title);

        // JavaScript and DOM storage are on. The wide viewport with overview mode fits the page to
        // the screen width. Pinch zoom works without the on-screen zoom buttons.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is hidden once progress reaches 100.
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                progressBar.setProgress(progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Web links stay here, other schemes go to the app that handles them.
                if (link.startsWith("http")) {
                    // Returning false lets this WebView load the link itself. The "http" prefix
                    // also matches https.
                    return false;
                }
                Utils.openUrlExternally(view.getContext(), link);
                return true;
            }
        });

        if (url != null) {
            // A PDF address is wrapped in the Docs viewer. Uri.encode keeps ":" and "/" but
            // encodes "?", "&" and "=", so the PDF's own query stays inside the viewer's url
            // parameter.
            webView.loadUrl(Utils.checkIsPdfUrl(url) ? "https://docs.google.com/viewerng/viewer?url=" + Uri.encode(url, ":/") : url);
        }
        if (!NetworkUtils.isOnline(this)) {
            // The load above has already started, and the no-connection screen is shown over it.
            showNoConnectionScreen();
        }
    }

    @Override
    protected void bindView() {
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.webview_progress_bar);
        title = findViewById(R.id.toolbar_title);
        // Close finishes the activity at once, while the back arrow goes through onBackPressed and
        // its history step.
        findViewById(R.id.toolbar_close_button_ll).setOnClickListener(v -> finish());
        findViewById(R.id.toolbar_back_arrow_container).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNetworkRetry() {
        if (url != null) {
            // Uses the same address choice as onCreate, so a retried PDF still opens in the
            // viewer.
            webView.loadUrl(Utils.checkIsPdfUrl(url) ? "https://docs.google.com/viewerng/viewer?url=" + Uri.encode(url, ":/") : url);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity itself is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
