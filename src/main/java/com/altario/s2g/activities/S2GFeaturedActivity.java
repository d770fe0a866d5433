/*
 * Home screen for this section. On first creation it commits the ad carousel and quick menu
 * fragments. On recreation it reuses the restored quick menu fragment from its container. Back
 * shows the navigation alert instead of leaving. An intent with menuVisible set toggles the
 * drawer, and on resume a timer closes it 2000 ms later when showSplashIfNeeded returns true.
 */
package com.altario.s2g.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.s2g.fragments.S2GAdCarouselFragment;
import com.altario.s2g.fragments.S2GQuickMenuFragment;
import com.altario.util.FragmentUtil;

import java.util.Timer;
import java.util.TimerTask;

public class S2GFeaturedActivity extends S2GSlideMainActivity {

	private S2GQuickMenuFragment quickMenuFragment;
	
	@Override
	protected int setupAdView() {
		return R.layout.common_featured;
	}

	/**
	 * This screen registers no receivers of its own, so the hook is empty.
	 */
	@Override
	protected void onSuccess() {
	}
	
    @Override
    public void onBackPressed() {
    	showP2GNavigationAlert();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        adPlacement = 7;
        
		if (savedInstanceState != null) {
			// After recreation the fragment manager already holds the quick menu, looked up by its
			// container id. A new one is made only if none is found.
			quickMenuFragment = (S2GQuickMenuFragment) getSupportFragmentManager().findFragmentById(R.id.quick_menu_container);
		}
		if (quickMenuFragment == null) {
			quickMenuFragment = new S2GQuickMenuFragment();
		}
        
        // Both fragments are added only on first creation. After recreation the restored ones stay.
        if (savedInstanceState == null) {
            FragmentUtil.commitFragment(getSupportFragmentManager(), S2GAdCarouselFragment.loadAds(), 
        			R.id.home_screen_pager_layout, null, false, false);
            
            FragmentUtil.commitFragment(getSupportFragmentManager(), quickMenuFragment, 
        			R.id.quick_menu_container, null, false, false);
        }
        
        // hide the title bar
        ((RelativeLayout)findViewById(R.id.title_bar)).setVisibility(View.GONE);
        
        if (getIntent().hasExtra("menuVisible")
        		&& getIntent().getBooleanExtra("menuVisible", false)) {
        	// The drawer is toggled once during creation when the launching intent sets
        	// menuVisible to true.
        	toggleDrawer();
        }
    }
    
    @Override
    public void onResume(){
        super.onResume();
        
        // The drawer is closed 2000 ms later, on the UI thread as views require, and only if
        // showSplashIfNeeded reported it open.
        if (showSplashIfNeeded()) {
            timer = new Timer();
        	timer.schedule(new TimerTask()   {
        	    public void run() {
        	    	runOnUiThread(new Runnable() {
        	    	    public void run() {
        	    	        closeDrawer();
        	    	    }
        	    	});
        	    }
        	}, 2000);
        }
    }
}
