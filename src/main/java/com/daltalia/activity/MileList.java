/*
 * Shows the logged-in user's mile history as a numbered list, with a total line beneath it. On
 * each resume the activity registers itself as the app's HTTP listener and requests the list for
 * mObj.Login.ID. The APP_MILE_LIST reply rebuilds the adapter from mObj.Mile and sets the total,
 * and an EXCEPTION reply shows the error. The progress indicator is shown when the request is sent
 * and hidden on either reply.
 */
package com.daltalia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.adapter.MyArrayAdapter;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.object.DataMile;
import com.daltalia.util.Util;

public class MileList extends BaseActivity implements IHttpListener, AdapterView.OnItemClickListener, View.OnClickListener {

	MyAdapter mAdapter;
	TextView mTvSum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mile_list);
		initView();
		
		init();
	}
	
	private void initView()
	{
		((TextView) findViewById(R.id.tv_title)).setText(R.string.info_menu_mile);
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);
	}
	
	private void init()
	{
		ListView lv = (ListView) findViewById(R.id.lv_list);
		mAdapter = new MyAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.empty));
		lv.setOnItemClickListener(this);
		
		mTvSum = (TextView) findViewById(R.id.tv_sum);
	}
	
	@Override
	protected void onResume()
	{
		// The listener is registered before the request goes out, so that request's reply is
		// delivered to this activity's onReceive.
		mApp.setHttpListener(this);
		sendMileList();
		super.onResume();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.titlebar_panel_left:
			onPrevActivity();
			break;
		}
	}
	
	private void sendMileList()
	{
		showProgress();
		// The body is the single parameter "id=" plus the login ID, so mObj.Login must already be
		// set.
		mHttp.send(Procedure.APP_MILE_LIST, "id=" + mObj.Login.ID);
	}
	
	@Override
	public void onReceive(Message msg, Procedure proc) 
	{
		switch (proc)
		{
		case APP_MILE_LIST:
			onRecvMileList();
			hideProgress();
			break;
		case EXCEPTION:
			hideProgress();
			// For an EXCEPTION reply, msg.obj is cast to String and taken as the error text.
			mApp.showException(this, (String) msg.obj);
			break;
		}
	}
	
	private void onRecvMileList()
	{
		int sumCost = 0;
		// Clearing first keeps a repeated resume from appending the same rows twice.
		mAdapter.clear();
		for(int i = 0; i < mObj.Mile.getList().size(); i++)
		{
			DataMile.ItemMile item = mObj.Mile.getList().get(i);
			mAdapter.add(item);
			// Only the first item's SUMCOST is used as the total. For example, two items that both
			// carry SUMCOST 1500 show 1500, not 3000. An empty list leaves the total at 0.
			if(i==0)
			{
				sumCost = item.SUMCOST;
			}
		}
		mAdapter.notifyDataSetChanged();
		mTvSum.setText(String.format(getString(R.string.sum_mile_text), Util.formatMoney(sumCost)));
	}
	
	/**
	 * Tapping a row does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	}
	
	public class MyAdapter extends MyArrayAdapter<DataMile.ItemMile>
	{
		public MyAdapter(Context context)
		{
			super(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewItem vItem;
			// A new row is inflated only when there is no recycled view to reuse. Its TextViews
			// are cached in the tag so that reused rows skip findViewById.
			if (convertView == null)
			{
				convertView = getFlater().inflate(R.layout.list_item_mile, parent, false);
				vItem = new ViewItem();
				vItem.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
				vItem.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				vItem.tv_cost = (TextView) convertView.findViewById(R.id.tv_cost);
				convertView.setTag(vItem);
			} 
			else
			{
				vItem = (ViewItem) convertView.getTag();
			}
			
			DataMile.ItemMile item = getItem(position);
			
			// The list position starts at 0, so the first row reads "1.".
			vItem.tv_num.setText(String.valueOf(position+1) +".");
			vItem.tv_time.setText(item.TIME);
			
			// A COST above 0 uses the charge text, while zero or a negative value uses the use
			// text. For example, 300 is shown as a charge and -200 as a use.
			String cost = String.format(getString((item.COST > 0)?R.string.mile_charge_str:R.string.mile_use_str), Util.formatMoney(item.COST));
			vItem.tv_cost.setText(cost);
			
			return convertView;
		}
		
		private class ViewItem 
		{
			TextView tv_num;
			TextView tv_time;
			TextView tv_cost;
		}
	}
}
