/*
 * Builds or recycles a shopping-list row for one reward, showing its name and an image and
 * forwarding clicks to the delegate's onItemClick. getView inflates the row once, caches the image
 * and name views in a ShoppingListRewardsView$ViewHolder kept as the tag, and rebinds from this
 * instance's reward on each call. The image is either loaded from the reward's status text or, for
 * kind 2, set to a fixed icon.
 */
package com.altario.p2g.gui.misc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.p2g.gui.delegates.ShoppingListItemView;
import com.squareup.picasso.Picasso;

public class ShoppingListRewardsView implements ShoppingListItemView  {
    Reward reward;

    ShoppingListItemDelegate delegate;

    public ShoppingListRewardsView(ShoppingListItemDelegate md,
                                  Reward reward) {
        this.reward = reward;
        this.delegate = md;
    }

    @Override
    public View getView(LayoutInflater inflater, int i, View view,
                        ViewGroup viewgroup, ShoppingListSection section) {
        ShoppingListRewardsView$ViewHolder holder;

        // A recycled view must come from this class, as its tag is cast to the rewards holder.
        if(view == null) {
            holder = new ShoppingListRewardsView$ViewHolder(this);

            view = inflater.inflate(R.layout.p2g_shopping_list_rewards_row, viewgroup, false);
            holder.image = (ImageView) view.findViewById(R.id.reward_balances_row_image);
            holder.name = (TextView) view.findViewById(R.id.reward_balances_row_name);
            view.setTag(holder);
        } else {
            holder = (ShoppingListRewardsView$ViewHolder) view.getTag();
        }

        holder.name.setText(reward.getName());

        // Kind 2 is a points reward, shown with the fixed points icon
        if(reward.getKind() != 2) {
            holder.image.setImageResource(R.drawable.branded_image_coming_soon);
            // Blank status text becomes null because Picasso rejects an empty path; the error
            // drawable covers loads that fail.
            String statusText = reward.getStatusText();
            Picasso.with(holder.image.getContext()).load(statusText == null || statusText.trim().length() == 0 ? null : statusText).error(R.drawable.branded_image_coming_soon).into(holder.image);
        } else {
            // Cancelling stops a load started while this recycled row showed another reward from
            // replacing the fixed icon.
            Picasso.with(holder.image.getContext()).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.brandable_icon_main_your_points);
        }

        view.setBackgroundResource(R.drawable.generic_rewards_row_background);

        view.setOnClickListener(new ShoppingListRewardsView$OnItemClickListener(this));

        return view;
    }

}
