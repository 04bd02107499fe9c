/*
 * Shows an order's route and the delivering rider's live position on a Baidu map. On create, the
 * map is set up, and the route between the start and destination points from the launching Intent
 * is requested through BaiduGeocoderManager. The route comes back on mFindHandler and is drawn as
 * a route overlay. From the first onResume, a polling loop sends the rider-position request every
 * ten seconds. Each reply reaches onReceive once this activity is the registered HTTP listener,
 * and it replaces the single rider marker; a reply with no rider stops the loop and shows a dialog
 * that closes the screen.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.object.DataLocate;
import com.daltalia.object.ItemLocate;
import com.daltalia.object.ItemOrderPos;
import com.daltalia.util.Util;

public class RiderPos extends BaseActivity implements IHttpListener, View.OnClickListener {


	/**
	 * Text offset and size are in dp. setUpMap and getPaint scale them by screen density and add
	 * MAP_REVISION, so the int cast rounds to the nearest pixel.
	 */
	private static final int MAP_TEXT_X = 10;
	private static final int MAP_TEXT_Y = 20;
	private static final int MAP_ZOOM = 14;
	private static final int MAP_TEXT_SIZE = 16;
	private static final float MAP_REVISION = 0.5f;
	
	MapView mMapView;
	MapController mMapController;

	ItemizedOverlay mOverlay;					//骑手 OVERLAY
	MyLocationOverlay mLocMoveOverlay;			//地址 OVERLAY
	MyLocationOverlay mLocCurrentOverlay;
	RouteOverlay mRouteOverlay;					//导航 OVERLAY
	
	/**
	 * Rider marker icons, indexed by the STAR value from the position reply. getMapIcon falls back
	 * to index 0 when STAR is past the end.
	 */
	int mapIcons[] = {
			R.drawable.ic_map_rider_0,
			R.drawable.ic_map_rider_1,
			R.drawable.ic_map_rider_2,
			R.drawable.ic_map_rider_3,
			R.drawable.ic_map_rider_4,
			R.drawable.ic_map_rider_5,
	};
	int mOrderId;
	String mRiderName;
	ItemLocate mSLocate = new ItemLocate();
	ItemLocate mDLocate = new ItemLocate();
	boolean bCreate = false;
	Paint mPaint;
	int mMapTextX;
	int mMapTextY;
	float mScale; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu map manager must exist before setContentView inflates the MapView, so it is
		// created here if the application has none yet.
		if(mApp.getMapManager()==null) mApp.initMapManager(this);
		setContentView(R.layout.activity_rider_pos);
		Init();
	}

	/**
	 * setUpMap must run before getRoute, because getRoute centres the map through mMapController.
	 */
	private void Init() {
		setInitView();
		setUpMap();
		getRoute();
	}

	private void setInitView() {
		((TextView)findViewById(R.id.tv_title)).setText(R.string.title_riderpos);
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setOnClickListener(this);
		findViewById(R.id.btn_mylocation).setOnClickListener(this);
	}

	private void setUpMap() {
		//获取文字坐标参数
		mScale = getResources().getDisplayMetrics().density;
		// With density 2.0, this gives 10 * 2.0 + 0.5 = 20.5, which the cast truncates to 20 px.
		mMapTextX = (int)(MAP_TEXT_X * mScale + MAP_REVISION);
		mMapTextY = (int)(MAP_TEXT_Y * mScale + MAP_REVISION);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(MAP_ZOOM);
		// The route overlay is created once and reused; mFindHandler only swaps in new data when a
		// route arrives.
		mRouteOverlay = new RouteOverlay(this,mMapView);
	}
	
	private void getRoute() {
		Intent intent = getIntent();
		mOrderId = intent.getIntExtra("OrderID", 0);
		mRiderName = intent.getStringExtra("RName");
		
		//起点
		int xPos = (int) (Util.getLongitude(intent.getIntExtra("XPos", 0))* 1e6);
		// Util converts the raw Intent values, and the result is scaled by 1e6 into the
		// micro-degree integers that setLatitudeE6 and setLongitudeE6 expect. A missing extra is
		// read as 0 before conversion.
		int yPos = (int) (Util.getLatitude(intent.getIntExtra("YPos", 0)) * 1e6);
		//终点
		int dxPos = (int) (Util.getLongitude(intent.getIntExtra("DXPos", 0)) * 1e6);
		int dyPos = (int) (Util.getLatitude(intent.getIntExtra("DYPos", 0)) * 1e6);
		mSLocate.getGeoPoint().setLatitudeE6(yPos);
		mSLocate.getGeoPoint().setLongitudeE6(xPos);
		mDLocate.getGeoPoint().setLatitudeE6(dyPos);
		mDLocate.getGeoPoint().setLongitudeE6(dxPos);
		mSLocate.setText(intent.getStringExtra("SMemo"));
		mDLocate.setText(intent.getStringExtra("DMemo"));

		MKPlanNode sNode = new MKPlanNode();
		sNode.name = mSLocate.getText();
		sNode.pt = mSLocate.getGeoPoint();
		MKPlanNode dNode = new MKPlanNode();
		dNode.name = mDLocate.getText();
		dNode.pt = mDLocate.getGeoPoint();
		
		// The flag stays set until mFindHandler receives any reply, whatever the result.
		mApp.setBaiduFind(true);
		new BaiduGeocoderManager(mFindHandler, this, sNode.name, sNode, dNode.name, dNode);
		// Centres on the start point at once; a successful route reply later re-centres the map on
		// the route's start.
		mMapController.setCenter(mSLocate.getGeoPoint());
	}
	
	Handler mFindHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			mApp.setBaiduFind(false);
			// Only what == 1 carries an MKRoute in obj. Any other reply just clears the search
			// flag.
			if (msg.what==1) {
				MKRoute route = (MKRoute)msg.obj;
				mRouteOverlay.setData(route);
				// Removing before adding keeps the overlay list from holding the route overlay
				// twice if a second route arrives.
				mMapView.getOverlays().remove(mRouteOverlay);
				mMapView.getOverlays().add(mRouteOverlay);
				mMapController.setCenter(route.getStart());
				mMapView.refresh();
			}
		}
	};


	private Bitmap getMapIcon(String text, int star, boolean bSelected) {
		
		//参数保护
		if(mapIcons.length <= star) star=0;
		
		Bitmap bmpStar = ((BitmapDrawable)getResources().getDrawable(mapIcons[star])).getBitmap();
		// Canvas needs a mutable bitmap, so the resource bitmap is copied with the mutable flag
		// set rather than drawn on directly.
		Bitmap bmpRider = bmpStar.copy(bmpStar.getConfig(), true);
		Canvas canvas = new Canvas(bmpRider);
		canvas.drawText(text, mMapTextX, mMapTextY, getPaint());
		return bmpRider;
	}
	
	private Paint getPaint(){
		
		// The Paint is built lazily on first use; by then setUpMap has already set mScale.
		if(mPaint==null){
			mPaint = new Paint();
			mPaint.setColor(Color.parseColor("#FFFFFF"));
			mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			// With density 1.5, this gives 16 * 1.5 + 0.5 = 24.5, which truncates to 24 px.
			int textsize = (int)(MAP_TEXT_SIZE * mScale + MAP_REVISION);
			mPaint.setTextSize(textsize);
		}
		return mPaint;
	}
	
	@Override
	protected void onResume() {
		// Registering on each resume routes HTTP replies to onReceive here.
		mApp.setHttpListener(this);
		mMapView.onResume();
		// Only the first resume starts polling. The loop it starts keeps rescheduling itself, so
		// starting it on every resume would run parallel loops.
		if(bCreate==false){
			bCreate = true;
			sendRiderPos();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.titlebar_panel_left:	finish(); break;
		case R.id.titlebar_panel_right:	mApp.showAlertTel(this); break;

		// Centres on the Start-mode location held in the shared mObj data, not on the rider.
		case R.id.btn_mylocation:		mMapController.setCenter(mObj.Locate.getLocate(DataLocate.Mode.Start).getGeoPoint()); break;			
		}
	}


	/**
	 * Each message sends another request, and sendRiderPos queues the next message, which forms
	 * the ten-second polling loop.
	 */
	Handler mRiderHandler = new Handler(){
		@Override public void handleMessage(Message msg) {
			sendRiderPos();
		}
	};
	
	//==========================================================================================
	//
	//	配送信息通讯
	//
	//==========================================================================================
	private void sendRiderPos(){
		showProgress();
		mHttp.send(Procedure.APP_ORDER_RIDERPOS1, "orderid="+mOrderId);
		// Queues what = 0. onRcvRiderPos and onDestroy remove that message to end the loop.
		mRiderHandler.sendEmptyMessageDelayed(0, 10000L);
	}
	@Override
	public void onReceive(Message msg, Procedure proc) {
		switch(proc){
		// hideProgress pairs with the showProgress call in sendRiderPos; the exception branch
		// hides it too.
		case APP_ORDER_RIDERPOS1:	hideProgress();	onRcvRiderPos(msg); break;
		case EXCEPTION:				hideProgress(); mApp.showException(this,(String)msg.obj); break;
		}
	}
	
	private void onRcvRiderPos(Message msg) {
		// The reply is read from the shared order data in mObj, not from msg.
		ItemOrderPos item = mObj.Order.getOrderPos();
		int riderid = item.RIDERID;
		// A RIDERID of 0 ends tracking: the pending poll is cancelled before the dialog appears.
		if(riderid == 0){
			mRiderHandler.removeMessages(0);
			FinishDlg();
			return;
		}
		// XPOS and YPOS are read as micro-degrees, added to 125.0 and 33.0 degrees, then scaled
		// back to E6. For example, XPOS 1500000 gives 1.5 + 125.0 = 126.5 degrees, which becomes
		// 126500000.
		int xpos = (int) ((item.XPOS/1e6+125.0)*1e6);
		int ypos = (int) ((item.YPOS/1e6+33.0)*1e6);
		int star = item.STAR;
		setRiderPos(xpos, ypos, star);
	}
	
	private void setRiderPos(int xPos, int ypos, int star) {
		
		// The previous marker is removed, so only one rider marker is on the map at a time.
		if(mOverlay != null){
			mMapView.getOverlays().remove(mOverlay);
		}
		//创建ＯＶＥＲＬＡＹ
		mOverlay = new ItemizedOverlay(null, mMapView);
		// GeoPoint takes latitude first, so the Y value comes before the X value.
		GeoPoint latng = new GeoPoint(ypos, xPos);
		OverlayItem overlay = new OverlayItem(latng, "", "");
		//取得覆盖层图标
		Bitmap icon = getMapIcon(mRiderName, star, false);
		overlay.setMarker(new BitmapDrawable(getResources(), icon));
		mOverlay.addItem(overlay);
		//添加覆盖到MAP
		mMapView.getOverlays().add(mOverlay);
		mMapView.refresh();
	}

	//==========================================================================================
	//
	//	对话框一览
	//
	//==========================================================================================
	private void FinishDlg(){
		// Uses the parent activity when this one is embedded in another, and itself otherwise.
		Context context = getParent();
		if(context==null) context = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getString(R.string.riderpos_finish_title));
		alert.setMessage(getString(R.string.riderpos_finish_body));
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.show();
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		mMapView = null;
		// Cancels any queued poll, so no request is sent after the map has been destroyed.
		mRiderHandler.removeMessages(0);
		super.onDestroy();
	}
}
