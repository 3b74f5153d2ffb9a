/*
 * Builds the home screen's three swipeable pages (latest, recommended, followed) inside the base
 * frame, with three tab labels and an underline that slides under them. initData must run first:
 * it inflates the pager, creates the pages and wires the listeners. Tab clicks and page changes
 * both go through switchText, so the tab styling and the visible page stay in step. While the user
 * swipes, onPageScrolled moves the underline. The pager and the page list are static so that
 * refreshData can reload the visible page without an instance.
 */
package it.cloud.dami.viewpage;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.base.BaseView;
import it.cloud.dami.base.HomeBaseView;
import it.cloud.dami.viewpage.homevp.Focus;
import it.cloud.dami.viewpage.homevp.Recommend;
import it.cloud.dami.viewpage.homevp.TheNews;

import java.util.ArrayList;
import java.util.List;

/**
 * 0:最新页面
 * 1:推荐页面
 * 2:关注页面
 */
public class HomeMain extends BaseView implements View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * The three tab labels in page order, filled in initData.
	 */
	List<TextView> tabList;
	/**
	 * The underline's left margin as laid out, read once in initData; onPageScrolled adds the
	 * swipe offset to this base rather than to the current margin.
	 */
	float lineStartMargin;
	 int screenWidth;
	 int screenHeight;
	/**
	 * Only stores the screen size; no views are built until initData runs.
	 */
	public HomeMain(Context mContext,int width,int height) {
		super(mContext);
		screenWidth = width;
		screenHeight = height;
		Log.e("homemain", screenWidth+"" );
		}

	 /**
	  * Static and shared with refreshData, and set only by initData, so refreshData before any
	  * initData finds them null.
	  */
	 public static ViewPager vp;
	static  List<HomeBaseView> homeList;
	@Override
	public void initData() {
		home_main_page1.setVisibility(View.VISIBLE);
		home_main_page2.setVisibility(View.VISIBLE);
		home_main_page3.setVisibility(View.VISIBLE);
		line.setVisibility(View.VISIBLE);
		home_main_page1.setText("最新");
		home_main_page2.setText("推荐");
		home_main_page3.setText("关注");

		// The inflated pager layout replaces whatever the frame held before.
		View rightView = View.inflate(mContext, R.layout.home_main, null);
		frame.removeAllViews();
		frame.addView(rightView);
		vp = (ViewPager) rightView.findViewById(R.id.home_vp);

		RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) line.getLayoutParams();
		//读取原有的偏移
		lineStartMargin = paras.leftMargin;
		 homeList = new ArrayList<HomeBaseView>();
		homeList.add(new TheNews(mContext,screenHeight,screenWidth));
		homeList.add(new Recommend(mContext,screenHeight,screenWidth));
		homeList.add(new Focus(mContext,screenHeight,screenWidth));
		adapter = new MyAdapter();
		vp.setAdapter(adapter);
		// Page 1 is the starting page, so its data is loaded up front; the adapter calls initData
		// again when it creates that page.
		homeList.get(1).initData();

		tabList = new ArrayList<TextView>();
		tabList.add(home_main_page1);
		tabList.add(home_main_page2);
		tabList.add(home_main_page3);

		home_main_page1.setOnClickListener(this);
		home_main_page2.setOnClickListener(this);
		home_main_page3.setOnClickListener(this);
		vp.setOnPageChangeListener(this);

		// The listener is registered before this call, so moving from page 0 to 1 fires
		// onPageSelected and styles the middle tab.
		vp.setCurrentItem(1);

	}
	@Override
	public void onClick(View v) {
		// The clicked view's id picks the tab; ids that are not one of the three tabs fall to the
		// default case and change nothing.
		switchText(v.getId());
	}
	/**
	 * Tab clicks and page swipes both route through here, so the tab styling follows the visible
	 * page. The chosen tab gets colour 0xff5B4141 at size 18, and the others get white
	 * at size 16.
	 */
	public void switchText(int textid){
		switch (textid) {
		case R.id.home_main_page1:
			home_main_page1.setTextColor(0xff5B4141);
			home_main_page2.setTextColor(Color.WHITE);
			home_main_page3.setTextColor(Color.WHITE);

			home_main_page1.setTextSize(18);
			home_main_page2.setTextSize(16);
			home_main_page3.setTextSize(16);
			// Changing the page fires onPageSelected, which calls switchText again; that second
			// call finds the page already current, so the pager does not fire again and the loop
			// stops.
			vp.setCurrentItem(0);
			break;
		case R.id.home_main_page2:
			home_main_page2.setTextColor(0xff5B4141);
			home_main_page1.setTextColor(Color.WHITE);
			home_main_page3.setTextColor(Color.WHITE);

			home_main_page1.setTextSize(16);
			home_main_page2.setTextSize(18);
			home_main_page3.setTextSize(16);
			vp.setCurrentItem(1);

			break;
		case R.id.home_main_page3:
			home_main_page3.setTextColor(0xff5B4141);
			home_main_page2.setTextColor(Color.WHITE);
			home_main_page1.setTextColor(Color.WHITE);


			home_main_page1.setTextSize(16);
			home_main_page2.setTextSize(16);
			home_main_page3.setTextSize(18);
			vp.setCurrentItem(2);
			break;

		default:
			break;
		}
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Each tab spans a third of the screen; with screenWidth 1080, position 0 and offset 0.5,
		// left is 360 × 0.5 = 180.
		float left = (screenWidth/3f)*(position+positionOffset);
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) line.getLayoutParams();
		// The sum is cut to an int pixel margin measured from the starting margin.
		para.leftMargin = (int) (lineStartMargin+left);
		line.setLayoutParams(para);
	}
	@Override
	public void onPageSelected(int position) {
		 // Maps a page index to its tab id, so a swipe styles tabs the same way a click does.
		 switch (position) {
		case 0:
			 switchText(R.id.home_main_page1);
			 break;
		case 1:
			switchText(R.id.home_main_page2);
			 break;
		case 2:
			switchText(R.id.home_main_page3);
			break;

		default:
			break;
		}
		 
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
/**
 * 刷新数据
 */
	public static void refreshData() {
		 // Reloads only the page that is showing now, using the static pager and list.
		 homeList.get(vp.getCurrentItem()).getData();
	}

	MyAdapter adapter;
	class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return homeList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's root view as the key, so a view matches its key
			// only when they are the same object.
			return view == object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is removed; the HomeBaseView stays in homeList, so the same root view
			// is added again if the page comes back.
			container.removeView((View) object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are built ahead, so initData runs each time a page is created again, not just
			// once.
			HomeBaseView base = homeList.get(position);
			View view = base.getRootView();
			container.addView(view);
			base.initData();
			return view;
		}

	}
}
