/*
 * Shows suggestion strings in category-style rows with the disclosure icon hidden, and styles one
 * special entry as a centered link. The entry equal to the exact text "<u>Can't find it?</u>" is
 * parsed with Html.fromHtml, so it shows underlined, spans the full width and has no margins.
 * Every other non-blank entry shows as plain text, aligned left, with the
 * category_row_name_marginLeft left margin.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.util.DataUtils;

import java.util.List;

/**
 * Can be used for a single section list view of suggestions, where each row has a name and
 * the disclosure icon is hidden.
 */
public class SuggestionListAdapter extends ArrayAdapter {

    private int layoutId;
    private List items;
    private Context context;

    public SuggestionListAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.items = items;
        this.layoutId = layoutId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            // Inflate a new View for the row
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutId, parent, false);
            ImageView disclosureIcon = (ImageView)row.findViewById(R.id.category_row_disclosure);
            // Done only when the row is inflated; a reused row keeps the visibility it was given
            // then.
            disclosureIcon.setVisibility(View.INVISIBLE);
        }

        final String suggestion = (String)items.get(position);
        if (!DataUtils.isBlank(suggestion)) {
            TextView suggestionText = (TextView)row.findViewById(R.id.category_row_category_name);
            if (suggestion.equals("<u>Can't find it?</u>")) {
                suggestionText.setText(Html.fromHtml(suggestion));
                // Gravity and margins are set in both branches because a reused row may have shown
                // the other kind of entry.
                suggestionText.setGravity(Gravity.CENTER_HORIZONTAL |
                        Gravity.CENTER_VERTICAL);
                suggestionText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The cast requires the text view to sit in a RelativeLayout in the row layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)suggestionText.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                suggestionText.setLayoutParams(params);

            } else {
                suggestionText.setText(suggestion);
                suggestionText.setGravity(Gravity.LEFT);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)suggestionText.getLayoutParams();
                params.setMargins(context.getResources().getDimensionPixelSize(
                        R.dimen.category_row_name_marginLeft), 0, 0, 0);
                suggestionText.setLayoutParams(params);
            }
        }
        return row;
    }
}
