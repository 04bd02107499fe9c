/*
 * A dialog screen that rates a rider for one order and sends the score to the server as
 * APP_REVIEW_INSERT1. initData reads the order and rider IDs from the launching intent, and
 * initView wires three choice buttons that map to scores 5, 4 and 3. onClick routes the choices
 * through setSelected and sends the review on OK. The reply arrives in onReceive once onResume
 * registers the listener, and a nonzero arg1 closes the screen.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.util.Util;

public class DialogReviewAdd extends BaseActivity implements IHttpListener, View.OnClickListener{
    int OrderID, RiderID;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rider_review_add);
        
        initData();
        initView();
    }
    
    private void initData() {
        Intent i = getIntent();
        // A missing extra reads as 0, and initData then closes the screen because it treats 0 as
        // no order or no rider.
        OrderID = i.getIntExtra("ORDERID", 0);
        RiderID = i.getIntExtra("RIDERID", 0);
        
        if (OrderID ==0 || RiderID == 0) {
            finish();
        }
    }
    
    private void initView() {
        mBtn01 = (Button) findViewById(R.id.btn_01);
        mBtn02 = (Button) findViewById(R.id.btn_02);
        mBtn03 = (Button) findViewById(R.id.btn_03);
        // The first button starts selected with score 5, so OK without a choice sends 5.
        mScore=5;
        mBtn01.setSelected(true);
        mBtn02.setSelected(false);
        mBtn03.setSelected(false);
        mBtn01.setOnClickListener(this);
        mBtn02.setOnClickListener(this);
        mBtn03.setOnClickListener(this);
        
        findViewById(R.id.iv_ok).setOnClickListener(this);
        findViewById(R.id.iv_cancle).setOnClickListener(this);
    }
    
    @Override
    public void onResume() {
        mApp.setHttpListener(this);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_ok:
            onSaveReview();
            break;
        case R.id.iv_cancle:
            finish();
            break;
        case R.id.btn_01:
            setSelected(1);
            break;
        case R.id.btn_02:
            setSelected(2);
            break;
        case R.id.btn_03:
            setSelected(3);
            break;
        }
    }

    int mScore=0;
    Button mBtn01, mBtn02, mBtn03;
    /**
     * All three buttons are cleared before one is marked: index 1 gives 5, 2 gives 4 and 3 gives
     * 3. Any other index leaves none selected and the score unchanged.
     */
    private void setSelected(int index) {
        mBtn01.setSelected(false);
        mBtn02.setSelected(false);
        mBtn03.setSelected(false);
        switch(index) {
        case 1:
            mBtn01.setSelected(true);
            mScore = 5;
            break;
        case 2:
            mBtn02.setSelected(true);
            mScore = 4;
            break;
        case 3:
            mBtn03.setSelected(true);
            mScore = 3;
            break;
        }
    }
    
    private void onSaveReview(){
        showProgress();
        // The phone number comes from Util.getPhoneNumber on this device, while the customer ID
        // comes from the login record.
        mHttp.send(Procedure.APP_REVIEW_INSERT1, "phone=" + Util.getPhoneNumber(this), 
                "customerid=" + mObj.Login.ID,
                "orderid=" + OrderID, 
                "riderid=" + RiderID, 
                "score=" + mScore);
    }

    @Override
    public void onReceive(Message msg, Procedure proc) {
        switch(proc) {
        case APP_REVIEW_INSERT1:
            hideProgress();
            onRcvReviewInsert(msg);
            break;
        case EXCEPTION:
            hideProgress();
            mApp.showException(this, (String)msg.obj);
            break;
        }   
    }
    private void onRcvReviewInsert(Message msg) {
        mApp.showToast(this, (String)msg.obj);
        // The toast from msg.obj always shows, and when arg1 is 0 the screen stays open so OK can
        // be tapped again.
        if (msg.arg1 != 0) {
            finish();
        }
    }
}
