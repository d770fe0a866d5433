/*
 * Process-wide cart holder that issues cart web-service requests and receives their responses as
 * the CartDelegate. Each request method records itself with ServicesApiEntryManager.enqueueCall
 * before calling WSManagerCartApi. Each callback calls pollPendingCall on any non-401 outcome,
 * while a 401 cancels the timer and requests a new authorization token instead. Results update the
 * shared ShoppingCart and the flattened product list, and screens learn of them through
 * broadcasts, some sticky. The item-change callbacks share pendingCount and needsRefresh, so that
 * only the response that clears the last pending request triggers a cart reload or a summary
 * request.
 */
package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.CartSubstitutions;
import com.altario.CircularData.s2g.data.CartSummary;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.ShoppingCart;
import com.altario.access.webservice.s2g.apis.WSManagerCartApi;
import com.altario.access.webservice.s2g.callback.CartDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CartManager implements CartDelegate {

    /**
     * Sole instance, created on the first getInstance call.
     */
    private static CartManager instance;

    /**
     * Set through setRestoring. While true, a 204 in onProductAddResult re-adds the product
     * instead of reporting it. A 201 in onProductAdded, or a 205 or non-401 failure in
     * onProductAddResult, clears it.
     */
    private boolean restoring;

    /**
     * Every line item, flattened in category order by rebuildProductList. onCartLoaded copies
     * cached display data from it onto freshly loaded products. It stays null until the first
     * rebuild.
     */
    private ArrayList productList;

    private Timer timer;

    private ShoppingCart cart;

    /**
     * True from a loadCart(false) call until a response other than 401 arrives in onCartLoaded.
     */
    private boolean updatePending;

    private boolean summaryPending;

    /**
     * Summary requests in flight. It rises for each requestCartSummary that reaches the service
     * and falls for each result, so only the response that brings it to 0 is applied.
     */
    private int summaryRequests;

    /**
     * Failed summary responses for modified lists. It resets on any summary success and whenever
     * it reaches 4.
     */
    private int summaryErrorCount;

    /**
     * Outstanding item requests. Callers raise it before sending, the item callbacks lower it, and
     * the callbacks only reload or request a summary when it reaches 0.
     */
    int pendingCount;

    /**
     * Set by a 205 item response. The callback that finds pendingCount at 0 then reloads the cart
     * instead of requesting a summary, and a modified-list load at pendingCount 0 clears it.
     */
    private boolean needsRefresh;

    /**
     * Context from DataUtils.getContext(), used for string resources and every broadcast.
     */
    private Context context;

    /**
     * Put back onto a product's display name and code when a restoring add fails in
     * onProductAddResult.
     */
    private String savedValue, savedTarget;


    private CartManager() {
        timer = new Timer();
        summaryPending = false;
        summaryRequests = 0;
        summaryErrorCount = 0;
        pendingCount = 0;
        needsRefresh = false;
        context = DataUtils.getContext();
        cart = new ShoppingCart();
    }

    public static CartManager getInstance() {
        if(instance == null)
            instance = new CartManager();
        return instance;
    }

    public void setSummaryErrorCount(int summaryErrorCount) {
        this.summaryErrorCount = summaryErrorCount;
    }

    @Override
    public void onSubstitutionsResult(CartSubstitutions result, ErrorMessage errorMessage, int code) {
        // Success and failure broadcast the same action. Listeners tell them apart by the "Error
        // code" extra, which only the failure intent carries.
        if(code == 200) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            cart.setSubstitutions(result);

            context.sendBroadcast(new Intent(BusinessConstants.r));
        } else {
            Intent intent = new Intent(BusinessConstants.r);
            intent.putExtra("Error code", code);
            intent.putExtra("Error Message", errorMessage);
            if(code != 401) {
                ServicesApiEntryManager.getInstance().pollPendingCall();

                // After a non-401 failure the cart still gets a substitutions object. It is
                // disabled and holds the policy-error string, so cart.getSubstitutions() reflects
                // the failure rather than the previous value.
                CartSubstitutions substitutions = new CartSubstitutions();
                substitutions.setEnabled(false);

                substitutions.setMessage(context.getResources().
                        getString(R.string.cartScreen_substitutionsPolicy_error));

                cart.setSubstitutions(substitutions);

                context.sendBroadcast(intent);
            } else {
                // On 401, pollPendingCall is skipped and nothing is broadcast; the timer stops and
                // a new token is requested. The other callbacks follow the same rule.
                getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

            }
        }
    }

    @Override
    public void onCartSummaryResult(CartSummary result, ErrorMessage errorMessage, int code,
                                    Boolean isListModified) {
        if(code == 200) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            // Each response lowers the in-flight count. With two summaries outstanding, the first
            // success takes it from 2 to 1 and is dropped; only the second, from 1 to 0, is stored
            // and broadcast.
            summaryRequests--;
            setSummaryErrorCount(0);
            if(summaryRequests == 0) {

                summaryPending = false;

                // For a modified list, a full reload starts when there is no summary yet, via
                // loadCart(false), which also sets updatePending. It also starts when the total
                // string differs from the stored one, via loadCart(true). Equal totals start no
                // reload.
                if(isListModified) {
                    if(cart.getSummary() == null) {
                        loadCart(new Object[]{false});
                    } else if(!cart.getSummary().getTotal().equals(result.getTotal()))
                        loadCart(new Object[]{true});
                } else {

                    // For an unmodified list with a total of "$0.00", local line items are dropped
                    // only when they hold exactly one category and it is not "Requested Items". A
                    // lone "Requested Items" category, or several categories, are kept.
                    if(result.getTotal().equalsIgnoreCase("$0.00")) {
                        Map items = cart.getLineItems();
                        if(items.size() == 1 && !items.containsKey("Requested Items"))
                            items.clear();
                    }
                }

                // The new summary is stored even when a reload was just started.
                cart.setSummary(result);
                context.sendBroadcast(new Intent(BusinessConstants.h));


            }

        } else {
            // Failure lowers the count and clears summaryPending at once, even if other summaries
            // are still outstanding.
            summaryRequests--;
            summaryPending = false;
            Intent intent = new Intent(
                    BusinessConstants.i);
            intent.putExtra("Error code", code);
            intent.putExtra("Error Message", errorMessage);
            if(code != 401) {
                ServicesApiEntryManager.getInstance().pollPendingCall();

                if(isListModified) {
                    // Only modified-list failures are counted. Three failures in a row carry
                    // cartSummaryErrorCounter=false; the fourth carries true and resets the count
                    // to 0. Unmodified failures carry no such extra.
                    setSummaryErrorCount(summaryErrorCount + 1);

                    if(summaryErrorCount == 4) {
                        setSummaryErrorCount(0);
                        intent.putExtra("cartSummaryErrorCounter", true);
                    } else {
                        intent.putExtra("cartSummaryErrorCounter", false);
                    }
                }

                // The error is broadcast only when no other summary is still outstanding.
                if(summaryRequests == 0) {
                    context.sendBroadcast(intent);
                }
            } else {
                getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
            }
        }
    }

    @Override
    public void onError(ErrorMessage message, int code) {
        // Generic errors go straight to ServicesApiEntryManager and leave pendingCount and the
        // cart untouched.
        ServicesApiEntryManager.getInstance().onError(message, code);
    }

    @Override
    public void onProductAdded(Product product, ErrorMessage message, int code) {
        // Lowered before the code is checked, so every response, including 401, counts toward
        // reaching 0 at the end of this method.
        pendingCount--;
        if(code == 201) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            // On 201, a restore also resets the taxable and featured flags and rebuilds the
            // flattened list; a normal add only clears the limited flag. Either way the product is
            // sent sticky, so a screen that registers later still receives it.
            if(restoring) {
                product.setTaxable(false);
                product.setFeatured(false);

                rebuildProductList();

                restoring = false;
            } else
                product.setLimited(false);

            Intent intent = new Intent(
                    BusinessConstants.j);
            intent.putExtra("ExtraProduct", product);
            context.sendStickyBroadcast(intent);
        } else // call load cart, needsRefresh
            if(code == 205) {
                ServicesApiEntryManager.getInstance().pollPendingCall();

                // A 205 is reported on the same action as a plain broadcast, and the reload waits
                // until pendingCount reaches 0.
                needsRefresh = true;
                Intent intent = new Intent(
                        BusinessConstants.j);
                intent.putExtra("ExtraProduct", product);
                context.sendBroadcast(intent);
            } else {
                // reset item, report error
                Intent intent = new Intent(BusinessConstants.k);
                intent.putExtra("ExtraProduct", product);
                intent.putExtra("Error code", code);
                intent.putExtra("Error Message", message);
                if(code != 401) {
                    ServicesApiEntryManager.getInstance().pollPendingCall();

                    // The failed product is removed from its category's local list if that
                    // category exists. Its flags are then cleared and its position set to 0 before
                    // the error goes out sticky.
                    if(cart.getLineItems().get(product.getCategory()) != null) {
                        ((List) cart.getLineItems().get(product.getCategory())).remove(product);
                    }

                    product.setTaxable(false);
                    product.setFeatured(false);
                    product.setPosition(0);
                    product.setLimited(false);

                    restoring = false;

                    context.sendStickyBroadcast(intent);
                } else {
                    getInstance().cancelTimer();
                    ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
                }
            }

        // Runs for every code. Example: with two adds pending, the first returns 205, so the count
        // drops to 1 and needsRefresh is set. The second returns 201, the count drops to 0, and
        // loadCart(true) runs instead of a summary.
        if(pendingCount == 0 && needsRefresh)
            loadCart(new Object[]{true});
        else if(pendingCount == 0)
            requestCartSummary(new Object[]{false});
    }

    @Override
    public void onCartLoaded(ShoppingCart resultCart, ErrorMessage errorMessage, int code,
                             Boolean isListModified) {
        if(code == 200) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            updatePending = false;

            // found becomes true if any loaded product is selected. The cart is marked checked out
            // only when none is.
            boolean found = false;
            // With a cached list, each loaded product is compared by code against every cached
            // product. On a match it gets the cached icon, thumbnail, dates, prices, labels, texts
            // and tags, and taxable=false.
            if(productList != null)
                for(String category : (Set<String>) resultCart.getLineItems().keySet())
                    for(Product loadedProduct : (List<Product>) resultCart.getLineItems().get(category)) {
                        if(loadedProduct.isSelected())
                            found = true;

                        // carry over locally cached display data for matching products
                        for(Product currentProduct : (ArrayList<Product>) productList) {
                            if(loadedProduct.getCode().equals(currentProduct.getCode())) {
                                loadedProduct.setTaxable(false);
                                loadedProduct.setIcon(currentProduct.getIcon());
                                loadedProduct.setThumbnailBitmap(currentProduct.getThumbnailBitmap());
                                loadedProduct.setEndDate(currentProduct.getEndDate());
                                loadedProduct.setThumbnailUrl(currentProduct.getThumbnailUrl());
                                loadedProduct.setRegularPrice(currentProduct.getRegularPrice());
                                loadedProduct.setSalePriceText(currentProduct.getSalePriceText());
                                loadedProduct.setPriceLabel(currentProduct.getPriceLabel());
                                loadedProduct.setUnitLabel(currentProduct.getUnitLabel());
                                loadedProduct.setPromoText(currentProduct.getPromoText());
                                loadedProduct.setValidityText(currentProduct.getValidityText());
                                loadedProduct.setDisclaimer(currentProduct.getDisclaimer());
                                loadedProduct.setTags(currentProduct.getTags());
                            }
                        }
                    }
            else {
                // Without a cache, only the selection check runs.
                for(String category : (Set<String>) resultCart.getLineItems().keySet())
                    for(Product loadedProduct : (List<Product>) resultCart.getLineItems().get(category)) {
                        if(loadedProduct.isSelected())
                            found = true;
                    }
            }

            if(found)
                resultCart.setCheckedOut(false);
            else
                resultCart.setCheckedOut(true);

            // The loaded cart replaces the previous one entirely, and the flattened list is
            // rebuilt from it.
            cart = resultCart;

            rebuildProductList();

            // A modified-list load clears needsRefresh and summaryPending and broadcasts only when
            // no item request is outstanding. Otherwise needsRefresh stays set, so the callback
            // that brings pendingCount to 0 loads again. An unmodified load always broadcasts its
            // own action.
            if(isListModified) {

                if(pendingCount == 0) {
                    needsRefresh = false;

                    summaryPending = false;
                    context.sendBroadcast(new Intent(BusinessConstants.e));

                }
            } else {
                context.sendBroadcast(new Intent(BusinessConstants.f));

            }
        } else {
            // Failures are broadcast with their code. This includes the -1 from loadCart when no
            // cart URL is configured.
            Intent intent = new Intent(BusinessConstants.g);
            intent.putExtra("Error code", code);
            intent.putExtra("Error Message", errorMessage);
            if(code != 401) {
                ServicesApiEntryManager.getInstance().pollPendingCall();

                updatePending = false;
                context.sendBroadcast(intent);
            } else {
                getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

            }
        }
    }

    public void setSavedValue(String value) {
        savedValue = value;
    }

    @Override
    public void onNoteReceived(String note, ErrorMessage errorMessage, int code) {
        if(code == 200) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            cart.setCartNote(note);
            context.sendBroadcast(new Intent(BusinessConstants.v));
        } else {
            Intent intent = new Intent(BusinessConstants.w);
            intent.putExtra("Error code", code);
            intent.putExtra("Error Message", errorMessage);
            if(code != 401) {
                ServicesApiEntryManager.getInstance().pollPendingCall();
                context.sendBroadcast(intent);
            } else {
                getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

            }
        }
    }

    public void setSummaryPending(boolean pending) {
        summaryPending = pending;
    }

    public void loadCart(Object[] args) {
        // args[0] is the isListModified flag. A value of false marks updatePending until the
        // result arrives.
        Boolean isListModified = (Boolean) args[0];
        if(!isListModified)
            updatePending = true;

        // The call is queued with the caller name from DataUtils.getCallerMethodName(2) and the
        // same args; the other request methods follow the same pattern.
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), args));

        // With no cart URL, no request is made. onCartLoaded runs directly with code -1, so the
        // failure path still polls the queued call and broadcasts the error.
        if(!DataUtils.isBlank(DataUtils.getServiceUrl("cart")))
            WSManagerCartApi.getInstance().getCart(
                    this,
                    DataUtils.getServiceUrl("cart"),
                    DataUtils.getAuthorizationToken("authorization.token"),
                    "application/vnd.altario.grocery-list+json",
                    Boolean.valueOf(isListModified));
        else {
            onCartLoaded(null, null, -1, isListModified);
        }
    }

    public void checkout() {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), null));
        // The URL is read from the current cart's items map under "substitutions".
        WSManagerCartApi.getInstance().getSubstitutions(
                this,
                (String) cart.getItems().get("substitutions"),
                DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.altario.checkout+json");
    }

    /**
     * UserDefined.addToCart sets this to getPendingCount() + 1 before calling addItem.
     */
    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void requestCartSummary(Object[] args) {
        // With no cart URL, only the timer is cancelled. summaryRequests is not raised and no call
        // is queued.
        if(!DataUtils.isBlank(DataUtils.getServiceUrl("cart"))) {
            Boolean isListModified = (Boolean) args[0];

            summaryRequests++;

            ServicesApiEntryManager.getInstance().enqueueCall(
                    new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                            DataUtils.getCallerMethodName(2), args));

            WSManagerCartApi.getInstance().getCartSummary(
                    this,
                    DataUtils.getServiceUrl("cart"),
                    DataUtils.getAuthorizationToken("authorization.token"),
                    "application/vnd.altario.grocery-list-summary+json",
                    Boolean.valueOf(isListModified));
        } else {

            cancelTimer();
        }
    }

    @Override
    public void onCheckoutError(ErrorMessage message, int code) {
        // A 204 counts as checkout success: a summary refresh is requested and the success action
        // is broadcast. Other non-401 codes broadcast the failure action with no extras.
        if(code == 204) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            requestCartSummary(new Object[]{false});

            Intent intent = new Intent(BusinessConstants.m);
            context.sendBroadcast(intent);
        } else if(code != 401) {
            ServicesApiEntryManager.getInstance().pollPendingCall();
            Intent intent = new Intent(BusinessConstants.n);
            context.sendBroadcast(intent);
        } else {
            getInstance().cancelTimer();
            ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
        }
    }

    @Override
    public void onProductUpdated(Product product, ErrorMessage message, int code) {
        pendingCount--;
        if(code == 200) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            // On success, position, which carries the requested quantity, becomes the stored
            // quantity. On failure, quantity is copied back into position, which undoes the change
            // locally.
            product.setQuantity(product.getPosition());
            product.setTaxable(false);
            Intent intent = new Intent(BusinessConstants.p);
            intent.putExtra("ExtraProduct", product);
            context.sendStickyBroadcast(intent);

        } else if(code == 205) {
            ServicesApiEntryManager.getInstance().pollPendingCall();

            // A 205 broadcasts nothing here. It relies on needsRefresh to trigger loadCart(true)
            // once pendingCount reaches 0.
            needsRefresh = true;
        } else {
            Intent intent = new Intent(BusinessConstants.q);
            intent.putExtra("ExtraProduct", product);
            intent.putExtra("Error code", code);
            intent.putExtra("Error Message", message);
            if(code != 401) {
                ServicesApiEntryManager.getInstance().pollPendingCall();

                product.setPosition(product.getQuantity());
                product.setTaxable(false);
                context.sendStickyBroadcast(intent);
            } else {
                getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

            }
        }

        // Same closing step as onProductAdded, run for every code.
        if(pendingCount == 0 && needsRefresh)
            loadCart(new Object[]{true});
        else if(pendingCount == 0)
            requestCartSummary(new Object[]{false});
    }

    public void setSavedTarget(String value) {
        savedTarget = value;
    }

    public void setRestoring(boolean bool) {
        restoring = bool;
    }

    public void requestSubstitutions() {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), null));

        WSManagerCartApi.getInstance().updateSubstitutions(
                this,
                (String) cart.getItems().get("substitutions"),
                cart.getSubstitutions(),
                DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.altario.substitutions+json");
    }

    @Override
    public void onCartClearError(ErrorMessage message, int code) {
        // A 204 means the cart was emptied: a summary for a modified list is requested and
        // ACTION_CART_EMPTIED is broadcast.
        if(code == 204) {
            ServicesApiEntryManager.getInstance().pollPendingCall();
            requestCartSummary(new Object[]{true});
            context.sendBroadcast(new Intent(BusinessConstants.ACTION_CART_EMPTIED));
        } else {
            Intent intent = new Intent(BusinessConstants.u);
            intent.putExtra("Error code", code);
            intent.putExtra("Error Message", message);
            if(code != 401) {
                ServicesApiEntryManager.getInstance().pollPendingCall();
                context.sendBroadcast(intent);
            } else {
                getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

            }
        }
    }

    @Override
    public void onProductAddResult(Product product, ErrorMessage message, int code) {
        // Only non-restoring calls lower the count here. A restore's count is taken off in the 205
        // and failure branches below; on 204 the restore re-adds the product instead.
        if(!restoring)
            pendingCount--;
        if(code == 204) {

            ServicesApiEntryManager.getInstance().pollPendingCall();


            if(restoring) {
                // The product is sent again in the same {URL, product, quantity} shape that
                // UserDefined.addToCart builds.
                addItem(new Object[]{
                        DataUtils.getServiceUrl("cart"), product, product.getPosition()});
            } else {
                // A summary is requested only when no item request is pending, but the sticky
                // success broadcast always goes out.
                if(pendingCount == 0) {

                    requestCartSummary(new Object[]{false});
                }
                Intent intent = new Intent(
                        BusinessConstants.l);
                intent.putExtra("ExtraProduct", product);
                context.sendStickyBroadcast(intent);
            }
        } else // refresh list, needsRefresh
            if(code == 205) {

                ServicesApiEntryManager.getInstance().pollPendingCall();


                if(restoring) {
                    // A restore ends on 205: its count is taken off and restoring cleared before
                    // the reload check.
                    pendingCount--;
                    restoring = false;
                }
                needsRefresh = true;
                if(pendingCount == 0)
                    loadCart(new Object[]{true});
            } else {
                // show error, perform local (re)insert

                Intent intent = new Intent(BusinessConstants.o);
                intent.putExtra("ExtraProduct", product);
                intent.putExtra("Error code", code);
                intent.putExtra("Error Message", message);

                if(code != 401) {

                    ServicesApiEntryManager.getInstance().pollPendingCall();


                    // A failed restore puts the saved display name and code back on the product.
                    if(restoring) {
                        pendingCount--;
                        product.setFeatured(false);
                        product.setDisplayName(savedValue);
                        product.setCode(savedTarget);
                        restoring = false;
                    } else {

                        // On failure the product goes back into its category at its sort order,
                        // and the category is created if it is missing. A sort order past the
                        // list's current size appends the product.
                        if(cart.getLineItems().containsKey(product.getCategory()))
                            ((List) cart.getLineItems().get(product.getCategory())).add(
                                    Math.min(product.getSortOrder(),
                                            ((List) cart.getLineItems().get(product.getCategory())).size()),
                                    product);
                        else {
                            cart.getLineItems().put(product.getCategory(), new ArrayList<Product>());
                            ((List) cart.getLineItems().get(product.getCategory())).add(product);
                        }
                        // A reinserted product's position is set to 1, while onProductAdded's
                        // failure path sets it to 0.
                        product.setPosition(1);
                    }

                    // Rebuilt after either branch, so the flattened list includes any reinserted
                    // product.
                    rebuildProductList();

                    intent.putExtra("DeletedProductCategory", product.getCategory());
                    context.sendStickyBroadcast(intent);

                    // Only this failure branch weighs needsRefresh. The 204 branch requests a
                    // summary at 0 even when needsRefresh is set.
                    if(pendingCount == 0 && needsRefresh)
                        loadCart(new Object[]{true});
                    else if(pendingCount == 0)
                        requestCartSummary(new Object[]{false});
                } else {
                    getInstance().cancelTimer();
                    ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

                }
            }
    }

    /**
     * args go unchanged to addOrUpdateProduct; UserDefined passes {cart URL, product, quantity}.
     */
    public void addItem(Object[] args) {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), args));
        WSManagerCartApi.getInstance().addOrUpdateProduct(this, args,
                DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.altario.grocery-item+json",
                "application/vnd.altario.grocery-item+json");
    }

    public void requestComments() {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), null));
        // The comments URL is read from the cart's items map under "comments", as it is in
        // saveComments.
        WSManagerCartApi.getInstance().getCartComments(this, (String) cart.getItems().get("comments"),
                DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.altario.comments+json");
    }

    @Override
    public void onCommentsResult(ErrorMessage message, int code) {
        if(code == 204) {

            ServicesApiEntryManager.getInstance().pollPendingCall();

            context.sendBroadcast(new Intent(BusinessConstants.x));
        } else {
            Intent intent = new Intent(BusinessConstants.y);
            intent.putExtra("Error code", code);
            intent.putExtra("Error Message", message);
            if(code != 401) {
                ServicesApiEntryManager.getInstance().pollPendingCall();
                context.sendBroadcast(intent);
            } else {
                getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();

            }
        }
    }

    public void updateItem(Object[] args) {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), args));
        WSManagerCartApi.getInstance().updateProductQuantity(
                this,
                args,
                DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.altario.grocery-item+json",
                "application/vnd.altario.grocery-item+json");
    }

    /**
     * A cancelled java.util.Timer rejects new tasks, so a fresh Timer replaces it. Its task runs
     * once, after 30000 ms.
     */
    public void restartTimer() {
        timer.cancel();
        timer.purge();

        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
            }

        }, 30000);
    }

    public void deleteItem(Object[] args) {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), args));
        WSManagerCartApi.getInstance().deleteProduct(this, args,
                DataUtils.getAuthorizationToken("authorization.token"));
    }

    /**
     * Leaves the timer cancelled; only restartTimer makes it usable again.
     */
    public void cancelTimer() {
        timer.cancel();
        timer.purge();
    }

    public void removeItem(Object[] args) {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), args));
        // args[0] is converted with toString and used as the URL of the cart to empty.
        WSManagerCartApi.getInstance().emptyCart(this, args[0].toString(),
                DataUtils.getAuthorizationToken("authorization.token"));
    }

    /**
     * Category lists are sorted in place, so the cart's own lists are reordered too. Example:
     * categories "dairy", "Bakery" and "Produce" are walked as Bakery, dairy, Produce, and each
     * contributes its products in their natural order.
     */
    public void rebuildProductList() {
        if(productList == null)
            productList = new ArrayList<Object>();

        productList.clear();

        ArrayList categories = new ArrayList<String>(cart.getLineItems().keySet());
        Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);

        for(Object category : categories) {
            Collections.sort((List) cart.getLineItems().get(category));
            productList.addAll((Collection) cart.getLineItems().get(category));
        }
    }

    public void saveComments(Object[] args) {
        ServicesApiEntryManager.getInstance().enqueueCall(
                new MethodInfo(this.getClass().getCanonicalName(), CartManager.getInstance(),
                        DataUtils.getCallerMethodName(2), args));
        WSManagerCartApi.getInstance().putCartComments(this, (String) cart.getItems().get("comments"), args,
                DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.altario.comments+json");
    }

    public ShoppingCart getCart() {
        return cart;
    }

    public boolean isUpdatePending() {
        return updatePending;
    }

    public boolean isSummaryPending() {
        return summaryPending;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public ArrayList getProductList() {
        return productList;
    }

    public int getPendingCount() {
        return pendingCount;
    }

}
