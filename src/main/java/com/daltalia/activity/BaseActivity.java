/*
 * Common base for screens that may run inside a TabControl parent; navigation, dialogs and toasts
 * go through that parent when there is one and fall back to this activity otherwise. m_Opener is
 * taken from getParent() in onCreate, and startGroupActivity and onPrevActivity delegate to it,
 * with onPrevActivity finishing the activity when there is no parent. Every resume runs a network
 * check that offers a move to HomeSimpleActivity. Progress dialogs are managed dialogs:
 * showProgress stores its text in mProgressText, and onPrepareDialog applies that text each time
 * the dialog is shown.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.daltalia.manager.AppManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.tab.TabControl;
import com.daltalia.util.Util;

import java.io.Serializable;

public class BaseActivity extends Activity {

	public AppManager mApp = AppManager.getInstance();
	public ObjectManager mObj = ObjectManager.getInstance();
	TabControl m_Opener;
	
	private final static int DLG_PROGRESS = 1;
	private final static int DLG_PROGRESS_ORDER = 2;
	String mProgressText = "";	
		
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		m_Opener = (TabControl) getParent();
		super.onCreate(saveInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		onCheckNetWork();
	}
	
	public void onCheckRestart()
	{
		// Restarts through AppManager when no login ID is held but isPassLoading() reports true.
		if (mObj.Login.ID.length() == 0 && mApp.isPassLoading()) {
			mApp.reStartActivity(this);
		}
	}
	
	public void onCheckNetWork()
	{
		// HomeSimpleActivity is exempt by its simple class name, so the screen this dialog leads
		// to does not raise the same dialog again.
		if (!Util.isNetwork(this) &&
				!getClass().getSimpleName().equalsIgnoreCase("HomeSimpleActivity")) {
			netWorkError();
		}
	}
	
	private void netWorkError()
	{
		// A child of an activity group uses its parent as the dialog context, and a standalone
		// activity uses itself.
		Context ctx = getParent();
		if (ctx == null) ctx = this;
		
		AlertDialog.Builder cDlg = new AlertDialog.Builder(ctx);
		cDlg.setTitle(R.string.network_error_title);
		cDlg.setMessage(getString(R.string.network_error_body));
		cDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveSimpleActivity();
			}
		});
		cDlg.show();
	}
	
	private void moveSimpleActivity()
	{
		Intent intent = new Intent(this, HomeSimpleActivity.class);
		intent.putExtra("EXITABLE", true);
		startActivity(intent);
	}
	
	public void showToast(String sMessage)
	{
		Context ctx = getParent();
		if (ctx == null) ctx = this;
		
		Toast.makeText(ctx, sMessage, Toast.LENGTH_SHORT).show();
	}
	
	public void showProgressOrder()
	{
		showDialog(DLG_PROGRESS_ORDER);
	}
	
	public void showProgress()
	{
		showProgress(getString(R.string.loading));
	}

	public void showProgress(int resId)
	{
		showProgress(getString(resId));
	}

	public void showProgress(String sMessage)
	{
		mProgressText = sMessage;
		showDialog(DLG_PROGRESS);	
	}

	public void hideProgress() {
		// mProgressText doubles as a shown flag. An empty value skips dismissDialog, so a second
		// hideProgress, or one with no showProgress before it, does nothing.
		if(mProgressText.length() > 0) {
			mProgressText = "";
			dismissDialog(DLG_PROGRESS);
		}
	}
	
	public void hideProgressOrder() {
		dismissDialog(DLG_PROGRESS_ORDER);
	}
	
	public void startGroupActivity(Class<?> cls)
	{
		// The cast selects the Serializable overload, because a bare null would match both the
		// Bundle and Serializable versions.
		startGroupActivity(cls, (Serializable) null);
	}
	
	public void startGroupActivity(Class<?> cls, Bundle bundle)
    {
        if(m_Opener != null) m_Opener.startGroupActivity(cls, bundle);
    }
    
    public void startGroupActivity(Class<?> cls, Serializable serialize)
    {
    	if(m_Opener != null) m_Opener.startGroupActivity(cls, serialize);
    }    
	    
	public void onBackPressed() 
	{ 
		onPrevActivity();
	}
	
	public void onPrevActivity() 
	{
		if(m_Opener != null) m_Opener.onPrevActivity();
		else   			     finish();
	}
	
	protected void onHistoryResetCurrent() {
		// Goes through AppManager's mTabActivity rather than m_Opener.
		mApp.mTabActivity.onHistoryResetCurrent();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Context ctx = getParent();
		if (ctx == null) ctx = this;
		
		switch(id) {
			case DLG_PROGRESS :
				dialog = new ProgressDialog(ctx);
				((ProgressDialog)dialog).setMessage(getString(R.string.loading));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setCancelable(true);
				break;
				
			case DLG_PROGRESS_ORDER :
				ProgressDialog dialog_order = new ProgressDialog(ctx);
				dialog_order.setMessage(getString(R.string.wait_order_request));
				dialog_order.setIndeterminate(true);
				dialog_order.setCancelable(true);
				dialog = dialog_order;
				break;
				
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case DLG_PROGRESS :
				((ProgressDialog)dialog).setMessage(mProgressText);
				break;
			
			case DLG_PROGRESS_ORDER :
				((ProgressDialog)dialog).setMessage(getString(R.string.wait_order_request));
				break;
		}
		super.onPrepareDialog(id, dialog);
	}	
}
