package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class LinkedInSignInTest extends SignInFlows {
    @Test
    public void b1LinkedInButtonThenTokenSignsInBen() {
        Activity login = expect(GripLoginPassActivity.class, start());
        login.findViewById(R.id.button_linkedin).performClick();
        AppHost.settle(200);
        LinkedInDialogFragment dialog = (LinkedInDialogFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag(LinkedInDialogFragment.class.getSimpleName());
        // The code's exchange goes to linkedin/access_token, which the stand-in does not serve: LinkedIn's token is handed on.
        dialog.getLogin("li-token-ben");
        expect(MainFragmentActivity.class, next(8000));
        assertEquals("ben@example.com", App.data.getUser().getEmail());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }
}
