package com.altario.access.webservice.p2g.apis;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.AddProductParser;
import com.altario.access.webservice.p2g.handlers.ShoppingListDOMParser;
import com.altario.access.webservice.p2g.handlers.ShoppingListDataParser;
import com.altario.access.webservice.p2g.handlers.SynchronizedListParser;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.util.List;

/**
 * Methods for {@link com.altario.access.webservice.VolleyWebServiceManager} for P2G shopping list calls to the web service.
 */
public final class WSManagerShoppingListApi {
    private static WSManagerShoppingListApi instance;

    /**
     * Shared preferences from the user's app preference file.
     */
    private final SharedPreferences prefs = DataUtils.getAppPreferences();

    /**
     * @return The singleton instance of this class.
     */
    public static WSManagerShoppingListApi getInstance() {
        // Created lazily on the first call; every call after that returns the same object, so
        // prefs is fetched only once for the life of the instance, while each request still reads
        // its values from prefs at the time it is built.
        if (instance == null){
            instance = new WSManagerShoppingListApi();
        }
        return instance;
    }

    /**
     * Builds the body for creating XML for a new shopping list.
     * @param name The name of the shopping list to show to the shopper.
     * @param chainId The chain id for the retailer.
     * @return StringBuilder XML for creating a new list.
     */
    private StringBuilder buildShoppingListXml(String name, String chainId){
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<ShoppingList>")
                .append("<Name>").append(name).append("</Name>")
                .append("<ChainId>").append(chainId).append("</ChainId>")
                .append("</ShoppingList>");
    }

    /**
     * Builds xml body with information needed to send a shopping list in an email.
     * @param recipient The person(s) the email will be sent to.
     * @param storeId The store number.
     * @param sender The email address of the sender.
     * @param subject The subject of the email.
     * @return StringBuilder xml that contains all the needed information to send a shopping list email.
     */
    private StringBuilder buildEmailXml(String recipient, String storeId, String sender, String subject){
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<List>");
        builder.append("<Recipient>").append(TextUtils.htmlEncode(recipient)).append("</Recipient>");
        builder.append("<Sender>").append(sender).append("</Sender>");
        builder.append("<Subject>").append(subject).append("</Subject>");
        builder.append("<StoreId>").append(storeId).append("</StoreId>");
        builder.append("</List>");

        return builder;
    }

    /**
     * Builds the body for a shopping list sync webservice call.
     * @param itemList The list of items to add to the shopping list.
     * @return The sync body for the webservice.
     */
    private StringBuilder buildSyncListXml(List itemList){
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<SyncList>");
        builder.append("<Items>");

        //loop through all items and append them to the "items" list as an item
        for (ProductItem item : (List<ProductItem>) itemList){
            // Every element of the raw list must be a ProductItem, or the cast in the loop header
            // throws ClassCastException. An empty list gives an empty Items element.
            builder.append("<Item>");
            // The package count doubles as the sync action code here: 1 sends Delete, 2 Update and
            // 3 Add. It is tested before the source, so a recipe item with a count of 1 to 3 takes
            // one of these paths and never reaches appendRecipeItem.
            if (item.getPackageCount() == 1) {
                appendDeleteItem(builder, item);
            }else if (item.getPackageCount() == 2){
                appendUpdateItem(builder, item);
            }else if (item.getPackageCount() == 3) {
                appendAddItem(builder, item);
            }else if (item.getSource().equals("Recipe")){
                // Reached only when the count is outside 1 to 3, and then the source must be
                // non-null or equals throws. An item that is neither a recipe nor counted 1 to 3
                // still produces an empty Item element.
                appendRecipeItem(builder, item);
            }
            builder.append("</Item>");
        }

        builder.append("</Items>");
        builder.append("</SyncList>");

        return builder;
    }

    /**
     * Appends the body for circular products.
     * @param sB Body to append to.
     * @param product The product to put in the body.
     */
    private void appendCircularItem(ProductItem product, StringBuilder sB){
        // The product id goes out as CircularItemId and getId as CategoryId.
        sB.append("<CircularItemId>").append(product.getProductId()).append("</CircularItemId>");
        sB.append("<CategoryId>").append(product.getId()).append("</CategoryId>");
    }

    /**
     * Appends the body for products that are recipes.
     * @param builder The builder to append information to.
     * @param product The product to put in the body.
     */
    private void appendRecipeItem(StringBuilder builder, ProductItem product) {
        builder.append("<ListItemId>").append(product.getSku()).append("</ListItemId>");
        builder.append("<ClientId>").append(product.getSku()).append("</ClientId>");
        // The name sits in a CDATA section, so an XML parser reads characters such as & and < in
        // it as text.
        builder.append("<Name>").append("<![CDATA[").append(product.getName()).append("]]>").append("</Name>");
        builder.append("<Quantity>").append(product.getUnitCount()).append("</Quantity>");
        builder.append("<Source>").append(product.getSource()).append("</Source>");
        // DateModified is built from the expiration date field. The pattern uses hh with a, a
        // 12-hour clock followed by an AM or PM marker, so the hour means nothing without the
        // marker. The sync builders below use the same pattern.
        builder.append("<DateModified>").append(DateFormatUtils
                .formatDate(product.getExpirationDate(), "MM/dd/yyyy hh:mm:ss a")).append("</DateModified>");
        // Only counts 1 to 3 emit an Action element; any other count leaves it out.
        if (product.getPackageCount() == 1){
            builder.append("<Action>").append("Delete").append("</Action>");
        }
        else if (product.getPackageCount() == 2) {
            builder.append("<Action>").append("Update").append("</Action>");
        }
        else if (product.getPackageCount() == 3) {
            builder.append("<Action>").append("Add").append("</Action>");
        }
    }

    /**
     * Builds item xml
     * @param product The product to create xml for.
     * @return StringBuilder containing item xml.
     */
    private StringBuilder buildItemXml(ProductItem product) {
        // Body for the single-item PUT in addItem.
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<Item>");
        builder.append("<Quantity>").append(product.getUnitCount()).append("</Quantity>");
        // SizeText is always sent empty, and this body has no Name or Source, so only quantity and
        // timestamp travel in it.
        builder.append("<SizeText>").append("</SizeText>");
        builder.append("<DateModified>").append(DateFormatUtils
                .formatDate(product.getExpirationDate(), "MM/dd/yyyy hh:mm:ss a")).append("</DateModified>");
        builder.append("</Item>");
        return builder;
    }

    /**
     * Appends the body for shopping lists that are a product.
     * @param product The product to put in the body.
     * @param sB Body to append to.
     */
    private void appendShoppingAppItem(ProductItem product, StringBuilder sB){
        sB.append("<ProductId>").append(product.getProductId()).append("</ProductId>");
        // Every product whose source is ShoppingApp must be a FeaturedProduct, or this cast throws
        // ClassCastException.
        sB.append("<SizeText>").append(((FeaturedProduct) product).getSizeText()).append("</SizeText>");
    }

    /**
     * Appends update body for sync.
     * @param sB The body to append info to.
     * @param product The product to add to the body.
     */
    private void appendUpdateItem(StringBuilder sB, ProductItem product){
        // ListItemId comes from the upc field, which deleteItem fills with the id the server
        // returned; ClientId carries the sku.
        sB.append("<ListItemId>").append(product.getUpc()).append("</ListItemId>");
        sB.append("<Name>").append("<![CDATA[").append(product.getName()).append("]]>").append("</Name>");
        sB.append("<Quantity>").append(product.getUnitCount()).append("</Quantity>");
        sB.append("<Source>").append(product.getSource()).append("</Source>");
        sB.append("<DateModified>").append(DateFormatUtils
                .formatDate(product.getExpirationDate(), "MM/dd/yyyy hh:mm:ss a")).append("</DateModified>");
        sB.append("<Action>").append("Update").append("</Action>");
        sB.append("<CategoryId>").append(product.getId()).append("</CategoryId>");
        sB.append("<ClientId>").append(product.getSku()).append("</ClientId>");
    }

    /**
     * Appends add body for sync.
     * @param sB Body to append to.
     * @param product The product to add to the body.
     */
    private void appendAddItem(StringBuilder sB, ProductItem product){
        // Add sends no ListItemId; the sku in ClientId is the only id in this item.
        sB.append("<Name>").append("<![CDATA[").append(product.getName()).append("]]>").append("</Name>");
        sB.append("<Quantity>").append(product.getUnitCount()).append("</Quantity>");
        sB.append("<Source>").append(product.getSource()).append("</Source>");
        sB.append("<DateModified>").append(DateFormatUtils
                .formatDate(product.getExpirationDate(), "MM/dd/yyyy hh:mm:ss a")).append("</DateModified>");
        sB.append("<Action>").append("Add").append("</Action>");
        sB.append("<CategoryId>").append(product.getId()).append("</CategoryId>");
        sB.append("<ClientId>").append(product.getSku()).append("</ClientId>");
        // The source must be non-null here. Circular items send their product id as CircularItemId
        // and ShoppingApp items as ProductItemId; other sources send neither.
        if (product.getSource().equals("Circular")){
            sB.append("<CircularItemId>").append(product.getProductId()).append("</CircularItemId>");
        }
        if (product.getSource().equals("ShoppingApp")){
            sB.append("<ProductItemId>").append(product.getProductId()).append("</ProductItemId>");
        }
    }

    /**
     * Appends delete body for sync.
     * @param sB Body to append to.
     * @param product The product to add to the body.
     */
    private void appendDeleteItem(StringBuilder sB, ProductItem product){
        // Delete sends only the two ids, the timestamp and the action, with no name or quantity.
        sB.append("<ClientId>").append(product.getSku()).append("</ClientId>");
        sB.append("<ListItemId>").append(product.getUpc()).append("</ListItemId>");
        sB.append("<DateModified>").append(DateFormatUtils
                .formatDate(product.getExpirationDate(), "MM/dd/yyyy hh:mm:ss a")).append("</DateModified>");
        sB.append("<Action>").append("Delete").append("</Action>");
    }

    /**
     * Builds the body for the add product call.
     * @param product The product to add to the list.
     * @return The new product body to add to the list.
     */
    public String buildProductXml(ProductItem product){
        StringBuilder productXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        String source = product.getSource();
        productXml.append("<Item>")
                .append("<Name>").append("<![CDATA[").append(product.getName()).append("]]>").append("</Name>")
                .append("<Quantity>").append(product.getUnitCount()).append("</Quantity>")
                .append("<Source>").append(product.getSource()).append("</Source>");
        // A null source makes this switch throw NullPointerException. Sources outside the listed
        // cases add no id elements, so the item carries only name, quantity and source.
        switch (source){
            case "Circular":
                appendCircularItem(product, productXml);
                break;
            case "ShoppingApp":
                appendShoppingAppItem(product, productXml);
                break;
            case "CustomerDefined":
            case "GenericList":
            case "DigitalCoupons":
                // These three sources send only a category id.
                productXml.append("<CategoryId>").append(product.getId()).append("</CategoryId>");
                break;
        }
        productXml.append("</Item>");

        // This builder returns a String, unlike the private ones, which return the StringBuilder.
        return productXml.toString();
    }

    /**
     * Updates one item in the list.
     * @param product The product to update.
     * @param wsCompletionHandler The completion handler to call once completed.
     */
    public void addItem(final ProductItem product, final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""))
                .append("/list/").append(prefs.getString("ShoppingListId", ""))
                .append("/items/").append(product.getUpc());

        // body
        StringBuilder productXml = buildItemXml(product);

        // future
        final RequestFuture<String> future = RequestFuture.newFuture();

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.PUT, builder.toString(), productXml.toString(),
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, "text/xml"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(product, null);
                        // Handler first, then the future, as in deleteItem. The handler gets the
                        // product passed in, not the response.
                        future.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The product is passed on both paths; a non-null error message is what marks
                // failure.
                wsCompletionHandler.onComplete(product, VolleyWebServiceManager.toErrorMessage(error));
                // As in deleteItem, the error message completes the future as an ordinary result.
                future.onResponse(error.getMessage());
            }
        });
        // The URL ends in the product's upc, the id deleteItem stores from the add response.
        stringRequest.setContentType("text/xml");
        // Shares PUT_SL_ITEMS with updateItems, so anything keyed on the enum treats both
        // calls alike.
        stringRequest.setRequestEnum(WebServiceRequestEnum.PUT_SL_ITEMS);
        future.setRequest(stringRequest);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
        // The future is registered with the manager after the request has been queued.
        VolleyWebServiceManager.getInstance().addFuture(future);
    }

    /**
     * Creates a shopping list.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void getLists(final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager
                .getInstance().getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""));

        // xml
        StringBuilder productXml = buildShoppingListXml(ConfigurationManager.getInstance()
                .getRetailerSetting("ListName"), ConfigurationManager.getInstance().getRetailerSetting("ChainID"));

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.POST, builder.toString(), productXml.toString(),
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, "text/xml"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(ShoppingListDataParser.parseSingleShoppingList(response), null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                wsCompletionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setRequestEnum(WebServiceRequestEnum.POST_SHOPPING_LIST);
        stringRequest.setContentType("text/xml");

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * Get a list of chain shopping lists.
     * @param storeId The store number to get the shopping list for.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void getListForStore(String storeId, final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""))
                .append("/list/").append(prefs.getString("ShoppingListId", ""))
                .append("/storeid/").append(storeId)
                .append("?").append("returnfilters=1");

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.GET, builder.toString(), null,
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(ShoppingListDOMParser.parseShoppingList(response), null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure passes null as the result, with the error message.
                wsCompletionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        // With the base setting ending in a slash, the URL reads
        // <base>user/<UserGuid>/list/<ShoppingListId>/storeid/<storeId>?returnfilters=1. Unset
        // preferences default to empty, giving
        // <base>user//list//storeid/<storeId>?returnfilters=1.
        stringRequest.setRequestEnum(WebServiceRequestEnum.GET_SHOPPING_LIST);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * A sync call to sync this local shopping list with the server.
     * @param itemList The list of items to add to the shopping list on the server.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void updateItems(List itemList, final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""))
                .append("/list/").append(prefs.getString("ShoppingListId", ""))
                .append("/items");

        // sync build the xml that contains the items of the sl
        StringBuilder productXml = buildSyncListXml(itemList);

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.PUT, builder.toString(), productXml.toString(),
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, "text/xml"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(SynchronizedListParser.parseProductItems(response), null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure passes null; the local list passed in is left as it was.
                wsCompletionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setContentType("text/xml");
        stringRequest.setRequestEnum(WebServiceRequestEnum.PUT_SL_ITEMS);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * A call to delete a product from the server.
     * @param product The product to delete from the server.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void removeItem(final ProductItem product, final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""))
                .append("/list/").append(prefs.getString("ShoppingListId", ""))
                .append("/items/").append(product.getUpc());

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.DELETE, builder.toString(), null,
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(product, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // failure
                wsCompletionHandler.onComplete(product, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setRequestEnum(WebServiceRequestEnum.DELETE_PRODUCT);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * Get a list of existing shopping lists.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void getList(final WSCompletionHandler wsCompletionHandler){
        // request url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""));

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.GET, builder.toString(), null,
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(ShoppingListDataParser.parseShoppingLists(response), null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                wsCompletionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        // Uses the same enum as getListForStore, so anything keyed on the enum cannot tell the two
        // calls apart.
        stringRequest.setRequestEnum(WebServiceRequestEnum.GET_SHOPPING_LIST);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * Used for emailing a customer's shopping list.
     * @param recipient The email address of the person(s) that the mail will be sent to.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void sendEmail(String recipient, final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""))
                .append("/list/").append(prefs.getString("ShoppingListId", ""))
                .append("/email");

        // body
        String storeId = prefs.getString("PseudoStoreId", "");
        // Store id and sender come from preferences and are empty strings if never stored. The
        // subject comes from retailer settings.
        String sender = prefs.getString("UserEmail", "");
        String subject = ConfigurationManager.getInstance().getRetailerSetting("EmailSubject");
        // The recipient is XML-escaped; the other values go into the XML as given.
        StringBuilder emailBody = buildEmailXml(recipient, storeId, sender, subject);

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.PUT, builder.toString(), emailBody.toString(),
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, "text/xml"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(response, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                wsCompletionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        stringRequest.setContentType("text/xml");
        stringRequest.setRequestEnum(WebServiceRequestEnum.PUT_SL_EMAIL);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * Add a product to a shopping list.
     * @param product The product to add to the list.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void deleteItem(final ProductItem product, final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""))
                .append("/list/").append(prefs.getString("ShoppingListId", ""));

        // body
        String productXml = buildProductXml(product);

        // future
        final RequestFuture<String> future = RequestFuture.newFuture();

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.POST, builder.toString(), productXml,
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, "text/xml"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        product.setUpc(AddProductParser.parseUpc(response));
                        // The upc is overwritten with the id parsed from the add response before
                        // the handler runs. addItem and removeItem put this value at
                        // the end of their URLs, and the sync update and delete bodies send it as
                        // ListItemId. On failure the upc keeps whatever value it had.
                        wsCompletionHandler.onComplete(product, null);
                        // The handler runs before the future completes, so a thread blocked on the
                        // future resumes only after the handler has returned.
                        future.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                wsCompletionHandler.onComplete(product, VolleyWebServiceManager.toErrorMessage(error));
                // A failure also completes the future through onResponse, passing the error's
                // message, which may be null. A waiter on get() therefore receives a string rather
                // than an ExecutionException and must tell success from failure by content.
                future.onResponse(error.getMessage());
            }
        });
        stringRequest.setRequestEnum(WebServiceRequestEnum.POST_PRODUCT);
        stringRequest.setContentType("text/xml");
        // Binding the request lets a cancel on the future cancel this request as well.
        future.setRequest(stringRequest);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
        VolleyWebServiceManager.getInstance().addFuture(future);
    }

    /**
     * Deletes all products from a shopping list.
     * @param wsCompletionHandler The completion handler called with the request is completed.
     */
    public void deleteAll(final WSCompletionHandler wsCompletionHandler){
        // url
        final StringBuilder builder = new StringBuilder(ConfigurationManager.getInstance()
                .getAppSetting("ShoppingListsServiceURL"))
                .append("user/").append(prefs.getString("UserGuid", ""))
                .append("/list/").append(prefs.getString("ShoppingListId", ""))
                .append("/items");

        // build the request
        final VolleyStringRequest stringRequest = new VolleyStringRequest(
                Request.Method.DELETE, builder.toString(), null,
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance()
                        .getWsSetting("ShoppingListApiKey"), null, null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success
                        wsCompletionHandler.onComplete(response, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                wsCompletionHandler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        // Clears the whole list in one call; the handler receives the raw response.
        stringRequest.setRequestEnum(WebServiceRequestEnum.DELETE_ALL_PRODUCTS);

        // send the request
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }
}
