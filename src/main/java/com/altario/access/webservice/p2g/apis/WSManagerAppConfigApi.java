/*
 * Fetches an application's configuration by appending its name to a retailer-configured service
 * URL and sending a JSON GET request through the Volley web service manager. The singleton entry
 * point builds the request. Two static nested callbacks each hold the caller's completion handler:
 * one turns the JSON reply into a map via ApplicationConfigParser and reports it, and the other
 * reports a Volley error as a message.
 */
package com.altario.access.webservice.p2g.apis;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.VolleyJsonObjectRequest;
import com.altario.access.webservice.VolleySuccessJSONObjectHandler;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.ApplicationConfigParser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WSManagerAppConfigApi
{
	private static WSManagerAppConfigApi instance;

	/**
	 * Creates the instance on the first call, and later calls return that same instance.
	 */
	public static WSManagerAppConfigApi getInstance()
	{
		if (instance == null)
		{
			instance = new WSManagerAppConfigApi();
		}

		return instance;
	}

	private WSManagerAppConfigApi() {
	}

	public void fetchAppConfig(String applicationname, final WSCompletionHandler completionHandler) 
	{
		// The name is appended with no separator, so a setting of "base/" and the name "shop" give
		// "base/shop"; the setting must supply any trailing slash.
		StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getRetailerSetting("AppConfigServiceURL"));
		url.append(applicationname);

		// Success is handled by AppConfigSuccessHandler and failures by AppConfigErrorListener,
		// and both report through completionHandler.
		VolleyJsonObjectRequest request = new VolleyJsonObjectRequest(Method.GET, url.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("AppConfigApiKey"),
				"application/json",null),null, new AppConfigSuccessHandler(this, completionHandler), new AppConfigErrorListener(this, completionHandler));

		request.setRequestType(WebServiceRequestEnum.GET_APP_CONFIG);
		VolleyWebServiceManager.getInstance().sendRequest(request);

	}

	private static class AppConfigSuccessHandler
		extends VolleySuccessJSONObjectHandler
	{

		AppConfigSuccessHandler(WSManagerAppConfigApi wsmanagerappconfigapi, WSCompletionHandler wscompletionhandler)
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
				// Parsing runs inside the success handler, so a reply that is valid JSON but has
				// the wrong shape is only caught here.
				map = ApplicationConfigParser.parseAppConfig(jsonobject);
			}
			catch(JSONException jsonexception)
			{
				jsonexception.printStackTrace();
				// A JSONException is logged and turned into a null map rather than being thrown,
				// so callers should treat a null result as a failed parse.
				map = null;
			}
			return map;
		}

		@Override
		public void onSuccess(Object obj)
		{
			// The error argument is always null here, because failures arrive through
			// AppConfigErrorListener.
			completionHandler.onComplete(obj, null);
		}

		final WSManagerAppConfigApi api;
		final WSCompletionHandler completionHandler;
	}

	private static class AppConfigErrorListener
		implements ErrorListener
	{

		AppConfigErrorListener(WSManagerAppConfigApi wsmanagerappconfigapi, WSCompletionHandler wscompletionhandler)
		{
			api = wsmanagerappconfigapi;
			completionHandler = wscompletionhandler;
		}

		@Override
		public void onErrorResponse(VolleyError volleyerror)
		{
			// The result argument is null on this path, and the error is converted to a message
			// before it is reported.
			completionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(volleyerror));
		}

		final WSManagerAppConfigApi api;
		final WSCompletionHandler completionHandler;
	}
}
