/*
 * Runs a five-page introduction tour in a ViewPager. All five page layouts are inflated up front
 * into pageViews, and ViewListPagerAdapter attaches and detaches those same View objects as the
 * pager asks for them. A dots image follows the selected page. The second page's texts are filled
 * from resources, and the done button on the last page finishes the activity.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import core.AppConfig;
import core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class Activity_introduction_pager extends BaseActivity {

	private static final boolean debug = AppConfig.DEBUG;
	
	private ViewPager viewPager;
	
	List<View> pageViews;

	ImageView dotsIndicator;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_introduction_pager);
		
		
		LayoutInflater inflater = LayoutInflater.from(this);

		// Each page is inflated with no parent so the pager can attach it later through addView.
		// Pages 0 to 4 use introduction layouts 1, 2, 4, 5 and 6, in that order.
		View view1 = inflater.inflate(R.layout.activity_introduction_1, null);
		View view2 = inflater.inflate(R.layout.activity_introduction_2, null);
		View view3 = inflater.inflate(R.layout.activity_introduction_4, null);
		View view4 = inflater.inflate(R.layout.activity_introduction_5, null);
		View view5 = inflater.inflate(R.layout.activity_introduction_6, null);

		dotsIndicator = (ImageView) findViewById(R.id.radio);
		// Set by hand for page 0, because the page-change listener is attached only below and
		// never sees the initial selection.
		dotsIndicator.setBackgroundResource(R.drawable.img_tour_5dots_1);
		
		pageViews = new ArrayList<>();

		pageViews.add(view1);
		pageViews.add(view2);
		pageViews.add(view3);
		pageViews.add(view4);
		pageViews.add(view5);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
		viewPager.setCurrentItem(0);
		
		// fill in the texts of page 2
			
			View v = pageViews.get(1);
			TextView text1 = (TextView)v.findViewById(R.id.message1);		
			text1.setText(Html.fromHtml(getResources()
					.getString(R.string.login_introduction_2_message1)));			
			TextView text2 = (TextView)v.findViewById(R.id.message2);
			String appname = getResources().getString(R.string.app_name_login);
			text2.setText(String.format(
					getResources().getString(R.string.login_introduction_2_message2), appname));			
			TextView text3 = (TextView)v.findViewById(R.id.message_note);
			text3.setText(Html.fromHtml(getResources()
					.getString(R.string.login_introduction_2_note)));

		// Index 4 is the last page. Its done button closes the tour.
		ImageButton doneBtn = (ImageButton)pageViews.get(4).findViewById(R.id.btn_done);

		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		viewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Positions 0 to 4 map to the five dots drawables, and any other position leaves
				// the image as it is.
				switch (position)
				{
					case 0:
						dotsIndicator.setBackgroundResource(R.drawable.img_tour_5dots_1);
						break;
					case 1:
						dotsIndicator.setBackgroundResource(R.drawable.img_tour_5dots_2);
						break;
					case 2:
						dotsIndicator.setBackgroundResource(R.drawable.img_tour_5dots_3);
						break;
					case 3:
						dotsIndicator.setBackgroundResource(R.drawable.img_tour_5dots_4);
						break;
					case 4:
						dotsIndicator.setBackgroundResource(R.drawable.img_tour_5dots_5);
						break;
					default :
						break;

				}
					
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Creates no views. Each position returns the prebuilt View from the list, so destroyItem must
	 * detach it before instantiateItem adds it again, since a View that already has a parent
	 * cannot be added to another container.
	 */
	public class ViewListPagerAdapter extends PagerAdapter {
		
		private List<View> pages;
		
		public ViewListPagerAdapter(List<View> pageViews) {
			// Keeps a reference to the caller's list and makes no copy, so getCount follows that
			// list's size.
			this.pages = pageViews;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			
			container.removeView((View)view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// The View itself is returned as the page key, which is why isViewFromObject can
			// compare by identity.
			View v = pages.get(position);
			container.addView(v);
			return v;
		}
		
		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
	}
}
