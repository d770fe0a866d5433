package com.altario.p2g.gui.misc;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.gui.delegates.ProductDetailsDelegate;
import com.altario.util.DataUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Adds a product row's item to the shopping list and changes its amount. Amount changes are sent
 * after a short pause, so quick taps make one update; the pending update can be run at once.
 */
public class QuantityHandler {
    private static final long UPDATE_DELAY = 1000L;
    private final View view;
    private Animation.AnimationListener animationListener;
    private Timer timer;
    private Runnable pendingUpdate;

    QuantityHandler(View view) {
        this.view = view;
    }

    /** Takes the amount the list holds for the item and shows it, unless the row hides its buttons (preview). */
    public void bind(ProductItem item, ProductListViewHolder holder) {
        boolean buttonsShown = holder.addToListButton == null || holder.addToListButton.getVisibility() == View.VISIBLE;
        copyFromList(item);
        if (buttonsShown) {
            showAmount(item, holder);
        }
    }

    /** @return true when the list holds the item; its amount and list id are then copied to the item */
    public boolean syncWithShoppingList(ProductItem item, ProductListViewHolder holder) {
        boolean found = copyFromList(item);
        if (found) {
            updateViews(item, holder);
        }
        return found;
    }

    private boolean copyFromList(ProductItem item) {
        ProductItem found = item.getSource() != null ? ShoppingListManager.getInstance().findItem(item) : null;
        if (found != null) {
            item.setUnitCount(found.getUnitCount());
            item.setListItemId(found.getListItemId());
        }
        return found != null;
    }

    public void addToList(ProductItem item, long id, ProductListViewHolder holder) {
        addProduct(item, id, holder);
    }

    public void addToShoppingList(ProductItem item, long id, ProductListViewHolder holder) {
        addProduct(item, id, holder);
    }

    public void addAdProduct(ProductItem item, long id, ProductListViewHolder holder) {
        addProduct(item, id, holder);
    }

    /** Signed out, the manager asks for sign-in and the item stays off the list. */
    public void addProduct(ProductItem item, long id, ProductListViewHolder holder) {
        if (SignInManager.getInstance().hasUserEmail() && item.getUnitCount() < 1) {
            item.setUnitCount(1);
        }
        ShoppingListManager.getInstance().addProduct(new Object[] { item, id });
        updateViews(item, holder);
    }

    public void increaseQuantity(ProductItem item, ProductListViewHolder holder, boolean shoppingListMode, String source) {
        if (item.getUnitCount() < 999) {
            item.setUnitCount(item.getUnitCount() + 1);
        }
        updateViews(item, holder);
        scheduleUpdate(item);
    }

    /**
     * Down to 1 the new amount is sent later; below 1 the item leaves the list at once and the
     * details screen, if any, is redrawn.
     */
    public void decreaseQuantity(ProductItem item, String sectionName, boolean shoppingListMode,
            ProductDetailsDelegate details, ProductListViewHolder holder, String source) {
        if (item.getUnitCount() > 1) {
            item.setUnitCount(item.getUnitCount() - 1);
            scheduleUpdate(item);
        } else {
            cancelPending();
            item.setUnitCount(0);
            ShoppingListManager.getInstance().removeItem(item, sectionName);
            if (details != null) {
                details.onRefresh();
            }
        }
        updateViews(item, holder);
    }

    /** Shows the new amount; the animation listener, if any, hears about the change. */
    public void updateViews(ProductItem item, ProductListViewHolder holder) {
        showAmount(item, holder);
        if (animationListener != null) {
            Animation animation = new AlphaAnimation(0.5f, 1f);
            animation.setDuration(200);
            animation.setAnimationListener(animationListener);
            view.startAnimation(animation);
        }
    }

    /** Shows the amount controls for an item on the list, else the add button. */
    private void showAmount(ProductItem item, ProductListViewHolder holder) {
        boolean onList = item.getUnitCount() > 0;
        int controls = onList ? View.VISIBLE : View.GONE;
        setVisibility(holder.addToListButton, onList ? View.GONE : View.VISIBLE);
        setVisibility(holder.addButton, onList ? View.GONE : View.VISIBLE);
        setVisibility(holder.plusButton, controls);
        setVisibility(holder.minusButton, controls);
        setVisibility(holder.increaseButton, controls);
        setVisibility(holder.decreaseButton, controls);
        setVisibility(holder.quantityButton, controls);
        setVisibility(holder.qtyButton, controls);
        String count = Integer.toString(item.getUnitCount());
        if (holder.quantityButton != null) {
            holder.quantityButton.setText(count);
        }
        if (holder.qtyButton != null) {
            holder.qtyButton.setText(count);
        }
    }

    private static void setVisibility(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    private void scheduleUpdate(final ProductItem item) {
        cancelPending();
        pendingUpdate = new Runnable() {
            @Override
            public void run() {
                pendingUpdate = null;
                ShoppingListManager.getInstance().addItem(item);
            }
        };
        final Handler handler = new Handler(Looper.getMainLooper());
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingUpdate != null) {
                            pendingUpdate.run();
                        }
                    }
                });
            }
        }, UPDATE_DELAY);
    }

    private void cancelPending() {
        DataUtils.cancelTimer(timer);
        pendingUpdate = null;
    }

    public void setAnimationListener(Animation.AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public Runnable getPendingUpdate() {
        return pendingUpdate;
    }

    public Timer getTimer() {
        return timer;
    }
}
