/*
 * Runs the launch sequence that checks network, version, GPS, welcome and authentication before
 * routing to the main screen, the simple home screen or the Auth screen. onResume calls startApp,
 * which does the first unfinished step and returns. The version and login steps send HTTP requests
 * whose replies arrive in onReceive. The GPS and update dialog buttons also call startApp again,
 * so the boolean flags must be set before each step runs or it would repeat. When mApp reports
 * exit, the activity stops the background service and shuts the process down instead.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.manager.AppManager;
import com.daltalia.manager.ConfigManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.manager.SQLiteManager;
import com.daltalia.service.BackgroundService;
import com.daltalia.tab.TabMain;
import com.daltalia.update.UpdateManager;
import com.daltalia.util.Util;

public class Intro extends Activity implements IHttpListener {
	private AppManager mApp = AppManager.getInstance();
	private ConfigManager mConfig;
	private SQLiteManager mAuth;
	private ObjectManager mObj = ObjectManager.getInstance();
	
	boolean bCreate = false;
	/**
	 * Set before the version request goes out, so the startApp call made after the reply moves on
	 * to the GPS step.
	 */
	boolean bCheckUpdate = false;
	boolean bCheckNetwork = false;
	/**
	 * Set before the GPS test, so the GPS prompt appears at most once for each instance of this
	 * screen.
	 */
	boolean bCheckGps = false;
	/**
	 * While true, startApp stops before the welcome and auth steps, so nothing is launched behind
	 * the open GPS dialog.
	 */
	boolean bShowGpsDlg = false;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_intro );
		
		// Clears the exit flag so that onResume runs startApp, unless something sets the flag
		// again before the screen returns.
		mApp.setExit( false );
		
		// The map manager is created once and reused when this screen is launched again.
		if ( mApp.getMapManager() == null ) {
			mApp.initMapManager( this );
		}
		
		startService(
				new Intent( this, BackgroundService.class ) );
		
		init();
	}
	
	private void init() {
		mConfig = ConfigManager.getInstance( this );
		mAuth = SQLiteManager.getInstance( this );
	}
	
	@Override
	protected void onResume() {
		// Makes this screen receive the version and login replies through onReceive.
		mApp.setHttpListener( this );
		super.onResume();
		
		if ( mApp.isExit() ) {
			onKillProcess();
		}
		else {
			startApp();
		}
	}
	
	private void showGpsDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.gps_title );
        builder.setMessage( R.string.gps_body );
        builder.setCancelable( false );
        builder.setPositiveButton( R.string.ok,
                new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                bShowGpsDlg = false;
                Util.settingGps( Intro.this );
            }
        });
        builder.setNegativeButton( getString( R.string.close ) ,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                bShowGpsDlg = false;
                startApp();
            }
        });
        builder.show();
	}
	
	private void startApp() {
		// No flag is ever set for this step, so the network is tested on every startApp call. With
		// no network the simple home screen opens and the sequence stops.
		if ( !bCheckNetwork ) {
			if ( !Util.isNetwork( this ) ) {
				netWorkError();
				return;
			}
		}
		
		// The first call only sends the version request and returns; onRecvGetVersion re-enters
		// startApp if no update is shown.
		if ( !bCheckUpdate ) {
			bCheckUpdate = true;
			sendVersion();
			return;
		}
		
        if ( !bCheckGps ) {
        	bCheckGps = true;
	        // If GPS is off, OK opens the GPS settings and the sequence resumes on the next
	        // onResume. Close resumes it at once.
	        if ( !Util.isGps( this ) ) {
	        	bShowGpsDlg = true;
	        	showGpsDlg();
	        	return;
	        }
        }
        
        if ( !bShowGpsDlg ) {
	        // 웰컴 페이지.
			if ( !checkWelcome() ) {
				// The welcome screen appears until the key_app_welcome setting is true.
				mApp.startActivity( this, Welcome.class );
				return;
			}
			
			// 인증체크..
			checkAuth();
        }
	}
	
	private void netWorkError() {
		moveSimpleActivity();
	}
	
	private void moveSimpleActivity() {
		Intent intent = new Intent( this, HomeSimpleActivity.class );
		intent.putExtra( "EXITABLE" , true );
        startActivity( intent );
	}
	
	private void sendVersion() {
		mHttp.send( Procedure.APP_GETVERSION1 );
	}
	
	private boolean checkWelcome() {
		boolean bCheck =
				(Boolean) mConfig.get( R.string.key_app_welcome, false );
		return bCheck;
	}
	
	private void checkAuth() {
		boolean bAuth = false;
		// 전화번호를 반드시 받아와야 한다. 자동로그인을 위해서 (검증된 전화번호가 필요하다.)
		String phone = Util.getPhoneNumber( this );
		// Shorter numbers are not stored. For example, a 9-character number leaves Login.Phone
		// unchanged, and a 10-character one is kept.
		if ( phone.length() >= 10 ) {
			mObj.Login.Phone = phone;
		}
		
		String authCode = mAuth.find( "AUTH_CODE" );
		// An empty stored code counts as not authenticated. A stored code must match the device's
		// current code, ignoring case, or the Auth screen opens.
		if ( authCode.length() > 0 ) {
			String code = Util.getAuthCode( this );
			if ( code.equalsIgnoreCase( authCode ) ) {
				bAuth = true;
				
				mObj.Login.Phone = mAuth.find( "CHP" );	// 저장되었던 전화번호를 사용한다.
			}
		}
		
		if ( !bAuth ) {
			mApp.startActivity( this, Auth.class );
		}
		else {
			String authNum = mAuth.find( "AUTH_NUM" );
			
			// The login request sends the phone chosen above together with the stored AUTH_NUM.
			mHttp.send(
					Procedure.APP_MOBILE_LOGIN9,
					"phone=" + mObj.Login.Phone,
					"authnum=" + authNum );
		}
	}
	
	@Override
	public void onReceive( Message msg, Procedure proc ) {
		switch ( proc ) {
		case APP_GETVERSION1:
			onRecvGetVersion( msg );
			break;
			
		case APP_MOBILE_LOGIN9:
			// The login reply goes straight to routing, where AUTHSTATE and GOMAIN decide the next
			// screen.
			onStartProcess();
			break;
			
		case EXCEPTION:
			mApp.showAlert( this, getString( R.string.error ), (String)msg.obj );
			break;
		}
	}
	
	private void onRecvGetVersion( Message msg ) {
        // Only an arg1 of 120 continues startup. Any other value shows the update dialog and
        // passes arg2 as the force flag.
        if ( msg.arg1 != 120 ) {
            showUpdateDlg( msg.arg2 );
        }
        else {
            startApp();
        }
    }
	
	private void showUpdateDlg( final int force ) {
        AlertDialog.Builder alert = new AlertDialog.Builder( this );
        alert.setTitle( R.string.app_update );
        alert.setMessage( R.string.app_update_msg );
        alert.setPositiveButton( R.string.ok, 
                new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // The handler ends the process when UpdateManager posts a message with what equal
                // to 0.
                new UpdateManager( Intro.this, new Handler() {
                    @Override
                    public void handleMessage( Message msg ) {
                        if ( msg.what == 0 ) {
                            onKillProcess();
                        }
                    }
                });
            }
        });
        
        // Only when force is 0 does the dialog get a "later" button. Otherwise OK is its only
        // button, and setCancelable(false) blocks dismissing it.
        if ( force == 0 ) {
        	alert.setNegativeButton( R.string.app_update_next,
        			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					startApp();
				}
			});
        }
        
        alert.setCancelable( false );
        alert.show();
    }
	
	private void onStartProcess() {
		// 인증되어 있지 않다면..
		if ( mObj.Login.AUTHSTATE != 1 ) {
			mApp.startActivity( this, Auth.class );
		}
		else {
			// Sets the pass-loading flag in mApp before the main screens start.
			mApp.setPassLoading( true );
			
			if ( mObj.Login.GOMAIN == 0 ) {
				Intent intent = new Intent( this, TabMain.class );
		    	startActivity( intent );
			}
			else {
				Intent intent = new Intent( this, HomeSimpleActivity.class );
				intent.putExtra( "EXITABLE" , true );
				startActivity( intent );
			}
		}
	}
	
	private void onKillProcess() {
		// The task goes to the back and the service and this activity are stopped before the
		// killer thread starts.
		moveTaskToBack( true );
		stopService( new Intent( this, BackgroundService.class ) );
		finish();
        ProcessKill();
	}
	
	private void ProcessKill() {
		// The thread polls the running processes for this app's process name. Once its importance
		// is at IMPORTANCE_BACKGROUND or higher, it calls restartPackage on the package; until
		// then it yields and checks again.
		new Thread( new Runnable() {
			@Override
			public void run() {
				ActivityManager am =
						(ActivityManager) getSystemService(
								Context.ACTIVITY_SERVICE );
				String name = getApplicationInfo().processName;
				while ( true ) {
					for ( RunningAppProcessInfo info :
							am.getRunningAppProcesses() ) {
						if ( info.processName.equals( name ) ) {
							// background process check.
							if ( info.importance >=
									RunningAppProcessInfo
									.IMPORTANCE_BACKGROUND ) {
								am.restartPackage( getPackageName() );
								break;
							}
							
							Thread.yield();
							break;
						}
					}
				}
			}
		}, "Process Killer" ).start();
	}
}
