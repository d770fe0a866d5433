package com.altario.access.webservice.p2g.apis;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;

/**
 * Error listener for fetchAppConfig.
 */
class WSManagerAppConfigApi$2
    implements ErrorListener
{

    WSManagerAppConfigApi$2(WSManagerAppConfigApi wsmanagerappconfigapi, WSCompletionHandler wscompletionhandler)
    {
        api = wsmanagerappconfigapi;
        completionHandler = wscompletionhandler;
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror)
    {
        // The result is always null here, and the error text comes from the VolleyError.
        completionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(volleyerror));
    }

    final WSManagerAppConfigApi api;
    final WSCompletionHandler completionHandler;
}
