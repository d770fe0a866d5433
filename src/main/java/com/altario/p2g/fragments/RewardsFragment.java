/*
 * Shows one reward as a card: onCreateView inflates the layout, bindViews looks up its six views,
 * and bindData fills them from the Reward held in the reward field. The reward comes only from
 * setReward, which must be called before the view is created. newInstance adds no arguments, so a
 * fragment the system recreates has a null reward and shows the layout as inflated. Each view is
 * hidden when its value is blank, and the button appears only when both the terms and the details
 * are present.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

public class RewardsFragment extends Fragment {
    private View rootView;
    /**
     * Package-private and set by setReward. bindData reads it once per view creation, so a later
     * setReward does not refresh a view already shown.
     */
    Reward reward;

    private ImageView image;
    private TextView name;
    private TextView description;
    private TextView message;
    private TextView textString;
    private Button link;

    public static RewardsFragment newInstance() {
        RewardsFragment rewardsFragment = new RewardsFragment();
        return rewardsFragment;
    }

    private void bindViews() {
        image = (ImageView) rootView.findViewById(R.id.rewards_screen_benefits_balances_image);
        name = (TextView) rootView.findViewById(R.id.rewards_screen_benefits_balances_name);
        description = (TextView) rootView.findViewById(R.id.rewards_screen_benefits_balances_description);
        message = (TextView) rootView.findViewById(R.id.rewards_screen_benefits_balances_message);
        textString = (TextView) rootView.findViewById(R.id.rewards_screen_benefits_balances_text_string);
        link = (Button) rootView.findViewById(R.id.rewards_screen_benefits_balances_link);
    }

    /**
     * Runs after bindViews, because it writes to every view that bindViews looks up. With a null
     * reward it changes nothing.
     */
    private void bindData() {
        if (reward != null) {
            // The status text is loaded as the image source. When it is blank the image is removed
            // and the name's padding is zeroed, so no gap is left where the image would sit.
            if (DataUtils.isBlank(reward.getStatusText())) {
                image.setVisibility(View.GONE);
                name.setPadding(0, 0, 0, 0);
            }
            else {
                // Picasso loads asynchronously and shows the same drawable while loading and when
                // the load fails.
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
            // Both values are needed: the details become the button label and the terms are the
            // address opened on click. If either is blank the button is hidden.
            if (DataUtils.isBlank(reward.getTerms()) || DataUtils.isBlank(reward.getDetails())) {
                link.setVisibility(View.GONE);
            }
            else {
                SpannableString content = new SpannableString(reward.getDetails());
                link.setText(content);
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the reward field at click time, so the click uses whatever reward
                        // the field holds then.
                        ActivityUtil.openUrlIfHandled(getActivity(), reward.getTerms());
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p2g_rewards_screen_benefits_balances_fragment, container, false);
        bindViews();
        bindData();
        return rootView;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }
}
