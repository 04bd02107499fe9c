/*
 * Confirms an order addressed to the riders already chosen in mObj.Rider, lets the user pick a pay
 * type, and submits it. onCreate builds the views and at once requests the customer record. That
 * reply shows or collapses the mileage option. The pay rows set mPayType, and the OK button sends
 * APP_ORDER_INSERT3 with that type and the rider count. Every reply arrives through onReceive,
 * which dispatches by Procedure. The order reply either returns RESULT_OK with the server message
 * or asks whether to cancel with RESULT_CANCELED.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.object.DataLocate;
import com.daltalia.object.ItemLocate;
import com.daltalia.util.Util;

public class DialogSelectRiderOrder extends BaseActivity implements View.OnClickListener, IHttpListener {

    TextView mTvBody;
    TextView mTvSumMile;
    LinearLayout mLlyMileInfo;
    ImageView mIvPaytype1;
    ImageView mIvPaytype2;
    ImageView mIvPaytype3;
    LinearLayout mLlyPaytype1;
    LinearLayout mLlyPaytype2;
    LinearLayout mLlyPaytype3;

    /**
     * Number of riders to call. onGetData replaces it with the selected-rider count; it is sent as
     * callcount and later compared with the server's arg1 to judge success.
     */
    int mCount = 1;
    /**
     * Pay type code sent with the order: 0 for the first row, 1 for mileage, 2 for the third row.
     * It starts at 0 to match the first row being preselected.
     */
    int mPayType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_rider_order);
        onInit();
    }

    public void onInit() {
        // Data must be read before the views are set up, because onInitCtrl formats mCount into
        // the body text.
        onGetData();
        onInitCtrl();
    }

    private void onGetData() {
        mCount = mObj.Rider.getSelectedCnt();
    }

    private void onInitCtrl() {
        mTvBody = (TextView) findViewById(R.id.tv_body);
        mTvBody.setText(String.format(getString(R.string.select_rider_order_body), mCount));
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

        // Only the image is marked here; mPayType already defaults to 0, so view and state agree
        // without calling onSetPayMode.
        mIvPaytype1.setSelected(true);
        // Without the after-pay flag the third row is hidden but keeps its space (INVISIBLE), and
        // it cannot be clicked.
        if (!mObj.Login.USEAFTERPAY) {
            mLlyPaytype3.setVisibility(View.INVISIBLE);
        }

        // With no mileage at start both mileage rows are hidden; onRecvMileGet later shows them
        // again or collapses them to GONE.
        if (mObj.Login.MILE == 0) {
            mLlyMileInfo.setVisibility(View.INVISIBLE);
            mLlyPaytype2.setVisibility(View.INVISIBLE);
        }

        // Runs during onCreate; the progress shown here is hidden in onRecvMileGet or on
        // EXCEPTION.
        sendCustomerGet();
    }

    @Override
    protected void onResume() {
        // Registered again on every resume, so HTTP replies are delivered to this screen rather
        // than to whichever activity registered last.
        mApp.setHttpListener(this);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lly_paytype1:
                onSetPayMode(0);
                break;
            case R.id.lly_paytype2:
                // Mileage is not selected directly; it is set only after the user confirms the
                // note dialog.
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
        // A null listener makes cancel just dismiss the dialog, leaving the previous pay type in
        // place.
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.create().show();
    }

    /**
     * All three marks are cleared first so that exactly one is selected; an iMode outside 0 to 2
     * would leave none marked and mPayType unchanged.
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

    private void onSendOrderRequest() {
        showProgress();
        // Only the start location is sent; destination, distance and cost go out empty or zero,
        // and the riders are named by mObj.Rider.getRidersID().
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
                "apporderriders=" + mObj.Rider.getRidersID(),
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
     * Decides from mObj.Login.MILE: above zero shows both mileage rows and the formatted balance,
     * otherwise both collapse with GONE and free their space.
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

    private void onRcvOrderInsert(Message msg) {
        // Success means the server reported as many calls as were requested; for example, three
        // selected riders with an arg1 of 2 lead to the failure dialog.
        if (msg.arg1 == mCount) {
            Intent i = new Intent();
            i.putExtra("MSG", (String) msg.obj);
            setResult(RESULT_OK, i);
            finish();
        } else {
            onFailRiderNoExist((String) msg.obj);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. OK returns RESULT_CANCELED with
     * CANTYPE 1 and the message for the caller to act on. Cancel finishes without setting a
     * result.
     */
    private void onFailRiderNoExist(String strMsg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(strMsg);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.putExtra("CANTYPE", 1);
                i.putExtra("MSG", strMsg);
                setResult(RESULT_CANCELED, i);
                finish();
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.create().show();
    }

    @Override
    public void onBackPressed() {
        // Back is routed to onPrevActivity instead of the default finish.
        onPrevActivity();
    }

}
