package com.altario.common.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.altario.AlbertsonsMarketCircular.R;

/**
 * Screen shown over the current task without the navigation drawer: a toolbar container on top
 * of a fragment container.
 */
public abstract class ModalActivity extends BaseActivity {
    protected ViewGroup toolbarContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_modal_layout);
        toolbarContainer = (ViewGroup) findViewById(R.id.toolbar_container);
    }
}
