/*
 * Main tab screen that turns a fixed list of five entries into tabs, each hosting a TabControl
 * whose root screen is the listed activity class. The array index becomes both the tab's tag extra
 * and the value stored in mTabNow when the user taps a tab. The class simple name is the tab tag
 * used for switching. On resume it moves to the order list tab when AppManager reports a finished
 * order.
 */
package com.daltalia.tab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TabWidget;

import com.daltalia.activity.CustomerDetail;
import com.daltalia.activity.HomeActivity;
import com.daltalia.activity.InfoActivity;
import com.daltalia.activity.OrderList;
import com.daltalia.activity.R;
import com.daltalia.activity.wxapi.WXEntryActivity;

// 메인 탭 설정
public class TabMain extends BaseTabActivity{
	TabItem[] mTabList ={
			new TabItem(HomeActivity.class, R.drawable.selector_tab_left, R.drawable.selector_tab_icon_01, R.string.tab_title_home),
			new TabItem(OrderList.class, R.drawable.selector_tab_left, R.drawable.selector_tab_icon_02, R.string.tab_title_order),
			new TabItem(CustomerDetail.class, R.drawable.selector_tab_left, R.drawable.selector_tab_icon_03, R.string.customer_info),
			new TabItem(WXEntryActivity.class, R.drawable.selector_tab_left, R.drawable.selector_tab_icon_04, R.string.title_share),
			new TabItem(InfoActivity.class, R.drawable.selector_tab_right, R.drawable.selector_tab_icon_05, R.string.tab_title_info),
		};
	
	public class TabItem{
		Class<?> mClass;
		int mBgSelecter, mIconSelecter, mTitle;
		public TabItem(Class<?> Class, int bgSelecter, int IconSelecter, int title){
			mClass = Class;
			mBgSelecter = bgSelecter;
			mIconSelecter = IconSelecter;
			mTitle = title;
		}
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and super.onCreate sets the tab
		// layout through tabContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		Log.e("task", "TabMain Oncreate()");
		
		for(int i=0; i<mTabList.length; i++){
			final Intent intent = new Intent(this, TabControl.class);
			
			intent.putExtra(TabControl.ROOT, mTabList[i].mClass);
			intent.putExtra("tag", i);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			addTab(mTabList[i].mClass.getSimpleName(), mTabList[i].mBgSelecter, mTabList[i].mIconSelecter, mTabList[i].mTitle, intent);
		}

		setTabWidgetEvent();
		
	}

	private void setTabWidgetEvent(){
		TabWidget wg = m_TabHost.getTabWidget();
		// Widget children are assumed to match mTabList in count and order, since addTab created
		// them in that order.
		for( int i = 0; i < wg.getChildCount(); i++){

			View v = wg.getChildAt(i);
			
			v.findViewById(R.id.tab_icon).setTag(i);
			v.setTag(mTabList[i].mClass.getSimpleName());
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					if(v.getTag() != null){
						// The icon's tag carries the tab index and the indicator's tag carries the
						// class name. For example, tapping the third tab sets mTabNow to 2 and
						// switches to the CustomerDetail tab.
						Integer tabIndex = (Integer) v.findViewById(R.id.tab_icon).getTag();
						mTabNow = tabIndex.intValue();
						onTabChangeCheck(v.getTag().toString());
					}
				}
			});
			
		}		
	}


	

	@Override
	void tabContentView() {
		setContentView(R.layout.tab_mainmenu);
	}

	
	 @Override
	    protected void onResume() {
	    	
	    	if (mApp.isInsertOrder()){ //주문 등록 완료 시 주문 목록 탭으로 이동
	    		mApp.setInsertOrder(false);
	    		onTabChangeCheck(OrderList.class.getSimpleName());
	    	}
	    	super.onResume();
	    }

}
