/*
 * Screen showing an editable share message prefilled from resources. The left title-bar button
 * closes the screen, the right one opens the phone prompt, and the send button only shows a
 * coming-soon toast. ByteLengthFilter is an InputFilter that caps the text by its GBK-encoded size
 * rather than its character count.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalia.manager.AppManager;

import java.io.UnsupportedEncodingException;

public class Sms extends Activity implements View.OnClickListener {

	final int MAX_BYTE = 140;
	AppManager mApp = AppManager.getInstance();
	EditText mEditSms;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		initView();
	}

	private void initView() {
		mEditSms = (EditText) findViewById(R.id.edit_sms);
		mEditSms.setText(R.string.share_sms_message);
		// Places the cursor after the prefilled text.
		mEditSms.setSelection(mEditSms.getText().toString().length());
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText(R.string.title_share);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.titlebar_panel_left:	finish(); break;
		case R.id.titlebar_panel_right:	mApp.showAlertTel(this); break;
		case R.id.btn_send:	Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show(); break;
		}
	}

	public class ByteLengthFilter implements InputFilter {

	    protected int mMaxByte;
	    private String mCharset;

	    public ByteLengthFilter(int maxbyte) {
	        mMaxByte = maxbyte;
	        mCharset = "GBK";
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        // Builds the text as it would read after the edit: the prefix before dstart, then the
	        // inserted source range, then the suffix after dend.
	        String expected = new String();
	        expected += dest.subSequence(0, dstart);
	        expected += source.subSequence(start, end);
	        expected += dest.subSequence(dend, dest.length());

	        // keep is how many new characters fit: the character limit minus the characters of
	        // dest that survive the edit. For example, with a limit of 140, 138 ASCII characters
	        // kept and "xyz" inserted, keep = 140 - 138 = 2, so "xy" is returned.
	        int keep = calculateMaxLength(expected)
	                - (dest.length() - (dend - dstart));

	        // An empty string rejects the insertion, null accepts it unchanged, and otherwise the
	        // source is cut to keep characters.
	        if (keep <= 0) {
	            return "";
	        } else if (keep >= end - start) {
	            return null;
	        } else {
	            return source.subSequence(start, start + keep);
	        }
	    }

	    protected int calculateMaxLength(String expected) {
	        // Each extra byte of a multi-byte character lowers the character limit by one. For
	        // example, "ab中" is 3 characters but 4 GBK bytes, so 140 - 1 = 139 characters are
	        // allowed.
	        return mMaxByte - (getByteLength(expected) - expected.length());
	    }

	    private int getByteLength(String str) {
	        int ret = 0;
	        try {
	            ret = str.getBytes(mCharset).length;
	        } catch (UnsupportedEncodingException e) {
	            // If the charset is unavailable, the byte length is counted as 0.
	            ret = 0;
	        }
	        return ret;
	    }

	}


}
