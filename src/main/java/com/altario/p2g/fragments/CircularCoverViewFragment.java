/*
 * Shows one circular's cover as a page in the view pager owned by a parent
 * CircularLandingFragment, and requires the host activity to implement CircularLandingCallback.
 * newInstance stores the page index in the arguments. onCreate reads that index back and uses it
 * to pick the circular from the SpecialsListManager product list. onCreateView and
 * setRetryVisibility show the preview label and its shadow only for circulars the manager reports
 * as active. Tapping the current page reports the circular and store id to the activity. Tapping a
 * side page scrolls the pager to it, and onResume shrinks and fades every page that is not
 * current.
 */
package com.altario.p2g.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Circular;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.util.DisplayUtils;

public class CircularCoverViewFragment extends CircularPageViewBaseFragment {


    /**
     * Null when the manager's product list was null during onCreate; the overridden methods below
     * still pass it to the manager.
     */
    private Circular circular;
    private CircularLandingFragment.CircularLandingCallback callback;

    @Override
    protected String getImageUrl() {
        // Returns the circular's title as the image source, or null when no circular was found.
        if (circular != null) {
            return circular.getTitle();
        }
        return null;
    }


    /**
     * Each pager child's image view carries its page index as an Integer tag. Children with a null
     * tag are skipped, so only tagged pages other than the current item are scaled to 85% and set
     * to 50% alpha.
     */
    private void dimInactivePages(ViewPager viewPager) {
        if (viewPager != null) {
            for (int index = 0; index < viewPager.getChildCount(); index++) {
                View view = viewPager.getChildAt(index);
                ImageView imageView = (ImageView) view.findViewById(R.id.circulars_circularPage_imageView);

                if (imageView.getTag() != null && (int) imageView.getTag() != viewPager.getCurrentItem()) {
                    view.setScaleX(0.85f);
                    view.setScaleY(0.85f);
                    view.setAlpha(0.50f);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing in onAttach surfaces a missing interface right away instead of at the first tap.
        if (context instanceof CircularLandingFragment.CircularLandingCallback) {
            callback = (CircularLandingFragment.CircularLandingCallback) context;
        } else {
            throw new IllegalStateException("Activity must implement CircularLandingCallback");
        }
    }

    /**
     * The index goes into the arguments rather than a field, so the same key can be read back in
     * onCreate after the system recreates the fragment.
     */
    public static CircularCoverViewFragment newInstance(int position) {
        CircularCoverViewFragment fragment = new CircularCoverViewFragment();
        Bundle args = new Bundle();
        args.putInt("circular_position", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.position = getArguments().getInt("circular_position");

        if (SpecialsListManager.getInstance().getProductList() != null) {
            // The list element at this index is cast to Circular, so the index must be within the
            // list's bounds.
            circular = (Circular) SpecialsListManager.getInstance().getProductList().get(this.position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes this fragment is nested inside a CircularLandingFragment; any other parent fails
        // the cast.
        dimInactivePages(((CircularLandingFragment) getParentFragment()).getViewPager());
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.p2g_circular_page_view_one_slot;
    }

    @Override
    protected void setRetryVisibility(int visibility) {
        super.setRetryVisibility(visibility);

        // The label views only exist for active circulars, so retry visibility changes leave them
        // alone otherwise.
        if (SpecialsListManager.getInstance().isCircularActive(circular) && getView() != null) {
            TextView previewLabel = (TextView) getView().findViewById(R.id.circular_preview_label);
            ImageView labelShadow = (ImageView) getView().findViewById(R.id.productRow_label_shadow);
            previewLabel.setVisibility(visibility);
            labelShadow.setVisibility(visibility);
        }
    }

    @Override
    public void onCircularImageViewClicked(View v) {
        // The view's tag holds its page index. If it matches the current item, the circular is
        // opened; otherwise the tap only brings that page to the centre.
        if ((int) v.getTag() == ((CircularLandingFragment) getParentFragment()).getViewPager().getCurrentItem()) {
            callback.onCircularSelected(circular, ((CircularLandingFragment) getParentFragment()).getStoreId());
        } else {
            ((CircularLandingFragment) getParentFragment()).getViewPager().setCurrentItem((int) v.getTag());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (SpecialsListManager.getInstance().isCircularActive(circular) && view != null) {

            TextView previewLabel = (TextView) view.findViewById(R.id.circular_preview_label);
            ImageView labelShadow = (ImageView) view.findViewById(R.id.productRow_label_shadow);
            previewLabel.setVisibility(View.VISIBLE);
            labelShadow.setVisibility(View.VISIBLE);

            // Place the shadow and the label just left of the centered circular image
            int screenWidth = DisplayUtils.getScreenWidth(getActivity());
            int imageWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.circular_page_view_browse_image_width);
            RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) labelShadow.getLayoutParams();
            // Left margin = half of the free width beside the centred image, minus the root's left
            // padding, minus the shadow width. For example, with a screen of 1080, an image of
            // 600, padding of 16 and a shadow of 100, this gives 240 − 16 − 100 = 124.
            shadowParams.setMargins((screenWidth - imageWidth) / 2 - view.getPaddingLeft() - shadowParams.width, shadowParams.topMargin, shadowParams.rightMargin, shadowParams.bottomMargin);
            labelShadow.setLayoutParams(shadowParams);

            RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) previewLabel.getLayoutParams();
            // Uses the shadow's width rather than the label's, so the label's left edge lines up
            // with the shadow's.
            labelParams.setMargins((screenWidth - imageWidth) / 2 - view.getPaddingLeft() - shadowParams.width, labelParams.topMargin, labelParams.rightMargin, labelParams.bottomMargin);
            previewLabel.setLayoutParams(labelParams);

        }
        return view;
    }
}
