/*
 * Sends the token and sign-in calls and routes each reply to a callback supplied by the caller.
 * The Volley methods build a JSON or string body and get their headers from
 * VolleyWebServiceManager.buildHeaders. They tag the request with a WebServiceRequestEnum value
 * and then queue it. On success, AuthorizationParser.parseTokens turns the reply into a string
 * map, and a parse or network failure goes to the callback's error path. authorizeUser and
 * authenticateUser instead pass a raw JSON string and a WSHandler around a parser to
 * WebServiceManager. The only shared state is the lazily created singleton.
 */
package com.altario.access.webservice.s2g.apis;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.VolleyJsonObjectRequest;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.s2g.callback.AnonymousSessionTokenDelegate;
import com.altario.access.webservice.s2g.callback.AuthorizationDelegate;
import com.altario.access.webservice.s2g.callback.AuthorizationTokenPOSTDelegate;
import com.altario.access.webservice.s2g.handlers.AuthenticateUserParser;
import com.altario.access.webservice.s2g.handlers.AuthorizationParser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that builds the authorization and authentication calls. Some go through Volley and
 * report to a delegate or AuthorizationTokenPOSTDelegate; the rest go through WebServiceManager with a
 * WSHandler-wrapped parser.
 */
public class WSManagerAuthorizationApi {

	/**
	 * Held in a static field and assigned on the first getInstance call, so every later call
	 * returns the same object; the private constructor keeps other code from creating more.
	 */
	private static WSManagerAuthorizationApi instance = null;

	private WSManagerAuthorizationApi() {

	}

	public static WSManagerAuthorizationApi getInstance() {
		if (instance == null) {
			instance = new WSManagerAuthorizationApi();
		}
		return instance;
	}

	/*
	 * ============================================================
	 * Anonymous Session Token
	 * ============================================================
	 * */
	public void requestAnonymousSessionToken(final AnonymousSessionTokenDelegate delegate){

		// org.json parses leniently, so the single-quoted key and value below are accepted; if
		// parsing did throw, the outer catch only logs it and the delegate is never called.
		JSONObject requestObject;
		try {
			requestObject = new JSONObject("{'UserId':'' }");
			int verb = Request.Method.POST;

			// Get the WS URL and Api Key from the configuration...
			String url = ConfigurationManager.getInstance().getAppSetting("AuthorizationTokenURL");
			String apiKey = ConfigurationManager.getInstance().getWsSetting("AuthorizationApiKey");
			String contentType = "application/vnd.altario.session+json";

			// Build the header parameters and then add them to the volley request...
			Map<String, String> params = VolleyWebServiceManager.buildHeaders(apiKey, contentType, "application/json");

			// The vendor session string goes into buildHeaders' second slot and application/json
			// into its third; postAuthorization fills the same two slots from its accept and type
			// arguments.
			VolleyJsonObjectRequest jsObjRequest = new VolleyJsonObjectRequest(verb, url, params, requestObject,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The parser gets a null delegate because here it is used only for
							// parseTokens; the resulting map goes straight to this method's
							// delegate with a null error.
							AuthorizationParser parser = new AuthorizationParser(null);
							try {

								Map<String, String> result = parser.parseTokens(response);

								delegate.onSessionToken(result, null);

							} catch (JSONException e) {
								// A reply that parseTokens cannot read still reaches the delegate
								// as a null map plus a message built from an empty VolleyError,
								// the same shape that a network failure produces below.
								e.printStackTrace();
								delegate.onSessionToken(null, VolleyWebServiceManager.toErrorMessage(new VolleyError()));
							}
						}
					}, new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					delegate.onSessionToken(null, VolleyWebServiceManager.toErrorMessage(error));
				}
			});
			// The request's own content type is set to application/json here, separate from the
			// vendor string passed to buildHeaders above.
			jsObjRequest.setContentType("application/json");
			jsObjRequest.setRequestType(WebServiceRequestEnum.POST_ANONYMOUS_AUTHORIZATION_SESSION_TOKEN);

			// Finally add our requests to the volley queue which handles the actual network calls...
			VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * ============================================================
	 * Authorization
	 * ============================================================
	 */
	public void authorizeUser(AuthorizationDelegate delegate, String url, String userId, String authKey, String authValue, String type) {
		// For userId 42 the body becomes {"UserId" :"42"}; it is sent as text and not parsed
		// first, unlike the body in postAuthorization.
		String param = "{\"UserId\" :" + "\"" + userId + "\"" + "}";
		// The delegate reaches the caller only through the parser, which WSHandler wraps before
		// WebServiceManager receives it; the three false flags go to the parser unchanged.
		WSHandler handler = new WSHandler(new AuthorizationParser(delegate, false, false, false));
		WebServiceManager.getInstance().sendPost(url, authKey, authValue, type, param.toString(), handler, false);

	}

	/*
	 * ============================================================
	 * Authenticate User
	 * ============================================================
	 */
	public void authenticateUser(AuthorizationDelegate delegate, String url,  String email, String password, String storeGroupID, String authKey, String type) {
		/*
		 * JSON Format { "Email": "...", "Password": "...", "StoreGroupId": "..." }
		 */
		WSHandler handler = new WSHandler(new AuthenticateUserParser(delegate));
		WebServiceManager.getInstance().sendPut(url, authKey, null, type, "{\"Email\" : " + JSONObject.quote(email)
				+ ", \"Password\" : " + JSONObject.quote(password) + ", \"StoreGroupId\" : \""
				+ storeGroupID + "\"}", handler);
	}

	/**
	 * Same flow as requestAnonymousSessionToken, but the caller supplies the URL and header
	 * values. Results go to an AuthorizationTokenPOSTDelegate, and a network failure passes the actual
	 * VolleyError on.
	 */
	public void postAuthorization(String url, String userId, String apiKey, String accept, String type, final AuthorizationTokenPOSTDelegate handler) {
		// For userId 42 this is {"UserId" :"42"}; if it then fails to parse, the catch below only
		// logs, nothing is sent and the handler is never called.
		String param = "{" + "\"UserId\" :" + "\"" + userId + "\"" + "}";

		JSONObject requestObject;
		try {
			requestObject = new JSONObject(param);
			int verb = Request.Method.POST;

			// Build the header parameters and then add them to the volley request...
			Map<String, String> params = VolleyWebServiceManager.buildHeaders(apiKey, accept, type);

			VolleyJsonObjectRequest jsObjRequest = new VolleyJsonObjectRequest(verb, url, params, requestObject, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					AuthorizationParser parser = new AuthorizationParser(null);
					// A parse failure passes a new VolleyError with no network response to
					// handleError, not the real cause, so callers cannot tell it apart from an
					// empty network error.
					try {
						Map<String, String> result = parser.parseTokens(response);
						handler.onTokenReceived(result);

					} catch (JSONException e) {
						e.printStackTrace();
						handler.handleError(new VolleyError());
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					handler.handleError(error);
				}
			});

			jsObjRequest.setContentType(type);
			jsObjRequest.setRequestType(WebServiceRequestEnum.POST_AUTHORIZATION);

			// Finally add our requests to the volley queue which handles the actual network calls...
			VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reports only success or failure: every successful reply, whatever it holds, calls
	 * onTokenReceived with null, and a network error passes its VolleyError to handleError.
	 */
	public void putAuthenticateExistingToken(String url, String email, String password, String storeGroupID, String apiKey, String type, final AuthorizationTokenPOSTDelegate handler) {

		StringBuilder bindingParams = new StringBuilder();
		bindingParams.append("{");
		bindingParams.append("\"Email\" : " + JSONObject.quote(email) + ",");
		bindingParams.append(" \"Password\" : " + JSONObject.quote(password) + ",");
		bindingParams.append(" \"StoreGroupId\" : \"" + storeGroupID + "\"");
		bindingParams.append("}");

		// buildHeaders gets null in its second slot, so only the key and the type are supplied for
		// the headers.
		VolleyStringRequest request = new VolleyStringRequest(Request.Method.PUT, url, bindingParams.toString(), VolleyWebServiceManager.buildHeaders(apiKey, null, type), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				// The response text is ignored, so callers of this method get a null map and no
				// tokens.
				handler.onTokenReceived(null);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.handleError(error);
			}
		});
		request.setRequestType(WebServiceRequestEnum.PUT_AUTHENTICATE_EXISTING_AUTHORIZATION_TOKEN);
		request.setContentType(type);
		VolleyWebServiceManager.getInstance().sendRequest(request);
	}

	/**
	 * The body arrives prebuilt in authenticate_params and must be valid JSON text; if it is not,
	 * the exception is only logged and the handler is never called. The session argument fills
	 * buildHeaders' second slot.
	 */
	public void postAuthenticatedToken(String url, String authenticate_params, String apiKey, String session, String contentType, final AuthorizationTokenPOSTDelegate handler) {

		JSONObject requestObject;
		try {
			requestObject = new JSONObject(authenticate_params);
			int verb = Request.Method.POST;

			// Build the header parameters and then add them to the volley request...
			Map<String, String> params = VolleyWebServiceManager.buildHeaders(apiKey, session, contentType);

			VolleyJsonObjectRequest jsObjRequest = new VolleyJsonObjectRequest(verb, url, params, requestObject, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					// Reply handling matches postAuthorization: parsed tokens go to
					// onTokenReceived, and a token parse failure sends an empty VolleyError to
					// handleError.
					AuthorizationParser parser = new AuthorizationParser(null);

					try {

						Map<String, String> result = parser.parseTokens(response);

						handler.onTokenReceived(result);

					} catch (JSONException e) {
						e.printStackTrace();
						handler.handleError(new VolleyError());
					}
				}
			}, new Response.ErrorListener() {

				public void onErrorResponse(VolleyError error) {

					handler.handleError(error);
				}
			});

			jsObjRequest.setRequestType(WebServiceRequestEnum.POST_AUTHENTICATED_AUTHORIZATION_TOKEN);
			jsObjRequest.setContentType(contentType);

			// Finally add our requests to the volley queue which handles the actual network calls...
			VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
