/*
 * Circular landing screen opened from a notification, which after loading auto-selects one
 * category or one circular named in its arguments. Each factory stores one id; onCreate reads them
 * back with defaults of -1 and "". The overridden load hooks search the loaded lists and pass the
 * first match to callback. The store id comes from DataUtils.getProximityStoreId.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.Circular;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.util.DataUtils;

public class NotificationCircularLandingFragment extends CircularLandingFragment {

	private long categoryId;
	private String circularId;

	public static NotificationCircularLandingFragment newCategoryInstance(long categoryId) {
		NotificationCircularLandingFragment fragment = new NotificationCircularLandingFragment();
		Bundle args = new Bundle();
		args.putLong("categoryId", categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates the fragment with only a circularId argument; categoryId then defaults to -1 in
	 * onCreate.
	 */
	public static NotificationCircularLandingFragment showErrorDialog(String circularId) {
		NotificationCircularLandingFragment fragment = new NotificationCircularLandingFragment();
		Bundle args = new Bundle();
		args.putString("circularId", circularId);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	protected void loadCategories() {
		super.loadCategories();
		// -1 means no category was requested, and only the first category with a matching id is
		// selected. Without arguments the field stays 0, so a search for id 0 runs.
		if (categoryId != -1) {
			for (Category category : categories) {
				if (category.getId() == categoryId) {
					callback.onCategorySelected(category);
					break;
				}
			}
		}
	}

	@Override
	protected String getStoreId() {
		return DataUtils.getProximityStoreId();
	}

	@Override
	public void onCircularsLoaded() {
		super.onCircularsLoaded();

		// An empty circularId, which is the default, skips the search; otherwise the first
		// circular whose id is equal is opened for the proximity store.
		if (!TextUtils.isEmpty(circularId)) {
			for (Circular circular : SpecialsListManager.getInstance().getProductList()) {
				if (circular.getId().equals(circularId)) {
					callback.onCircularSelected(circular, getStoreId());
					break;
				}
			}

		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			// Read in onCreate, so both ids are set before any load callback uses them.
			categoryId = getArguments().getLong("categoryId", -1);
			circularId = getArguments().getString("circularId", "");
		}
	}
}
