/*
 * Activity group that runs a stack of screens inside one tab through its LocalActivityManager and
 * shows the top screen's decor view as its own content. It starts the class passed in the ROOT
 * extra, records every screen it starts in history, and treats the last entry as the current one.
 * Results are forwarded as Messages to the Handler registered for the top entry, and back presses
 * open the AppManager exit prompt instead of popping the stack.
 */
package com.daltalia.tab;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.daltalia.manager.AppManager;

import java.io.Serializable;
import java.util.ArrayList;

public class TabControl extends ActivityGroup{
	
	public static String OPENER = "OPENER";
	public static String ROOT = "ROOT";
	public static String HANDLER = "HANDLER";
	
	
	public int mTag = 0;
	public AppManager mApp;
	
    private ArrayList<HistoryItem> history=new ArrayList<HistoryItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mApp = AppManager.getInstance();
    	
    	Intent i = getIntent();

    	if(i != null){
    		// tag is the tab index set by TabMain; BaseTabActivity compares it with mTabNow, and
    		// with 0 and 1, when it resets history.
    		mTag = i.getIntExtra("tag", 0);
    		Bundle bundle = i.getExtras();
    		if(bundle != null){
    			Class<?> cls=(Class<?>)bundle.getSerializable(ROOT);
    			if(cls != null){
    				startGroupActivity(cls, (Serializable)null);
    			}else{
    				Log.e("QTabControl", "Class is Null!");
    			}
    		}else{
    			Log.e("QTabControl", "Bundle is Null!");
    		}
    
    	}else{
    		Log.e("QTabControl", "Intent is Null!");
    	}
    }

    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	if(resultCode != RESULT_OK){
    		Log.e("TabControl", "onActivityResult ==> Result : " + resultCode);
    	}else{
    		handleActivityResult(requestCode, resultCode, data);
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    /**
     * Requires a non-empty history and a Handler set for the last entry through setHistoryHandler.
     * The requestCode arrives as what, the resultCode as arg2 and the result Intent as obj.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	HistoryItem item = history.get(history.size()-1);
    	Message msg = Message.obtain();
    	msg.what = requestCode;
    	msg.arg2 = resultCode;
    	msg.obj = data;
    	item.handler.sendMessage(msg);
    }
    
    public void onHistoryReset(){
    	// Drops entries from the end down to index 1 so that only the root remains; with three
    	// entries, indices 2 and 1 are removed. The root is then started again under its class
    	// simple name with its stored intent.
    	for(int i = history.size();i>0;i--){
    		if(i == 1) break;
    		history.remove(i-1);
    	}
			
    	HistoryItem item = history.get(0);
    	
    	item.view = getLocalActivityManager().startActivity(item.cls.getSimpleName(),item.intent).getDecorView();
		setContentView(item.view);
    }
    
    public int onGetHistoryCnt(){
    	return history.size();
    }
    

    public void startGroupActivity(Class <?> cls, Serializable ser) {	
    	
    	Intent i;
    	
    	i = new Intent(this, cls);		
		
    	// A passed Serializable is delivered as the ser extra. With it only CLEAR_TOP is set;
    	// without it SINGLE_TOP is added as well.
    	if(ser != null){
    		i.putExtra("ser", ser);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	}else{
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	}
    	
    	HistoryItem item = new HistoryItem();
		history.add(item);

		// Entries are matched later by the class's hashCode, so when a class appears more than
		// once, setHistoryHandler gives the handler only to its first entry.
		item.hashCode = cls.hashCode();
		item.handler = null;
		item.cls = cls;
		item.intent = i;	
		item.view = getLocalActivityManager().startActivity(cls.getSimpleName(),item.intent).getDecorView();
		item.view.dispatchWindowFocusChanged(true);
		setContentView(item.view);
    }
    
    public void startGroupActivity(Class <?> cls, Bundle bundle) {
    	
    	Intent i = new Intent(this, cls);    	
    	i.putExtras(bundle);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);		

    	HistoryItem item = new HistoryItem();
		history.add(item);

		item.hashCode = cls.hashCode();
		item.handler = null;
		item.cls = cls;
		item.intent = i;
		item.view = getLocalActivityManager().startActivity(cls.getSimpleName(),item.intent).getDecorView();
		item.view.dispatchWindowFocusChanged(true);
		setContentView(item.view);
	}
    
    // 결과 전달용 핸들러 등록
    public void setHistoryHandler(Class<?> cls, Handler handler){
    	for (HistoryItem item:history) {
			if (item.hashCode == cls.hashCode()) {
				item.handler = handler;
				break;
			}
		}
    }

    public void onBackPressed() {
    	onPrevActivity();
    }

	public void onPrevActivity() {
		mApp.showAppExit(this);
	}
	

	class HistoryItem {
		int hashCode = 0;
		View view=null;
		Handler handler = null;
		Class <?> cls = null;
		Intent intent = null;
	}
}
