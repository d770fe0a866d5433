/*
 * Shows MyMixxSummaryItem objects as grid cells with an image, label, value and progress bar,
 * reusing cells through a view holder kept in the view's tag. A cell whose item has no image
 * resource is drawn as a loading placeholder, and each cell view takes its item's id.
 */
package com.altario.p2g.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.MyMixxSummaryItem;

import java.util.List;

public class MyMixxGridAdapter extends BaseAdapter {

	/** An layout inflater. */
	private LayoutInflater inflater;
	/**
	 * Used as passed in, not copied; the count and cells follow its contents.
	 */
	private List items;


	public MyMixxGridAdapter(Context context,List list) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items=list;
	}


	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public Object getItem(int position) {
		return items.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so item ids can't tell cells apart; the item's own id goes on
		// the cell view instead.
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyMixxGridAdapter$ViewHolder holder = null;

		if (convertView == null) {
			holder = new MyMixxGridAdapter$ViewHolder();
			convertView = inflater.inflate(R.layout.p2g_grid_view_custom_row, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
			holder.label = (TextView) convertView.findViewById(R.id.grid_item_label);
			holder.value = (TextView) convertView.findViewById(R.id.grid_item_value);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.grid_item_progressBar);
			holder.container = (LinearLayout) convertView.findViewById(R.id.grid_item_container);
			
			convertView.setTag(holder);
			
		} else {
			holder = (MyMixxGridAdapter$ViewHolder) convertView.getTag();
		}

		// Items with image resource id 0 are not filled in; their cell is reset to the
		// coming-soon image and shows the progress bar.
		if(((MyMixxSummaryItem) items.get(position)).getImageResId()!=0){
			holder.image.setImageResource(((MyMixxSummaryItem) items.get(position)).getImageResId());
			holder.label.setText(((MyMixxSummaryItem) items.get(position)).getLabel());
			
			// Hide the value when the summary reports an error
			if("Error code".equals(((MyMixxSummaryItem) items.get(position)).getSummary())){
				holder.value.setVisibility(View.GONE);
			}else{
				holder.value.setVisibility(View.VISIBLE);
				holder.value.setText(String.valueOf(((MyMixxSummaryItem) items.get(position)).getSummary()));
			}
			
			// Both branches set the progress bar visibility, since a recycled cell may have shown
			// it for a placeholder item.
			holder.progressBar.setVisibility(View.GONE);
		}else{
			holder.image.setImageResource(R.drawable.branded_image_coming_soon);
			holder.label.setText("");
			holder.value.setText("");
			holder.progressBar.setVisibility(View.VISIBLE);
		}
		// The view id is the item's id, e.g. an item with id 3 yields a cell whose getId() returns
		// 3.
		convertView.setId(((MyMixxSummaryItem) items.get(position)).getId());	
		return convertView;
	}


}
