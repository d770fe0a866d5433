/*
 * Checks the user API: registration and sign-in with the API's own field mapping, a refused e-mail
 * that is already taken, and club enrollment read back for a user. credentials builds the User
 * that both registerUser and putCredentials take. signIn waits on putCredentials and returns the
 * User it answers, and clubs reads the clubs configuration. The club test obtains an authorization
 * token in the token preferences before it reads or changes any club.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Club;
import com.altario.CircularData.p2g.data.User;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;
import com.altario.util.DataUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSManagerUserApiTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerUserApi.class);
    }

    /** The API's own field mapping: e-mail travels in firstName, the password in email. */
    private static User credentials(String email, String password) {
        User user = new User();
        user.setFirstName(email);
        user.setEmail(password);
        return user;
    }

    private static User signIn(String email, String password) throws Exception {
        Done done = new Done();
        WSManagerUserApi.getInstance().putCredentials(credentials(email, password), done);
        done.await();
        return (User) done.result;
    }

    /** A registered user signs in with the same password and gets the same id; a wrong password is refused. */
    @Test
    public void registeredUserSignsInAndWrongPasswordIsRefused() throws Exception {
        User newUser = credentials("carol.j59@example.com", "pear456");
        newUser.setPhone("Carol");
        newUser.setZip("Tester");
        Done registered = new Done();
        WSManagerUserApi.getInstance().registerUser(newUser, "101", null, registered);
        registered.await();
        assertNull(registered.error);
        // A later sign-in with the same e-mail and password must return this same id.
        String userId = ((User) registered.result).getUserId();
        assertNotNull(userId);

        User signedIn = signIn("carol.j59@example.com", "pear456");
        assertEquals(userId, signedIn.getUserId());
        assertNull(signedIn.getError());

        // A wrong password still answers a User. The refusal shows as a non-null error on it,
        // while the correct password left the error null.
        User refused = signIn("carol.j59@example.com", "wrong");
        assertNotNull(refused.getError());
    }

    /** Registering an e-mail that is taken answers 400 with a message the client reads. */
    @Test
    public void takenEmailIsRefusedWithAMessage() throws Exception {
        User dup = credentials("alice@example.com", "x1y2z3");
        dup.setPhone("Alice");
        dup.setZip("Again");
        Done done = new Done();
        WSManagerUserApi.getInstance().registerUser(dup, "101", null, done);
        done.await();
        // Both sides of the answer are checked: the Done's error carries 400, and its result is
        // still a User holding the server's message.
        assertEquals(400, done.error.getCode());
        assertTrue(((User) done.result).getError() != null);
    }

    /** A club the user joins is reported as joined when the user's clubs are read again. */
    @Test
    public void joinedClubStaysJoined() throws Exception {
        // Before the club calls, the user guid is stored and an authorization is requested.
        // idleUntil then keeps the test waiting until the token preferences hold an
        // authorization.token value.
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1002").commit();
        final SharedPreferences tokens = RuntimeEnvironment.getApplication()
                .getSharedPreferences("authorization.token.preferences", Context.MODE_PRIVATE);
        VolleyWebServiceManager.getInstance().refreshAuthorization(null);
        WsTestSupport.idleUntil(() -> tokens.getString("authorization.token", null) != null);

        // The first two clubs of the configuration get opposite enrollments, so the configuration
        // must list at least two.
        List clubs = clubs();
        ((Club) clubs.get(0)).setEnrollment("Enrolled");
        ((Club) clubs.get(1)).setEnrollment("NotEnrolled");
        Done put = new Done();
        WSManagerUserApi.getInstance().putClubs(clubs, put);
        put.await();
        assertNull(put.error);

        List reread = clubs();
        // Every reread club is reset to NotEnrolled first, so the statuses checked below can only
        // come from what getClubsForUser sets on the list it is given.
        for (Object club : reread) ((Club) club).setEnrollment("NotEnrolled");
        Done mine = new Done();
        WSManagerUserApi.getInstance().getClubsForUser(reread, mine);
        mine.await();
        // Enrolled reads back as status 1, and NotEnrolled as 0.
        assertEquals(1, ((Club) reread.get(0)).getEnrollmentStatus());
        assertEquals(0, ((Club) reread.get(1)).getEnrollmentStatus());
    }

    private static List clubs() throws Exception {
        Done done = new Done();
        WSManagerUserApi.getInstance().getClubsConfiguration(done);
        done.await();
        return (List) done.result;
    }
}
