/*
 * Signs in, opens the profile and switches contact sharing from the connections setting to public
 * through ProfileContactSharingFragment, checking both the profile's label and the value on the
 * server. It then starts the metadata flow from the profile, picks the first of three offered
 * values, and compares the values the server returns for id 501 with an expected list.
 */
package com.zenredor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.ProfileContactSharingFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.Test;

import java.util.List;

public class ContactSharingTest extends ProfileFlows {
    @Test
    public void chooseWhoSeesMyContactDetailsThenAnswerTheEventsQuestions() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        AppHost.settle(1000);
        main.findViewById(R.id.profile_icon_container).performClick();
        AppHost.settle(1000);
        View profile = top(main).getView();
        TextView value = profile.findViewById(R.id.contact_sharing_value);
        // The label fills in only after the profile loads, so it is polled before it is compared
        // with the translated connections text.
        until(() -> value.length() > 0);
        assertEquals(App.data.getTranslation().sharingConnections, value.getText().toString());
        profile.findViewById(R.id.contact_sharing__button_container).performClick();
        AppHost.settle(1000);
        View sharing = ((ProfileContactSharingFragment) top(main)).getView();
        // Next is already enabled with the current setting, before any choice is made.
        assertTrue(sharing.findViewById(R.id.next_button).isEnabled());
        sharing.findViewById(R.id.sharing_settings_value_public).performClick();
        sharing.findViewById(R.id.next_button).performClick();
        // The label changing shows that the flow returned and the profile refreshed; the server is
        // then read directly to confirm public was stored.
        until(() -> App.data.getTranslation().sharingPublic.equals(value.getText().toString()));

        assertEquals(ProfileFragment.class, top(main).getClass());
        assertEquals("public", RetrofitApi.getInstance().getApiInterface()
                .getContactSharingInfo(App.getCurrentContainerId()).execute().body().data.getContact_sharing());

        // The profile's metadata row: the event's questions alone, without the contact-sharing and consent steps.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_metadata_container).getVisibility());
        profile.findViewById(R.id.profile_metadata_button_container).performClick();
        // The metadata questions run in a separate activity, which is obtained through
        // AppHost.next.
        FragmentActivity flow = (FragmentActivity) AppHost.next(3000);
        // Three values are offered. After the first is clicked, next ends the activity, and that
        // is polled through isFinishing.
        until(() -> ((ViewGroup) flow.findViewById(R.id.available_values_container)).getChildCount() == 3);
        ((ViewGroup) flow.findViewById(R.id.available_values_container)).getChildAt(0).performClick();
        flow.findViewById(R.id.next_button).performClick();
        until(flow::isFinishing);
        // After the submit, the server returns exactly these two values, in this order.
        assertEquals(List.of("Software", "Finance"), RetrofitApi.getInstance().getApiInterface()
                .getUserMetadataValues(App.getCurrentUserId(), 501).execute().body().data);
    }
}
