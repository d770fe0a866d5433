package com.altario.p2g.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Club;
import com.altario.CircularData.p2g.data.ClubGroup;
import com.altario.CircularData.p2g.data.ClubGroupElement;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;
import com.altario.access.webservice.p2g.apis.WSManagerUserApi;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.activities.ClubsActivity;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.business.callbacks.ClubsGetDelegate;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.util.DataUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClubsFragmentTest {
    private boolean loaded;

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerUserApi.class, UserManager.class);
        Robolectric.buildActivity(SplashActivity.class).create(); // the app starts from its splash screen
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1002").commit();
        final SharedPreferences tokens = RuntimeEnvironment.getApplication()
                .getSharedPreferences("authorization.token.preferences", Context.MODE_PRIVATE);
        VolleyWebServiceManager.getInstance().refreshAuthorization(null);
        WsTestSupport.idleUntil(() -> tokens.getString("authorization.token", null) != null);
        ClubsGetDelegate delegate = new ClubsGetDelegate() {
            public void handleGetClubsSuccess() { loaded = true; }
            public void handleGetClubsError(ErrorMessage errorMessage) { }
        };
        UserManager.getInstance().fetchStoreClubs(delegate, false);
        WsTestSupport.idleUntil(() -> loaded);
        loaded = false;
        UserManager.getInstance().fetchClubs(delegate);
        WsTestSupport.idleUntil(() -> loaded);
    }

    /** J57: joining a club with its checkbox and saving stores the enrolment and its field on the server, then closes the screen. */
    @Test
    public void joinedClubIsSavedWithItsField() throws Exception {
        final ClubsActivity activity = Robolectric.buildActivity(ClubsActivity.class).setup().get();
        LinearLayout clubs = (LinearLayout) activity.findViewById(R.id.preferences_screen_clubs_container);
        View petClub = clubs.getChildAt(0);
        View group = petClub.findViewById(R.id.club_group_container);
        assertEquals(View.GONE, group.getVisibility());

        ((CheckBox) petClub.findViewById(R.id.register_clubCardNumber_checkbox)).setChecked(true);
        assertEquals(View.VISIBLE, group.getVisibility());
        Club petClubShown = (Club) UserManager.getInstance().getClubList().get(0);
        Object petNameElement = ((ClubGroup) petClubShown.getElements().get(0)).getElements().get(1);
        ((EditText) group.findViewWithTag(petNameElement)).setText("Rex");
        activity.findViewById(R.id.preferences_screen_save).performClick();
        WsTestSupport.idleUntil(activity::isFinishing);

        Done configuration = new Done();
        WSManagerUserApi.getInstance().getClubsConfiguration(configuration);
        List reread = (List) configuration.await().result;
        Done mine = new Done();
        WSManagerUserApi.getInstance().getClubsForUser(reread, mine);
        mine.await();
        Club petClubSaved = (Club) reread.get(0);
        assertEquals(1, petClubSaved.getEnrollmentStatus());
        ClubGroup pets = (ClubGroup) petClubSaved.getElements().get(0);
        assertEquals("Rex", ((ClubGroupElement) pets.getElements().get(1)).getHint());
    }
}
