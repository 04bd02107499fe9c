/*
 * Base tab screen that builds a TabHost from a layout set by a subclass, registers itself with the
 * AppManager instance, and lets subclasses add tabs whose indicators are inflated from
 * layout_tab_item. Each tab's content is expected to be a TabControl, which the history-reset
 * methods reach through each content view's context. mTabNow holds the index of the tab the user
 * last picked; subclasses set it and onHistoryResetCurrent reads it.
 */
package com.daltalia.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.daltalia.activity.R;
import com.daltalia.manager.AppManager;

public abstract class BaseTabActivity extends TabActivity{
	/**
	 * The selected state is listed first because a state list uses the first entry that matches.
	 * The empty set matches every state, so it must come last, and it gives unselected tab text
	 * its color.
	 */
	static ColorStateList textColor = new ColorStateList(
            new int[][]{{android.R.attr.state_selected}, {} }, 
            new int[]{ Color.parseColor("#453f27"), Color.parseColor("#ffd639") });
	

	TabHost m_TabHost = null;
	AppManager mApp;
	int mTabNow = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        tabInit();
        
    }
    
    
	/**
	 * tabContentView must run first, because the tabhost view only exists after the subclass sets
	 * its layout. setup() is needed before any tab is added to a TabHost found by id.
	 */
	private void tabInit(){
		tabContentView();
		m_TabHost = (TabHost) findViewById(android.R.id.tabhost);
		m_TabHost.setup();
		mApp = AppManager.getInstance();
		mApp.setTabActivity(this);    
    }
	

	abstract void tabContentView();
	
	public void onHistoryReset(){
		for(int i=0;i<m_TabHost.getTabContentView().getChildCount();i++){
			View v = m_TabHost.getTabContentView().getChildAt(i);
			// The cast assumes each tab content view belongs to a TabControl, and only the tabs
			// tagged 0 and 1 are cut back to their root screen.
			TabControl Tab = (TabControl)v.getContext();
			if(Tab.mTag == 0 || Tab.mTag == 1)
				Tab.onHistoryReset();
		}
	}
	
	public void onHistoryResetCurrent(){
		for(int i=0;i<m_TabHost.getTabContentView().getChildCount();i++){
			View v = m_TabHost.getTabContentView().getChildAt(i);
			TabControl Tab = (TabControl)v.getContext();
			if(Tab.mTag == mTabNow){
				Tab.onHistoryReset();
				break;
			}
		}
	}
	
	
	// 탭 추가
	protected void addTab(String tag, int bgSelecter, int iconSelecter, int title, Intent intent) {
		
		View tabview = getTabView(m_TabHost.getContext(), bgSelecter, iconSelecter, title);
		TabHost.TabSpec tabSpec = m_TabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		
		m_TabHost.addTab(tabSpec);
	}

	// 탭 이미지 생성
	private static View getTabView(Context context, int bgSelecter, int iconSelecter, int title)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.layout_tab_item, null);
		RelativeLayout lay = (RelativeLayout)view.findViewById(R.id.tab_layout);
		lay.setBackgroundResource(bgSelecter);
		
		ImageView iv = (ImageView)view.findViewById(R.id.tab_icon);
		iv.setImageResource(iconSelecter);
		iv.setClickable(false);
		
		TextView tv = (TextView)view.findViewById(R.id.tab_text);
		tv.setText(title);
		tv.setTextColor(textColor);
		
		return view; 
	}
	
	// 탭 호스트 접근 메소드
	@Override
	public TabHost getTabHost()
	{
		return m_TabHost;
	}
	
	// 탭 호스트 경계 이미지 설정
	protected void setDivider(int resID)
	{
		m_TabHost.getTabWidget().setDividerDrawable(resID);
	}

	// 탭 호스트 백그라운드 이미지 설정
	protected void setContextBg(int resID)
	{
		View view = m_TabHost.getChildAt(0);
		if( view instanceof LinearLayout)
		{
			LinearLayout ll = (LinearLayout) view;
			ll.setBackgroundDrawable(getResources().getDrawable(resID));
		}
	}
	
	
	// 탭 이동
	public void onMoveTab(String tag){
		
		onTabChangeCheck(tag);

	}
	
	public void onTabChangeCheck(String tag){
			m_TabHost.setCurrentTabByTag(tag);
	}
	
	
	public void setCurrentTab(int position){
		
		// position is one-based, so 1 selects the first tab at index 0.
		m_TabHost.setCurrentTab(position-1);
		
	}
}
