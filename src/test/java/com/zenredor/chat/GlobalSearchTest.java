/*
 * A Robolectric check of the top-bar search. Focusing the field brings up the GlobalSearchFragment
 * instance, and "volt" gives one result. A two-letter query keeps that result, and clicking it
 * opens the profile popup.
 */
package com.zenredor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.GlobalSearchFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class GlobalSearchTest extends ChatFlows {
    @Test
    public void searchFromTheTopBarOpensTheProfile() {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        EditText search = main.findViewById(R.id.global_search);
        search.requestFocus();
        // Only focusing the field is done here, and it must already bring the results screen up.
        until("the results screen", 10000, () -> GlobalSearchFragment.getInstance().isResumed());
        search.setText("volt");
        until("David in the results", 10000, () -> shows(GlobalSearchFragment.getInstance().getView(), "David Evans"));
        RecyclerView list = GlobalSearchFragment.getInstance().getView().findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        // Fewer than three letters search nothing: the last results stay.
        search.setText("be");
        // A fixed wait, since the check is that nothing changes and there is no condition to wait
        // for.
        AppHost.settle(1500);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(shows(list, "David Evans"));
        // Clicks the first laid-out row, which is the only result.
        list.getChildAt(0).performClick();
        ThingPopupFragment profile = onTop(main, ThingPopupFragment.class);
        until("David's profile", 10000, () -> shows(profile.getView(), "David Evans"));
    }
}
