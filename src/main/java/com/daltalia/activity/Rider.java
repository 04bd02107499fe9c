/*
 * Shows riders near the user's start location, either as a pull-to-refresh list or as markers on a
 * Baidu map, and lets the user open a rider's detail, order one rider, or pick several and send a
 * request. onCreate builds the map and views, and onResume registers this activity as the HTTP
 * listener and sends APP_RIDER_LIST4 once. onReceive then redraws from the shared mObj.Rider store
 * through onDrawRider, which fills the list, fills the map, or offers a call to the service center
 * when the store is empty. The call mode (Single or Multi) decides which row controls ViewItem
 * binds and whether a request button can appear. Map taps highlight a marker and fill a bottom
 * panel. An order made through DialogSelectRiderOrder ends the screen after a fixed delay.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.adapter.MyArrayAdapter;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.image.ImageManager;
import com.daltalia.listview.PullListView;
import com.daltalia.listview.PullListView.OnRefreshListener;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.object.DataLocate;
import com.daltalia.object.DataRider;
import com.daltalia.object.ItemLocate;
import com.daltalia.push.PushManager;
import com.daltalia.util.Util;

public class Rider extends BaseActivity implements IHttpListener, OnClickListener, OnItemClickListener {

	/**
	 * Added before each cast to int so density-scaled sizes round to the nearest pixel instead of
	 * truncating. At density 1.5, MAP_TEXT_X gives 10*1.5+0.5 = 15.5, which casts to 15.
	 */
	private static final float MAP_REVISION = 0.5f;
	private static final int DEFAULT_ZOOM_LEVEL = 15;
	private static final int REQUEST_CODE_SELECT_RIDER = 1;
	
	/**
	 * Marker label size and offset in dp, scaled by density in onCreate and getPaint. At density
	 * 2.0 the text is 32 px, drawn 20 px right and 40 px down from the icon's top-left.
	 */
	private static final int MAP_TEXT_SIZE = 16;
	private static final int MAP_TEXT_X = 10;
	private static final int MAP_TEXT_Y = 20;
	
	/**
	 * Dialed by centerCall when no rider is available. Any dashes are stripped before it goes into
	 * the tel: URI.
	 */
	public static final String CENTER_TEL = "4000000000";
	
	ImageManager mImage = ImageManager.getInstance();
	
	MyMapView mapView;
	MapController mapController;

	PullListView listView;
	MyAdapter adapter;
	
	/**
	 * Start-mode location, re-read from the shared store before each request and on the
	 * my-location button, because saveLocate can replace it.
	 */
	ItemLocate Locate;
	/**
	 * Address text filled in asynchronously by mFindHandler. saveLocate stores whatever it holds
	 * at that moment.
	 */
	String Location = "";
	
	ViewState mViewState = ViewState.List;
	
	CallState mCallState = CallState.Multi;

	LinearLayout mBtnList;
	LinearLayout mBtnMap;
	
	ImageView mIvList;
	TextView mTvList;
	ImageView mIvMap;
	TextView mTvMap;
	
	LinearLayout mLlyCallMode;
	
	LinearLayout mLlyListRequest;
	LinearLayout mLlyMapRequest;
	
	View mLayoutList;
	View mLayoutMap;
	
	Animation mAnimation;
	
	/**
	 * Becomes true on the first sendRiderList. After that, setViewState redraws riders and
	 * onResume no longer sends a request.
	 */
	boolean bRequestData = false;
	boolean bListDisplay = false;
	boolean bMapDisplay = false;

	View mMapBottomRiderSingle;
	View mMapBottomRiderMulti;
	
	/**
	 * Binds the bottom map panel. It is rebuilt for each shown rider so its views match the call
	 * mode at that time.
	 */
	ViewItem mMapRiderInfo;
	/**
	 * Rider last tapped on the map. Both bottom panels open its detail, and setCallState redraws
	 * it in the new mode. It stays null until the first marker tap.
	 */
	DataRider.ItemRider mMapLastRider;
	GeoPoint mTabGeoPoint;
	/**
	 * While true, a tap on the location overlay asks whether to use the tapped point as the start
	 * location. moveMyLocation clears it.
	 */
	boolean bMapTabPoint = false;
	
	MyOverlay mOverlay;
	LocationOverlay mLocOverlay;
	/**
	 * Records whether the current request opened the progress dialog. onReceive uses it to decide
	 * between hiding the dialog and ending the pull-to-refresh.
	 */
	boolean bShowProgress = false;
	
	/**
	 * Marker icons indexed by the rider's star value, 0 to 5. getMapIcon falls back to index 0 for
	 * values of 6 or more.
	 */
	int[] mapIcons = {R.drawable.ic_map_rider_0,R.drawable.ic_map_rider_1,R.drawable.ic_map_rider_2,
			R.drawable.ic_map_rider_3,R.drawable.ic_map_rider_4,R.drawable.ic_map_rider_5};
	
	int[] selectedMapIcons = {R.drawable.ic_map_rider_selected_0,R.drawable.ic_map_rider_selected_1,R.drawable.ic_map_rider_selected_2,
			R.drawable.ic_map_rider_selected_3,R.drawable.ic_map_rider_selected_4,R.drawable.ic_map_rider_selected_5};
	
	float mScale;
	Paint mPaint;
	int mMapTextX;
	int mMapTextY;
	
	/**
	 * Index in mOverlay of the highlighted marker, or -1 when none is highlighted.
	 */
	int mMapTouchLastIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map manager must exist before setContentView inflates the MapView in the layout.
		if (mApp.getMapManager() == null) mApp.initMapManager(this);
		setContentView(R.layout.activity_rider);
		
		// At density 1.5, the offsets become 15 and 30 px.
		mScale = getResources().getDisplayMetrics().density;
		mMapTextX = (int) (MAP_TEXT_X * mScale + MAP_REVISION);
		mMapTextY = (int) (MAP_TEXT_Y * mScale + MAP_REVISION);
		
		setUpMap();
		setUpView();
	}
	
	/**
	 * Centers the map on the stored start location when one exists. Otherwise it centers on a
	 * point built from the login's LXPOS and LYPOS, and installs the my-location overlay as the
	 * only overlay.
	 */
	private void setUpMap(){
		mapView = (MyMapView)findViewById(R.id.bmapView);
		mapController = mapView.getController();
		mapController.enableClick(true);
		mapController.setZoom(DEFAULT_ZOOM_LEVEL);
		mapView.getOverlays().clear();
		mLocOverlay = new LocationOverlay(mapView);
			
		// 위치 설정
		GeoPoint geoPoint;
		// Map coordinates are integer degrees times 1E6, so 37.5 degrees is stored as 37500000 and
		// divided back for LocationData.
		Locate = mObj.Locate.getLocate(DataLocate.Mode.Start);
		
		if (Locate.isLocate()) {
			LocationData locData = new LocationData();
			locData.latitude = Locate.getMapLat() / 1E6;
			locData.longitude = Locate.getMapLng() / 1E6;
			mLocOverlay.setData(locData);
			geoPoint = new GeoPoint(Locate.getMapLat(), Locate.getMapLng());
		} else {
			// Each login offset is taken in millionths, shifted by a fixed whole-degree amount and
			// scaled back. LXPOS 500000 gives (125+0.5)*1E6 = 125500000. GeoPoint takes latitude
			// first, so ypos goes first.
			int xpos = (int)((125+(double)mObj.Login.LXPOS/1E6)*1E6);
			int ypos = (int)((33+(double)mObj.Login.LYPOS/1E6)*1E6);	
			geoPoint = new GeoPoint(ypos, xpos);
		}
		
		mLocOverlay.setMarker(getResources().getDrawable(R.drawable.ic_mylocation));
		
		mapView.getOverlays().add(mLocOverlay);
		mapView.refresh();
		mapController.setCenter(geoPoint);
		
		findViewById(R.id.btn_mylocation).setOnClickListener(this);
	}
	
	private void setUpView(){
		
		// listview
		listView = (PullListView) findViewById(R.id.lv_list);
		// Item clicks open rider detail, and a pull-to-refresh sends a new request without the
		// progress dialog.
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(mRefeshListener);
		
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		
		mLlyCallMode = (LinearLayout)findViewById(R.id.titlebar_panel_right);
		mLlyCallMode.setOnClickListener(this);
		
		mLayoutList = findViewById(R.id.layout_rider_list);
		mLayoutMap = findViewById(R.id.layout_rider_map);
		
		mBtnList = (LinearLayout)findViewById(R.id.btn_titlebar_list);
		mBtnMap = (LinearLayout)findViewById(R.id.btn_titlebar_map);

		mBtnList.setOnClickListener(this);
		mBtnMap.setOnClickListener(this);

		mIvList = (ImageView)findViewById(R.id.iv_title_list); 
		mTvList = (TextView)findViewById(R.id.tv_title_list);
		mIvMap = (ImageView)findViewById(R.id.iv_title_map);
		mTvMap = (TextView)findViewById(R.id.tv_title_map);
		
		mLlyListRequest = (LinearLayout)findViewById(R.id.lly_list_request);
		mLlyListRequest.setOnClickListener(this);

		mLlyMapRequest = (LinearLayout)findViewById(R.id.lly_map_request);
		mLlyMapRequest.setOnClickListener(this);

		// Both bottom panels are inflated once and hidden. They only become visible through
		// onDrawBottomRider, which sets mMapLastRider first, so their click handlers always have a
		// rider.
		ViewStub stubSingle = (ViewStub) findViewById(R.id.viewStubSingle);
		mMapBottomRiderSingle = stubSingle.inflate();		
		mMapBottomRiderSingle.setVisibility(View.GONE);
		
		mMapBottomRiderSingle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartRiderDetail(mMapLastRider);
			}
		});
		
		ViewStub stubMulti = (ViewStub) findViewById(R.id.viewStubMulti);
		mMapBottomRiderMulti = stubMulti.inflate();
		mMapBottomRiderMulti.setVisibility(View.GONE);

		mMapBottomRiderMulti.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartRiderDetail(mMapLastRider);
			}
		});
		
		setViewState(ViewState.List);	// 초기값 LIST로 설정
	}

	@Override
	protected void onResume() {
		
		// Registered on every resume so replies to sendRiderList reach onReceive.
		mApp.setHttpListener(this);
		mapView.onResume();
		
		// The rider list is requested on a resume until sendRiderList has run once. Later resumes,
		// such as after returning from a detail screen, only refresh the request-button visibility.
		if (!bRequestData) {
				if (Locate.isLocate())	sendRiderList(true);
				else {
					// With no known location, the map tab opens so the user can see the map, and
					// no request is sent.
					setViewState(ViewState.Map);
					Toast.makeText(this, "위치를 찾을수 없습니다. 위치를 선택해주세요", Toast.LENGTH_LONG).show();
				}
		}else {
			setVisibleRequest();
		}
		super.onResume();
	}
	
	/**
	 * Sends the rider-list request for the current start location in server coordinates. The reply
	 * is handled in onReceive. bShow chooses the progress dialog (true) or the pull-to-refresh
	 * indicator (false).
	 */
	public void sendRiderList(boolean bShow) {
		bRequestData = true;
		bShowProgress = bShow;
		if (bShowProgress)	showProgress();
		Locate = mObj.Locate.getLocate(DataLocate.Mode.Start);
		mHttp.send(Procedure.APP_RIDER_LIST4, "id=" + mObj.Login.ID,		
				"xpos=" + Locate.getServerLng(),
				"ypos=" + Locate.getServerLat());
	}
	
	/**
	 * The ordinal of CallState is passed to RiderDetail as MODE: Single is 0 and Multi is 1.
	 */
	enum ViewState {List, Map};		// 뷰 상태 (LIST,MAP)
	enum CallState {Single, Multi};	// 콜모드 (개별호출,번개호출)
		
	/**
	 * Switches between the list and map layouts and their title-bar highlight. It redraws riders
	 * only after the first request, so before any reply the empty store does not open the
	 * service-center dialog.
	 */
	private void setViewState(ViewState state) {
		boolean bList = ((state == ViewState.List) ? true : false);
		
		mLayoutList.setVisibility((bList) ? View.VISIBLE : View.GONE);
		mLayoutMap.setVisibility((bList) ? View.GONE : View.VISIBLE);
		
		mBtnList.setSelected(bList);
		mBtnMap.setSelected((bList) ? false : true);
		
		mIvList.setSelected((bList) ? true : false);
		mIvMap.setSelected((bList) ? false : true);
		
		int colorSelect = getResources().getColor(R.color.rider_list_title_select);
		int colorBase = getResources().getColor(R.color.rider_list_title_base);
		
		mTvList.setTextColor((bList) ? colorSelect : colorBase);
		mTvMap.setTextColor((bList) ? colorBase : colorSelect);
		
		mViewState = state;
		// After the first request, switching tabs with an empty store opens the service-center
		// dialog again.
		if (bRequestData) onDrawRider();		// 호출후에만
		
		setVisibleRequest();
	}
	
	/**
	 * Opens RiderDetail for a rider id, passing the current call mode so the detail screen can act
	 * for one rider or for several.
	 */
	public void onStartRiderDetail(int RiderId) {
		Bundle extras = new Bundle();
		extras.putInt("MODE", mCallState.ordinal());		// 현재 콜모드를 매개변수로 전달
		extras.putInt("RIDERID", RiderId);
		startActivity(new Intent(this, RiderDetail.class).putExtras(extras));
	}

	public void onStartRiderDetail(DataRider.ItemRider item){
		Intent intent = new Intent(this, RiderDetail.class);
		intent.putExtra("MODE", mCallState.ordinal());
		intent.putExtra("RIDERID", item.RiderId);
		
		startActivity(intent);		
	}
	
	public void onStartOrderDetail(){
		Intent intent = new Intent(this, DialogSelectRiderOrder.class);
		startActivityForResult(intent, REQUEST_CODE_SELECT_RIDER);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancel returns silently unless the dialog set CANTYPE to 1, in which case this screen
		// finishes.
		if (resultCode == RESULT_CANCELED) {
			if (data == null || data.getIntExtra("CANTYPE", 0) != 1) {
				return;
			}
			finish();
		}
		
		// Rider 조정
		switch(requestCode) {
		// The order dialog returns its message in the MSG extra.
		case REQUEST_CODE_SELECT_RIDER:			
			onResultOrderInsert(data.getStringExtra("MSG"));
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the server message and shows the order progress. After 3500 ms, m_hOrder hides it and
	 * leaves through backHome.
	 */
	public void onResultOrderInsert(String msg){
		showToast(msg);
		mObj.Rider.clearRiders();
		showProgressOrder();
		m_hOrder.sendEmptyMessageDelayed(0, 3500);
	}
		
	/**
	 * Created with the activity, so handleMessage runs on the main thread, where the views can be
	 * touched.
	 */
	public Handler m_hOrder = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			hideProgressOrder();
			backHome();
		}
	};
	
	/**
	 * Sets the insert-order flag on the application object, starts PushManager, then finishes this
	 * screen.
	 */
	private void backHome(){
		mApp.setInsertOrder(true);
		startService(new Intent(this, PushManager.class));
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lly_list_request:
		case R.id.lly_map_request:
			onStartOrderDetail();
			break;
		case R.id.btn_mylocation:
			moveMyLocation();
			break;
		case R.id.titlebar_panel_left:
			// The title-bar back button clears the whole rider store before leaving. The system
			// back key in onBackPressed only calls onPrevActivity.
			mObj.Rider.clearAll();
			onPrevActivity();
			break;
		case R.id.titlebar_panel_right:
			setCallState();
			break;
		case R.id.btn_titlebar_list:
			setViewState(ViewState.List);
			break;
		case R.id.btn_titlebar_map:
			setViewState(ViewState.Map);
			break;

		}
	}
	
	@Override
	public void onReceive(Message msg, Procedure proc) {
		// On APP_RIDER_LIST4, the store is redrawn and the request button updated. Then the
		// progress indicator that sendRiderList opened is closed. EXCEPTION closes both indicators
		// because either may be open.
		switch(proc) {
		case APP_RIDER_LIST4:
			onDrawRider();
			setVisibleRequest();
			if (bShowProgress)	hideProgress();
			else listView.onRefreshComplete();
			break;
		case EXCEPTION:
			hideProgress();
			listView.onRefreshComplete();
			break;
		}
	}
	  
	/**
	 * A pull-to-refresh requests again without the progress dialog.
	 */
	public OnRefreshListener mRefeshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			sendRiderList(false);
		}
	};
	
	/**
	 * Toggles Single and Multi, swaps the title-bar icon and redraws. Rows and the bottom panel
	 * are rebuilt so ViewItem binds the controls for the new mode. onDrawBottomRider does nothing
	 * until a marker has been tapped.
	 */
	public void setCallState() {
		if (mCallState == CallState.Single) {
			mCallState = CallState.Multi;	// 번개콜로 변경
			mLlyCallMode.setBackgroundResource(R.drawable.selector_rider_list_mode_multi);
		} else {
			mCallState = CallState.Single;
			mLlyCallMode.setBackgroundResource(R.drawable.selector_rider_list_mode_single);
		}
		
		mObj.Rider.clearRiders();
		onDrawRider();
		onDrawBottomRider(mMapLastRider);
		setVisibleRequest();
	}
	
	/**
	 * Picks the drawing from the store size and current tab. Zero riders opens the service-center
	 * dialog instead of clearing the list or map.
	 */
	private void onDrawRider(){
		int count = mObj.Rider.getList().size();
		if (count == 0) centerCall();
		else if (mViewState == ViewState.List)	onDrawRiderList();
		else onDrawRiderMap();
	}
	
	/**
	 * Offers to phone the service center through ACTION_CALL. Cancel just closes the dialog.
	 */
	private void centerCall(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_dialer);
		alert.setTitle(R.string.no_rider_service_center_tel_title);
		alert.setMessage(R.string.no_rider_service_center_tel_message);
		alert.setPositiveButton(R.string.tel_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(android.content.Intent.ACTION_CALL, 
						Uri.parse("tel:" + CENTER_TEL.replace("-", "")));
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.locate_dmemo_cancle, null);
		alert.show();
	}
	
	/**
	 * Replaces the rider overlay with a new one built from the store. The highlight index is reset
	 * because it points into the old overlay.
	 */
	private void onDrawRiderMap(){
		if(mOverlay != null){
			mOverlay.removeAll();
			mapView.getOverlays().remove(mOverlay);
		}
		
		mOverlay = new MyOverlay(mapView);
		mMapTouchLastIndex = -1;
		for (DataRider.ItemRider item : mObj.Rider.getList()) {
			// 라이더 위치
			int lat = (int)(item.getLatLng().latitude*1E6);
			int lon = (int)(item.getLatLng().longitude*1E6);
			GeoPoint latng = new GeoPoint(lat, lon);
			
			MyOverlayItem overlay = new MyOverlayItem(latng, "", "", item);
			
			Bitmap icon = getMapIcon(item.Name, item.Star,false);
			overlay.setMarker(new BitmapDrawable(getResources(), icon));
			
			mOverlay.addItem(overlay);
			
		}
		mapView.getOverlays().add(mOverlay);		
		mapView.refresh();
	}
	
	/**
	 * Rebuilds the adapter contents from the store in store order.
	 */
	private void onDrawRiderList(){
		adapter.clear();
		for (DataRider.ItemRider item : mObj.Rider.getList()) {
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
	}
	
		
	/**
	 * Row adapter for the rider list. The context passed in must be a Rider, because the
	 * constructor casts it.
	 */
	public class MyAdapter extends MyArrayAdapter<DataRider.ItemRider> {
		Rider mContext;
		
		public MyAdapter(Context context) {
			super(context);
			mContext = (Rider)context;
		}
		
		/**
		 * Inflates a fresh row and ViewItem for each position. Every row therefore binds controls
		 * for the call mode in force when it is drawn.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
				view = getFlater().inflate(R.layout.list_item_riders_info, parent, false);
			
				ViewItem vItem = new ViewItem(view);
				view.setTag(vItem);
			
			DataRider.ItemRider item = getItem(position);
			vItem.setData(item);
			
			return view;
		}
	}
		
	private class ViewItem {
		TextView tv_name;				// 이름
		TextView tv_career;				// 경력
		TextView tv_distance;			// 거리
		TextView tv_state;				// 상태
		TextView tv_fromaddr;			// 출발지주소
		TextView tv_totalcnt;			// 총호출건수
		TextView tv_kindofcar;			// 차량종류
		TextView tv_ricence;			// 자격증번호

		ImageView iv_photo;				// 사진
		ImageView iv_order;
		ImageView iv_selected;			// 선택했는지

		LinearLayout lly_state;			
		LinearLayout lly_order;
		LinearLayout lly_selected;

		RatingBar rb_start;				// 별점

		public ViewItem(View view) {
			tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_career = (TextView) view.findViewById(R.id.tv_career);
			tv_distance = (TextView) view.findViewById(R.id.tv_distance);
			tv_state = (TextView) view.findViewById(R.id.tv_state);
			tv_fromaddr = (TextView) view.findViewById(R.id.tv_fromaddr);
			tv_totalcnt = (TextView) view.findViewById(R.id.tv_count);
			tv_kindofcar = (TextView) view.findViewById(R.id.tv_kindofcar);
			tv_ricence = (TextView) view.findViewById(R.id.tv_ricence);

			iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			rb_start = (RatingBar) view.findViewById(R.id.rb_start);
			lly_state = (LinearLayout)view.findViewById(R.id.lly_state);
			
			// The order views are bound and shown only in Single mode and the selection views only
			// in Multi mode. setData uses the same mode, so the two must agree when the row is bound.
			if (mCallState == CallState.Single) {
				iv_order = (ImageView) view.findViewById(R.id.iv_order);
				lly_order = (LinearLayout)view.findViewById(R.id.lly_order);
				lly_order.setVisibility(View.VISIBLE);
			} else {
				iv_selected = (ImageView) view.findViewById(R.id.iv_selected);
				lly_selected = (LinearLayout)view.findViewById(R.id.lly_selected);
				lly_selected.setVisibility(View.VISIBLE);
			}
			
		}

		/**
		 * Fills a row or bottom panel from one rider. A Busy value of 0 shows the waiting state
		 * and any other value shows the in-service state. The default photo is set first, and the
		 * downloaded image replaces it.
		 */
		public void setData(final DataRider.ItemRider item) {		
			
			tv_name.setText(item.Name);
			tv_career.setText(item.Career);
			
			tv_distance.setText(item.Distance);
			tv_fromaddr.setText(item.FromAddr);
			tv_totalcnt.setText(String.format(getString(R.string.sum_call_count), item.TotalCnt));

			tv_kindofcar.setText(item.KindOfCar);
			tv_ricence.setText(item.RRicence);
			
			iv_photo.setImageResource(R.drawable.img_rider_default);
			
			int resState = (item.Busy==0?R.drawable.bg_rider_list_state_free:R.drawable.bg_rider_list_state_service);
			int resString = (item.Busy==0?R.string.rider_list_state_wait:R.string.rider_list_state_service);
			
			lly_state.setBackgroundResource(resState);
			tv_state.setText(resString);

			rb_start.setRating(item.Star);
			mImage.download(item.Image, iv_photo);

			
			// In Single mode, the order controls start an order for this rider alone. In Multi
			// mode, the selection controls toggle the rider in the store, and the check mark shows
			// its current state.
			if (mCallState == CallState.Single) {
				iv_order.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startOrderDetail(item);
					}
				});
				lly_order.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startOrderDetail(item);
					}
				});
			} else {
				iv_selected.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setSelect(item, iv_selected);
					}
				});
				lly_selected.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setSelect(item, iv_selected);
					}
				});
				iv_selected.setSelected(item.isSelected());
			}
		}
	}
	
	/**
	 * Re-reads the start location after clearing the store's force flag, then moves the
	 * my-location marker and the map center to it. It also turns off the tap-to-pick prompt.
	 */
	private void moveMyLocation() {
		mObj.Locate.setSForce(false);
		Locate = mObj.Locate.getLocate(DataLocate.Mode.Start);
		bMapTabPoint = false;
		
		// mTabGeoPoint is kept because saveLocate reads it later.
		mTabGeoPoint = Locate.getGeoPoint();
				
		// 내위치 이동 및 업데이트
		LocationData locData = new LocationData();
		locData.latitude = mTabGeoPoint.getLatitudeE6() / 1e6;
		locData.longitude = mTabGeoPoint.getLongitudeE6() / 1e6;
		mLocOverlay.setData(locData);
		mapView.refresh();
		mapController.setCenter(Locate.getGeoPoint());
	}
	
	public void moveMyLocation(GeoPoint geoPoint) {
		mapController.setCenter(geoPoint);
	}

	/**
	 * Built once and reused for every marker label: white, bold, size scaled by density.
	 */
	private Paint getPaint(){
		if (mPaint == null) {	
			mPaint = new Paint();
			mPaint.setColor(Color.parseColor("#FFFFFF"));
			mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); 
			int size = (int)(MAP_TEXT_SIZE * mScale + MAP_REVISION);
			mPaint.setTextSize(size);
		}
		return mPaint;
	}

	/**
	 * Decodes marker resources at full size (sample size 1).
	 */
	private Options getOptions(){
		Options opt = new Options();
		opt.inSampleSize = 1;
		opt.inPurgeable = true;
		opt.inDither = true;
		return opt;
	}
	
	/**
	 * Draws the rider's name onto the star-level icon, using the selected set when bSelected is
	 * true. A star of 7 is past the 6 icons, so it falls back to index 0.
	 */
	private Bitmap getMapIcon(String text, final int star, boolean bSelected){
		
		int ridStar = star;
		if (mapIcons.length <= star) ridStar = 0;
		
		Bitmap bmpStar = BitmapFactory.decodeResource(getResources(), (!bSelected)?mapIcons[ridStar]:selectedMapIcons[ridStar], getOptions());
		// A mutable copy is made because the Canvas draws into the bitmap it wraps.
		Bitmap bmpRider = bmpStar.copy(bmpStar.getConfig(), true);
		Canvas canvas = new Canvas(bmpRider);

		canvas.drawText(text, mMapTextX, mMapTextY, getPaint());
		return bmpRider;
	}
	
	
	/**
	 * Returns "- Km" when the start location is unknown. Otherwise the value from
	 * Util.ComparePositionRange is formatted with one decimal, so 2.34 becomes "2.3km".
	 */
	public String getDistance(int xpos, int ypos){
		String text = "- Km";
		
		if (Locate.isLocate()) {
			float Distance = Util.ComparePositionRange(Locate.getServerLng(), Locate.getServerLat(), xpos, ypos); 
			text = String.format("%.1fkm", Distance);
		}
		return text;
	}
	
	/**
	 * After the store changes the rider's selection, the check mark is read back from the item,
	 * and the request button follows the new selected count.
	 */
	public void setSelect(final DataRider.ItemRider item, ImageView iv) {
		mObj.Rider.setSelected(item);
		iv.setSelected(item.isSelected());
		setVisibleRequest();
	}
	
	/**
	 * Leaves only this rider in the store before OrderDetail opens in rider mode.
	 */
	public void startOrderDetail(final DataRider.ItemRider item) {
		mObj.Rider.clearRiders();
		mObj.Rider.setAddRider(item);
		Intent intent = new Intent(this, OrderDetail.class);
		intent.putExtra("MODE", OrderDetail.MODE_RIDER);
		startActivity(intent);
	}
	
	
	/**
	 * Shows the request button for the current tab only in Multi mode with at least one rider
	 * selected. On the map it also requires the bottom rider panel to be visible.
	 */
	public void setVisibleRequest() {
		Log.e("RiderMap", "setVisibleRequest()");
		View layout = (mViewState == ViewState.List ? mLlyListRequest : mLlyMapRequest);
		if (mCallState == CallState.Single) {
			layout.setVisibility(View.GONE);
		} else {
			int SelectedCnt =  mObj.Rider.getSelectedCnt();
			if(SelectedCnt == 0) layout.setVisibility(View.GONE);
			else {
				if (mViewState == ViewState.Map) {
					// This picks the single-call panel in Single mode and the multi-call panel
					// otherwise. Only Multi reaches this branch, so it always
					// resolves to the multi-call panel here.
					View view = (mCallState == CallState.Single ? mMapBottomRiderSingle : mMapBottomRiderMulti);
					// 지도에서는 하단 라이더 정보가 보일 때만 요청 버튼 표시
					if (view.getVisibility() != View.VISIBLE) {
						layout.setVisibility(View.GONE);
						return;
					}
				}
				layout.setVisibility(View.VISIBLE);
			}
			
			Log.e("RiderMap", "setVisibleRequest()2");
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is one less than the clicked list position, so position 1 opens the
		// adapter's first rider.
		DataRider.ItemRider item = adapter.getItem(position-1);
		onStartRiderDetail(item);
	}
	
	

	/**
	 * Null is ignored. Otherwise both panels are hidden and only the one for the current call mode
	 * is shown and filled, so at most one is visible. The request button is then re-evaluated
	 * because its map rule depends on that panel.
	 */
	public void onDrawBottomRider(DataRider.ItemRider rider){
		
		if (rider != null) {

			mMapLastRider = rider;
			
			mMapBottomRiderSingle.setVisibility(View.GONE);
			mMapBottomRiderMulti.setVisibility(View.GONE);
			
			if (mCallState == CallState.Single) {
				mMapBottomRiderSingle.setVisibility(View.VISIBLE);
				mMapRiderInfo = new ViewItem(mMapBottomRiderSingle);
			} else {
				mMapBottomRiderMulti.setVisibility(View.VISIBLE);
				mMapRiderInfo = new ViewItem(mMapBottomRiderMulti);
			}
			mMapRiderInfo.setData(mMapLastRider);
			
			setVisibleRequest();
		}
		
	}
	
	
	/**
	 * Created with no default marker. Each item sets its own icon in onDrawRiderMap.
	 */
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(MapView mapView) {
			super(null, mapView);
		}

		/**
		 * A tap highlights the marker and shows its rider in the bottom panel. Returning true
		 * marks the tap as handled.
		 */
		@Override
		public boolean onTap(int idx) {
			MyOverlayItem  overlayItem =  (MyOverlayItem )getItem(idx);
			DataRider.ItemRider item = overlayItem.getRider();
			
			setSelectedMapIcon(idx);
			onDrawBottomRider(item);
			
			return true;
		}
		
	}

	/**
	 * Map marker that carries its rider, so a tap can reach the rider data from the overlay index.
	 */
	public class MyOverlayItem extends OverlayItem {
		DataRider.ItemRider item;
		public MyOverlayItem(GeoPoint point, String title, String snippet, DataRider.ItemRider item) {
			super(point, title, snippet);
			this.item = item;
		}
		public DataRider.ItemRider getRider() {
			return item;
		}
	}

	public class LocationOverlay extends MyLocationOverlay {

		public LocationOverlay(MapView mapView) {
			super(mapView);
		}

		/**
		 * A tap on the my-location marker opens the pick-point prompt only while bMapTabPoint is
		 * set.
		 */
		@Override
		protected boolean dispatchTap() {
			if (bMapTabPoint) setAlertPoint();
			return true;
		}
	}

	/**
	 * Highlights the marker at newIndex, then restores the previous one while mMapTouchLastIndex
	 * still holds it. Tapping 2 and then 5 leaves 5 highlighted, 2 restored and the index at 5.
	 * Tapping the same marker twice skips the restore.
	 */
	private void setSelectedMapIcon(int newIndex){
		MyOverlayItem OverlayItem = (MyOverlayItem) mOverlay.getItem(newIndex);
		DataRider.ItemRider RiderItem = OverlayItem.getRider();
		
		Bitmap icon = getMapIcon(RiderItem.Name, RiderItem.Star, true);
		OverlayItem.setMarker(new BitmapDrawable(getResources(), icon));
		mOverlay.updateItem(OverlayItem);
				
		// 이전꺼 원복시키기
		if (mMapTouchLastIndex >= 0 && mMapTouchLastIndex != newIndex){
			// Runs before mMapTouchLastIndex is overwritten, because it reads the old index.
			setResetMapIcon();
		}
		// This stores the index of the highlighted marker. onDrawRiderMap clears it when it
		// rebuilds the overlay.
		mMapTouchLastIndex = newIndex;
		mapView.refresh();
	}
	
	/**
	 * Puts the unselected icon back on the marker at mMapTouchLastIndex. Nothing happens when the
	 * index is -1.
	 */
	public void setResetMapIcon(){
		if (mMapTouchLastIndex >= 0){
			MyOverlayItem OverlayItem = (MyOverlayItem) mOverlay.getItem(mMapTouchLastIndex);
			DataRider.ItemRider RiderItem = OverlayItem.getRider();
			
			Bitmap icon = getMapIcon(RiderItem.Name, RiderItem.Star, false);
			OverlayItem.setMarker(new BitmapDrawable(getResources(), icon));
			mOverlay.updateItem(OverlayItem);	
			mapView.refresh();
		}
	}
	
    /**
     * Stores mTabGeoPoint in degrees, with the current Location text, as a user-chosen start
     * location. mTabGeoPoint must already be set.
     */
    private void saveLocate(){
        mObj.Locate.setLocate(Location,
                mTabGeoPoint.getLatitudeE6() / 1e6,
                mTabGeoPoint.getLongitudeE6()/ 1e6,
				DataLocate.Type.User, DataLocate.Mode.Start, 0);

    }
	
	
	/**
	 * Receives the geocoder result. Only a message whose what equals the PROC_FIRST_LOCATION
	 * ordinal updates Location, and its obj must be a String.
	 */
	Handler mFindHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==Procedure.PROC_FIRST_LOCATION.ordinal()) {
				Location = (String)msg.obj;
			}
		}	
    };
    
	/**
	 * Starts a reverse geocode of the point in degrees. The answer arrives later through
	 * mFindHandler.
	 */
	public void findAddress(GeoPoint point){
		new BaiduGeocoderManager(mFindHandler, this, point.getLatitudeE6()/1e6, point.getLongitudeE6()/1e6);
	}
	
	
	/**
	 * Asks whether to use the tapped point as the start location. Yes saves it and reloads riders
	 * with the progress dialog.
	 */
	public void setAlertPoint() {
		
		// The dialog is built on the parent activity when this screen is embedded in one, and on
		// this activity otherwise.
		Context context = getParent();
		if (context == null) context = this;

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setIcon(android.R.drawable.ic_dialog_map);
		alert.setTitle(R.string.locate_select_title);
		alert.setMessage(getString(R.string.rider_list_tab_point_message));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				saveLocate();
                sendRiderList(true);
				
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
	
	/**
	 * MapView lifecycle calls are forwarded so the map pauses, resumes and frees its resources
	 * with the activity.
	 */
	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Back goes through onPrevActivity and, unlike the title-bar back button, leaves the rider
	 * store as it is.
	 */
	@Override
	public void onBackPressed() {
		onPrevActivity();
	}
}
