/*
 * Shows Recipe objects as rows with a name and an image loaded by Picasso, using the layout whose
 * id is given to the constructor. Rows are recycled through a view holder kept in the view tag.
 */
package com.altario.p2g.gui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Recipe;
import com.altario.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecipeAdapter extends ArrayAdapter {

    /** The list of recipes to show */
    private List recipes;
    /** The id of the layout to use */
    private int layoutId;


    public RecipeAdapter(Context context, int layoutId, List recipes) {
        super(context, layoutId, recipes);
        this.layoutId = layoutId;
        this.recipes = recipes;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipeAdapter$ViewHolder holder = null;

        if (convertView == null) {
            holder = new RecipeAdapter$ViewHolder(this);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, parent, false);

            holder.name = (TextView) convertView.findViewById(R.id.recipesRow_name);
            holder.image = (ImageView) convertView.findViewById(R.id.recipesRow_image);

            convertView.setTag(holder);
        } else {
            holder = (RecipeAdapter$ViewHolder) convertView.getTag();
        }

        // Records which position this row was last bound to.
        holder.position = position;
        Recipe recipe = (Recipe) recipes.get(position);
        // Html.fromHtml turns markup and entities in the recipe name into styled text.
        holder.name.setText(Html.fromHtml(recipe.getName()));
        // Cancelling first stops an older load for this recycled ImageView from landing after the
        // new row is bound; setting the placeholder then clears the old picture.
        Picasso.with(getContext()).cancelRequest(holder.image);
        holder.image.setImageResource(R.drawable.generic_recipe_comming_soon);

        // With a blank URL no load starts and the row keeps the placeholder image.
        if (!DataUtils.isBlank(recipe.getUrl())) {
            Picasso.with(getContext()).load(recipe.getUrl())
                .placeholder(R.drawable.generic_recipe_comming_soon)
                .error(R.drawable.generic_recipe_comming_soon)
                .into(holder.image);
        }

        return convertView;
    }
}
