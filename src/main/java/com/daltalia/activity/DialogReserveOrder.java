/*
 * A dialog-style screen where the user sets a call count and a reservation time, then sends a
 * reserved order for the saved start location to the server as APP_ORDER_INSERT3. onCreate wires
 * the controls through onInitCtrl, and onClick routes taps to the count, time, OK and cancel
 * handlers. The time field opens DialogDateTime, and the chosen value comes back through
 * onActivityResult. Registering in onResume makes replies reach onReceive. An accepted order
 * clears the riders and shows a progress view, and m_hOrder later calls backHome.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.object.DataLocate;
import com.daltalia.object.ItemLocate;
import com.daltalia.push.PushManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogReserveOrder extends BaseActivity implements View.OnClickListener, IHttpListener {
    
    /**
     * mTvTime's text is both what the picker starts from and the ReserveTime sent to the server.
     */
    TextView mTvCount, mTvTime;
    /**
     * Starts at 1, and onSetCount never lets it go below 1.
     */
    int mCount = 1;
    /**
     * onActivityResult matches this code to pick out the date-time picker's result.
     */
    private static final int REQUEST_CODE_DATETIME  = 0x02;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reserve_order);
        onInit();
    }

    public void onInit() {
        onInitCtrl();
    }

    private void onInitCtrl() {
        mTvCount = (TextView) findViewById(R.id.tv_count);
        mTvCount.setText(String.format(getString(R.string.simple_count), mCount));
        
        // Minute precision; this exact text becomes ReserveTime unless the picker replaces it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date today = new Date();
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mTvTime.setOnClickListener(this);
        mTvTime.setText(format.format(today));
        
        findViewById(R.id.iv_plus).setOnClickListener(this);
        findViewById(R.id.iv_minus).setOnClickListener(this);
        findViewById(R.id.iv_ok).setOnClickListener(this);
        findViewById(R.id.iv_cancle).setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        // Set on each resume so that mHttp replies reach this screen's onReceive while it is in
        // front.
        mApp.setHttpListener(this);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_plus:
            onSetCount(true);
            break;
        case R.id.iv_minus:
            onSetCount(false);
            break;
        case R.id.iv_ok:
            onSendOrderRequest();
            break;
        case R.id.iv_cancle:
            finish();
            break;
        case R.id.tv_time:
            onShowDateTimePicker();
            break;
        }
    }
    
    /**
     * Plus always increments; minus at 1 shows a toast and keeps the count, so 2 becomes 1 but 1
     * stays 1.
     */
    private void onSetCount(boolean bPlus) {
        if (bPlus) {
            mCount++;
        } else {
            if (mCount==1) {
                showToast(getString(R.string.simple_default_msg_count));
                return;
            }
            mCount--;
        }
        mTvCount.setText(String.format(getString(R.string.simple_count), mCount));
    }

    /**
     * The progress view shown here stays up until onReceive hides it for this procedure or an
     * exception. Destination, rider, cost and pay fields go empty or 0.
     */
    private void onSendOrderRequest() {
        showProgress();
        ItemLocate item = mObj.Locate.getLocate(DataLocate.Mode.Start);
        mHttp.send(Procedure.APP_ORDER_INSERT3, 
                "phone=" + mObj.Login.Phone, 
                "customerid=" + mObj.Login.ID, 
                "smemo=" + item.getText(), 
                "smemoadd=", 
                "xpos=" + item.getServerLng(), 
                "ypos=" + item.getServerLat(), 
                "dmemo=", 
                "dxpos=", 
                "dypos=", 
                "riderid=0", 
                "gpstype=" + item.getType(), 
                "gpsacc=" + item.getRadius(), 
                "distance=0", 
                "cost=0", 
                "callcount=" + mCount, 
                "apporderriders=",
                "ReserveTime=" + mTvTime.getText().toString(),
                "paytype=",
                "mile=0");
    }
    
    @Override
    public void onBackPressed() {
        onPrevActivity();
    }
    
    private void onShowDateTimePicker() {
        Intent i = new Intent(DialogReserveOrder.this, DialogDateTime.class);
        
        // The current text goes as SETTIME so the picker can open at it, and the picker answers
        // under the same key.
        String sTime = mTvTime.getText().toString();
        i.putExtra("SETTIME", sTime);
        startActivityForResult(i, REQUEST_CODE_DATETIME);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a cancelled picker returns no data
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            case REQUEST_CODE_DATETIME:
                String setTime = data.getStringExtra("SETTIME");
                onSetSTime(setTime);
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    private void onSetSTime(String sTime) {
        mTvTime.setText(sTime);
    }

    @Override
    public void onReceive(Message msg, Procedure proc) {
        // Both handled branches close the progress view from onSendOrderRequest, and other
        // procedures are ignored.
        switch(proc) {
        case APP_ORDER_INSERT3:
            hideProgress();
            onRcvOrderInsert(msg);
            break;
        case EXCEPTION:
            hideProgress();
            mApp.showException(this, (String)msg.obj);
            break;
        }
    }
    private void onRcvOrderInsert(Message msg) {
        showToast((String)msg.obj);
        // The toast shows for every reply, but only an arg1 of 1 or more goes on to the progress
        // and return home.
        if (msg.arg1 < 1) return;
        // After an accepted order the rider list is cleared and a progress view shows for 3.5 s
        // before backHome runs.
        mObj.Rider.clearRiders();
        showProgressOrder();
        m_hOrder.sendEmptyMessageDelayed(0, 3500l);
    }
    /**
     * Any message ends the progress view and goes home, and the only poster is the delayed empty
     * message from onRcvOrderInsert.
     */
    public Handler m_hOrder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgressOrder();
            backHome();
        }
    };
    
    private void backHome() {
        // Flags the inserted order on the app object and starts the PushManager service before
        // closing.
        mApp.setInsertOrder(true);
        startService(new Intent(this, PushManager.class));
        finish();
    }
}
