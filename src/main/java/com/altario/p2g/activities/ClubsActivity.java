package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.ClubsFragment;
import com.altario.p2g.fragments.ClubsFragment$ClubsNavigationCallback;

/**
 * Lets the user join or leave the store's clubs; closes once they are saved.
 */
public class ClubsActivity extends P2GSlideMainActivity implements ClubsFragment$ClubsNavigationCallback {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, ClubsFragment.newInstance(),
                    ClubsFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public void navigateBack() {
        finish();
    }

    @Override
    public void showMessage(String warning) {
        new AlertDialog.Builder(this).setMessage(warning).setPositiveButton(R.string.alert_ok, null).show();
    }
}
