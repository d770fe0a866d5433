package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;

import java.util.Map;

/**
 Delegate for parsing an anonymous session token
 */
public interface AnonymousSessionTokenDelegate {
	/**
	 * 	Interface call back
	 * @param token (parsed Map)
	 * @param error (ErrorMessage object)
	 */
	public void onSessionToken(Map token, ErrorMessage error);

}
