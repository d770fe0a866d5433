/*
 * Abstract host for a paged product detail screen. onCreateView inflates p2g_product_details into
 * the parent's stub and wires the pager, the slide counter and the two arrow buttons. A subclass
 * then calls setupPager, which builds a ScreenSlidePagerAdapter that calls back into getPageCount
 * and createPageFragment. Page selection and arrow clicks keep the counter current.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.gui.delegates.ProductDetailsDelegate;

public abstract class ProductDetailsBaseFragment extends AdvertisedFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, ProductDetailsDelegate {
	protected abstract int getPageCount();
	private ViewPager pager;

	private TextView slideCountView;
	protected PagerAdapter pagerAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void updateSlideCount(){
		// The counter is formatted from the 1-based current page and the adapter's count, so the
		// first of 4 pages passes 1 and 4. It needs both pager and pagerAdapter to be set, so it
		// only works after setupPager.
		slideCountView.setText(String.format(getString(R.string.mcNavigation_productListingProgress_text, pager.getCurrentItem() + 1 , pagerAdapter.getCount())));
	}
	
	protected abstract Fragment createPageFragment(int position);
	
	/**
	 * notifyDataSetChanged comes first so the adapter rebuilds its pages. The activity is then
	 * closed if the shopping list, rather than this pager's page count, is empty.
	 */
	protected void finishIfListEmpty(){
		pagerAdapter.notifyDataSetChanged();
		if(ShoppingListManager.getInstance().getItems().isEmpty()){
			getActivity().finish();
		}
	}
	
	/**
	 * Packs a page's product, its source screen and its category id. createPageFragment
	 * implementations attach these to the fragment they create.
	 */
	protected Bundle createArguments(ProductItem product, ProductDetailsEnum fromAisle, long categoryId){
		Bundle bundle = new Bundle();
		bundle.putSerializable("product", product);
		bundle.putSerializable("fromScreen", fromAisle);
		bundle.putLong("categoryId", categoryId);
		return bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		// The stub must be inflated before the lookups below, or the pager, counter and buttons
		// would not be found.
		mainContainerStub.setLayoutResource(R.layout.p2g_product_details);
		mainContainerStub.inflate();
		pager = (ViewPager) mainView.findViewById(R.id.product_details_pager);

		slideCountView = (TextView)mainView.findViewById(R.id.product_slide_count);
		ImageButton imageButtonLeftSlide = (ImageButton)mainView.findViewById(R.id.product_left_slide);
		ImageButton imageButtonRightSlide= (ImageButton)mainView.findViewById(R.id.product_right_slide);
		imageButtonLeftSlide.setOnClickListener(this);
		imageButtonRightSlide.setOnClickListener(this);

		return mainView;
	}

	@Override
	public void onRefresh() {
		// Do Nothing
	}
	
	protected abstract void updateTitleBar(int position);
		
	/**
	 * The title bar is updated before the adapter is attached. The adapter uses the activity's
	 * support fragment manager, and the page listener is added after the starting page is set.
	 */
	protected void setupPager(int position){
		updateTitleBar(position);
		
		pagerAdapter = new ScreenSlidePagerAdapter(this, getActivity().getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(position);
		pager.setOnPageChangeListener(this);
		
		//Negative page margin taken from the resources, in dp.
		pager.setPageMargin(-(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.details_view_pager_margin), getResources().getDisplayMetrics()));
		updateSlideCount();
	}

	@Override
	public void onPageScrollStateChanged(int position) {		
		//NO_OP like this need for implementing an Interface
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//NO_OP like this need for implementing an Interface
	}

	@Override
	public void onPageSelected(int position) {
		updateSlideCount();
	}

	@Override
	public void onClick(View v) {
		// ViewPager clamps out-of-range targets, so pressing left on the first page or right on
		// the last keeps the current page. On a real page change, onPageSelected updates the
		// counter.
		if(v.getId() == R.id.product_left_slide){
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
		else if(v.getId() == R.id.product_right_slide){
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}		
	}

}
