/*
 * Builds a quick order that is not tied to selected riders. The user sets how many riders to call
 * with plus and minus, picks a pay type, and submits APP_ORDER_INSERT3 with an empty rider list.
 * On creation it requests the customer record, whose reply shows or collapses the mileage option.
 * An accepted order clears the chosen riders and shows an order progress view; after 3.5 seconds
 * m_hOrder returns to TabMain and starts PushManager. A refused order only toasts the server's
 * message and keeps the dialog open.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.object.DataLocate;
import com.daltalia.object.ItemLocate;
import com.daltalia.push.PushManager;
import com.daltalia.tab.TabMain;
import com.daltalia.util.Util;

public class DialogSimpleOrder extends BaseActivity implements View.OnClickListener, IHttpListener {

    TextView mTvCount;
    TextView mTvSumMile;
    LinearLayout mLlyMileInfo;
    ImageView mIvPaytype1;
    ImageView mIvPaytype2;
    ImageView mIvPaytype3;
    LinearLayout mLlyPaytype1;
    LinearLayout mLlyPaytype2;
    LinearLayout mLlyPaytype3;

    /**
     * Riders to call, never below 1; it starts at 1 and changes only through onSetCount.
     */
    int mCount = 1;
    /**
     * Pay type code sent with the order: 0 for the first row, 1 for mileage, 2 for the third row,
     * matching the preselected first row at start.
     */
    int mPayType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_simple_order);
        onInit();
    }

    public void onInit() {
        onInitCtrl();
    }

    private void onInitCtrl() {
        mTvCount = (TextView) findViewById(R.id.tv_count);
        // Shows the initial count of 1 before any button is pressed.
        mTvCount.setText(String.format(getString(R.string.simple_count), mCount));
        findViewById(R.id.iv_plus).setOnClickListener(this);
        findViewById(R.id.iv_minus).setOnClickListener(this);
        mTvSumMile = (TextView) findViewById(R.id.tv_summile);
        mLlyMileInfo = (LinearLayout) findViewById(R.id.lly_mileinfo);
        mIvPaytype1 = (ImageView) findViewById(R.id.iv_paytype1);
        mIvPaytype2 = (ImageView) findViewById(R.id.iv_paytype2);
        mIvPaytype3 = (ImageView) findViewById(R.id.iv_paytype3);
        mLlyPaytype1 = (LinearLayout) findViewById(R.id.lly_paytype1);
        mLlyPaytype2 = (LinearLayout) findViewById(R.id.lly_paytype2);
        mLlyPaytype3 = (LinearLayout) findViewById(R.id.lly_paytype3);
        mLlyPaytype1.setOnClickListener(this);
        mLlyPaytype2.setOnClickListener(this);
        mLlyPaytype3.setOnClickListener(this);

        findViewById(R.id.iv_ok).setOnClickListener(this);
        findViewById(R.id.iv_cancle).setOnClickListener(this);

        // The mark matches mPayType's default of 0 without calling onSetPayMode.
        mIvPaytype1.setSelected(true);
        if (!mObj.Login.USEAFTERPAY) {
            mLlyPaytype3.setVisibility(View.INVISIBLE);
        }

        // Here the balance row collapses at once (GONE) while the mileage row only turns
        // invisible; onRecvMileGet settles both once the customer reply arrives.
        if (mObj.Login.MILE == 0) {
            mLlyPaytype2.setVisibility(View.INVISIBLE);
            mLlyMileInfo.setVisibility(View.GONE);
        }

        sendCustomerGet();
    }

    @Override
    protected void onResume() {
        // Registered again on every resume, so HTTP replies reach this screen rather than
        // whichever activity registered last.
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
            case R.id.lly_paytype1:
                onSetPayMode(0);
                break;
            case R.id.lly_paytype2:
                // Mileage is set only after the user confirms the note dialog; cancelling it keeps
                // the current pay type.
                onShowMileDialog();
                break;
            case R.id.lly_paytype3:
                onSetPayMode(2);
                break;
            case R.id.iv_ok:
                onSendOrderRequest();
                break;
            case R.id.iv_cancle:
                finish();
                break;
        }
    }

    private void onShowMileDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.mile_use_note);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onSetPayMode(1);
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.create().show();
    }

    /**
     * All marks are cleared first so exactly one stays selected; an iMode outside 0 to 2 leaves
     * none marked and mPayType unchanged.
     */
    private void onSetPayMode(int iMode) {
        mIvPaytype1.setSelected(false);
        mIvPaytype2.setSelected(false);
        mIvPaytype3.setSelected(false);
        switch (iMode) {
            case 0:
                mIvPaytype1.setSelected(true);
                mPayType = 0;
                break;
            case 1:
                mIvPaytype2.setSelected(true);
                mPayType = 1;
                break;
            case 2:
                mIvPaytype3.setSelected(true);
                mPayType = 2;
                break;
        }
    }

    /**
     * Plus has no upper limit, and minus stops at 1 with a toast. For example, 2 minus gives 1; a
     * further minus toasts and returns before the label is rewritten.
     */
    private void onSetCount(boolean bPlus) {
        if (bPlus) mCount++;
        else {
            if (mCount == 1) {
                showToast(getString(R.string.simple_default_msg_count));
                return;
            }
            mCount--;
        }
        mTvCount.setText(String.format(getString(R.string.simple_count), mCount));
    }

    private void onSendOrderRequest() {
        showProgress();
        // apporderriders goes out empty and callcount carries mCount; destination, distance and
        // cost are sent blank or zero.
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
                "ReserveTime=",
                "paytype=" + mPayType,
                "mile=0");
    }

    private void sendCustomerGet() {
        showProgress();
        mHttp.send(Procedure.APP_CUSTOMER_GET2, "id=" + mObj.Login.ID);
    }

    @Override
    public void onReceive(Message msg, Procedure procedure) {
        switch (procedure) {
            case APP_ORDER_INSERT3:
                hideProgress();
                onRcvOrderInsert(msg);
                break;
            case APP_CUSTOMER_GET2:
                // No hideProgress here, because onRecvMileGet does it itself.
                onRecvMileGet(msg);
                break;
            case EXCEPTION:
                hideProgress();
                String strMsg = (String) msg.obj;
                mApp.showException(this, strMsg);
                break;
        }
    }

    /**
     * Decides from mObj.Login.MILE: above zero shows the mileage rows and the formatted balance,
     * otherwise both collapse with GONE.
     */
    private void onRecvMileGet(Message msg) {
        hideProgress();
        if (mObj.Login.MILE > 0) {
            mLlyPaytype2.setVisibility(View.VISIBLE);
            mLlyMileInfo.setVisibility(View.VISIBLE);
            mTvSumMile.setText(String.format(getString(R.string.money_cost), Util.formatMoney(mObj.Login.MILE)));
        } else {
            mLlyMileInfo.setVisibility(View.GONE);
            mLlyPaytype2.setVisibility(View.GONE);
        }
    }

    /**
     * The message is toasted; a refused order (arg1 0) leaves the dialog open, an accepted one
     * clears the selected riders.
     */
    private void onRcvOrderInsert(Message msg) {
        showToast((String) msg.obj);
        // Any arg1 below 1 counts as refused, negative values included.
        if (msg.arg1 < 1) return;
        // Selected riders are cleared only after success, so a refused order leaves them as they
        // were.
        mObj.Rider.clearRiders();
        showProgressOrder();
        // The delay keeps the order progress view up for 3.5 seconds before m_hOrder leaves the
        // screen.
        m_hOrder.sendEmptyMessageDelayed(0, 3500);
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * its messages run there. Any message, whatever its what value, hides the progress and goes
     * home.
     */
    public Handler m_hOrder = new Handler() {
        public void handleMessage(Message msg) {
            hideProgressOrder();
            backHome();
        }
    };

    private void backHome() {
        // Marks on the application that an order was just placed, before TabMain is shown.
        mApp.setInsertOrder(true);
        Intent i = new Intent(this, TabMain.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing TabMain and removes the activities above it
        // instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        startService(new Intent(this, PushManager.class));
        // Finished last, after the home screen and the service have been started.
        finish();
    }


    @Override
    public void onBackPressed() {
        // Back is routed to onPrevActivity instead of the default finish.
        onPrevActivity();
    }

}
