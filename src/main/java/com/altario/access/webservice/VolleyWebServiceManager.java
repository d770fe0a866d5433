/*
 * Process-wide singleton that sends Volley requests and keeps the authorization tokens.
 * sendRequest logs the method, URL and headers, gives most requests a 30-second single-attempt
 * retry policy, and routes the three authorization request kinds to authQueue and all others to
 * defaultQueue. Login, session refresh and authorization refresh call WSManagerAuthorizationApi
 * through inner listeners, which may save the returned tokens to shared preferences first. After a
 * 401, RefreshAuthorizationListener resends the request once with a new token; a 403, a second 401
 * or a failed refresh is broadcast as forbidden, and lastRequest records it.
 */
package com.altario.access.webservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.SessionConfig;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.WSConstants;
import com.altario.access.webservice.s2g.apis.WSManagerAuthorizationApi;
import com.altario.access.webservice.s2g.callback.AuthorizationTokenPOSTDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class VolleyWebServiceManager {

    /**
     * Created by the first getInstance call.
     */
    private static VolleyWebServiceManager instance;

    private RequestQueue defaultQueue;
    /**
     * Receives only the authorization request kinds chosen in sendRequest; cancelRequests leaves
     * this queue alone, so cancelling by tag never drops a token request.
     */
    RequestQueue authQueue;
    /**
     * Set by broadcastRequestFailure, possibly to null, so a receiver of the forbidden broadcast
     * can fetch the request through getLastRequest.
     */
    Request lastRequest;
    /**
     * Holds RequestFuture objects from addFuture until waitForRequests sees all of them done and
     * clears the list.
     */
    List futures;
    /** Requests resent after a 401, held weakly like the error handlers hold them. */
    private final Set resentRequests = Collections.newSetFromMap(new WeakHashMap());

    //INNER CLASSES
    public interface Callback {
        /**
         * Called on the thread that waitForRequests starts, not on the main thread.
         */
        void onRequestsFinished();
    }

    /**
     * Wraps a login delegate. When keepSession is true, the tokens are written to preferences
     * before the delegate sees the response. Errors pass straight through.
     */
    private class AuthenticatedTokenListener implements AuthorizationTokenPOSTDelegate {

        private AuthorizationTokenPOSTDelegate delegate;
        private boolean keepSession;

        AuthenticatedTokenListener(AuthorizationTokenPOSTDelegate delegate, boolean keepSession){
            this.delegate = delegate;
            this.keepSession = keepSession;
        }

        @Override
        public void onTokenReceived(Map response) {
            if(keepSession) saveTokens(response);  //SAVE THE AUTHORIZATION AND SECRET
            delegate.onTokenReceived(response);
        }

        @Override
        public void handleError(VolleyError error) {
            delegate.handleError(error);
        }
    }
    /**
     * Passes every result and error unchanged to the wrapped delegate; unlike the login wrapper,
     * it saves no tokens.
     */
    private class SessionRefreshListener implements AuthorizationTokenPOSTDelegate {

        private AuthorizationTokenPOSTDelegate delegate;

        SessionRefreshListener(AuthorizationTokenPOSTDelegate delegate){
            this.delegate = delegate;
        }

        @Override
        public void onTokenReceived(Map data) {
            delegate.onTokenReceived(data);
        }

        @Override
        public void handleError(VolleyError error) {
            delegate.handleError(error);
        }
    }

    /**
     * Used after a 401. On success it saves the new tokens and resends the failed request once,
     * with the new token; a request that was already resent, or a failure, is broadcast as
     * forbidden.
     */
    private class RefreshAuthorizationListener implements AuthorizationTokenPOSTDelegate {

        /**
         * Can be null when the error handler's weak reference was already cleared.
         */
        private Request request;

        RefreshAuthorizationListener(Request request) {
            this.request = request;
        }

        @Override
        public void onTokenReceived(Map response) {
            // Tokens are saved before the null check, so they are kept even when there is no
            // request to resend.
            saveTokens(response);
            if (request == null) {
                return;
            }
            // add returns false when the request is already in the set, meaning it was resent once
            // and got another 401; broadcasting then ends the refresh-and-resend cycle for that
            // request.
            if (!resentRequests.add(request)) {
                broadcastRequestFailure(request);
                return;
            }
            try {
                // buildHeaders leaves out a null token, so the header is put even where it was absent.
                request.getHeaders().put("Authorization", response.get("authorization_token"));
            } catch (AuthFailureError error) {
                error.printStackTrace();
            }
            // sendRequest replaces the retry policy again and picks the queue from the request's
            // tag.
            sendRequest(request);
        }

        @Override
        public void handleError(VolleyError error) {
            // A failed token request ends as a forbidden broadcast too, even when request is null.
            broadcastRequestFailure(request);
        }
    }

    //CONSTRUCTOR
    private VolleyWebServiceManager(){
        // DataUtils.getContext() must already return a context at the first getInstance call,
        // since both queues are built from it here.
        this.defaultQueue = Volley.newRequestQueue(DataUtils.getContext());
        this.authQueue = Volley.newRequestQueue(DataUtils.getContext());
        this.futures = new ArrayList();
    }

    /**
     * Example: a 404 with the body "Not found" gives ErrorMessage(404, "Not found"). An error with
     * no networkResponse, such as a timeout, gives ErrorMessage(-1, null).
     */
    public static ErrorMessage toErrorMessage(VolleyError error){
        ErrorMessage errorMessage;
        if(error.networkResponse != null) {
            final NetworkResponse response = error.networkResponse;
            // The String(byte[]) constructor decodes with the platform default charset, which is
            // UTF-8 on Android.
            String body = new String(response.data);
            errorMessage = new ErrorMessage(response.statusCode, body);
        }
        else{
            errorMessage = new ErrorMessage(-1, null);
        }

        return errorMessage;
    }
    //METHODS
    public static VolleyWebServiceManager getInstance(){
        if (instance == null){
            instance = new VolleyWebServiceManager();
        }
        return instance;
    }

    /**
     * The queues are made from the app context when the instance is first used, so the logging
     * services' context adds nothing here.
     */
    public void initialize(Context context) {
    }

    /**
     * Only non-null arguments become headers, and User-agent is always added. Example:
     * buildHeaders(null, "application/json", null) gives Accept and User-agent only. The returned
     * HashMap can be modified, which RefreshAuthorizationListener relies on when it puts a new
     * Authorization value into a request's headers.
     */
    public static Map buildHeaders(String Authorization, String Accept, String Content_Type) {
        Map headers = new HashMap();

        if (Authorization != null) { headers.put("Authorization", Authorization); }

        if (Accept != null) { headers.put("Accept", Accept); }

        if (Content_Type != null) { headers.put("Content-Type", Content_Type); }

        headers.put("User-agent", VolleyWebServiceManager.getUserAgent());

        return headers;
    }

    /**
     * Posts the login body to the AuthenticatedAuthorizationTokenURL setting, with the
     * AuthorizationApiKey from the web-service settings. The wrapping listener saves the tokens
     * only when keepSession is true.
     */
    private void requestToken(AuthorizationTokenPOSTDelegate delegate, boolean keepSession,
                              String authBody,
                              String accept) {

        String url = ConfigurationManager.getInstance().getAppSetting("AuthenticatedAuthorizationTokenURL");
        String authKey = ConfigurationManager.getInstance().getWsSetting("AuthorizationApiKey");

        WSManagerAuthorizationApi.getInstance().postAuthenticatedToken(url,
                authBody,
                authKey,
                "vnd.sampleco.session+json",
                accept,
                new AuthenticatedTokenListener(delegate, keepSession));
    }

    private void saveTokens(Map response) {
        Context context = DataUtils.getContext();
        // The preferences file is private to the app; refreshSession asks
        // DataUtils.getAuthorizationToken for the same key names.
        SharedPreferences.Editor editor = context.getSharedPreferences("authorization.token.preferences", Context.MODE_PRIVATE).edit();
        editor.putString("authorization.token", (String) response.get("authorization_token"));
        editor.putString("authorization.secret", (String) response.get("authorization_secret"));
        // commit writes synchronously, so the tokens are stored before the delegate runs or the
        // failed request is resent.
        editor.commit();
    }

    /**
     * Builds "Android OS|<release>|<brand>|<model>|Version:<versionName>" from Build fields and
     * the app's version name.
     */
    public static String getUserAgent() {
        StringBuilder userAgent = new StringBuilder("Android OS");
        userAgent.append("|").append(Build.VERSION.RELEASE)
                .append("|").append(Build.BRAND)
                .append("|").append(Build.MODEL)
                .append("|").append("Version:").append(DataUtils.getVersionName());
        return userAgent.toString();
    }

    public void sendRequest(Request request) {
        switch (request.getMethod()) {
            case Request.Method.GET:
                Log.d("TAG", "GET " + request.getUrl());
                break;
            case Request.Method.POST:
                Log.d("TAG", "POST  " + request.getUrl());
                break;
            case Request.Method.PUT:
                Log.d("TAG", "PUT " + request.getUrl());
                break;
            case Request.Method.DELETE:
                Log.d("TAG", "DELETE " + request.getUrl());
                break;
            default:
                break;
        }
        try {
            // These request classes return their params map here, and a null map would make keySet
            // throw.
            Map headers = request.getHeaders();
            for (Iterator iter = headers.keySet().iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                // credentials are not written to the log
                String value = "Authorization".equalsIgnoreCase(key) ? "****" : (String) headers.get(key);
                Log.d("TAG", key + " :" + value);
            }
        } catch (AuthFailureError error) {
            error.printStackTrace();
        }

        // POST_USER keeps whatever retry policy it already has. All other requests get a 30000 ms
        // timeout with 0 retries and a backoff of 0, so each is tried once.
        if (request.getTag() != WebServiceRequestEnum.POST_USER) {
            DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 0, 0.0F);
            Log.d("msg", "Timeout: " + policy.getCurrentTimeout());
            request.setRetryPolicy(policy);
        }

        // The tag must be a non-null WebServiceRequestEnum: any other type makes the cast throw,
        // and null makes the switch throw.
        switch ((WebServiceRequestEnum) request.getTag()) {
            case POST_AUTHORIZATION:
                this.authQueue.add(request);
                break;
            case PUT_AUTHENTICATE_EXISTING_AUTHORIZATION_TOKEN:
                this.authQueue.add(request);
                break;
            case POST_AUTHENTICATED_AUTHORIZATION_TOKEN:
                this.authQueue.add(request);
                break;
            default:
                this.defaultQueue.add(request);
                break;
        }
    }

    //FUTURE METHODS
    public void addFuture(RequestFuture future){
        this.futures.add(future);
    }

    /**
     * A new thread checks each future's isDone in turn, looping without sleeping until it is true.
     * It then clears the list and calls back on that same thread.
     */
    public void waitForRequests(final Callback callback){
        new Thread(new Runnable() {
            public void run() {
                for(Object f : futures){
                    RequestFuture future = (RequestFuture)f;
                    while(true){
                        if(future.isDone()){
                            break;
                        }
                    }
                }
                // Runs only after every future has reported done, so the next batch starts from an
                // empty list.
                futures.clear();
                callback.onRequestsFinished();
            }
        }).start();
    }

    //METHODS WITH CALLBACK
    public void refreshSession(final AuthorizationTokenPOSTDelegate delegate, SessionConfig config) {

        // Without a locale, the URL comes from the AuthenticateExistingTokenURL setting, with the
        // stored token put in place of {authorizationtoken}. With a locale, that string is the
        // template instead, and its {authorizationToken} is replaced by config.getAppVersion().
        String authToken = config.getLocale() == null
                ? ConfigurationManager.getInstance().getAppSetting("AuthenticateExistingTokenURL")
                        .replace("{authorizationtoken}", DataUtils.getAuthorizationToken("authorization.token"))
                : config.getLocale().replace("{authorizationToken}", config.getAppVersion());
        // Falls back to the retailer's StoreGroupID setting when the config has no device id.
        String deviceToken = config.getDeviceId() == null ? ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID") : config.getDeviceId();
        // Falls back to the stored authorization secret when the config has no app version.
        String standardID = config.getAppVersion() == null ? DataUtils.getAuthorizationToken("authorization.secret") : config.getAppVersion();

        WSManagerAuthorizationApi.getInstance().putAuthenticateExistingToken(authToken,
                config.getStoreUrl(),
                config.getUserToken(),
                deviceToken,
                standardID,
                "application/json",
                new SessionRefreshListener(delegate));
    }

    public void loginWithEmail(AuthorizationTokenPOSTDelegate delegate,
                               String email,
                               String password,
                               boolean keepSession) {
        StringBuilder body = new StringBuilder();
        // JSONObject.quote escapes and wraps each value, so an email of a"b becomes "a\"b" and the
        // body stays valid JSON.
        body.append("{\"Email\" : ").append(JSONObject.quote(email)).append(",")
                .append(" \"Password\" : ").append(JSONObject.quote(password)).append(",")
                .append(" \"StoreGroupId\" : ").append(JSONObject.quote(ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID")))
                .append("}");
        this.requestToken(delegate, keepSession, body.toString(), "application/json");
    }

    /**
     * Volley cancels every request in defaultQueue whose tag equals this one, so passing one
     * WebServiceRequestEnum value cancels all pending requests of that kind.
     */
    public void cancelRequests(Object tag) {
        this.defaultQueue.cancelAll(tag);
    }

    public Request getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(Request lastRequest) {
        this.lastRequest = lastRequest;
    }

    public void loginWithExternalToken(AuthorizationTokenPOSTDelegate delegate,
                                       String externalToken,
                                       String externalProvider,
                                       boolean keepSession) {
        StringBuilder body = new StringBuilder();
        body.append("{\"ExternalAuthenticationProvider\" : ").append(JSONObject.quote(externalProvider)).append(",")
                .append(" \"ExternalAuthenticationToken\" : ").append(JSONObject.quote(externalToken)).append(",")
                .append(" \"StoreGroupId\" : ").append(JSONObject.quote(ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID")))
                .append("}");

        // Same body shape as loginWithEmail but with the provider and token fields, and an Accept
        // value specific to external tokens.
        this.requestToken(delegate, keepSession, body.toString(), "application/vnd.sampleco.externalauthenticationtoken+json");
    }

    public void refreshAuthorization(Request request) {

        String url = ConfigurationManager.getInstance().getAppSetting("AuthorizationTokenURL");
        // Empty string when no UserGuid is stored.
        String userId = DataUtils.getAppPreferences().getString("UserGuid", "");
        String authKey = ConfigurationManager.getInstance().getWsSetting("AuthorizationApiKey");

        String accept = "vnd.sampleco.session+json";
        String contentType = "application/json";

        // The result goes to RefreshAuthorizationListener, which saves the tokens and resends the
        // given request.
        WSManagerAuthorizationApi.getInstance().postAuthorization(url,
                userId,
                authKey,
                accept,
                contentType,
                new RefreshAuthorizationListener(request));
    }

    public void broadcastRequestFailure(Request request) {
        // Recorded before the broadcast so that receivers can read it; the intent itself carries
        // no extras.
        this.lastRequest = request;
        Intent intent = new Intent(WSConstants.FORBIDDEN_REQUEST_ACTION);
        DataUtils.getContext().sendBroadcast(intent);
    }
}
