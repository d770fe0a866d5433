/*
 * Builds a paging carousel of banner ads and falls back to a full-width image when none arrive.
 * setup requests a configured number of ad views at once, and each view counts into loadedAdCount
 * when it loads or after its retries run out. onSuccess runs when that count reaches the total, or
 * when a 40-second timeout fires, but not before a 2-second minimum spinner time has passed. It
 * then sorts the loaded views by slot, hands them to the pager, adds dot indicators and starts a
 * five-second auto-advance. The hasLoadedAds flag makes ad callbacks that arrive after display do
 * nothing, and the lifecycle overrides stop and restart the auto-advance and release the ad views.
 */
package com.altario.common.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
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
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.p2g.activities.P2GSlideMainActivity;
import com.altario.p2g.gui.adapters.HomeScreenViewPagerAdapter;
import com.altario.util.AdParams;
import com.altario.util.AdViewHelper;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses call setup with their pager and fallback image once the layout holding the pager,
 * spinner, fallback image and indicator row is in place.
 */
public abstract class BaseAdCarouselActivity extends P2GSlideMainActivity {

    /**
     * Loaded ad views, held in the order they finished loading until onSuccess sorts them by their
     * slot tag.
     */
    List ads;
    ViewPager viewPager;
    AdViewHelper adViewHelper;
    Timer carouselTimer;
    /**
     * Index of the page on screen, kept in step by both swipes and the auto-advance.
     */
    int currentPage = 0;
    /**
     * Set once the carousel or fallback has been shown; later load or failure callbacks check it
     * and return without acting.
     */
    boolean hasLoadedAds;
    /**
     * Number of ad slots requested, read from the "CarouselAdsCount" setting.
     */
    int adsCount;
    private int noAdsImageResId;
    /**
     * Counts slots that are finished, whether an ad loaded or the slot gave up after retries;
     * reaching adsCount triggers onSuccess.
     */
    int loadedAdCount;
    private Timer loadTimeoutTimer;
    /**
     * Milliseconds left of the 2-second minimum spinner time; onSuccess waits while it is above
     * zero.
     */
    long countdownRemaining;
    private LinearLayout indicatorLayout;
    private ImageView selectedIndicator;

    /**
     * Moves the highlight to dot number count by resetting the old dot and picking the row's child
     * at that index. An index past the last child gives null, so no dot is highlighted.
     * indicatorLayout must already be assigned.
     */
    private void onCountLoaded(int count) {
        if (selectedIndicator != null) {
            selectedIndicator.setImageResource(R.drawable.indicator_shape);
        }

        selectedIndicator = (ImageView) indicatorLayout.getChildAt(count);

        if (selectedIndicator != null) {
            selectedIndicator.setImageResource(R.drawable.indicator_shape_selected);
        }
    }

    private void setProgressVisible(boolean visible, boolean animate) {

        View progressBar = findViewById(R.id.ad_view_progress);

        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (animate) {
            // Fades out over 200 ms, then INVISIBLE keeps the spinner's layout space, while the
            // non-animated branch uses GONE and frees it.
            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
            fadeOutAnimation.setStartOffset(0);
            fadeOutAnimation.setDuration(200);
            progressBar.setAnimation(fadeOutAnimation);

            progressBar.setVisibility(View.INVISIBLE);

        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * With true, hides the pager, shows the spinner and shows the fallback image scaled to the
     * screen width. For example, a 540 px wide bitmap on a 1080 px screen gets scalar 2.0. With
     * false, it reverses all three.
     */
    private void toggleSearchBar(boolean showNoAdsImage) {
        int width = DisplayUtils.getScreenWidth(this);
        ImageView noAdsImage = (ImageView) findViewById(R.id.no_ads_image);
        if (showNoAdsImage) {
            viewPager.setVisibility(View.GONE);
            setProgressVisible(true, false);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), noAdsImageResId);
            float scalar = (float) width / bm.getWidth();
            Bitmap rescaledBitmap = DisplayUtils.scaleBitmap(bm, scalar);
            noAdsImage.setImageBitmap(rescaledBitmap);
            noAdsImage.setVisibility(View.VISIBLE);

        } else {
            noAdsImage.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            setProgressVisible(false, false);

        }
    }

    /**
     * If the minimum spinner time has not run out, schedules itself again after countdownRemaining
     * ms and returns. Otherwise it shows the sorted ads or the fallback image.
     */
    private void onSuccess() {

        if (countdownRemaining > 0) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The one-shot timer is cancelled so its background thread ends. The retry is
                    // posted back to the UI thread because it touches views.
                    timer.cancel();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess();
                        }
                    });
                }
            }, countdownRemaining);
        } else {
            // Stops the 40-second timeout so it does not trigger a second display after this one.
            DataUtils.cancelTimer(loadTimeoutTimer);
            Log.d("Ads", String.format("%d ads successfully loaded", ads == null ? 0 : ads.size()));

            if (ads != null && !ads.isEmpty()) {
                // sort by tag so the order is correct
                Collections.sort(ads, new Comparator<PublisherAdView>() {
                    @Override
                    public int compare(PublisherAdView ad1, PublisherAdView ad2) {
                        return ((int) ad1.getTag()) < ((int) ad2.getTag()) ? -1 : 1;
                    }
                });
                HomeScreenViewPagerAdapter adapter = new HomeScreenViewPagerAdapter(getSupportFragmentManager(), ads);

                viewPager.setAdapter(adapter);
                // Keeps every page alive so swiping does not recreate ads; with 3 slots the limit
                // is 2.
                viewPager.setOffscreenPageLimit(adsCount - 1);
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int pageNumber) {
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        currentPage = position;
                        onCountLoaded(position);
                    }
                });

                // Any touch cancels the auto-advance, which then stays off until onResume restarts
                // it. Returning false lets the pager still handle the swipe.
                viewPager.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Disallow the parent from intercepting touch events.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                // Keeps a parent scrolling view from taking over the horizontal
                                // drag.
                                DataUtils.cancelTimer(carouselTimer);
                                break;

                            case MotionEvent.ACTION_UP:
                                DataUtils.cancelTimer(carouselTimer);
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;

                            case MotionEvent.ACTION_MOVE:
                                DataUtils.cancelTimer(carouselTimer);
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                        }
                        return false;
                    }
                });

                LayoutInflater inflater = getLayoutInflater();
                Log.d("Ads", String.format("Displaying %d ads.", ads.size()));

                // A single ad needs neither dots nor auto-advance, so both are set up only for two
                // or more.
                if (ads.size() > 1) {
                    // build out indicators
                    indicatorLayout = (LinearLayout) findViewById(R.id.ad_page_indicator_layout);
                    View indicatorRowLayout;
                    for (int j = 0; j < ads.size(); j++) {
                        indicatorRowLayout = inflater.inflate(R.layout.common_pager_indicator, indicatorLayout, false);
                        indicatorLayout.addView(indicatorRowLayout);
                    }
                    // The first page is shown at start, so its dot is lit to match.
                    onCountLoaded(0);
                    startAutoScroll();
                }

                toggleSearchBar(false);
                setProgressVisible(false, false);

            } else {
                // No ad loaded, so the fallback image stays up and the spinner fades out.
                toggleSearchBar(true);
                setProgressVisible(false, true);
            }
            hasLoadedAds = true;

        }
    }

    /**
     * Replaces any running auto-advance timer. Every 5 s after a first 5 s delay, the timer thread
     * posts a step to the Handler created here, so the page change runs on that Handler's thread.
     * With 3 ads, pages go 0→1→2, then jump back to 0 without animation.
     */
    private void startAutoScroll() {

        DataUtils.cancelTimer(carouselTimer);
        if (ads != null && ads.size() > 1) {

            final Handler handler = new Handler();
            final Runnable update = new Runnable() {
                public void run() {

                    currentPage++;
                    if (currentPage == ads.size()) {
                        currentPage = 0;
                        viewPager.setCurrentItem(currentPage, false);

                    } else {
                        viewPager.setCurrentItem(currentPage, true);
                    }
                }
            };

            carouselTimer = new Timer(); // This will create a new Thread
            carouselTimer.schedule(new TimerTask() { // task to be scheduled
                @Override
                public void run() {

                    handler.post(update);

                }
            }, 5000, 5000);

        }

    }

    /**
     * Integer.parseInt throws if the "CarouselAdsCount" setting is missing or not numeric.
     */
    public void setup(ViewPager viewPager, int noAdsImageResId) {
        adsCount = Integer.parseInt(ConfigurationManager.getInstance().getAppSetting("CarouselAdsCount"));
        this.noAdsImageResId = noAdsImageResId;
        this.viewPager = viewPager;

        this.ads = new LinkedList();
        this.adViewHelper = new AdViewHelper();

        // With zero slots, countdownRemaining is still 0 and the list is empty, so onSuccess shows
        // the fallback image at once.
        if (adsCount == 0) {
            onSuccess();
        } else {

            // Retry counts per slot, keyed by the view's 0-based tag.
            final SparseIntArray retryCounts = new SparseIntArray(adsCount);

            toggleSearchBar(true);

            // Ticks every 100 ms over 2 s, recording the time left. This sets the shortest time
            // the spinner shows even if every ad loads instantly.
            CountDownTimer prograsCountDownTimer = new CountDownTimer(2000, 100) {

                @Override
                public void onTick(long millisUntilFinished) {
                    countdownRemaining = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    countdownRemaining = 0;
                }
            };

            prograsCountDownTimer.start();

            // Loop index i is the 1-based position sent with the ad request, and the tag stores i
            // - 1.
            for (int i = 1; i <= adsCount; i++) {

                AdSize adSize = new AdSize(this

                        .getResources()
                        .getInteger(
                                R.integer.google_ads_width_carousel),
                        this.getResources()
                                .getInteger(
                                        R.integer.google_ads_height_carousel));

                final PublisherAdView view = new PublisherAdView(this);
                view.setAdSizes(adSize);
                view.setTag(i - 1);
                String unit = ConfigurationManager.getInstance().getAppSetting("CarouselP2GAdUnitID");

                view.setAdUnitId(unit);
                view.setAppEventListener(this);
                final int position = i;
                view.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                        if (!hasLoadedAds) {
                            ads.add(view);
                            loadedAdCount++;
                            if (loadedAdCount == adsCount) {
                                onSuccess();
                            }
                        }

                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        if (!hasLoadedAds) {
                            int primIntTag = (int) view.getTag();

                            int currentRetries = retryCounts.get(primIntTag);

                            // A slot is retried after each of its first two failures, so it gets
                            // three attempts at most, then it counts as finished without an ad.
                            if (currentRetries >= 2) {
                                // no ad, skip
                                loadedAdCount++;

                                if (loadedAdCount == adsCount) {
                                    onSuccess();
                                }

                            } else {
                                // update retry count, retry ad.
                                retryCounts.put(primIntTag, currentRetries + 1);

                                Log.d("Ads",
                                        String.format(
                                                "Failed to load ad %d, retrying %d more times",
                                                position,
                                                2 - currentRetries + 1));
                                AdParams params = new AdParams.Builder().setPage(adPlacement)
                                        .setPosition(position).setAdType(1)
                                        .build();
                                adViewHelper.loadAd(BaseAdCarouselActivity.this,
                                        view, params);
                            }
                        }

                    }
                });
                final long triesStart = 0;
                // Seeds the slot's retry count at zero before its first request.
                retryCounts.append((Integer) view.getTag(), (int) triesStart);
                AdParams params = new AdParams.Builder().setPage(adPlacement).setPosition(i).setAdType(1).build();
                adViewHelper.loadAd(BaseAdCarouselActivity.this,
                        view, params);

            }
            // After 40 s, shows whatever has loaded even if some slots never answered.
            loadTimeoutTimer = new Timer();
            loadTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("Ads", "Ads timed out, continuing.");
                            onSuccess();
                        }
                    });
                }
            }, 40 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    protected int setupAdView() {
        return 0;
    }

    /**
     * Stops the load timeout, then pauses, destroys and unhooks each loaded ad view before
     * emptying the list.
     */
    @Override
    public void onDestroy() {
        DataUtils.cancelTimer(loadTimeoutTimer);
        //clean up existing ads
        if (ads != null) {
            for (Object adData : ads) {
                PublisherAdView pv = (PublisherAdView) adData;
                pv.pause();
                pv.destroy();
                pv.setAdListener(null);

            }
            ads.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the auto-advance while the activity is not visible.
        DataUtils.cancelTimer(carouselTimer);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // carouselTimer is only non-null once auto-advance has been started, so a resume before
        // the ads are shown starts nothing.
        if (carouselTimer != null)
            startAutoScroll();
    }

}
