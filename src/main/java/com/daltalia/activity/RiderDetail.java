/*
 * Shows one rider's profile, looked up by the "RIDERID" extra through mObj.Rider, with a list of
 * that rider's reviews below it. onCreate reads the extras and binds the views, then fills the
 * header from the rider record. onResume registers this activity as the HTTP listener and sends
 * the review request once, and onReceive copies mObj.Appral's list into the adapter. The "MODE"
 * extra decides whether the select icon shows and whether selecting opens OrderInfo or marks the
 * rider and goes back.
 */
package com.daltalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltalia.adapter.MyArrayAdapter;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.image.ImageManager;
import com.daltalia.object.DataReview;
import com.daltalia.object.DataRider;

public class RiderDetail extends BaseActivity implements IHttpListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Values of the "MODE" extra; a missing extra counts as single mode.
	 */
	public static final int RIDER_MODE_SINGLE=0;
	public static final int RIDER_MODE_MULTI=1;

	int mMode;
	int mRiderID;

	TextView mTvName;
	ImageView mIvPhoto;
	RatingBar mRbStart;
	TextView mTvDistance;
	TextView mTvCount;
	TextView mTvKindOfCar;
	TextView mTvFromAddr;
	TextView mTvCareer;
	TextView mTvRicence;
	TextView mTvState;
	TextView mTvArrive;
	ImageView mIvSelect;
	TextView mTvSelect;
	LinearLayout mLlyState;


	MyAdapter mAdapter;
	/**
	 * Review icons indexed by getView: 0 for five stars or any out-of-range value, 1 for four, 2
	 * for one to three.
	 */
	int[] resReview={R.drawable.btn_review_state_0,R.drawable.btn_review_state_1,R.drawable.btn_review_state_2};
	//member variable for data object
	DataRider.ItemRider mRider;
	ImageManager mImage=ImageManager.getInstance();
	//member variable for data object

	//member variable for system object
	boolean bRequestData=false;
	//member variable for system object

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rider_detail);

		initView();
		// initView must run first, because it sets mRiderID, which initData uses for the lookup.
		initData();
	}

	private void initView(){

		Intent intent=getIntent();
		mMode=intent.getIntExtra("MODE", RIDER_MODE_SINGLE);
		// A missing "RIDERID" falls back to 0, which is then passed to getRider.
		mRiderID=intent.getIntExtra("RIDERID", 0);

		((TextView)findViewById(R.id.tv_title)).setText(R.string.rider_detail);
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setOnClickListener(this);

		ListView lv=(ListView)findViewById(R.id.lv_list);
		mAdapter=new MyAdapter(this);

		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.empty));
		lv.setOnItemClickListener(this);


		mIvPhoto=(ImageView)findViewById(R.id.iv_photo);
		mRbStart=(RatingBar)findViewById(R.id.rb_start);
		mTvName=(TextView)findViewById(R.id.tv_name);
		mTvDistance=(TextView)findViewById(R.id.tv_distance);
		mTvState=(TextView)findViewById(R.id.tv_state);
		mTvCount=(TextView)findViewById(R.id.tv_count);
		mTvKindOfCar=(TextView)findViewById(R.id.tv_kindofcar);
		mTvFromAddr=(TextView)findViewById(R.id.tv_fromaddr);
		mTvCareer=(TextView)findViewById(R.id.tv_career);
		mTvRicence=(TextView)findViewById(R.id.tv_ricence);
		mTvArrive=(TextView)findViewById(R.id.tv_arrive);
		mIvSelect=(ImageView)findViewById(R.id.iv_select);
		mTvSelect=(TextView)findViewById(R.id.tv_select);
		mLlyState=(LinearLayout)findViewById(R.id.lly_state);
		// The select icon appears only in multi mode, where the rider is picked from a list.
		if(mMode==RIDER_MODE_SINGLE){
			mIvSelect.setVisibility(View.GONE);
		}else{
			mIvSelect.setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.lv_select).setOnClickListener(this);
		findViewById(R.id.lv_request_tel).setOnClickListener(this);

	}

	private void initData(){
		mRider=mObj.Rider.getRider(mRiderID);
		mImage.download(mRider.Image, mIvPhoto);
		mTvName.setText(mRider.Name);
		mTvDistance.setText(String.format(getString(R.string.rider_detail_distance), mRider.Distance));
		mTvCount.setText(String.format(getString(R.string.sum_call_count),mRider.TotalCnt));
		mTvKindOfCar.setText(mRider.KindOfCar);
		mTvFromAddr.setText(mRider.FromAddr);
		mTvCareer.setText(mRider.Career);
		mTvRicence.setText(mRider.getRicence());
		mRbStart.setRating(mRider.Star);
		// Above 21 minutes picks the first text; for example 22 shows arrive1, and 21 shows
		// arrive0.
		mTvArrive.setText((mRider.ArriveMin > 21?R.string.rider_detail_arrive1:R.string.rider_detail_arrive0));
		mTvSelect.setText((mRider.isSelected()?getString(R.string.rider_detail_select_clear):getString(R.string.rider_detail_select)));
		mIvSelect.setSelected(mRider.isSelected());

		// Busy equal to 0 means free; any other value shows the in-service background and text.
		int state=(mRider.Busy==0?R.drawable.bg_rider_list_state_free:R.drawable.bg_rider_list_state_service);
		int text=(mRider.Busy==0?R.string.rider_list_state_wait:R.string.rider_list_state_service);
		mLlyState.setBackgroundResource(state);
		mTvState.setText(text);
	}
	
	private void onSetAppralsal(){
		// Clearing first keeps the list from holding duplicates if a reply is handled more than
		// once.
		mAdapter.clear();
		for(DataReview.ItemReview item:mObj.Appral.getList()){
			mAdapter.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		// The listener is set before the request below, so the reply is routed to onReceive.
		mApp.setHttpListener(this);

		// The flag limits the request to the first resume; later resumes keep the list already
		// shown.
		if(bRequestData==false){
			bRequestData=true;
			onSendReview();
		}

		super.onResume();
	}

	private void onSendReview(){
		showProgress();
		// The request carries the logged-in user's ID and the rider's ID taken from the loaded
		// record.
		mHttp.send(Procedure.APP_RIDER_REVIEW2, "id="+mObj.Login.ID, "riderid="+mRider.RiderId);
	}

	@Override
	public void onClick(View v) {
		// The right title panel and the phone row both open the same phone dialog; the left panel
		// closes the screen.
		switch(v.getId()){
        case R.id.lv_select:
        	startOrderInfo();
        	break;
		case R.id.lv_request_tel:
			mApp.showAlertTel(this);
			break;
		case R.id.titlebar_panel_left:
			finish();
			break;
		case R.id.titlebar_panel_right:
			mApp.showAlertTel(this);
			break;
		}
	}

	private void startOrderInfo(){
    	// In single mode the chosen riders are replaced by this one and OrderInfo opens in the
    	// same mode; otherwise the rider is marked selected and the screen returns.
    	if(mMode == RIDER_MODE_SINGLE){
    		mObj.Rider.clearRiders();
    		mObj.Rider.setAddRider(mRider);
    		Intent intent=new Intent(this, OrderInfo.class);
    		intent.putExtra("MODE", mMode);
    		startActivity(intent);
    	}else{
    		mObj.Rider.setSelected(mRider);
    		onPrevActivity();
    	}
    }

	@Override
	public void onReceive(Message msg,Procedure proc) {
		// Both handled cases hide the progress shown by onSendReview; an EXCEPTION message carries
		// its text as a String in msg.obj.
		switch(proc){
		case APP_RIDER_REVIEW2:
			onSetAppralsal();
			hideProgress();
			break;
		case EXCEPTION:
			hideProgress();
			mApp.showException(this, (String)msg.obj);
			break;
		}
	}

	/**
	 * Tapping a review does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

	}


	/**
	 * Back goes through onPrevActivity, the same path a multi-mode selection takes.
	 */
	@Override
	public void onBackPressed() {
		onPrevActivity();
	}


	public class MyAdapter extends MyArrayAdapter<DataReview.ItemReview> {

		public MyAdapter(Context mContext) {
			super(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem vItem;

			// Rows are recycled: a new row is inflated only when none is offered, and its holder
			// is kept in the tag.
			if(convertView==null){
				convertView=getFlater().inflate(R.layout.list_item_rider_detail, parent,false);

				vItem=new ViewItem();
				vItem.iv_review=(ImageView)convertView.findViewById(R.id.btn_review);
				vItem.tv_chp=(TextView)convertView.findViewById(R.id.tv_chp);
				vItem.tv_date=(TextView)convertView.findViewById(R.id.tv_date);
				vItem.rb_start=(RatingBar)convertView.findViewById(R.id.rb_start);


				convertView.setTag(vItem);
			}else{
				vItem=(ViewItem)convertView.getTag();
			}
			int res=0;
			DataReview.ItemReview item=getItem(position);

			// For example, STAR 4 picks resReview[1], and 0 or 6 fall to the default resReview[0].
			switch(item.STAR){
			case 1:
			case 2:
			case 3:
				res=resReview[2];
				break;
			case 4:
				res=resReview[1];
				break;
			case 5:
				res=resReview[0];
				break;
			default:
				res=resReview[0];
				break;
			}

			vItem.tv_chp.setText(item.CHP);
			vItem.tv_date.setText(item.WDATE);
			vItem.rb_start.setRating(item.STAR);
			vItem.iv_review.setImageResource(res);

			return convertView;
		}

		/**
		 * Holds a row's views so that recycled rows skip findViewById.
		 */
		private class ViewItem{
			ImageView iv_review;
			RatingBar rb_start;
			TextView tv_chp;
			TextView tv_date;
		}
	}
}
