/*
 * Signs alice in against the local server that StubServer starts on port 18080, then drives
 * ClubsActivity to edit one of her club fields and save it. The test holds alice's server-side
 * State.User record. It sets acceptTerms to false so that sign-in takes the profile-update path.
 * Later assertions read the same record, so they see what the sign-in and save requests wrote to
 * it.
 */
package com.altario.p2g.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerUserApi;
import com.altario.jobs.AccountJobsTest;
import com.altario.p2g.activities.ClubsActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.util.DataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClubsFragmentTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, VolleyWebServiceManager.class, WebServiceManager.class,
                WSManagerUserApi.class, SignInManager.class, UserManager.class, StoreManager.class, ShoppingListManager.class);
        Robolectric.buildActivity(SplashActivity.class).create(); // the app starts from its splash screen
    }

    /**
     * Signing in before I have accepted the terms updates my profile and opens my clubs, the club I am in
     * ticked with its fields; changing a field and saving stores it on the server and closes the screen.
     */
    @Test
    public void myClubsOpenAfterTheProfileUpdateAndKeepMyChange() throws Exception {
        // findUser returns the record the server itself works on. Setting acceptTerms here is
        // therefore seen by the sign-in request that follows.
        State.User alice = StubServer.start(18080).state().findUser("alice@example.com");
        alice.acceptTerms = false;
        // The sign-in's next started activity is the screen it opens, and its intent is kept so
        // the clubs screen can be built from it.
        Intent next = shadowOf(AccountJobsTest.signIn("alice@example.com", "apple123")).getNextStartedActivity();
        assertEquals(ClubsActivity.class.getName(), next.getComponent().getClassName());
        // acceptTerms was false before sign-in, so true here shows the profile update reached the
        // server.
        assertTrue(alice.acceptTerms);
        assertEquals("alice@example.com", DataUtils.getAppPreferences().getString("UserEmail", ""));

        // Building from the sign-in's own intent gives ClubsActivity the same extras it would get
        // in the app.
        final ClubsActivity screen = Robolectric.buildActivity(ClubsActivity.class, next).setup().get();
        // The save button is not found right after setup, so the test idles until it appears
        // before touching the clubs container.
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.preferences_screen_save) != null);
        // The first child of the clubs container is expected to be the club alice belongs to, so
        // its checkbox must already be ticked.
        View petClub = ((ViewGroup) screen.findViewById(R.id.preferences_screen_clubs_container)).getChildAt(0);
        assertTrue(((CheckBox) petClub.findViewById(R.id.register_clubCardNumber_checkbox)).isChecked());
        // The fourth element (index 3) in that club's field container holds the pet-name edit
        // text, which is filled with "Max" from the server.
        EditText petName = (EditText) ((ViewGroup) petClub.findViewById(R.id.club_group_elements_container)).getChildAt(3)
                .findViewById(R.id.register_clubCardNumber_editText);
        assertEquals("Max", petName.getText().toString());
        petName.setText("Rex");
        screen.findViewById(R.id.preferences_screen_save).performClick();
        WsTestSupport.idleUntil(screen::isFinishing);
        // The saved value is read back from alice's record on the server, not from the screen, by
        // the indexes State uses for her clubs.
        assertEquals("Rex", alice.clubs.get(1).values.get(101).get(1002));
    }
}
