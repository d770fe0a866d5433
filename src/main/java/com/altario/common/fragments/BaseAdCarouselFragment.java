/*
 * Shows a swipeable carousel of publisher ads with page indicators and five-second auto-rotation,
 * and falls back to a scaled placeholder image when no ad loads. setup creates the configured
 * number of ad views and requests each one. Their listeners count finished ads in completedAdCount
 * and call loadAds when all are done, while a 40-second timer calls loadAds regardless. loadAds
 * waits until at least two seconds have passed since setup, then sorts the loaded views back into
 * request order and hands them to the pager. rootView must be set before setup, because both the
 * setup and loadAds paths look up views through it.
 */
package com.altario.common.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.p2g.gui.adapters.HomeScreenViewPagerAdapter;
import com.altario.util.AdParams;
import com.altario.util.AdViewHelper;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAdCarouselFragment extends Fragment implements AppEventListener {
	/**
	 * currentPage is shared by the page-change listener and auto-rotation; adFormat stays 0 unless
	 * a subclass assigns it before setup.
	 */
	int adCount, currentPage, adFormat;
	private int noAdsImageResId;
	protected LayoutInflater layoutInflater;
	LinkedList<PublisherAdView> ads;
	AdViewHelper adViewHelper;
	protected View rootView;
	ViewPager viewPager;
	private ImageView selectedIndicator;
	private LinearLayout indicatorLayout;
	private Timer loadTimeoutTimer;
	/**
	 * Set once the carousel is built; ad callbacks check it, so late loads or failures change
	 * nothing.
	 */
	boolean adsLoaded;
	Timer rotationTimer;
	/**
	 * Time left in the two-second minimum wait started in setup; loadAds defers while it is above
	 * zero.
	 */
	long countdownMillis;
	/**
	 * Counts ads that either loaded or used up their retries; reaching adCount triggers loadAds.
	 */
	int completedAdCount;
	
	public BaseAdCarouselFragment()
	{
		currentPage = 0;
	}

	/**
	 * Either reschedules itself for the remaining countdown, returning to the UI thread and
	 * skipping if the fragment has detached, or builds the carousel from whatever ads have loaded.
	 */
	private void loadAds() {
		if (countdownMillis > 0) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					timer.cancel();
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								loadAds();
							}
						});
					}
				}
			}, countdownMillis);
		}
		else {
			DataUtils.cancelTimer(loadTimeoutTimer);
			Log.d("Ads", String.format("%d ads successfully loaded", ads == null ? 0 : ads.size()));
			if (ads != null && !ads.isEmpty()) {
				// Ads are appended in load order, not request order. Sorting by the 0-based tag
				// restores request order: loads finishing 2, 0, 1 end up as 0, 1, 2.
				Collections.sort(ads, new Comparator(){
					public int compare(final Object uno, final Object dos) {
						return compareByTag(((PublisherAdView) uno), ((PublisherAdView) dos));
					}
					public int compareByTag(PublisherAdView viewUno, PublisherAdView viewDos) {
						return (Integer) viewUno.getTag() < (Integer) viewDos.getTag() ? -1 : 1;
					}
				});
				HomeScreenViewPagerAdapter adapter = new HomeScreenViewPagerAdapter(getActivity().getSupportFragmentManager(), ads);
				viewPager.setAdapter(adapter);
				// Keeps every page alive: with 3 ads the limit is 2, so no ad page is torn down
				// while swiping.
				viewPager.setOffscreenPageLimit(adCount-1);
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int i) {
						currentPage = i;
						updateIndicator(i);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {}
					@Override
					public void onPageScrollStateChanged(int arg0) {}
				});
				// While a finger is down, the parent may not intercept, so horizontal swipes reach
				// the pager; returning false leaves the pager's own handling intact.
				viewPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							view.getParent().requestDisallowInterceptTouchEvent(true);
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
							view.getParent().requestDisallowInterceptTouchEvent(false);
							break;
						}
						return false;
					}
				});

				final LayoutInflater inflater = getActivity().getLayoutInflater();

				Log.d("Ads", String.format("Displaying %d ads.", ads.size()));
				// A single ad gets neither indicators nor rotation, and indicatorLayout stays
				// unset.
				if (ads.size() > 1) {
					indicatorLayout = (LinearLayout) rootView.findViewById(R.id.ad_page_indicator_layout);

					for (int i = 0; i < ads.size(); i++) {
						indicatorLayout.addView(inflater.inflate(R.layout.common_pager_indicator, indicatorLayout, false));
					}
					updateIndicator(0);
					startAutoScroll();
				}
				setNoAdsVisible(false);
				setProgressVisible(false, false);
			} else {
				// No ad survived, so the placeholder is shown and the spinner fades out.
				setNoAdsVisible(true);
				setProgressVisible(false, true);
			}
			adsLoaded = true;
		}
	}

	/**
	 * Switches between pager and placeholder; showing the placeholder also shows the progress
	 * view, which loadAds hides later.
	 */
	private void setNoAdsVisible(boolean visible) {
		ImageView noAdsImageView = (ImageView) rootView.findViewById(R.id.no_ads_image);
		if (visible) {
			viewPager.setVisibility(View.GONE);
			setProgressVisible(true, false);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), noAdsImageResId);
			// Scales the placeholder to the screen width: a 540-pixel image on a 1080-pixel-wide
			// screen is scaled by 2.0.
			noAdsImageView.setImageBitmap(DisplayUtils.scaleBitmap(bitmap, (float) DisplayUtils.getScreenWidth(getActivity()) / bitmap.getWidth()));
			noAdsImageView.setVisibility(View.VISIBLE);
		} else {
			noAdsImageView.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			setProgressVisible(false, false);
		}
	}	

	/**
	 * A hidden spinner either fades out over 200 ms and stays INVISIBLE, keeping its space, or
	 * turns GONE at once.
	 */
	private void setProgressVisible(boolean visible, boolean animateHide) {
		View progressView = rootView.findViewById(R.id.ad_view_progress);
		if (visible) {
			progressView.setVisibility(View.VISIBLE);
		} else if (animateHide) {
			Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setInterpolator(new AccelerateInterpolator());
			fadeAnimation.setStartOffset(0);
			fadeAnimation.setDuration(200);
			progressView.setAnimation(fadeAnimation);
			progressView.setVisibility(View.INVISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels any earlier rotation timer first, so repeated calls from onResume do not stack
	 * timers.
	 */
	private void startAutoScroll() {
		DataUtils.cancelTimer(rotationTimer);
		if (ads != null && ads.size() > 1) {
			// The Handler binds to the calling UI thread; the Timer fires on its own thread and
			// posts rotateAction here, so the pager is changed only on the UI thread.
			final Handler handler = new Handler();
			final Runnable rotateAction = new Runnable() {
				public void run() {
					currentPage++;
					// Wraps from the last page to the first without animation: with 3 ads the
					// pages go 0, 1, 2, 0.
					if (currentPage == ads.size()) {
						currentPage = 0;
						viewPager.setCurrentItem(currentPage, false);
					} else {
						viewPager.setCurrentItem(currentPage, true);
					}
				}
			};
			rotationTimer = new Timer();

			int waitTime = 5000;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					handler.post(rotateAction);
				}
			};
			// The first rotation comes after 5 s, then one every 5 s.
			rotationTimer.schedule(task, waitTime, waitTime);
		}
	}

	/**
	 * Restores the previous dot before highlighting the new one; getChildAt returns null for an
	 * index out of range, leaving nothing highlighted.
	 */
	private void updateIndicator(int selected) {
		if (selectedIndicator != null) {
			selectedIndicator.setImageResource(R.drawable.indicator_shape);
		}
		selectedIndicator = (ImageView) indicatorLayout.getChildAt(selected);
		if (selectedIndicator != null) {
			selectedIndicator.setImageResource(R.drawable.indicator_shape_selected);
		}
	}

	@Override
	public void onDestroyView() {
		// Stops the load timeout, then pauses, destroys and detaches the listener of each ad view
		// before emptying the list.
		DataUtils.cancelTimer(loadTimeoutTimer);
		if (ads != null) {
			for (PublisherAdView ad : ads) {
				ad.pause();
				ad.destroy();
				ad.setAdListener(null);
			}
			ads.clear();
		}
		super.onDestroyView();
	}

	public void setup(final ViewPager pager, final int noAdsImageResId){
		// Throws NumberFormatException if the CarouselAdsCount setting is not an integer; 0 skips
		// loading and goes straight to the placeholder.
		this.adCount = Integer.parseInt(ConfigurationManager.getInstance().getAppSetting("CarouselAdsCount"));
		this.noAdsImageResId = noAdsImageResId;
		this.viewPager = pager;
		this.ads = new LinkedList();
		this.adViewHelper = new AdViewHelper();

		if (this.adCount == 0)
			loadAds();
		else
		{
			// Retry counts, keyed by each view's 0-based tag.
			final SparseIntArray mAdLoadTrials = new SparseIntArray(adCount);
			setNoAdsVisible(true);

			// Two-second minimum delay: each tick records the time left, which loadAds waits out
			// before building the carousel.
			new CountDownTimer(2000, 100) {
				@Override
				public void onTick(long millisUntilFinished) {
					countdownMillis = millisUntilFinished;
				}

				@Override
				public void onFinish() {
					countdownMillis = 0;
				}
			}.start();
			final BaseAdCarouselFragment parent = this;

			for (int adIndex = 1; adIndex <= adCount; adIndex++) {
				final int position = adIndex;
				final AdSize size = new AdSize(getResources().getInteger(R.integer.google_ads_width_carousel), getResources().getInteger(R.integer.google_ads_height_carousel));
				final PublisherAdView view = new PublisherAdView(getActivity());
				view.setAdSizes(size);
				// The 0-based tag drives sorting and retry bookkeeping, while ad requests use the
				// 1-based position.
				view.setTag((adIndex-1));

				view.setAdUnitId(ConfigurationManager.getInstance().getAppSetting("CarouselP2GAdUnitID"));
				view.setAppEventListener(parent);
				view.setAdListener(new AdListener(){
					@Override

					public void onAdLoaded() {
						if (!adsLoaded) {
							ads.add(view);
							completedAdCount++;
							if (completedAdCount == adCount)
								loadAds();
						}
					}

					@Override
					public void onAdFailedToLoad(final int errorCode) {
						if (!adsLoaded) {
							final int tagIndex = (Integer)view.getTag();
							final int trials = mAdLoadTrials.get(tagIndex);
							if (trials >= 2) 
							{
								completedAdCount++;
								if (completedAdCount == adCount)
									loadAds();
								return;
							}
							mAdLoadTrials.put(tagIndex, trials + 1);
							Log.d("Ads", String.format("Failed to load ad %d, retrying %d more times", position, 2 - trials + 1));
							final AdParams params = new AdParams.Builder().format(adFormat).position(position).count(1).build();
							adViewHelper.loadAd(getActivity(), view, params);
						}
					}
				});
				mAdLoadTrials.append((Integer) view.getTag(), 0);
				final AdParams params = new AdParams.Builder().format(adFormat).position(adIndex).count(1).build();
				adViewHelper.loadAd(getActivity(), view, params);
			}

			// Fallback: after 40 s the carousel is built from whatever has loaded, even if some
			// requests never answered.
			this.loadTimeoutTimer = new Timer();
			this.loadTimeoutTimer.schedule(new TimerTask() {
				public void run() {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Log.i("Ads", "Ads timed out, continuing.");
								loadAds();
							}
						});
					}
				}
			}, 40000);
		}
	}

	@Override
	public void onAppEvent(String name, String info) {
		// Leave unimplemented by default, override as needed
	}

	@Override
	public void onResume() {
		super.onResume();
		// rotationTimer is non-null only once auto-scroll has started, which needs more than one
		// ad, so resuming restarts rotation only then.
		if (rotationTimer != null) {
			startAutoScroll();
		}
	}

	@Override
	public void onPause() {
		// Stops rotation while paused; onResume restarts it.
		DataUtils.cancelTimer(rotationTimer);
		super.onPause();
	}
}
