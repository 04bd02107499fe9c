/*
 * Shows the route between a stored start and destination on a Baidu map, along with the selected
 * riders and the way points. Users can search for an address by text or by voice, mark the result,
 * and add it as a way point. Init builds the views and overlays and requests the first route.
 * Baidu geocoder results come back as messages to mFindHandler, and HTTP results (the Google
 * autocomplete list) arrive in onReceive. mMovePoint is the currently marked spot: it places the
 * popup, recentres the map after each route result and becomes the position of a new way point.
 * Every change to the way points in mObj.Locate is followed by onDrawRoute.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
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
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.object.DataLocate;
import com.daltalia.object.DataRider;
import com.daltalia.object.ItemLocate;
import com.daltalia.util.BMapUtil;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class Route extends BaseActivity implements IHttpListener,View.OnClickListener {
	private static final String GOOGLE_KEY = "YOUR_GOOGLE_API_KEY";
	/**
	 * 地图显示屏幕参数
	 */
	private static final int HEIGHT_NUMBER = 32;
	/**
	 * Vertical offset passed to showPopup, set in onCreate to the screen height divided by
	 * HEIGHT_NUMBER; for example, 1920 / 32 gives 60.
	 */
	private int HEIGHT_MAP = 0;
	private static final int MAP_ZOOM = 14;
	private static final int MAP_TEXT_SIZE = 16;
	private static final int MAP_TEXT_X = 10;
	private static final int MAP_TEXT_Y = 20;
	/**
	 * Added before the int cast so scaled sizes round to nearest instead of truncating; for
	 * example, at density 1.5, 10 * 1.5 + 0.5 = 15.5 becomes 15.
	 */
	private static final float MAP_REVISION = 0.5f;
	/**
	 * 星数
	 */
	int[] mapIcons = {
		R.drawable.ic_map_rider_0,
		R.drawable.ic_map_rider_1,
		R.drawable.ic_map_rider_2,
		R.drawable.ic_map_rider_3,
		R.drawable.ic_map_rider_4,
		R.drawable.ic_map_rider_5 };
	/**
	 * 语音识别
	 */
	private static final int MIN_SEARCH_LENGTH = 2;
	private static final int REQUEST_CODE_SPEECH = 1;
	/**
	 * 搜索地址
	 */
	EditText mEditSearch;
	/**
	 * 所在地
	 */
	EditText mEditCity;
	/**
	 * 前回搜索
	 */
	String mLastSearchText = "";
	/**
	 * 输入键盘
	 */
	InputMethodManager imm;
	/**
	 * 地图类
	 */
	RouteMapView mMapView;
	/**
	 * Obtained from mMapView in setUpMap; used for zoom, centring and the animated moves.
	 */
	MapController mMapController;
	/**
	 * 地图缩放比率
	 */
	float mScale;
	/**
	 * 地图输出文字
	 */
	int mMapTextX;
	/**
	 * Text origin for rider names drawn on marker bitmaps, in pixels scaled by mScale.
	 */
	int mMapTextY;
	/**
	 * Created lazily by getPaint, which reads mScale, so it must not be requested before setUpMap
	 * has run.
	 */
	Paint mPaint;
	/**
	 * 路线图
	 */
	RouteOverlay mRouteOverlay;
	/**
	 * Single marker for the searched or start point; setMarker moves it and hitePopView takes it
	 * off the map.
	 */
	MyLocationOverlay mLocMoveOverlay;
	/**
	 * Holds one icon per selected rider; built once in setUpRiders and never rebuilt.
	 */
	ItemizedOverlay mRiderOverlay;
	/**
	 * 经由地点列表
	 */
	WayPointOverlay mWayPointOverlay;
	/**
	 * Shown only while at least one way point exists; see setWaypPointBtn.
	 */
	Button mBtnDelWayPoint;
	/**
	 * 坐标移动
	 */
	GeoPoint mMovePoint;
	/**
	 * 坐标移动吹出
	 */
	PopupOverlay mPopupView;
	/**
	 * Text view inside the popup layout; its current text is also read back as the address of a
	 * new way point.
	 */
	TextView mPopupTxt;
	/**
	 * Baidu Map Handler
	 */
	Handler mFindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message reaching this handler ends the pending Baidu search, so the flag is
			// cleared before the message kind is checked; after onDestroy there is no map to draw on.
			mApp.setBaiduFind(false);
			// Checked after the flag is reset so the find state is cleared even when the activity
			// is gone.
			if (mMapView == null) return;
			// 1: route search result
			if (msg.what == 1) {
				// Removing the previous route first keeps only one route overlay on the map after
				// each redraw.
				if (mRouteOverlay != null)
					mMapView.getOverlays().remove(mRouteOverlay);

				MKRoute route = (MKRoute)msg.obj;
				mRouteOverlay = new RouteOverlay(Route.this,mMapView);
				mRouteOverlay.setData(route);
				mMapView.getOverlays().add(mRouteOverlay);
				// Centres on the marked point rather than on the route, so the view stays where
				// the user last searched.
				mMapController.setCenter(mMovePoint);
				mMapView.refresh();
				setWaypPointBtn();
			}
			else if (msg.what == Procedure.PROC_FIRST_LOCATION.ordinal())
			{
				showPopUp((String) msg.obj);
			}
			else if (msg.what == Procedure.PROC_GEOCODE_ADDRESS.ordinal())
			{
				// The geocoded position arrives as latitude and longitude in microdegrees in arg1
				// and arg2, with the address text in obj.
				mMovePoint = new GeoPoint(msg.arg1, msg.arg2);
				moveMyLocation(mMovePoint);
				setMarker(mLocMoveOverlay, mMovePoint);
				showPopUp((String) msg.obj);
			}
		}
	};

	/**
	 * 初期化
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Baidu map manager has to exist before the layout containing the map view is
		// inflated.
		if (mApp.getMapManager()==null) mApp.initMapManager(this);
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		setContentView(R.layout.activity_route);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		int height = dis.getHeight();
		HEIGHT_MAP = height/HEIGHT_NUMBER;
		// The order inside Init matters: the delete button and the map view must exist before the
		// route, overlays and popup are set up.
		Init();
	}

	private void Init(){
		setInitView();
		setWaypPointBtn();
		setUpMap();
		onDrawRoute();
		setMoveOverlay();
		setUpPopUp();
		setUpRiders();
		setUpWayPoint();
	}

	private void setInitView(){
		((TextView)findViewById(R.id.tv_title)).setText(R.string.title_waypoint);
		findViewById(R.id.btn_locate_search).setOnClickListener(this);
		findViewById(R.id.btn_locate_mic).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setOnClickListener(this);
		findViewById(R.id.btn_mylocation).setOnClickListener(this);
		findViewById(R.id.btn_close_waypoint).setOnClickListener(this);
		mBtnDelWayPoint = (Button)findViewById(R.id.btn_del_waypoint);
		mBtnDelWayPoint.setOnClickListener(this);
		mEditCity = (EditText) findViewById(R.id.ed_locate_city);
		mEditSearch = (EditText) findViewById(R.id.ed_locate_search);
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch(actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					 onSearchText();
					 break;
				}
				// Returning false lets the keyboard's default handling of the action continue
				// after the search starts.
				return false;
			}
		});
	}
	private void setWaypPointBtn(){
		mBtnDelWayPoint.setVisibility(mObj.Locate.getWayPointCnt()>0?View.VISIBLE:View.GONE);
	}
	/**
	 * 地图の初期化
	 */
	private void setUpMap(){
		mScale = getResources().getDisplayMetrics().density;
		mMapTextX = (int) (MAP_TEXT_X * mScale + MAP_REVISION);
		mMapTextY = (int) (MAP_TEXT_Y * mScale + MAP_REVISION);
		mMapView = (RouteMapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(MAP_ZOOM);
		//経由点
		mWayPointOverlay = new WayPointOverlay(mMapView);
		mMapView.getOverlays().add(mWayPointOverlay);
	}
	private void onDrawRoute(){
		ItemLocate itemStart = mObj.Locate.getLocate(DataLocate.Mode.Start);
		ItemLocate itemDest = mObj.Locate.getLocate(DataLocate.Mode.Dest);
		String sMemo = itemStart.getText();
		String dMemo = itemDest.getText();
		// indexOf returns -1 when "市" is absent, so the city becomes empty and the address keeps
		// the whole text; when found, the city ends with "市" and the address is the rest.
		int sdivide = sMemo.indexOf("市");
		// With "市" at index 2, city is the first three characters and address is everything after
		// them.
		String sCity = sMemo.substring(0,sdivide+1);
		String sAddress = sMemo.substring(sdivide+1,sMemo.length());
		int ddivide = dMemo.indexOf("市");
		String dCity = dMemo.substring(0,ddivide+1);
		String dAddress = dMemo.substring(ddivide+1,dMemo.length());
		MKPlanNode sNode = new MKPlanNode();
		sNode.name = sAddress;
		sNode.pt = itemStart.getGeoPoint();
		MKPlanNode dNode = new MKPlanNode();
		dNode.name = dAddress;
		dNode.pt = itemDest.getGeoPoint();

		// Marks a Baidu search as pending; mFindHandler clears it when the result message arrives.
		mApp.setBaiduFind(true);
		// The route result comes back to mFindHandler as message kind 1 carrying an MKRoute.
		new BaiduGeocoderManager(mFindHandler,Route.this,sCity, sNode, dCity, dNode);
	}
	/**
	 * 接立ち寄り地点、取得
	 */
	private void setUpWayPoint(){
		for (ItemLocate locate : mObj.Locate.getWayPoint()){
			// Each item keeps its ItemLocate so a tap can delete the matching stored way point.
			WayPointOverlayItem overlay = new WayPointOverlayItem(locate.getGeoPoint(),"","",locate);
			Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_mylocation)).getBitmap();
			overlay.setMarker(new BitmapDrawable(getResources(), icon));
			mWayPointOverlay.addItem(overlay);
		}
		mMapView.refresh();
	}

	private void setUpRiders() {
		mRiderOverlay = new ItemizedOverlay<OverlayItem>(null, mMapView);
		for (DataRider.ItemRider item : mObj.Rider.getSelectedList()) {
			// Baidu GeoPoint takes microdegrees; for example, latitude 39.915 becomes 39915000,
			// and the cast drops any fraction.
			int lat =  (int)(item.getLatLng().latitude * 1E6);
			int lon =  (int)(item.getLatLng().longitude * 1E6);
			GeoPoint latng = new GeoPoint(lat,lon);
			OverlayItem overlay = new OverlayItem(latng,"","");
			// The rider's name is drawn over an icon chosen by its star count.
			Bitmap icon = getMapIcon(item.Name,item.Star,false);
			overlay.setMarker(new BitmapDrawable(getResources(), icon));
			mRiderOverlay.addItem(overlay);
		}
		mMapView.getOverlays().add(mRiderOverlay);
		mMapView.refresh();
	}
	private void setUpPopUp(){
		mMapView.refresh();
		View popupInfo = getLayoutInflater().inflate(R.layout.custom_info_content, null);
		mPopupTxt = (TextView) popupInfo.findViewById(R.id.tv_popup_content);
		PopupClickListener popListener = new PopupClickListener() {
	        @Override
	        public void onClickedPopup(int index) {
				showWayPointDlg();
			}
	    };
	    // Taps on the popup open the add-way-point dialog for the currently marked spot.
	    mPopupView = new PopupOverlay(mMapView,popListener);
	}

	private void setMoveOverlay(){
		ItemLocate itemStart = mObj.Locate.getLocate(DataLocate.Mode.Start);
		mLocMoveOverlay = new MyLocationOverlay(mMapView);
		mMapView.getOverlays().add(mLocMoveOverlay);
		// The marker starts at the route's start point until a search moves it.
		mMovePoint = itemStart.getGeoPoint();
		setMarker(mLocMoveOverlay,mMovePoint);
	}
	public void setMarker(MyLocationOverlay overlay,GeoPoint position){
		// Removing before adding avoids a duplicate entry and re-attaches the overlay if
		// hitePopView detached it.
		mMapView.getOverlays().remove(overlay);
		mMapView.getOverlays().add(overlay);
		LocationData locData = new LocationData();
		// Converts microdegrees back to degrees for LocationData; for example, 39915000 becomes
		// 39.915.
		locData.latitude = position.getLatitudeE6() / 1E6;
		locData.longitude = position.getLongitudeE6() / 1E6;
 		overlay.setData(locData);
		overlay.setMarker(getResources().getDrawable(R.drawable.map_marker));
		mMapView.refresh();
	}
	public void showPopUp(String addr){
		// An empty address shows no popup, and nothing is drawn once onDestroy has cleared the map
		// view.
		if (addr.length()!= 0 && mMapView!=null){
			mPopupTxt.setText(addr);
			mPopupView.showPopup(
					BMapUtil.getBitmapFromView(mPopupTxt),
					new GeoPoint(mMovePoint.getLatitudeE6(), mMovePoint.getLongitudeE6()),
					HEIGHT_MAP);
		}
	}
	public void findAddress(GeoPoint point){
		// Hides the old popup before a new lookup so it never shows a stale address for the new
		// point.
		mPopupView.hidePop();
		mApp.setBaiduFind(true);
		new BaiduGeocoderManager(mFindHandler,Route.this,
				point.getLatitudeE6()/1E6,point.getLongitudeE6()/1E6);
	}

	private  Bitmap getMapIcon(String text,int star,boolean bSelected){

		Bitmap bmpRider = null;
		int i = star;
		// A star count of 6 or more falls back to the first icon.
		if (mapIcons.length <= star) i = 0;
		Bitmap bmpStar = ((BitmapDrawable)getResources().getDrawable(mapIcons[i])).getBitmap();
		// Resource bitmaps cannot be drawn on, so a mutable copy is made; a Canvas on an immutable
		// bitmap would throw.
		bmpRider = bmpStar.copy(bmpStar.getConfig(), true);

		Canvas canvas = new Canvas(bmpRider);
		canvas.drawText(text, mMapTextX, mMapTextY, getPaint());
		return bmpRider;
	}
	private Paint getPaint(){
		if (mPaint==null){
			mPaint = new Paint();
			mPaint.setColor(Color.parseColor("#FFFFFF"));
			mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			int size = (int) (MAP_TEXT_SIZE * mScale + MAP_REVISION);
			mPaint.setTextSize(size);
		}
		return mPaint;
	}
	@Override
	protected void onResume() {
		// Registers this activity to receive the HTTP results handled in onReceive while it is in
		// the foreground.
		mApp.setHttpListener(this);
		mMapView.onResume();
		super.onResume();
	}

	/**
	 * 画面ポタン操作
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_locate_search: onSearchText();
			break;
		case R.id.btn_locate_mic: showSpeech();
			break;
		case R.id.btn_mylocation:
			ItemLocate itemStart = mObj.Locate.getLocate(DataLocate.Mode.Start);
			moveMyLocation(itemStart.getGeoPoint());
			break;
		case R.id.btn_del_waypoint:showAlertWayPointDel();
			break;
		case R.id.btn_close_waypoint:
		// The close button falls through to the same handling as the left title panel: the popup
		// is hidden and the activity finishes.
		case R.id.titlebar_panel_left :mPopupView.hidePop();finish();
			break;
		case R.id.titlebar_panel_right :mApp.showAlertTel(this);
			break;
		}
	}
	private void showAlertWayPointDel(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getString(R.string.way_point_del_title));
		alert.setMessage(getString(R.string.way_point_del_all_message));
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the stored way points and the map icons, then requests a new route
				// without via points.
				mObj.Locate.clearWayPoint();
				setWaypPointBtn();
				mWayPointOverlay.removeAll();
				onDrawRoute();
			}});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	/**
	 * 画面テキスト
	 */
	private void onSearchText() {
		String city = mEditCity.getText().toString();
		// Spaces are removed before the length check; for example, "a b" becomes "ab", which meets
		// the minimum of 2.
		String search = mEditSearch.getText().toString().replace(" ", "");

		if (search.length() < MIN_SEARCH_LENGTH) {
			mEditSearch.requestFocus();
			mEditSearch.setError(getString(R.string.locate_input_text_failure));
		}
		else {
			mEditSearch.setError(null);
			hideKeyBoard(mEditSearch);
			mLastSearchText = search;
			// The result arrives in mFindHandler as PROC_GEOCODE_ADDRESS, which moves the map and
			// marker and shows the address popup.
			onSearchBaiduList(city, search);
		}
	}
	private void onSearchBaiduList(String city,String key){
		findPoint(key,city);
	}
	public void findPoint(String key,String city){
		mApp.setBaiduFind(true);
		new BaiduGeocoderManager(mFindHandler,Route.this,key, city);
	}

	/**
	 * 音声
	 * @param speech
	 */
	private void onSearchSpeech(String speech) {
		mEditSearch.setError(null);
		mEditSearch.setText(speech);
		try {
			// Places the cursor after the recognised text; any exception here is ignored so the
			// search still runs.
			mEditSearch.setSelection(speech.length());
		} catch (Exception e) {
		}
		mLastSearchText = speech;
		// Spoken text goes first to the Google autocomplete list; choosing an entry there, or an
		// empty list, leads back to the Baidu search in onSearchText.
		onSearchGoogleList();
	}

	private void onSearchGoogleList() {
		showProgress();
		try {
			String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?" +
					"input=" + URLEncoder.encode(mLastSearchText, "UTF-8") +
					"&types=geocode" + "&language=" + Locale.getDefault().getLanguage() +
					"&sensor=true" +
					"&key=" + GOOGLE_KEY;
			URL google = new URL(url);
			// The reply is delivered through onReceive as APP_GOOGLE_LIST, or as EXCEPTION on
			// failure; the progress shown above is hidden in both cases.
			mHttp.send(Procedure.APP_GOOGLE_LIST, google);
		} catch (Exception e) {
			mApp.showToast(this, e.getMessage());
		}
	}

	/**
	 * 音声入力
	 */
	private void showSpeech() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "cmn-Hans-CN");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.locate_speech_search));
		// Only one recognition result is requested, and onActivityResult uses the first entry.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		startActivityForResult(intent, REQUEST_CODE_SPEECH);
	}

	/**
	 * 音声入力後処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled recognition returns before the superclass call, so no toast is shown.
		if (resultCode == RESULT_CANCELED) return;
		switch(requestCode) {
		case REQUEST_CODE_SPEECH:
			// A missing intent or an empty result list is reported with a failure toast instead of
			// a search.
			ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && results.size() > 0) {
				onSearchSpeech(results.get(0));
			}
			else {
				mApp.showToast(this, R.string.locate_speech_failure);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void hideKeyBoard(EditText edit) {
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
	private void showWayPointDlg(){
		// at most 5 way points
		if (mObj.Locate.getWayPointCnt() >= 5){
			Toast.makeText(this,getString(R.string.way_point_count),Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setIcon(android.R.drawable.ic_dialog_map);
			alert.setTitle(R.string.way_point_title);
			// The dialog message starts with the popup's address text, which also becomes the way
			// point's text in setWayPoint.
			alert.setMessage(mPopupTxt.getText().toString()+getString(R.string.way_point_message));
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The marker and popup are removed before the way point is stored; setMarker
					// puts the marker back on the next geocoded address.
					hitePopView();
					setWayPoint();
				}
			});
			alert.setNegativeButton(R.string.no, null);
			alert.show();
		}
	}
	private void setWayPoint(){
		ItemLocate locate = new ItemLocate();
		// Stores the GeoPoint object currently held in mMovePoint.
		locate.setGeoPoint(mMovePoint);
		locate.setText(mPopupTxt.getText().toString());
		mObj.Locate.addWayPoint(locate);
		WayPointOverlayItem overlay = new WayPointOverlayItem(mMovePoint,"","",locate);
		Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_mylocation)).getBitmap();
		overlay.setMarker(new BitmapDrawable(getResources(), icon));
		mWayPointOverlay.addItem(overlay);
		// The route is requested again so it passes through the new way point.
		onDrawRoute();
	}
	private void delWayPointDlg(final WayPointOverlayItem item){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_map);
		alert.setTitle(R.string.way_point_del_title);
		alert.setMessage(getString(R.string.way_point_del_message));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delWayPoint(item);
			}});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
	private void delWayPoint(WayPointOverlayItem item){
		ItemLocate locate = item.getLocate();
		mObj.Locate.delWayPoint(locate);
		// Deletes both the stored entry and its icon, then redraws the route without that point.
		mWayPointOverlay.removeItem(item);
		mMapView.refresh();
		onDrawRoute();
	}
	private void hitePopView(){
		mMapView.getOverlays().remove(mLocMoveOverlay);
		// Despite its name, this method hides the popup and detaches the moving marker overlay.
		mPopupView.hidePop();
	}
	public void moveMyLocation(GeoPoint point){
		mMapController.animateTo(point);
	}
	/**
	 * ハンドラー
	 */
	@Override
	public void onReceive(Message msg, Procedure proc) {
		switch (proc) {
		case APP_GOOGLE_LIST :
			hideProgress();
			showGoogleList();
			break;
		case EXCEPTION :
			hideProgress();
			mApp.showException(this, (String)msg.obj);
			break;
		}
	}
	private void showGoogleList() {
		final String[] list = mObj.Google.getList();
		// When the autocomplete list is null or empty, the text already in the search field is
		// sent to Baidu.
		if (list == null || list.length == 0) {
			onSearchText();
		}
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setIcon(android.R.drawable.ic_search_category_default);
			alert.setTitle(R.string.locate_google_title);
			// No entry is preselected; choosing one replaces the search text, runs the Baidu
			// search and closes the dialog.
			alert.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mEditSearch.setText(list[which]);
					onSearchText();
					dialog.dismiss();
				}
			});
			alert.setPositiveButton(R.string.close, null);
			alert.show();
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		mMapView.destroy();
		// Cleared so that late handler messages and showPopUp calls are skipped instead of
		// touching a destroyed map.
		mMapView = null;
		super.onDestroy();
	}
	/**
	 * 経由地点アイコン
	 *
	 */
	public class WayPointOverlay extends ItemizedOverlay {
        public WayPointOverlay(MapView mapView){
        	super(null, mapView);
        }
		@Override
		public boolean onTap(int index) {
			// Every item added to this overlay is a WayPointOverlayItem, so the cast holds for
			// items added by this activity.
			WayPointOverlayItem overlayItem = (WayPointOverlayItem) getItem(index);
			delWayPointDlg(overlayItem);
		    // Returning true marks the tap as handled by this overlay.
		    return true;
		}
    }
	/**
	 * 経由地点データ
	 *
	 */
	public class WayPointOverlayItem extends OverlayItem {
		/**
		 * Links the map icon to the stored way point so delWayPoint can remove both.
		 */
		ItemLocate item ;
		public WayPointOverlayItem(GeoPoint point, String title, String snippet,ItemLocate item) {
			super(point, title, snippet);
			this.item = item;
		}
		public ItemLocate getLocate(){
			return this.item;
		}
	}
}
