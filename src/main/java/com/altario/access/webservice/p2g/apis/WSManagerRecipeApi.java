/*
 * Issues the recipe service calls through the shared Volley manager: keyword search, recipes by
 * category, listing or searching categories, one recipe's details and emailing a recipe. Every
 * method builds its URL from the RecipesServiceURL setting plus the retailer ChainID, and
 * authenticates with the RecipesApiKey setting rather than a user token. Each queues a string
 * request tagged with its own request type. Responses go as raw text to a static parser, whose
 * value reaches the WSCompletionHandler with a null error. Network failures go through
 * VolleyWebServiceManager.toErrorMessage with a null result.
 */
package com.altario.access.webservice.p2g.apis;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.RecipeDetailsParser;
import com.altario.access.webservice.p2g.handlers.RecipesCategoriesParser;
import com.altario.access.webservice.p2g.handlers.RecipesListParser;
import com.altario.access.webservice.p2g.handlers.SearchRecipesListParser;
import com.altario.util.DataUtils;

public class WSManagerRecipeApi {

    /**
     * Set on the first getInstance call; later calls return the same object.
     */
    private static WSManagerRecipeApi instance;

    /**
     * Only emailRecipe reads it, for the sender address and first name; absent keys give empty
     * strings.
     */
    private final SharedPreferences preferences;

    private WSManagerRecipeApi(){
        preferences = DataUtils.getAppPreferences();
    }

    public static WSManagerRecipeApi getInstance(){
        if(instance == null)
            instance = new WSManagerRecipeApi();
        return  instance;
    }

    /**
     * Keyword search within one category; noOfResults goes into items and the start offset is
     * fixed at 0.
     */
    public void searchRecipes(long categoryId, int noOfResults, String key, final WSCompletionHandler handler){
        StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("RecipesServiceURL"));
        String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        // Base B, chain 7, key soup, category 3 and 20 results give B +
        // Chain/7?q=soup&category=3&start=0&items=20; B must end with a slash because none is
        // inserted.
        url.append("Chain").append("/").append(chainId).append("?q=").append(key);
        url.append("&category=").append(categoryId).append("&start=0&items=").append(noOfResults);

        // trim removes whitespace at either end of the built URL, such as trailing spaces carried
        // in from the key.
        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.GET, url.toString().trim(), null, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("RecipesApiKey"), null, null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseSearchRecipes(response);
            }

            public void parseSearchRecipes(String responseString){
                // No exception is caught here, so the parser alone decides what an unexpected body
                // turns into, and its return value is always reported as a success.
                handler.onComplete(SearchRecipesListParser.parseSearchRecipes(responseString), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setRequestType(WebServiceRequestEnum.GET_RECIPES_SEARCH_LIST);
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * Lists recipes in one category from base + Chain/<chainId>/Category/<categoryID>, with no
     * query string and no trimming.
     */
    public void getRecipesByCategory(long categoryID, final WSCompletionHandler handler) {

        StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("RecipesServiceURL"));
        String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        url.append("Chain").append("/").append(chainId).append("/Category/").append(categoryID);


        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.GET, url.toString(), null, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("RecipesApiKey"), null, null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseRecipesList(response);
            }

            public void parseRecipesList(String responseString){
                handler.onComplete(RecipesListParser.parseRecipesDocument(responseString), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        stringRequest.setRequestType(WebServiceRequestEnum.GET_RECIPES_LIST);
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * Fetches every category for the chain from base + Chain/<chainId>/Categories, using the same
     * parser as searchCategories.
     */
    public void getCategories(final WSCompletionHandler handler) {
        StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("RecipesServiceURL"));

        String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        url.append("Chain").append("/").append(chainId).append("/Categories");

        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.GET, url.toString(), null, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("RecipesApiKey"), null, null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseCategories(response);
            }

            public void parseCategories(String responseString){
                handler.onComplete(RecipesCategoriesParser.parseCategoriesDocument(responseString), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setRequestType(WebServiceRequestEnum.GET_RECIPES_CATEGORIES);
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);

    }

    /**
     * Differs from getCategories only by appending ?q= with params as given, so both calls deliver
     * results of the same parsed shape.
     */
    public void searchCategories( String params, final WSCompletionHandler handler) {

        StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("RecipesServiceURL"));

        String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        url.append("Chain").append("/").append(chainId).append("/Categories?q=").append(params);

        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.GET, url.toString(), null, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("RecipesApiKey"), null, null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseCategories(response);
            }

            public void parseCategories(String responseString){
                handler.onComplete(RecipesCategoriesParser.parseCategoriesDocument(responseString), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setRequestType(WebServiceRequestEnum.GET_RECIPES_SEARCH_CATEGORIES);
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);

    }

    /**
     * Asks the service to email a recipe by PUTting an XML Recipe document to base +
     * chain/<chainId>/recipe/<recipeId>/email; on success the raw response text is the result.
     */
    public void emailRecipe(String emailToStr, String message, long recipeId, final WSCompletionHandler handler) {

        StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("RecipesServiceURL"));

        String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        // The segments here are lowercase (chain, recipe), while the other recipe calls use Chain,
        // Category and Recipe; each path is sent exactly as written.
        url.append("chain").append("/").append(chainId).append("/recipe/").append(recipeId).append("/email");

        String emailFrom  = preferences.getString("UserEmail", "");
        String nameFrom   = preferences.getString("UserFirstName", "");

        // Taken from app settings and placed in the Subdomain element as it stands.
        String chainSdn = ConfigurationManager.getInstance().getAppSetting("ChainSDN");
        // User-supplied values are escaped so they cannot break the XML body
        StringBuilder xmlStr = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlStr.append("<Recipe>");
        // String.valueOf turns a null recipient into the text null instead of failing; htmlEncode
        // then converts characters such as < and & to entities, so a < in the input becomes &lt;.
        xmlStr.append("<Recipient>").append(TextUtils.htmlEncode(String.valueOf(emailToStr))).append("</Recipient>");
        xmlStr.append("<Sender>").append(TextUtils.htmlEncode(emailFrom)).append("</Sender>");
        xmlStr.append("<SenderName>").append(TextUtils.htmlEncode(nameFrom)).append("</SenderName>");
        // The message stays inside CDATA, and any ]]> in it is split across two sections: a]]>b
        // becomes a]]]]><![CDATA[>b, which an XML parser reads back as a]]>b.
        xmlStr.append("<Subject><![CDATA[").append(String.valueOf(message).replace("]]>", "]]]]><![CDATA[>")).append("]]></Subject>");
        xmlStr.append("<Subdomain>").append(chainSdn).append("</Subdomain>");
        xmlStr.append("</Recipe>");

        // Authenticates with the recipes API key rather than the user's authorization token, even
        // though the body carries the user's address.
        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.PUT, url.toString(), xmlStr.toString(),  VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("RecipesApiKey"), null, null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleText(response);
            }
            public void handleText(String strResponse){
                handler.onComplete(strResponse, null);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        stringRequest.setRequestType(WebServiceRequestEnum.GET_RECIPES_EMAIL);
        // Marks the body as XML; buildHeaders was given no content type for this call.
        stringRequest.setContentType("text/xml");
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);

    }

    /**
     * Fetches one recipe from base + Chain/<chainId>/Recipe/<recipeId> and delivers whatever
     * RecipeDetailsParser returns.
     */
    public void getRecipeDetails(long recipeId, final WSCompletionHandler handler){
        StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("RecipesServiceURL"));

        String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        url.append("Chain").append("/").append(chainId).append("/Recipe/").append(recipeId);

        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.GET, url.toString(), null, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("RecipesApiKey"), null, null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseRecipeDetails(response);
            }

            public void parseRecipeDetails(String responseString){
                handler.onComplete(RecipeDetailsParser.parseRecipeDetails(responseString), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setRequestType(WebServiceRequestEnum.GET_RECIPES_DETAILS);
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);

    }
}
