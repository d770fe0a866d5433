/*
 * Fetches the signed-in user's fuel rewards with an HTTP GET and passes the first parsed reward,
 * or an ErrorMessage, to a caller-supplied WSCompletionHandler. The URL is an app-setting template
 * with its chain and user placeholders filled in. The headers carry an authorization token and a
 * fuel-rewards media type. The request is tagged GET_REWARDS and queued on the shared
 * VolleyWebServiceManager, so the handler is called from Volley's listeners rather than from
 * fetchRewards itself.
 */
package com.altario.access.webservice.p2g.apis;

import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.VolleyJsonObjectRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.FuelRewardsParser;
import com.altario.util.DataUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends P2G Reward Service requests through VolleyWebServiceManager
 */
public class WSManagerRewardsApi {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static WSManagerRewardsApi instance;
    /**
     * The user GUID is read from here on each fetch, so every request uses whatever value is
     * stored at that moment.
     */
    private final SharedPreferences prefs;

    private WSManagerRewardsApi(){
        prefs = DataUtils.getAppPreferences();
    }

    public static WSManagerRewardsApi getInstance() {
        if (instance == null) {
            instance = new WSManagerRewardsApi();
        }
        return instance;
    }

    /**
     * Fuel Rewards
     */
    public void fetchRewards(final WSCompletionHandler handler) {
        final String urlPath = ConfigurationManager.getInstance().getAppSetting("RewardsServiceURL");
        final String chainId = ConfigurationManager.getInstance().getRetailerSetting("PseudoChainID");
        // With no stored GUID, the empty default goes into the URL in place of the user id.
        final String customerGuid = prefs.getString("UserGuid", "");
        // String.replace substitutes every occurrence, so a template "x/{chainId}/u/{userId}" with
        // chain 7 and GUID "g1" becomes "x/7/u/g1".
        final String url = urlPath.replace("{chainId}", chainId).replace("{userId}",customerGuid);

        VolleyJsonObjectRequest jsonRequest = new VolleyJsonObjectRequest(Request.Method.GET, url,
                VolleyWebServiceManager.buildHeaders(DataUtils.getAuthorizationToken("authorization.token"),"application/vnd.altario.fuel-rewards+json",null), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            List<?> rewardsList = null;
                            rewardsList = FuelRewardsParser.parseRewards(response);
                            // A null list and an empty list are treated alike: there is no result,
                            // and the error carries code 204.
                            if (rewardsList == null || rewardsList.isEmpty()) {
                                handler.onComplete(null, new ErrorMessage(204, null));
                            } else {
                                // Only the first parsed element is delivered, and any further
                                // rewards are dropped.
                                handler.onComplete(rewardsList.get(0),null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure is reported with a default ErrorMessage and a null
                            // result.
                            handler.onComplete(null,new ErrorMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.onComplete(null,VolleyWebServiceManager.toErrorMessage(error));
                    }
                });

        // The request is tagged before sendRequest so the manager receives it already typed.
        jsonRequest.setRequestType(WebServiceRequestEnum.GET_REWARDS);
        VolleyWebServiceManager.getInstance().sendRequest(jsonRequest);
    }
}
