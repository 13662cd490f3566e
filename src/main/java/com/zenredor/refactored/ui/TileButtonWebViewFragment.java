/*
 * Shows a web page in a WebView inside a fragment with a toolbar title, close button and back
 * arrow. The URL and title come from the "url" and "title" arguments, and PDF links are opened
 * through the Google Docs viewer. Load progress drives a progress bar. Links starting with "http"
 * stay inside the WebView, while other schemes go to Utils.openUrlExternally. The back arrow steps
 * through WebView history before leaving the fragment, and the WebView is destroyed together with
 * the fragment's view.
 */
package com.zenredor.refactored.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NetworkUtils;

public class TileButtonWebViewFragment extends BaseFragmentNew {

    private String mUrl;
    private String mTitle;

    private WebView webView;
    private ProgressBar mProgressBar;

    @Override
    public void setFragment() { }

    @Override
    protected void bindView(final View view) { }

    /**
     * Order matters here. The arguments must be read before initTitle and initWebView, which use
     * mTitle and mUrl. initProgressBar must run before initWebView so the progress callback finds
     * mProgressBar. The back arrow listener reads webView only when clicked, after initWebView has
     * set it.
     */
    @Override
    public void initResources(final View view) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing argument leaves its field null; a null title shows as empty text in the
            // toolbar.
            if (arguments.getString("url") != null)
                mUrl = arguments.getString("url");
            if (arguments.getString("title") != null)
                mTitle = arguments.getString("title");
        }

        initProgressBar(view);
        initCloseButton(view);
        initBackArrow(view);
        initTitle(view);
        initWebView(view);

        //Case when there is no connection
        if (!NetworkUtils.isOnline(getContext()))
            getMainFragmentActivity().showNoConnectionScreen();
    }

    /* Wraps a PDF link in the Google Docs viewer so the WebView can display it */
    private String fixPDFUrls(final String url) {
        return "https://docs.google.com/viewerng/viewer?url=".concat(Uri.encode(url, ":/"));
    }


    private void initProgressBar(final View view) {
        mProgressBar = view.findViewById(R.id.webview_progress_bar);
    }


    private void initWebView(final View view) {

        webView = view.findViewById(R.id.webview);
        // Scripts, DOM storage and database storage are enabled so pages that depend on them can
        // run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true); // zoom out
        webView.getSettings().setUseWideViewPort(true); // fit screen
        // Pinch zoom is allowed, but the on-screen zoom buttons are hidden.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setVerticalScrollBarEnabled(true);

        String url;
        if (Utils.checkIsPdfUrl(mUrl))
            url = fixPDFUrls(mUrl);
        else
            url = mUrl;

        // load url
        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView webView, final int progress) {
                // Shows the bar again whenever a new load reports under 100 after an earlier one
                // hid it. Example: clicking a link reports 10 while the bar is GONE, so the bar
                // becomes visible showing 10; at 100 it is hidden again.
                if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(progress);
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // Supplies a bitmap from an app drawable as the placeholder poster for videos that
                // have none of their own.
                return BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.interested_button);
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Both branches return true, so the WebView never navigates by itself. http(s)
                // URLs are loaded into the same view by this code, and any other scheme, such as
                // mailto or tel, is handed to Utils.openUrlExternally.
                if (url.startsWith("http") || url.startsWith("https")) {
                    try {
                        view.loadUrl(url);
                    } catch (Exception e) {
                        Toast.makeText(view.getContext(), "Error loading web page. Please contact your administrator", Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else {
                    Utils.openUrlExternally(view.getContext(), url);
                    return true;
                }
            }
        });
    }

    private void initTitle(final View view) {
        TextView title = view.findViewById(R.id.toolbar_title);
        FontContainer.setFont(App.latoBold, title);
        title.setText(mTitle);
    }

    private void initCloseButton(final View view) {
        LinearLayout closeButton = view.findViewById(R.id.toolbar_close_button_ll);
        // Close leaves the fragment at once, regardless of WebView history.
        closeButton.setOnClickListener(v -> getMainFragmentActivity().popBackStack());
    }

    private void initBackArrow(final View view) {
        LinearLayout backArrow = view.findViewById(R.id.toolbar_back_arrow_container);
        backArrow.setOnClickListener(v -> {
            // Back first walks the WebView's own history and only pops the fragment when no
            // earlier page remains.
            if (webView.canGoBack())
                webView.goBack();
            else
                getMainFragmentActivity().popBackStack();
        });
    }

    @Override
    protected void onNetworkRetry() {
        // Retry loads mUrl with the same PDF viewer wrapping used on the first load.
        webView.loadUrl(Utils.checkIsPdfUrl(mUrl) ? fixPDFUrls(mUrl) : mUrl);
    }


    @Override
    public void onDestroyView() {
        // The WebView is destroyed here so its page and scripts do not outlive the fragment's
        // view.
        webView.destroy();
        super.onDestroyView();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_tilebutton_webview;
    }

}
