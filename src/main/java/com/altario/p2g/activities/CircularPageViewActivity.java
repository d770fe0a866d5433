/*
 * Hosts the circular screens in one container. onCreate picks a starting fragment from the intent
 * extras. The landing callbacks store the chosen category or circular in SpecialsListManager, then
 * either open SpecialsActivity or push the page browser onto the back stack. dimNonCurrentPages
 * sets each pager page's transparency by comparing its stored tag with the current item.
 */
package com.altario.p2g.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.Circular;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.fragments.CircularLandingFragment;
import com.altario.p2g.fragments.CircularPagesBrowseFragment;
import com.altario.p2g.fragments.NotificationCircularLandingFragment;
import com.altario.util.ActivityUtil;

/**
 * The weekly circular: its covers and specials categories, then the pages of the chosen circular.
 * Opened from a notification or deep link ("typeNotification") it goes straight to the "categoryId"
 * category or the "circularId" circular.
 */
public class CircularPageViewActivity extends P2GSlideMainActivity implements CircularLandingFragment.CircularLandingCallback {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.homeScreen_specials_text));
        if (savedInstanceState == null) {
            Fragment fragment;
            // Without typeNotification the normal landing opens; with it, a categoryId selects the
            // category variant and otherwise circularId is used. All three share the landing
            // fragment's tag.
            if (!getIntent().hasExtra("typeNotification")) {
                fragment = new CircularLandingFragment();
            } else if (getIntent().hasExtra("categoryId")) {
                fragment = NotificationCircularLandingFragment.newCategoryInstance(getIntent().getLongExtra("categoryId", -1));
            } else {
                fragment = NotificationCircularLandingFragment.showErrorDialog(getIntent().getStringExtra("circularId"));
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment,
                    CircularLandingFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public void onCategorySelected(Category category) {
        // The category travels through the SpecialsListManager singleton; the bundle carries only
        // typeNotification, which is null when this screen was not opened from a notification.
        SpecialsListManager.getInstance().setSelectedCategory(category);
        Bundle bundle = new Bundle();
        bundle.putSerializable("typeNotification", getIntent().getSerializableExtra("typeNotification"));
        ActivityUtil.launchActivityWithBundleAnimation(this, SpecialsActivity.class, false, bundle,
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCircularSelected(Circular circular, String storeId) {
        SpecialsListManager.getInstance().setCircular(circular);
        // Pushed as a named back stack entry, so back returns to the landing fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, CircularPagesBrowseFragment.newInstance(storeId),
                        CircularPagesBrowseFragment.class.getSimpleName())
                .addToBackStack(CircularPagesBrowseFragment.class.getSimpleName()).commit();
    }

    /**
     * Shows the current page of the pager at full strength and the others dimmed.
     */
    public void dimNonCurrentPages(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            View tagged = page.findViewById(R.id.circular_minimized_image_layout);
            // A page's index is the tag of its inner image layout; a page lacking that view or an
            // Integer tag is dimmed.
            Object position = tagged != null ? tagged.getTag() : null;
            // E.g. with current item 2 and children tagged 1, 2 and 3, the alphas become 0.5, 1
            // and 0.5.
            page.setAlpha(position instanceof Integer && (Integer) position == pager.getCurrentItem() ? 1f : 0.5f);
        }
    }

    @Override
    public String getMessage() {
        return getString(R.string.signInAlert_shoppingListItem);
    }
}
