/*
 * Fragment base class that copies its stored title into the host activity's support action bar
 * once its view is created.
 */
package com.altario.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class BaseFragment extends Fragment {
    private String title;

    /**
     * Does nothing when the fragment is detached, the host is not an AppCompatActivity, or the
     * host has no action bar.
     */
    private void updateActionBarTitle() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof AppCompatActivity)) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(getTitle());
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateActionBarTitle();
    }

    /**
     * Only stores the title, which reaches the action bar at the next onViewCreated.
     */
    public void setTitle2(String title) {
        this.title = title;
    }
}
