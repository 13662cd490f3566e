/*
 * Signs in with email and password and checks the user and event the app now holds. It then starts
 * the app again to show that the kept session needs no form: the login screen still opens first,
 * but it hands on to the main screen by itself.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.activities.GripLoginPassActivity;

import org.junit.Test;

public class EmailPasswordSignInTest extends SignInFlows {
    @Test
    public void emailAndPasswordThenAutoLoginOnNextStart() {
        signIn("anna@example.com", "anna-pass-1");
        assertEquals(101, App.data.getUser().getId());
        assertNotNull(App.data.getUser().getAccessToken());
        // The tutorial cards are served, so sign-in joins her current event, which becomes the app's.
        assertEquals(1, App.data.getContainer().getId());

        expect(GripLoginPassActivity.class, start());
        expect(MainFragmentActivity.class, next(8000));
    }
}
