/*
 * Orders views by their tags, each read as a decimal integer through its string form; a tag that
 * doesn't parse as an integer makes parseInt throw NumberFormatException.
 */
package com.altario.util.collections;

import android.view.View;

import java.util.Comparator;

public class ViewComparator implements Comparator {

    public ViewComparator() {
        ;
    }


    public int compareTags(View view1, View view2) {
        int tag1;
        int tag2;

        tag1 = Integer.parseInt(view1.getTag().toString());
        tag2 = Integer.parseInt(view2.getTag().toString());

        return tag1<tag2 ? -1 : 1;
    }


    @Override
    public int compare(Object obj1, Object obj2) {
        return compareTags((View)obj1, (View)obj2);
    }

}
