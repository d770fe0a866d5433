/*
 * Builds and commits one fragment transaction. The transaction either replaces whatever is in
 * container id, using the open transition, or adds the fragment on top of it, and can record the
 * change on the back stack under tag.
 */
package com.altario.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class FragmentUtil {

    public static void commitFragment(final FragmentManager fm, final Fragment fragment,
                                      final int id, final String tag,
                                      final boolean replaceExisting, final boolean addToBackStack) {

        FragmentTransaction transaction = fm.beginTransaction();
        if (replaceExisting) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(id, fragment, tag);
        } else {
            transaction.add(id, fragment, tag);
        }

        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit runs the transaction asynchronously and throws if the activity's state has
        // already been saved.
        transaction.commit();
    }
}
