/*
 * Shows a reward's points in one of two layouts, chosen by the reward's kind. onCreateView picks
 * the layout, then a bind*View method looks up that layout's views and fills them, so each data
 * method relies on its views method having run on the same rootView. In the points layout, each
 * linked PointValue adds an amount row and an expiration row to two parallel lists, and adds its
 * amount to a total shown on its own. The zero-points layout shows two HTML string resources and a
 * program link. The reward must be set with setReward before the view is created.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.PointValue;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.altario.util.DisplayUtils;
import com.squareup.picasso.Picasso;

public class RewardsPointsFragment extends Fragment {
    private View rootView;
    Reward reward;

    private ImageView image;
    private TextView name;
    private TextView description;
    private TextView message;
    private TextView textString;
    private Button link;
    private TextView totalAmountView;
    private LinearLayout amountLayout;
    private LinearLayout expirationLayout;
    /**
     * Reset to zero at the start of each bindPointsData, so a second view creation does not add
     * onto the previous sum.
     */
    private double totalAmount;
    private Button programLink;
    private TextView zeroPointsInfoText;

    /**
     * Stores the flag in the arguments bundle under "fromShoppingList", which survives fragment
     * recreation. The reward itself is not stored there.
     */
    public static RewardsPointsFragment newInstance(boolean isShoppingList) {
        RewardsPointsFragment rewardsFragment = new RewardsPointsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromShoppingList", isShoppingList);
        rewardsFragment.setArguments(bundle);
        return rewardsFragment;
    }

    private void bindPointsViews() {
        image = (ImageView) rootView.findViewById(R.id.rewards_screen_points_image);
        name = (TextView) rootView.findViewById(R.id.rewards_screen_points_name);
        description = (TextView) rootView.findViewById(R.id.rewards_screen_points_description);
        message = (TextView) rootView.findViewById(R.id.rewards_screen_points_message);
        textString = (TextView) rootView.findViewById(R.id.rewards_screen_points_text_string);
        link = (Button) rootView.findViewById(R.id.rewards_screen_points_link);
        totalAmountView = (TextView) rootView.findViewById(R.id.rewards_screen_points_total_amount);
        amountLayout = (LinearLayout) rootView.findViewById(R.id.rewards_screen_points_amount);
        expirationLayout = (LinearLayout) rootView.findViewById(R.id.rewards_screen_points_expiration);
    }

    private void bindZeroPointsViews() {
        programLink = (Button) rootView.findViewById(R.id.rewards_zero_points_program_link);
        zeroPointsInfoText = (TextView) rootView.findViewById(R.id.rewards_zero_points_informational_text);
    }

    /**
     * Relies on onCreateView having checked that reward is non-null. Also needs getLinkedProducts
     * to return a non-null list; any item that is not a PointValue throws ClassCastException at
     * the cast.
     */
    private void bindPointsData() {
        // A blank status text removes the image and zeroes the padding of both the name and the
        // description, so the text moves into the image's space.
        if (DataUtils.isBlank(reward.getStatusText())) {
            image.setVisibility(View.GONE);
            name.setPadding(0, 0, 0, 0);
            description.setPadding(0, 0, 0, 0);
        }
        else {
            Picasso.with(getActivity())
                .load(reward.getStatusText())
                .placeholder(R.drawable.branded_image_coming_soon)
                .error(R.drawable.branded_image_coming_soon)
                .into(image);
        }
        if (DataUtils.isBlank(reward.getName())) {
            name.setVisibility(View.GONE);
        }
        else {
            name.setText(reward.getName());
        }
        if (DataUtils.isBlank(reward.getDescription())) {
            description.setVisibility(View.GONE);
        }
        else {
            description.setText(reward.getDescription());
        }
        if (DataUtils.isBlank(reward.getTitle())) {
            message.setVisibility(View.GONE);
        }
        else {
            message.setText(reward.getTitle());
        }
        if (DataUtils.isBlank(reward.getImageUrl())) {
            textString.setVisibility(View.GONE);
        }
        else {
            textString.setText(reward.getImageUrl());
        }
        if (DataUtils.isBlank(reward.getTerms()) || DataUtils.isBlank(reward.getDetails())) {
            link.setVisibility(View.GONE);
        }
        else {
            // The click hands the whole reward to openRewardBrowser. Here the terms value only
            // decides whether the button is visible.
            link.setText(reward.getDetails());
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityUtil.openRewardBrowser(getActivity(), reward);
                }
            });
        }
        totalAmount = 0;
        // Each entry adds one row to amountLayout and one to expirationLayout in the same order,
        // so the i-th amount lines up with the i-th expiration. For amounts 150 and 50, each list
        // gets two rows and totalAmount becomes 200, which formatPoints renders in the total view.
        // An empty list leaves both lists empty and shows a formatted zero.
        for (int i = 0; i < reward.getLinkedProducts().size(); i++) {
            TextView amount = new TextView(getActivity());
            amount.setText(DisplayUtils.formatPoints(((PointValue) reward.getLinkedProducts().get(i)).getAmount()));
            amount.setTextSize(13f);
            amount.setGravity(Gravity.RIGHT);
            amount.setTextColor(getResources().getColor(R.color.black));
            amountLayout.addView(amount);
            TextView expiration = new TextView(getActivity());
            // The expiration string resource is a format string; it receives the date formatted as
            // two-digit month, day and year.
            expiration.setText(String.format(getString(R.string.rewardsScreen_Points_expire_text),
                DateFormatUtils.formatDateWithPattern(((PointValue) reward.getLinkedProducts().get(i)).getDate(), "MM/dd/yy", null)));
            expiration.setTextSize(13f);
            expiration.setTextColor(getResources().getColor(R.color.black));
            expirationLayout.addView(expiration);
            totalAmount += ((PointValue) reward.getLinkedProducts().get(i)).getAmount();
        }
        totalAmountView.setText(DisplayUtils.formatPoints(totalAmount));
    }

    private void bindZeroPointsData() {
        // Both string resources hold HTML markup, which Html.fromHtml renders as styled text for
        // the button and the info view.
        programLink.setText(Html.fromHtml(getResources().getText(R.string.rewardsInfoScreen_link_text).toString()));
        programLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtil.openZeroRewardsBrowser(getActivity());
            }
        });
        zeroPointsInfoText.setText(Html.fromHtml(getResources().getText(R.string.rewardsInfoScreen_info_text).toString()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment has no reward, since it is not kept in the arguments
        if (reward == null) {
            // Returning null leaves the fragment with no view.
            return null;
        }
        // kind 1 shows the points balance, kind 2 the zero points information
        if (reward.getKind() == 1) {
            rootView = inflater.inflate(R.layout.p2g_rewards_screen_points_fragment, container, false);
            bindPointsView();
        }
        else if (reward.getKind() == 2) {
            rootView = inflater.inflate(R.layout.p2g_rewards_zero_points_fragment, container, false);
            bindZeroPointsView();
        }
        // For any kind other than 1 or 2, nothing is inflated and the current rootView is
        // returned, which is null on a first call.
        return rootView;
    }

    /**
     * The views must be found before the data is bound, because bindPointsData writes to those
     * fields.
     */
    private void bindPointsView() {
        bindPointsViews();
        bindPointsData();
    }

    private void bindZeroPointsView() {
        bindZeroPointsViews();
        bindZeroPointsData();
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }
}
