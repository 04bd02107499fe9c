/*
 * Shows an information screen whose title-bar back button returns to the home tab and whose six
 * rows each open another screen or show the phone number. onCreate inflates the layout and then
 * wires the views in init, and onClick sends each tap to the matching mApp call, using the hosting
 * activity as context.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltalia.util.Util;

public class InfoActivity extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.fragment_info );
		
		init();
	}
	
	private void init() {
		((TextView) findViewById( R.id.tv_title )).setText( R.string.tab_title_info );
		findViewById( R.id.titlebar_panel_left ).setOnClickListener( this );
		// INVISIBLE hides the right panel but keeps its space, so the title layout stays balanced.
		findViewById( R.id.titlebar_panel_right ).setVisibility( View.INVISIBLE );
		
    	// Each row uses this activity as its listener, so onClick must have a case for any row
    	// added here.
    	findViewById( R.id.linearLayout1 ).setOnClickListener( this );
    	findViewById( R.id.linearLayout2 ).setOnClickListener( this );
    	findViewById( R.id.linearLayout4 ).setOnClickListener( this );
    	findViewById( R.id.linearLayout5 ).setOnClickListener( this );
    	findViewById( R.id.linearLayout6 ).setOnClickListener( this );
    	findViewById( R.id.linearLayout7 ).setOnClickListener( this );
	}
	
	@Override
	public void onClick( View v ) {
		// getParent gives the activity this one is embedded in, such as a tab host, and returns
		// null when it is not embedded; dialogs and new screens are opened against it.
		Activity tab = getParent();
    	
    	// Ids without a case, including any unwired view, fall through and do nothing.
    	switch ( v.getId() ) {
    	case R.id.titlebar_panel_left:
    		mApp.onTabChange( HomeActivity.class.getSimpleName() );
    		break;
    		
    	case R.id.linearLayout1:
            // The alert's message is the device number read through the hosting activity.
            mApp.showAlert( tab, getString( R.string.info_menu_phone ), Util.getPhoneNumber( tab ) );
            break;
    		
    	case R.id.linearLayout2:
    		mApp.startActivity( tab, Price.class );
    		break;
    		
    	case R.id.linearLayout4:
    		mApp.startActivity( tab, Help.class );
    		break;
    		
    	case R.id.linearLayout5:
    		mApp.startActivity( tab, Program.class );
    		break;
    		
    	case R.id.linearLayout6:
    		mApp.startActivity( tab, MileList.class );
    		break;
    		
    	case R.id.linearLayout7:
    		mApp.startActivity( tab, Agree.class );
    		break;
    	}
	}
}
