/*
 * Shows a share screen with four options: an SMS draft, a WeChat chat, WeChat Moments, and a
 * QR-code image. It also acts as the WeChat SDK event handler. Both onCreate and onNewIntent pass
 * their intent to the SDK, so a result sent back by WeChat arrives in onResp, which shows a toast
 * and finishes. On the first onResume it registers as the HTTP listener and requests the share
 * text, and onReceive hides the progress or shows an exception.
 */
package com.daltalia.activity.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalia.activity.BaseActivity;
import com.daltalia.activity.HomeActivity;
import com.daltalia.activity.ImageViewerActivity;
import com.daltalia.activity.R;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

public class WXEntryActivity extends BaseActivity implements IHttpListener,
        View.OnClickListener, IWXAPIEventHandler
{
    /**
     * Identifies the four share panels. Only Sms1 actually opens an SMS; Sms2 and Sms3 go to
     * WeChat, and Sms4 shows an image.
     */
    enum SmsType
    {
        Sms1, Sms2, Sms3, Sms4,
    }

    /**
     * The same id is passed to createWXAPI and registerApp.
     */
    private static final String WEIXIN_SHARE_APPID = "YOUR_WECHAT_APP_ID";

    IWXAPI mApi;

    /**
     * Set before the request is sent, so resuming again, for example after returning from the SMS
     * app or WeChat, does not fetch the text a second time.
     */
    boolean bSendShareText = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_share);

        /* 注册应用 */
        mApi = WXAPIFactory.createWXAPI(this, WEIXIN_SHARE_APPID, true);
        // If WeChat launched this activity with a share result, this dispatches it to onResp.
        mApi.handleIntent(getIntent(), this);
        mApi.registerApp(WEIXIN_SHARE_APPID);

        init();
    }

    private void init()
    {
        /* title bar */
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_share);
        findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
        // INVISIBLE rather than GONE, so the right panel still takes up its space in the title
        // bar.
        findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);

        /* panel */
        findViewById(R.id.linearLayout1).setOnClickListener(this);
        findViewById(R.id.linearLayout2).setOnClickListener(this);
        findViewById(R.id.linearLayout3).setOnClickListener(this);
        findViewById(R.id.linearLayout4).setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, and handleIntent routes any WeChat
        // result in it to onResp.
        setIntent(intent);
        mApi.handleIntent(intent, this);
    }

    @Override
    protected void onResume()
    {
        // The listener is set on every resume, before any request, so HTTP replies reach this
        // activity while it is in front.
        mApp.setHttpListener(this);

        if (!bSendShareText)
        {
            bSendShareText = true;
            sendShareGetText();
        }

        super.onResume();
    }

    private void sendShareGetText()
    {
        // The progress shown here is hidden in onReceive by both the success case and the
        // EXCEPTION case.
        showProgress();

        mHttp.send(Procedure.APP_SHARE_GET_TEXT);
    }

    @Override
    public void onReceive(Message msg, Procedure proc)
    {
        switch (proc)
        {
        case APP_SHARE_GET_TEXT:
            hideProgress();
            break;
        case EXCEPTION:
            hideProgress();
            // For EXCEPTION the message text comes in msg.obj as a String.
            mApp.showException(this, (String) msg.obj);
            break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.linearLayout1:
            onSendSms(SmsType.Sms1);
            break;
        case R.id.linearLayout2:
            onSendSms(SmsType.Sms2);
            break;
        case R.id.linearLayout3:
            onSendSms(SmsType.Sms3);
            break;
        case R.id.linearLayout4:
            onSendSms(SmsType.Sms4);
            break;
        case R.id.titlebar_panel_left:
            // Returns to the home tab by passing HomeActivity's simple class name to AppManager.
            mApp.onTabChange(HomeActivity.class.getSimpleName());
            break;
        }
    }

    private void onSendSms(SmsType type)
    {
        switch (type)
        {
        case Sms1:
            // Opens the messaging app with the share body filled in through the sms_body extra.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setType("vnd.android-dir/mms-sms");
            i.putExtra("sms_body", mObj.Share.getBody());
            startActivity(i);
            break;
        case Sms2:
            // false sends to a WeChat chat (WXSceneSession) and true sends to Moments
            // (WXSceneTimeline).
            onShareWeChat(false);
            break;
        case Sms3:
            onShareWeChat(true);
            break;
        case Sms4:
            // Opens the image viewer with a title string and the QR-code drawable id as extras.
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("Title", getString(R.string.share_menu_temp4));
            intent.putExtra("ResName", R.drawable.ic_qrcode);
            startActivity(intent);
            break;
        }
    }

    private void onShareWeChat(boolean bMoment)
    {
        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        // The same share body is used as both the text object and the message description.
        textObj.text = mObj.Share.getBody();

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = mObj.Share.getBody();

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes the id unique per call, for example "text123456" at 123456 ms.
        req.transaction = "text" + System.currentTimeMillis(); // transaction字段用于唯一标识一个请求
        req.message = msg;
        // 朋友圈
        req.scene = bMoment ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        // 调用api接口发送数据到微信
        mApi.sendReq(req);
    }

    @Override
    public void onReq(BaseReq req)
    {
    }

    @Override
    public void onResp(BaseResp resp)
    {
        // The value 0 means no toast should be shown.
        int nResId = 0;
        switch (resp.errCode)
        {
        case BaseResp.ErrCode.ERR_OK:
            nResId = R.string.share_ok;
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            nResId = R.string.share_cancel;
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            nResId = R.string.share_authdeny;
            break;
        case BaseResp.ErrCode.ERR_UNSUPPORT:
        // These two codes, like any code not listed, leave nResId at 0.
        case BaseResp.ErrCode.ERR_COMM:
            break;
        }
        // no message for other error codes; resource id 0 would throw
        if (nResId != 0)
        {
            Toast.makeText(this, nResId, Toast.LENGTH_SHORT).show();
        }
        // Runs for every response, so even a cancel closes the share screen.
        finish();
    }
}
