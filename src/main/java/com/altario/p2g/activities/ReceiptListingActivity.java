/*
 * Shows the receipts screen: onCreate sets the title and, on a fresh start, places a
 * ReceiptsListFragment in the receipts container of the p2g_receipt layout that setupAdView
 * returns.
 */
package com.altario.p2g.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.fragments.ReceiptsListFragment;
import com.altario.util.FragmentUtil;

@SuppressLint("Registered")
public class ReceiptListingActivity extends P2GSlideMainActivity {

    @Override
    public String getMessage() {
        return getString(R.string.message_receipts_signIn_alert);
    }

    @Override
    protected int setupAdView() {
        return R.layout.p2g_receipt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(getString(R.string.receiptScreen_title));

        // Skipped when state is restored, because the fragment manager then brings back the
        // fragment it already holds and adding another would stack a second list.
        if (savedInstanceState == null) {
            FragmentUtil.commitFragment(getSupportFragmentManager(), new ReceiptsListFragment(), R.id.receipts_main_container,
                    null, false, false);
        }
    }
}
