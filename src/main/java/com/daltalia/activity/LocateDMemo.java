/*
 * Extends the place picker so a destination can come from the bookmark store or be added to it.
 * The bookmark button starts the list screen for a result, and the popup's menu either hands the
 * place to the parent's own selection or starts the add screen. onActivityResult then moves the
 * map to the chosen bookmark, or writes a new bookmark from the current point, and passes any
 * other result to the parent.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.activity.DialogBookMarkAdd.BookMarkMode;
import com.daltalia.database.DbBookMark;
import com.daltalia.database.DbBookMark.ItemBookMark;

/**
 * Destination picker: the place picker with bookmarks. The bookmark button opens the bookmark
 * list; a tap on the popup offers to use the place, add it to the bookmarks or cancel.
 * Bookmarks keep the point in microdegrees (xpos = longitude, ypos = latitude).
 */
public class LocateDMemo extends Locate {
	/**
	 * Request codes that tell the two bookmark results apart in onActivityResult; results with any
	 * other code, or not OK, go to the parent.
	 */
	private static final int REQUEST_BOOKMARK_LIST = 10;
	private static final int REQUEST_BOOKMARK_ADD = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View bookmark = findViewById(R.id.btn_bookmark);
		bookmark.setVisibility(View.VISIBLE);
		bookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LocateDMemo.this, DialogBookMarkList.class), REQUEST_BOOKMARK_LIST);
			}
		});
	}

	@Override
	void showSelect() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.locate_dmemo_menu_title);
		alert.setItems(R.array.arr_locate_dmemo_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 uses the place through the parent's menu and item 1 opens the add screen;
				// any other item does nothing here.
				switch (which) {
				case 0:
					LocateDMemo.super.showSelect();
					break;
				case 1:
					Intent intent = new Intent(LocateDMemo.this, DialogBookMarkAdd.class);
					intent.putExtra("MODE", BookMarkMode.ADD.ordinal());
					// This is only the suggested address on the add screen; the saved name is read
					// from the popup again when the result comes back.
					intent.putExtra("ADDR", mPopupTxt.getText().toString());
					startActivityForResult(intent, REQUEST_BOOKMARK_ADD);
					break;
				}
			}
		});
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQUEST_BOOKMARK_LIST) {
			DbBookMark db = new DbBookMark(this);
			ItemBookMark item = db.find(data.getIntExtra("NO", 0));
			db.close();
			// GeoPoint takes latitude first, so ypos comes before xpos; e.g. xpos 121472700 and
			// ypos 31231800 give the point at 31.2318, 121.4727.
			mMovePoint = new GeoPoint(item.ypos, item.xpos);
			moveMyLocation(mMovePoint);
			setMarker(mLocMoveOverlay, mMovePoint, false);
			showPopUp(item.Name);
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_BOOKMARK_ADD) {
			ItemBookMark item = new ItemBookMark();
			// The point saved is the one currently shown, not anything the add screen returned;
			// only the ANOTHER text comes back from it.
			item.xpos = mMovePoint.getLongitudeE6();
			item.ypos = mMovePoint.getLatitudeE6();
			item.Name = mPopupTxt.getText().toString();
			item.Another = data.getStringExtra("ANOTHER");
			DbBookMark db = new DbBookMark(this);
			db.insert(item);
			db.close();
			mApp.showToast(this, R.string.bookmark_add_ok);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
