/*
 * Checks where each kind of link opens: http pages and the privacy policy in the in-app web page
 * fragment, PDF links in a document viewer page, mail and phone links in other apps through
 * ACTION_VIEW, and a profile's website in the separate web page activity. The helpers read the top
 * fragment's WebView through Robolectric's shadow, so a page counts as open when its url was the
 * last loaded and its toolbar shows the expected title.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.MenuFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.WebviewActivity;

import org.junit.Test;

public class WebPagesTest extends ShellFlows {
    @Test
    public void linksOpenInAppWebPagesPdfViewerOrOtherApps() {
        MainFragmentActivity main = signIn("anna@example.com", "anna-pass-1");
        // The feed's welcome banner links to the event's site.
        click(menu(main).getView(), "Welcome to Future Tech Expo");
        AppHost.settle(1000);
        assertPage(main, "Welcome to Future Tech Expo", "https://events-app.example/");
        // The toolbar's close button removes the web page and leaves the menu fragment on top.
        top(main).getView().findViewById(R.id.toolbar_close_button_ll).performClick();
        AppHost.settle(1000);
        assertTrue(top(main) instanceof MenuFragment);

        AppHost.moreRow(main, R.id.privacy_policy_container).performClick();
        AppHost.settle(1000);
        // The privacy page is checked by url only; its title is not asserted.
        assertEquals("https://events-app.example/privacy-policy/", loaded(main));

        // A PDF opens in the document viewer; a mail link goes to the app that handles it.
        MainFragmentActivity.openWebPage("https://events-app.example/floorplan.pdf", "Floor plan", "Floor plan");
        AppHost.settle(1000);
        // A PDF url is placed in the viewer's address as its url parameter; with no query it
        // appears there as plain text.
        assertPage(main, "Floor plan", "https://docs.google.com/viewerng/viewer?url=https://events-app.example/floorplan.pdf");
        // A PDF link with its own query keeps it whole inside the viewer's url parameter.
        MainFragmentActivity.openWebPage("https://events-app.example/floorplan.pdf?v=2&lang=en", "Floor plan", "Floor plan");
        AppHost.settle(1000);
        // With a query, ? becomes %3F, = becomes %3D and & becomes %26, so v=2 and lang=en stay
        // inside the PDF's url rather than becoming the viewer's own parameters.
        assertPage(main, "Floor plan", "https://docs.google.com/viewerng/viewer?url=https://events-app.example/floorplan.pdf%3Fv%3D2%26lang%3Den");
        MainFragmentActivity.openWebPage("mailto:info@events-app.example", "Mail", "Mail");
        // A mailto link is not loaded in a page; the next started activity is a view intent
        // carrying the same address.
        Intent mail = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@events-app.example", mail.getDataString());

        // A profile's website link opens the web page screen; its other schemes leave for other apps.
        Intent website = new Intent(main, WebviewActivity.class).putExtra("url", "https://harbour.example/").putExtra("title", "Website");
        // The web page activity is opened directly with the url and title extras a profile's
        // website link supplies.
        WebviewActivity page = AppHost.open(WebviewActivity.class, website);
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://harbour.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Website", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        // shouldOverrideUrlLoading returns false for an https link, so the WebView loads it in
        // place; for tel it returns true and starts another app with the number.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://harbour.example/team"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+4930123"));
        assertEquals("tel:+4930123", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
        page.findViewById(R.id.toolbar_close_button_ll).performClick();
        // Closing finishes this activity rather than popping a fragment.
        assertTrue(page.isFinishing());
    }

    /**
     * Asserts the top fragment is the tile web view fragment before reading its WebView, so a
     * wrong screen fails here with a clear assertion.
     */
    private static String loaded(MainFragmentActivity main) {
        assertTrue(top(main) instanceof TileButtonWebViewFragment);
        return shadowOf((WebView) top(main).getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Checks the url first, then the toolbar title, both on the current top fragment.
     */
    private static void assertPage(MainFragmentActivity main, String title, String url) {
        assertEquals(url, loaded(main));
        assertEquals(title, ((TextView) top(main).getView().findViewById(R.id.toolbar_title)).getText().toString());
    }

    /** Clicks the view showing the text, or the nearest clickable view around it. */
    private static void click(View root, String text) {
        View view = find(root, text);
        // The text must be on screen under root with itself or an ancestor clickable; the loop
        // climbs parents until one has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search in child order, returning the first TextView whose whole text equals the
     * given one; partial matches do not count, and null means none under this view.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
