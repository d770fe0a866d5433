/*
 * Serializable holder for one shopping cart: its id, two raw maps of items, substitutions, a
 * summary, a note, a checked-out flag and the raw items JSON. It does no checking of its own.
 * Setters replace references, and getters return the stored objects themselves.
 */
package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCart implements Serializable 
{
    private String cartId;
    /**
     * Starts null, unlike lineItems, so getItems returns null until setItems is called.
     */
    private HashMap items;
    /**
     * Starts as an empty map, so getLineItems returns a map, not null, until setLineItems stores
     * null.
     */
    private HashMap lineItems = new HashMap();
    private CartSubstitutions substitutions;
    private String cartNote;
    private CartSummary summary;
    private boolean checkedOut;
    private String itemsJson;

    /** The raw Items array of the cart answer. */
    public void setItemsJson(final String itemsJson)
    {
        this.itemsJson = itemsJson;
    }

    /**
     * Returns the raw map typed as Map<String, List<Product>>. Neither keys nor values are
     * checked, so entries of other types fail only when read with those types.
     */
    public Map<String, List<Product>> getLineItems() 
    {
        return lineItems;
    }

    public void setSubstitutions(final CartSubstitutions substitutions) 
    {
        this.substitutions = substitutions;
    }

    public void setSummary(final CartSummary summary) 
    {
        this.summary = summary;
    }

    public void setCartId(final String cartId) 
    {
        this.cartId = cartId;
    }

    public void setLineItems(final HashMap lineItems) 
    {
        this.lineItems = lineItems;
    }

    public void setCheckedOut(final boolean checkedOut) 
    {
        this.checkedOut = checkedOut;
    }

    public CartSummary getSummary() 
    {
        return summary;
    }

    public void setItems(final HashMap items) 
    {
        this.items = items;
    }

    public void setCartNote(final String cartNote) 
    {
        this.cartNote = cartNote;
    }

    public CartSubstitutions getSubstitutions() 
    {
        return substitutions;
    }

    public String getCartId() 
    {
        return cartId;
    }

    public HashMap getItems() 
    {
        return items;
    }

    public boolean isCheckedOut() 
    {
        return checkedOut;
    }

    public String getCartNote() 
    {
        return cartNote;
    }
}
