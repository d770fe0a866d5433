/*
 * Shows the user's receipts inside the refinable filter/sort shell. On view creation it inflates
 * its layout into the parent's content stub, binds views, and passes the manager's filter and sort
 * facets to showFacets. That call runs fetchData, which shows a progress dialog and asks the
 * shared ReceiptsManager for receipts. ReceiptsManager holds the receipts, facets and selected
 * index across screens. Results return through the ReceiptsDelegate callbacks: onReceiptsLoaded
 * fills the list, and onError offers a retry dialog. Tapping a row stores its index in the manager
 * and opens the details screen.
 */
package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.ReceiptDetailsActivity;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.callbacks.ReceiptsDelegate;
import com.altario.p2g.gui.adapters.ReceiptAdapter;
import com.altario.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReceiptsListFragment extends RefinableFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ReceiptsDelegate {

    @InjectView(R.id.receipts_list_view)
    @Optional
    ListView receiptsListView;

    @InjectView(R.id.emptyElement)
    @Optional
    TextView receiptsEmptyTextView;
    /**
     * A new adapter is built for every result, replacing the previous one rather than updating it.
     */
    private void setReceiptsAdapter(List receipts) {
        ReceiptAdapter receiptsIndexAdapter = new ReceiptAdapter(getActivity(), R.layout.p2g_receipt_row, receipts);
        receiptsListView.setAdapter(receiptsIndexAdapter);
    }

    @Override
    protected void fetchData() {

        // The dialog opened here is closed in onReceiptsLoaded or onError, whichever the manager
        // calls back.
        ActivityUtil.showProgressDialog(getActivity());

        ReceiptsManager.getInstance().loadReceipts(this, "application/vnd.altario.receipts+json");
    }

    @Override
    protected void resetData() {

        // The parent calls this only when there is no saved state, so a restored screen keeps its
        // earlier facet choices.
        ReceiptsManager.getInstance().initFacets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);

        // The stub exists only after the parent's onCreateView has bound it. The second inject
        // must follow inflate, because the list and empty views do not exist until then.
        mContentStub.setLayoutResource(R.layout.p2g_receipts_list_fragment_layout);
        mContentStub.inflate();
        ButterKnife.inject(this, root);

        // Must be set before showFacets, which reads the flag: with it set, only the first
        // selected filter facet gets a chip on the refine bar.
        setMultipleFilterDisabled(true);


        ArrayList<Facet> filterFacets = ReceiptsManager.getInstance().getFilterFacets();
        ArrayList<Facet> sortFacets = ReceiptsManager.getInstance().getSortFacets();

        showFacets(filterFacets, sortFacets);


        // After a restore, the manager's cached receipts are shown right away. The fetch triggered
        // through showFacets will replace them when it finishes.
        if (savedInstanceState != null) {

            List cachedReceipts = ReceiptsManager.getInstance().getReceipts();
            setReceiptsAdapter(cachedReceipts);
        }

        receiptsListView.setEmptyView(receiptsEmptyTextView);

        receiptsListView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onError() {
        // A callback can arrive after the fragment has detached, when there is no activity to show
        // dialogs on.
        if (getActivity() == null) {
            return;
        }
        ActivityUtil.dismissDialog(getActivity());
        showRetryDialog(getString(R.string.message_connectionError));
    }

    public void showRetryDialog(String message) {

        // Retry repeats the same request with the same content type. Cancel simply closes the
        // dialog, and setCancelable(false) means back or an outside tap cannot dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUtil.showProgressDialog(getActivity());

                        ReceiptsManager.getInstance().loadReceipts(ReceiptsListFragment.this, "application/vnd.altario.receipts+json");
                    }
                })
                .setNegativeButton(R.string.alert_cancel, null)
                .setMessage(message)
                .setCancelable(false)
                .create();

        dialog.show();

    }

    @Override
    protected void applyFilters(ArrayList<Facet> facets) {

        ReceiptsManager.getInstance().setFilterFacets(facets);
    }

    @Override
    public void onReceiptsLoaded(List receipts) {
        if (getActivity() == null) {
            return;
        }
        ActivityUtil.dismissDialog(getActivity());
        // The view may have been destroyed and its bindings reset while the request was in flight.
        if (receiptsListView == null) {
            return;
        }
        setReceiptsAdapter(receipts);
    }

    @Override
    protected int getAdType() {
        return 14;
    }

    @Override
    protected void applySort(ArrayList<Facet> facets) {
        ReceiptsManager.getInstance().setSortFacets(facets);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position is stored on the shared manager before the activity starts, so the
        // selection is already in place when the details screen is launched.
        ReceiptsManager.getInstance().setIndex(position);

        ActivityUtil.launchActivity(getActivity(), ReceiptDetailsActivity.class, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger logger = Logger.getInstance();
        logger.logPageView("/planning/receipts/");

        // The double-brace HashMap is an anonymous subclass built once per resume, carrying the
        // event id, screen path and chain id.
        logger.logData(new HashMap() {{
           put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
           put("KeyLotameScreenName", "/planning/receipts/");
           put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

    }
}
