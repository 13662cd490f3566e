/*
 * Adds two "looking to meet" words, deletes the one the user already had, and checks the server
 * list and the profile's count. The profile count goes from 1 to 2 once the reasons screen is
 * left.
 */
package com.zenredor.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.profile.reasons.EditReasonsListFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Matches;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ReasonsToMeetTest extends ProfileFlows {
    @Test
    public void addAndDeleteLookingToMeetThenProfileCountsAgain() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        AppHost.settle(1000);
        main.findViewById(R.id.profile_icon_container).performClick();
        AppHost.settle(1000);
        View profile = top(main).getView();
        // The user starts with one reason, so the badge shows 1 before any edit.
        until(() -> text(profile, R.id.profile_ltm_count_tv).equals("1"));
        profile.findViewById(R.id.profile_ltm_fl).performClick();
        AppHost.settle(1000);
        View reasons = ((EditReasonsListFragment) top(main)).getView();
        // Each word is typed and added in turn, with a settle between so each add is handled
        // before the next.
        for (String word : new String[]{"Founders", "Angels"}) {
            ((EditText) reasons.findViewById(R.id.interest_edit)).setText(word);
            reasons.findViewById(R.id.add_button).performClick();
            AppHost.settle(500);
        }
        ListView list = reasons.findViewById(R.id.edit_reasons_list_lv);
        // After two adds the list holds three rows, and the third (index 2) is the pre-existing
        // "Investors", so new words appear above it.
        assertEquals("Investors", text(list.getChildAt(2), R.id.reasons_title_tv));
        list.getChildAt(2).findViewById(R.id.reasons_delete_iv).performClick();
        AppHost.settle(1500);
        List<String> saved = new ArrayList<>();
        for (Matches m : RetrofitApi.getInstance().getApiInterface().getUserMatches().execute().body().data) {
            saved.add(m.getWord());
        }
        // The server keeps only the two added words, in this order.
        assertEquals(List.of("Angels", "Founders"), saved);

        reasons.findViewById(R.id.toolbar_back_arrow_ll).performClick();
        // Going back refreshes the profile screen's count to the two remaining reasons.
        until(() -> text(profile, R.id.profile_ltm_count_tv).equals("2"));
    }
}
