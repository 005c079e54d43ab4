/*
 * Registers itself as a listener on both widgets and mirrors each selection onto the other, so
 * picking a tab moves the pager and paging moves the tab. addTab appends fragments in the same
 * order as tabs and pages. Index i is therefore tab i, page i and fragment i, and
 * getCurrentFragment depends on that.
 */
package com.tordenex.annotation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Keeps a TabHost in step with a ViewPager that holds one fragment per tab.
 */
public class TabPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private final Activity activity;
	private final TabHost tabHost;
	private final ViewPager pager;
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	public TabPagerAdapter(Activity activity, TabHost tabHost, ViewPager pager) {
		this.activity = activity;
		this.tabHost = tabHost;
		this.pager = pager;
		tabHost.setOnTabChangedListener(this);
		pager.addOnPageChangeListener(this);
	}

	/** Adds the tab at once, with a new fragment of that class holding a copy of the arguments. */
	public void addTab(TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
		Fragment fragment;
		try {
			// The class needs a public no-argument constructor; any failure becomes an
			// IllegalArgumentException naming the class.
			fragment = (Fragment) fragmentClass.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(fragmentClass.getName(), e);
		}
		fragment.setArguments(new Bundle(args));
		fragments.add(fragment);
		// The tab's own content is an empty view; what the user sees lives in the pager.
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(activity);
			}
		});
		tabHost.addTab(spec);
		View view = fragment.attach(activity, pager);
		pager.addView(view != null ? view : new View(activity));
		// This keeps the pager on the current tab after each addition.
		pager.setCurrentItem(tabHost.getCurrentTab());
	}

	public Fragment getCurrentFragment() {
		return fragments.get(pager.getCurrentItem());
	}

	public ArrayList<Fragment> getFragments() {
		return fragments;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The check stops the two listeners from calling each other back and forth endlessly.
		if (pager.getCurrentItem() != tabHost.getCurrentTab()) {
			pager.setCurrentItem(tabHost.getCurrentTab());
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (tabHost.getCurrentTab() != position) {
			tabHost.setCurrentTab(position);
		}
	}
}
