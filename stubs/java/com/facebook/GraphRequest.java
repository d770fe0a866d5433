// Stand-in for the Facebook SDK's GraphRequest: "me" answers with the signed-in account of LoginManager's stand-in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Answers only "me" requests without any network call: executeAsync posts to the main looper and
 * builds the reply from LoginManager's account, matched against the current token, and returns
 * nothing, where the SDK queries the Graph API and returns a GraphRequestAsyncTask.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = me();
                GraphResponse response = new GraphResponse(me,
                        me != null ? null : new FacebookRequestError(190, "Invalid OAuth access token."));
                if (callback != null) {
                    callback.onCompleted(me, response);
                }
            }
        });
    }

    /** The account's fields; its e-mail only when the token holds the "email" permission. */
    private JSONObject me() {
        JSONObject account = LoginManager.getAccount();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())
                || account == null || !account.optString("id").equals(accessToken.getUserId())) {
            return null;
        }
        JSONObject me = new JSONObject();
        try {
            for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("email") || accessToken.getPermissions().contains("email")) {
                    me.put(key, account.get(key));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
