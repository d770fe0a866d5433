package com.altario.p2g.fragments;

import android.content.DialogInterface;

import com.altario.util.ActivityUtil;

/**
 * OK handler of the call confirmation; it dials the store phone exactly as stored.
 */
class DirectionsFragment$3 implements DialogInterface.OnClickListener {
    final DirectionsFragment fragment;

    DirectionsFragment$3(DirectionsFragment directionsfragment) {
        fragment = directionsfragment;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        ActivityUtil.dialPhoneNumber(fragment.getActivity(), fragment.store.getPhone());
    }
}
