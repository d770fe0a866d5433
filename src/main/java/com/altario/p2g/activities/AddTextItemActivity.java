/*
 * Screen that hosts AddTextItemFragment, which adds a free-text entry to the shopping list, inside
 * the shared container layout.
 */
package com.altario.p2g.activities;

import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.AddTextItemFragment;

/**
 * Hosts the screen that adds a free-text item to the shopping list.
 */
public class AddTextItemActivity extends P2GSlideMainActivity {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.shoppingList_title_text));
        // Skipped on recreation, when the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    AddTextItemFragment.newInstance(), AddTextItemFragment.class.getSimpleName()).commit();
        }
    }

    /**
     * Supplies the sign-in alert text used for shopping list items.
     */
    @Override
    public String getMessage() {
        return getString(R.string.signInAlert_shoppingListItem);
    }
}
