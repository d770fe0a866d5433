package com.altario.access.webservice.s2g.callback;

import com.android.volley.VolleyError;

import java.util.Map;

/**
 Delegate for a posted authorization token request (Token and Secret)
 */
public interface AuthorizationTokenPOSTDelegate {

	public void onTokenReceived(Map response);

	public void handleError(VolleyError error);
}
