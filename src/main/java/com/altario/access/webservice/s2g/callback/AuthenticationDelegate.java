package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;

/**
 Delegate for an authentication failure (403) of any s2g request
 */
public interface AuthenticationDelegate {

	public void onError(ErrorMessage error, int request_id);
}
