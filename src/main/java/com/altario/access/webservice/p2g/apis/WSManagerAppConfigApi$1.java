package com.altario.access.webservice.p2g.apis;

import com.altario.access.webservice.VolleySuccessJSONObjectHandler;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.p2g.handlers.ApplicationConfigParser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Success handler for fetchAppConfig that turns the JSON body into a configuration map.
 */
class WSManagerAppConfigApi$1
    extends VolleySuccessJSONObjectHandler
{

    WSManagerAppConfigApi$1(WSManagerAppConfigApi wsmanagerappconfigapi, WSCompletionHandler wscompletionhandler)
    {
        super();
        api = wsmanagerappconfigapi;
        completionHandler = wscompletionhandler;
    }

    @Override
    public Object parseJson(JSONObject jsonobject)
    {
        Map map;
        try
        {
            // A JSONException yields a null map, so onSuccess then reports a null result with a
            // null error.
            map = ApplicationConfigParser.parseAppConfig(jsonobject);
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
            map = null;
        }
        return map;
    }

    @Override
    public void onSuccess(Object obj)
    {
        // The error argument is always null here, because failures arrive through
        // WSManagerAppConfigApi$2.
        completionHandler.onComplete(obj, null);
    }

    final WSManagerAppConfigApi api;
    final WSCompletionHandler completionHandler;
}
