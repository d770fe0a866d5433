/*
 * Builds or recycles a shopping-list row for a points reward. The row shows the total of all
 * linked point values, the first entry's amount and date, and an image whose URL is the reward's
 * status text. getView inflates the row once, caches its widgets in a
 * ShoppingListPointsView$ViewHolder kept as the tag, and rebinds from this instance's reward on
 * each call. A click goes to the delegate's onItemClick with the reward.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.PointValue;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.p2g.gui.delegates.ShoppingListItemView;
import com.altario.util.DateFormatUtils;
import com.altario.util.DisplayUtils;
import com.squareup.picasso.Picasso;

public class ShoppingListPointsView implements ShoppingListItemView  {
    Reward reward;

    private Context context;

    ShoppingListItemDelegate delegate;
    public ShoppingListPointsView(Context context, ShoppingListItemDelegate md,
                                  Reward reward) {
        this.context = context;
        this.reward = reward;
        this.delegate = md;
    }

    @Override
    public View getView(LayoutInflater inflater, int i, View view,
                        ViewGroup viewgroup, ShoppingListSection section) {
        ShoppingListPointsView$ViewHolder holder;

        if(view == null) {
            holder = new ShoppingListPointsView$ViewHolder(this);

            view = inflater.inflate(R.layout.p2g_shopping_list_points_row, viewgroup, false);
            holder.image = (ImageView) view.findViewById(R.id.reward_points_row_image);
            holder.amount = (TextView) view.findViewById(R.id.reward_points_row_amount);
            holder.expiration = (TextView) view.findViewById(R.id.reward_points_row_expiration);
            view.setTag(holder);
        } else {
            holder = (ShoppingListPointsView$ViewHolder) view.getTag();
        }

        // Every linked product must be a PointValue with a non-null amount, since each one is cast
        // and unboxed. For example, amounts 10 and 25.5 give a total of 35.5.
        double total = 0;
        for(int j = 0; j < reward.getLinkedProducts().size(); j++) {
            total += ((PointValue)reward.getLinkedProducts().get(j)).getAmount();
        }

        holder.amount.setText(String.format(context.getString(R.string.productCell_rewardsPoints_totalText), DisplayUtils.formatPoints(total)));
        // Entry 0 is read unconditionally, so the reward needs at least one linked product.
        holder.expiration.setText(String.format(context.getString(R.string.productCell_rewardsPoints_expirationText), DisplayUtils.formatPoints(((PointValue) reward.getLinkedProducts().get(0)).getAmount().doubleValue()), DateFormatUtils.formatDateWithPattern(((PointValue) reward.getLinkedProducts().get(0)).getDate(), "MM/dd/yy", null)));

        String statusText = reward.getStatusText();
        // Blank status text becomes null because Picasso rejects an empty or whitespace-only path
        // but treats null as no image, which leaves the placeholder showing.
        Picasso.with(context).load(statusText == null || statusText.trim().length() == 0 ? null : statusText).placeholder(R.drawable.branded_image_coming_soon).error(R.drawable.branded_image_coming_soon).into(holder.image);

        view.setBackgroundResource(R.drawable.generic_rewards_row_background);

        // A fresh listener on each bind ties a recycled row to the reward it now shows.
        view.setOnClickListener(new ShoppingListPointsView$OnItemClickListener(this));

        return view;
    }

}
