package com.zenredor.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Networking jobs from the app's start; one class per job (a signed-in main screen keeps working after its test). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public abstract class SwipeFlows {
    static final long BEN = 102, CHLOE = 103, DAVID = 104, EVA = 105;

    @BeforeClass
    public static void backend() {
        AppHost.backend();
    }

    /** Moves the clock until the condition holds (at most 8 s). */
    static void waitFor(BooleanSupplier condition) {
        AppHost.until(8000, condition);
    }

    static View find(View view, java.util.function.Predicate<View> match) {
        if (view.isShown() && match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the home feed card with this title, as the user would. */
    public static void tapFeedCard(MainFragmentActivity main, String title) {
        java.util.function.Predicate<View> card = v -> v.getId() == R.id.homefeed_item_button_container
                && title.equals(((UserfeedItem) v.getTag()).getTitle());
        waitFor(() -> find(main.getWindow().getDecorView(), card) != null);
        find(main.getWindow().getDecorView(), card).performClick();
    }

    /** The home feed's "People to meet" card (primary action show_match) opens the deck. */
    static SwipeFlingAdapterView openDeck(MainFragmentActivity main) {
        tapFeedCard(main, "People to meet");
        waitFor(() -> main.getFragmentOnTop() instanceof SwipeFragment && deck(main).getChildCount() > 0);
        return deck(main);
    }

    static SwipeFlingAdapterView deck(MainFragmentActivity main) {
        View view = main.getFragmentOnTop().getView();
        return view == null ? null : view.findViewById(R.id.fragment_menu_swipe_fling_sf);
    }

    static List<String> names(SwipeFlingAdapterView deck) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < deck.getAdapter().getCount(); i++) {
            names.add(((User) deck.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Presses a button (Skip, Interested) on the top card of a deck or profile once it shows this person. */
    static void press(SwipeFlingAdapterView deck, String name, int buttonId) {
        waitFor(() -> deck.getAdapter().getCount() > 0 && name.equals(((User) deck.getAdapter().getItem(0)).getName())
                && deck.getSelectedView() != null && deck.getSelectedView().getParent() != null
                && AppHost.visibleTexts(deck.getSelectedView()).contains(name));
        deck.getSelectedView().findViewById(buttonId).performClick();
        AppHost.settle(800);
    }

    /** Confirms the app's own two-button dialog (right button) once it shows. */
    static void confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.dialog_nalert_right_btn));
        dialog.findViewById(R.id.dialog_nalert_right_btn).performClick();
        AppHost.settle(1000);
    }

    static Fragment top(MainFragmentActivity main) {
        return main.getFragmentOnTop();
    }

    /** The server's record: the signed-in user's status towards another person. */
    static Connection.STATUS status(long thingId) {
        try {
            return RetrofitApi.getInstance().getApiInterface().getConnectionToUser(thingId).execute().body().data.getStatus();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app's request to reach the server, then checks the status it recorded. */
    static void assertStatus(Connection.STATUS expected, long thingId) {
        waitFor(() -> status(thingId) == expected);
        assertEquals(expected, status(thingId));
    }
}
