/*
 * Headless fragment that survives activity recreation and holds arbitrary objects by string key.
 * Callers find it by fragment tag, or create it with getOrCreateRetainedFragment, then use
 * putObject and getObject to carry state across configuration changes.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

public class RetainedFragment extends Fragment {

	private Map objects = new HashMap();

	public static boolean hasRetainedFragment(FragmentManager fm, String tag) {
		Fragment fragment = fm.findFragmentByTag(tag);
		return (fragment != null && fragment instanceof RetainedFragment);
	}

	public static RetainedFragment findRetainedFragment(FragmentManager fm, String tag) {
		return hasRetainedFragment(fm, tag) ? (RetainedFragment) fm.findFragmentByTag(tag) : null;
	}

	public static RetainedFragment getOrCreateRetainedFragment(FragmentManager fm, String tag) {

		RetainedFragment fragment;
		if (hasRetainedFragment(fm, tag)) {
			fragment = findRetainedFragment(fm, tag);
		} else {
			FragmentTransaction ft = fm.beginTransaction();
			fragment = new RetainedFragment();
			// It is added without a container, so it has no view. commit only schedules the
			// transaction rather than running it at once.
			ft.add(fragment, tag).commit();
		}

		return fragment;
	}

	public Object getObject(String tag) {
		return objects.get(tag);
	}

	public void putObject(String tag, Object object) {
		this.objects.put(tag, object);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, the objects map survives the activity being destroyed
		// and recreated.
		setRetainInstance(true);
	}

}
