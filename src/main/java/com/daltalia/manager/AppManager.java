package com.daltalia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.daltalia.activity.Intro;
import com.daltalia.activity.R;
import com.daltalia.activity.Rider;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.tab.BaseTabActivity;

/**
 * App-wide state and helpers: the screen that receives HTTP replies, the tab activity, the
 * start-up and exit flags, the Baidu map manager and the common dialogs.
 */
public class AppManager {
	/**
	 * Created on first getInstance, and shared by every screen and the service.
	 */
	private static AppManager instance;

	public BaseTabActivity mTabActivity;
	private IHttpListener mHttpListener;
	private BMapManager mMapManager;
	/**
	 * Plain flags, set and read by other screens. This class only stores them.
	 */
	private boolean bExit = false;
	private boolean bPassLoading = false;
	private boolean bInsertOrder = false;
	private boolean bBaiduFind = false;

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void setTabActivity(BaseTabActivity activity) {
		mTabActivity = activity;
	}

	public BMapManager getMapManager() {
		return mMapManager;
	}

	public void initMapManager(Context context) {
		// Uses the application context so the map manager holds no activity.
		mMapManager = new BMapManager(context.getApplicationContext());
	}

	public boolean isExit() {
		return bExit;
	}

	public void setExit(boolean exit) {
		bExit = exit;
	}

	public boolean isPassLoading() {
		return bPassLoading;
	}

	public void setPassLoading(boolean passLoading) {
		bPassLoading = passLoading;
	}

	public boolean isInsertOrder() {
		return bInsertOrder;
	}

	public void setInsertOrder(boolean insertOrder) {
		bInsertOrder = insertOrder;
	}

	public void setBaiduFind(boolean find) {
		bBaiduFind = find;
	}

	/**
	 * The screen set last receives every reply; each screen sets itself in onResume.
	 */
	public void setHttpListener(IHttpListener listener) {
		mHttpListener = listener;
	}

	/**
	 * A reply that arrives while no listener is set is dropped.
	 */
	public void onReceive(Message msg, Procedure proc) {
		if (mHttpListener != null) {
			mHttpListener.onReceive(msg, proc);
		}
	}

	/**
	 * Tags are the simple class names of the tab roots, e.g. "OrderList".
	 */
	public void onTabChange(String tag) {
		// Tab changes are ignored until setTabActivity has been called.
		if (mTabActivity != null) {
			mTabActivity.onMoveTab(tag);
		}
	}

	public void startActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	/**
	 * Starts the app again from the intro screen.
	 */
	public void reStartActivity(Activity activity) {
		Intent intent = new Intent(activity, Intro.class);
		// If Intro is already in the task, the screens above it close. The calling activity is
		// finished either way.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	public void showAlert(Context context, String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}

	public void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A failed request: the reply text, which may be empty, follows the general message.
	 */
	public void showException(Context context, String body) {
		String message = context.getString(R.string.exception_message);
		// A null or empty body shows the general message alone.
		if (body != null && body.length() > 0) {
			message += "\n" + body;
		}
		showAlert(context, context.getString(R.string.exception_title), message);
	}

	/**
	 * The service-centre dialog; its call button dials the centre number of the login, or the
	 * app's own centre number when there is no login.
	 */
	public void showAlertTel(final Context context) {
		// An empty centre number of the login falls back to the app's own.
		String cotel = ObjectManager.getInstance().Login.COTEL;
		final String tel = cotel.length() > 0 ? cotel : Rider.CENTER_TEL;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setIcon(android.R.drawable.ic_dialog_dialer);
		alert.setTitle(R.string.service_center_tel_title);
		alert.setMessage(context.getString(R.string.service_center_tel_message) + "\n" + tel);
		alert.setPositiveButton(R.string.tel_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dashes are stripped before dialling, so "021-1234-5678" dials "tel:02112345678".
				// ACTION_CALL dials at once, without the dialer.
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel.replace("-", "")));
				// NEW_TASK lets a non-activity context start the call.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/**
	 * The exit prompt. Yes goes back to the intro screen, which closes the app when it sees the
	 * exit flag.
	 */
	public void showAppExit(final Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.exit_title);
		alert.setMessage(R.string.exit_message);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before Intro is started, so Intro already sees it when the
				// intent arrives.
				setExit(true);
				Intent intent = new Intent(context, Intro.class);
				// SINGLE_TOP with CLEAR_TOP hands the intent to the existing Intro and closes the
				// screens above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
}
