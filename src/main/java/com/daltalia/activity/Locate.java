/*
 * Lets the user pick a start or destination point on a Baidu map and save it together with its
 * address text. onCreate reads the mode from the intent, builds the map, the popup and two
 * location overlays, then either shows the saved address or asks BaiduGeocoderManager for the
 * address of the opening point. Typed searches go to BaiduGeocoderManager, whose replies arrive on
 * mFindHandler and move the marker. Speech input first fetches Google place suggestions through
 * mHttp; the reply comes back in onReceive and the chosen suggestion runs the typed search.
 * Tapping the popup confirms the choice, saves mMovePoint under the current mode through
 * mObj.Locate and closes the screen.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.DataLocate.Type;
import com.daltalia.object.ItemLocate;
import com.daltalia.util.BMapUtil;
import com.daltalia.util.Util;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the click listener for every button and, from onResume on, as the app's HTTP listener,
 * so replies from mHttp reach onReceive.
 */
public class Locate extends BaseActivity implements IHttpListener, OnClickListener{
	/**
	 * Spaces are stripped before this check, so "a b" becomes "ab", which has length 2 and passes.
	 */
	private final static int MIN_SEARCH_LENGTH = 2;
	/**
	 * Matched in onActivityResult to pick out the speech recognizer's reply.
	 */
	private static final int REQUEST_CODE_SPEECH = 1;
	
	/**
	 * Fallback centre used when no point has been saved yet. GeoPoint takes microdegrees, so
	 * 31.208690 degrees becomes 31208690.
	 */
	private final static GeoPoint DEFAULT_LATLNG = new GeoPoint((int)(31.208690 * 1e6),(int)(121.475830 * 1e6));
	/**
	 * Sent as the key parameter of the autocomplete request built in onSearchGoogleList.
	 */
	private static final String GOOGLE_KEY = "YOUR_GOOGLE_API_KEY";
	InputMethodManager imm;
	
	/**
	 * onCreate divides the screen height by this to get HEIGHT_MAP; a 1280-pixel-high display
	 * gives 40.
	 */
	private static final int HEIGHT_NUMBER = 32;
	private static final int DEFAULT_ZOOM_LEVEL = 15;
	/**
	 * Passed to showPopup as the popup's vertical offset from its anchor point.
	 */
	private int HEIGHT_MAP = 0;

	EditText mEditCity;
	EditText mEditSearch;	
	
	/**
	 * Holds the last accepted search text; onSearchGoogleList sends it as the autocomplete input.
	 */
	String mLastSearchText = "";
	/**
	 * initGetData replaces this with the intent extra, so it is Start only until onCreate runs.
	 */
	Mode mMode = Mode.Start;
	
	MyLocationMapView mMapView;
	/**
	 * The point being chosen. Search replies move it, and saveLocate stores it.
	 */
	GeoPoint mMovePoint;
	GeoPoint mFixPoint;
	TextView mPopupTxt;
	MapController mMapController;
	
	/**
	 * The current overlay draws mFixPoint with ic_mylocation; the move overlay draws mMovePoint
	 * with map_marker.
	 */
	MyLocationOverlay mLocCurrentOverlay;
	MyLocationOverlay mLocMoveOverlay;
	
	PopupOverlay mPopupView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	
        // Sets up the map manager before setContentView inflates the layout that holds the map
        // view.
        if (mApp.getMapManager() == null) {
        	mApp.initMapManager(this);
        }
        
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_locate);
        
        Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int height = dis.getHeight();
        HEIGHT_MAP = height / HEIGHT_NUMBER;
        
        // Must run before setUpMapIfNeeded, because setUpView reads mMode to choose which saved
        // point to show.
        initGetData();
        
		setUpMapIfNeeded();
		setInitView();
	}
	
	private void initGetData() {
		Intent intent = getIntent();
		// If the extra is absent, mMode becomes null and setInitView shows the destination title.
		mMode = (Mode) intent.getSerializableExtra("MODE_KEY");
	}
	
	private void setInitView(){
        int nTitle = (mMode == Mode.Start)? R.string.title_locate : R.string.title_dest;
        ((TextView)findViewById(R.id.tv_title)).setText(nTitle);
        
        findViewById(R.id.btn_locate_search).setOnClickListener(this);
        findViewById(R.id.btn_locate_mic).setOnClickListener(this);
        findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
        findViewById(R.id.titlebar_panel_right).setOnClickListener(this);
        
        findViewById(R.id.btn_mylocation).setOnClickListener(this);
        findViewById(R.id.btn_gpslocation).setOnClickListener(this);
        
        mEditCity = (EditText)findViewById(R.id.ed_locate_city);
        mEditSearch = (EditText)findViewById(R.id.ed_locate_search);
        // Pressing the keyboard's search action runs the same check and search as the search
        // button.
        mEditSearch.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					onSearchText();
					break;
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
	}
	
	/**
	 * Order matters: setUpView needs mMapController from setUpMap and mPopupView from setUpPopUp,
	 * which showPopUp uses.
	 */
	private void setUpMapIfNeeded() {
		setUpMap();
		setUpPopUp();
		setUpView();
	}
	
	private void setUpMap() {
        mMapView = (MyLocationMapView)findViewById(R.id.bmapView);

        mMapController = mMapView.getController();
        mMapController.enableClick(true);
        mMapController.setZoom(DEFAULT_ZOOM_LEVEL);
	}
	
	private void setUpPopUp(){
		mMapView.refresh();
		View view = getLayoutInflater().inflate(R.layout.custom_info_content, null);
        mPopupTxt = (TextView) view.findViewById(R.id.tv_popup_content);
        // Tapping the popup opens the confirm dialog, the only path that saves the point.
        PopupClickListener popListener = new PopupClickListener(){
        	@Override
			public void onClickedPopup(int index) {
				showSelect();
			}
        };
        mPopupView = new PopupOverlay(mMapView, popListener);
	}
	
	private void setUpView(){
		// The map opens on the saved point of the mode this screen edits. If none is saved, it
		// opens on DEFAULT_LATLNG.
		ItemLocate item = mObj.Locate.getLocate(mMode);
		GeoPoint tmpPoint;
		if(!item.isLocate())
			tmpPoint = DEFAULT_LATLNG;
		else
			tmpPoint = item.getGeoPoint();

		// mMovePoint is a copy of the screen's point. mFixPoint, where my location goes and the
		// current-location marker is drawn, is the start point once one is set, as in updateFixPoint.
		mMovePoint = new GeoPoint(tmpPoint.getLatitudeE6(), tmpPoint.getLongitudeE6());
		ItemLocate start = mObj.Locate.getLocate(Mode.Start);
		mFixPoint = start.isLocate() ? start.getGeoPoint() : new GeoPoint(tmpPoint.getLatitudeE6(), tmpPoint.getLongitudeE6());
		
		mMapController.setCenter(mMovePoint);
			
        mLocCurrentOverlay = new MyLocationOverlay(mMapView);
        mLocMoveOverlay = new MyLocationOverlay(mMapView);
        mMapView.getOverlays().add(mLocCurrentOverlay);
        mMapView.getOverlays().add(mLocMoveOverlay);
        
        // Adding the current overlay second leaves it last in the overlay list.
        setMarker(mLocMoveOverlay, mMovePoint, false);
        setMarker(mLocCurrentOverlay, mFixPoint, true);
        // With no saved point, a reverse lookup supplies the popup text; mFindHandler shows it
        // when the reply arrives.
        if (!item.isLocate()) {
        	findAddress(mMovePoint);
        } else {
        	showPopUp(item.getText());
        }
	}
	
	@Override
	protected void onResume() {
		// Registered on each resume, so HTTP replies go to this screen while it is in front.
		mApp.setHttpListener(this);
		mMapView.onResume();
		mMapView.refresh();
		super.onResume();
	}
	
	public void showPopUp(String addr){
		// An empty address shows no popup and leaves any earlier popup in place.
		if(addr.length() == 0) return;
		if (mMapView != null) {
			mPopupTxt.setText(addr);
			// The popup is anchored at a copy of mMovePoint and drawn HEIGHT_MAP pixels from it.
			mPopupView.showPopup(BMapUtil.getBitmapFromView(mPopupTxt), 
					new GeoPoint(mMovePoint.getLatitudeE6(), mMovePoint.getLongitudeE6()), HEIGHT_MAP);
		}
	}
	
	public void setMarker(MyLocationOverlay overlay, GeoPoint position, boolean bCurrent){
		// 강제로 맨우에 보이도록 한다.
		if  (!bCurrent) {
			// Removing and then re-adding moves the overlay to the end of the list; both branches
			// do this.
			mMapView.getOverlays().remove(overlay);
			mMapView.getOverlays().add(overlay);
		} else {
			mMapView.getOverlays().remove(overlay);
			mMapView.getOverlays().add(overlay);
		}
        LocationData locData = new LocationData();
        // Converts microdegrees to degrees: 31208690 / 1E6 gives 31.20869.
        locData.latitude = position.getLatitudeE6()/1E6;
        locData.longitude = position.getLongitudeE6()/1E6;
        overlay.setData(locData);
        overlay.setMarker(getResources().getDrawable(  bCurrent ? R.drawable.ic_mylocation : R.drawable.map_marker));
        mMapView.refresh();
	}
	
	private void showGoogleList(){
		final String[] list = mObj.Google.getList();
		// With no suggestions, the text in the search box goes straight to the Baidu search, with
		// its length check.
		if(list == null || list.length == 0){
			onSearchText();
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_search_category_default);
		alert.setTitle(R.string.locate_google_title);
		alert.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen suggestion replaces the box text, and onSearchText then strips spaces
				// and searches Baidu.
				mEditSearch.setText(list[which]);
				onSearchText();
				dialog.dismiss();
			}
		});
		alert.setPositiveButton(R.string.close, null);
		alert.show();
	}
	
	private void onSearchGoogleList(){
		showProgress();
		try{
			// The text is URL-encoded as UTF-8, and the language comes from the device's default
			// locale.
			URL google = new URL("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" + 
								URLEncoder.encode(mLastSearchText, "UTF-8") +
								"&types=geocode&language=" + Locale.getDefault().getLanguage() + "&sensor=true&key=" + GOOGLE_KEY);
			mHttp.send(Procedure.APP_GOOGLE_LIST, google);
		}catch(Exception e){
			// A bad URL or send failure only shows the exception message as a toast.
			mApp.showToast(this, e.getMessage());
		}
	}
	
	private void onSearchSpeech(String speech){
		mEditSearch.setError(null);
		mEditSearch.setText(speech);
		try{
			mEditSearch.setSelection(speech.length());
		} catch(Exception e){}
		mLastSearchText = speech;
		// Spoken text skips the length check and the Baidu search and goes straight to Google
		// suggestions.
		onSearchGoogleList();
	}

	private void showSpeech() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "cmn-Hans-CN");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.locate_speech_search));
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		
		startActivityForResult(intent, REQUEST_CODE_SPEECH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored entirely, including the call to super.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case REQUEST_CODE_SPEECH :
					// A null intent or an empty result list counts as a failure and shows a toast.
					ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (results != null && results.size() > 0) {
						String speech = results.get(0);
						onSearchSpeech(speech);
					} else {
						mApp.showToast(this, R.string.locate_speech_failure);
					}
					break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void onSearchText(){
		String city = mEditCity.getText().toString();
		// The city field is passed unchanged; only the search text has its spaces removed.
		String search = mEditSearch.getText().toString().replace(" ", "");
		if(search.length() < MIN_SEARCH_LENGTH){
			mEditSearch.requestFocus();
			mEditSearch.setError(getString(R.string.locate_input_text_failure));
		} else {
			mEditSearch.setError(null);
			hideKeyBoard(mEditSearch);
			mLastSearchText = search;
			onSearchBaiduList(city, search); 
		}
	}
	
	private void onSearchBaiduList(String city, String key){
		findPoint(key, city);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_locate_search:
			onSearchText();
			break;
		case R.id.btn_locate_mic:
			showSpeech();
			break;
		case R.id.btn_mylocation:
			// Animates back to mFixPoint, which is the start point once one is set.
			moveMyLocation(mFixPoint);
			break;
		case R.id.btn_gpslocation:
			setGpsLocation();
			break;
		case R.id.titlebar_panel_left:
			// Leaving through the title bar closes the screen without saving.
			mPopupView.hidePop();
			finish();
			break;
		case R.id.titlebar_panel_right:
			mApp.showAlertTel(this);			
			break;
		}
	}
	
	void showSelect(){
		AlertDialog.Builder alert = new Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_map);
		alert.setTitle(R.string.locate_select_title);
		// The confirm message starts with the popup's current address text.
		alert.setMessage(mPopupTxt.getText().toString() + getString(R.string.locate_select_message));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveLocate();
				mPopupView.hidePop();
				finish();
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
	
	private void saveLocate(){
		// Stores mMovePoint in degrees as a user-chosen point for the current mode; the meaning of
		// the trailing 0 is not shown here.
		mObj.Locate.setLocate(mPopupTxt.getText().toString(),
							mMovePoint.getLatitudeE6()/1E6, 
							mMovePoint.getLongitudeE6()/1E6, 
							Type.User, mMode, 0);
	}
	
	@Override
	public void onReceive(final Message msg, final Procedure proc) {
		switch(proc){
		// The suggestion list is read from mObj.Google, not from msg.
		case APP_GOOGLE_LIST:
			hideProgress();
			showGoogleList();
			break;
		case EXCEPTION:
			hideProgress();
			mApp.showException(this, (String)msg.obj);
			break;
		case PROC_FIRST_LOCATION:
			// Delivered through mHttp; the same procedure value also marks address-only replies in
			// mFindHandler.
			updateFixPoint();
			break;
		}
	}
	
	public void updateFixPoint(){

		// When the force flag is set, the fixed point and its marker stay where they are.
		if (mObj.Locate.getSForce() == false) {
			mFixPoint = mObj.Locate.getLocate(Mode.Start).getGeoPoint();
			setMarker(mLocCurrentOverlay, mFixPoint, true);
		}
	}
	
	public void setGpsLocation(){
		Builder alert = new Builder(this);
		alert.setTitle(R.string.locate_select_title);
		// The dialog body is the formatted COTEL telephone number.
		alert.setMessage(Util.formatTelNumber(mObj.Login.COTEL));
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the force flag lets later PROC_FIRST_LOCATION updates move the fixed
				// point again.
				mObj.Locate.setSForce(false);
				// Both fields now refer to the same GeoPoint, the saved start point.
				mMovePoint = mFixPoint = mObj.Locate.getLocate(Mode.Start).getGeoPoint();
				setMarker(mLocMoveOverlay, mFixPoint, false);
				setMarker(mLocCurrentOverlay, mFixPoint, true);
				findAddress(mMovePoint);
				moveMyLocation(mFixPoint);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	
	public void findPoint(String str, String city){
		// The flag is raised for each request and lowered by mFindHandler when a reply arrives.
		mApp.setBaiduFind(true);
		new BaiduGeocoderManager(mFindHandler, this, str, city);
	}
	
	public void findAddress(GeoPoint point){
		// Hides the old popup so no stale address shows while the lookup is pending.
		mPopupView.hidePop();
		mApp.setBaiduFind(true);
		new BaiduGeocoderManager(mFindHandler, this, 
							point.getLatitudeE6()/1E6, 
							point.getLongitudeE6()/1E6);
	}
	
	/**
	 * Receives every BaiduGeocoderManager reply; msg.obj carries the address text in both
	 * branches.
	 */
	Handler mFindHandler = new Handler(){
		public void handleMessage(Message msg) {
			mApp.setBaiduFind(false);
			// A reply that comes after onDestroy has no map to show it on.
			if (mMapView == null) return;
			// An address-only reply shows the text and leaves the marker where it is.
			if(msg.what == Procedure.PROC_FIRST_LOCATION.ordinal()){
				Log.e("TEST2","LOCATE");
				showPopUp((String)msg.obj);
			}else{
				// Other replies carry the found point as latitude and longitude in microdegrees in
				// arg1 and arg2; the map and marker move there.
				mMovePoint = new GeoPoint(msg.arg1, msg.arg2);
				moveMyLocation(mMovePoint);
				setMarker(mLocMoveOverlay, mMovePoint, false);
				showPopUp((String)msg.obj);
			}
		};
	};
	
	private void hideKeyBoard(EditText edit){
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
	
	public void moveMyLocation(GeoPoint point){
		mMapController.animateTo(point);
	}
	
	/**
	 * Baidu search callbacks; only address results are handled, and the route, POI, suggestion and
	 * bus callbacks do nothing.
	 */
	MKSearchListener searchListener = new MKSearchListener() {
		
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {		}
		
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {		}
		
		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int error) {		}
		
		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int error) {		}
		
		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {		}
		
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {		}
		
		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int error) {		}
		
		@Override
		public void onGetAddrResult(MKAddrInfo info, int error) {
			// A nonzero error code only logs; the popup and marker stay unchanged.
			if (error != 0 ) {
				Log.e("Locate","위치 못 찾음");
			} else {
				// A reverse-geocode result only updates the popup text.
				if (info.type == MKAddrInfo.MK_REVERSEGEOCODE) {
					showPopUp(info.strAddr);
				} 
				// A forward-geocode result moves mMovePoint, the camera and the marker before
				// showing the address.
				if (info.type == MKAddrInfo.MK_GEOCODE) {
					mMovePoint = new GeoPoint(info.geoPt.getLatitudeE6(), info.geoPt.getLongitudeE6());
					moveMyLocation(mMovePoint);
					setMarker(mLocMoveOverlay, mMovePoint, false);
					showPopUp(info.strAddr);
				}
			}
		}
	}; 

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The popup is hidden before the map view is destroyed.
		mPopupView.hidePop();
		mMapView.destroy();
		// Clearing the field lets mFindHandler and showPopUp recognise that the map is gone.
		mMapView = null;
		super.onDestroy();
	}
}
