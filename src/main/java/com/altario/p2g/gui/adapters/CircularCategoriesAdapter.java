/*
 * Shows circular categories as rows with a name and an image fetched by Picasso, and reuses rows
 * through a ViewHolder kept in each row's tag.
 */
package com.altario.p2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CircularCategoriesAdapter extends ArrayAdapter{

    private List categories;
    private int layoutResId;

    public CircularCategoriesAdapter(Context context, int layoutResId, List objects) {
        super(context, layoutResId, objects);
        categories = objects;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated and its views looked up only when no recycled row is offered;
        // otherwise the holder from the tag is reused.
        if(convertView  == null){
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);

            viewHolder.name = (TextView)convertView.findViewById(R.id.categoryRow_name);
            viewHolder.image = (ImageView)convertView.findViewById(R.id.categoryRow_image);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Category category = (Category) categories.get(position);
        viewHolder.position = position;
        viewHolder.name.setText(category.getName());

        // The image address is the configured base URL followed by the category id and a fixed
        // size suffix. For id 12, that is the base URL followed by "12_60x60.png".
        StringBuilder imageUrl = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CircularCategoryImagesURL"))
                .append(category.getId())
                .append("_60x60.png");

        // The image is requested on every bind, including rows whose category has not changed.
        Picasso.with(this.getContext()).load(imageUrl.toString()).
                into(viewHolder.image);

        return convertView;
    }

    private class ViewHolder{
        private TextView name;
        private ImageView image;
        private int position;
    }
}
