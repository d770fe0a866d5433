package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.business.callbacks.ClubsGetDelegate;
import com.altario.p2g.fragments.ClubsFragment;
import com.altario.p2g.fragments.ClubsFragment$ClubsNavigationCallback;
import com.altario.util.ActivityUtil;

/**
 * Lets the user join or leave the store's clubs; closes once they are saved. The store's clubs are
 * loaded by whoever opens it; the user's own enrolment is merged into them before they are shown.
 */
public class ClubsActivity extends P2GSlideMainActivity implements ClubsFragment$ClubsNavigationCallback, ClubsGetDelegate {

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityUtil.showProgressDialog(this);
            UserManager.getInstance().fetchClubs(this);
        }
    }

    @Override
    public void handleGetClubsSuccess() {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, ClubsFragment.newInstance(),
                ClubsFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    @Override
    public void handleGetClubsError(ErrorMessage errorMessage) {
        ActivityUtil.dismissProgressDialog(this);
        showMessage(getString(R.string.clubs_get_connection_error));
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
