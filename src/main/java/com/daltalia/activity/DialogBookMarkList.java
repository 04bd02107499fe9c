/*
 * Lists the stored bookmarks and offers select, change and delete for the one tapped. Select
 * returns its number under NO with RESULT_OK. Change opens DialogBookMarkAdd in ALTER mode,
 * remembers the bookmark number in mNo, and on the result writes the new memo to the database.
 * Delete asks for confirmation, then removes the row. After a change or a delete the list is
 * rebuilt from the database. The database helper lives from onInitCtrl until onDestroy.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.activity.DialogBookMarkAdd.BookMarkMode;
import com.daltalia.adapter.MyArrayAdapter;
import com.daltalia.alert.Alert;
import com.daltalia.database.DbBookMark;
import com.daltalia.database.DbBookMark.ItemBookMark;

public class DialogBookMarkList extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Request code for the alter dialog, matched in onActivityResult.
	 */
	static final int REQUEST_BOOKMARK_ALTER = 1;

	/**
	 * Makes only the first resume load the list; later reloads happen only after a change or a
	 * delete.
	 */
	boolean bCreate = false;
	MyAdapter mAdapter;
	DbBookMark mDataBase;
	/**
	 * Number of the bookmark being changed, kept between launching the dialog and receiving its
	 * result.
	 */
	int mNo = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bookmark_list);
		onInit();
	}

	public void onInit() {
		onInitCtrl();
	}

	private void onInitCtrl() {
		ListView lv = (ListView) findViewById(R.id.lv_list);
		mAdapter = new MyAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.empty));
		lv.setOnItemClickListener(this);

		// Created here and closed and cleared in onDestroy.
		mDataBase = new DbBookMark(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!bCreate) {
			bCreate = true;
			DrawBookMarkList();
		}
	}

	private void DrawBookMarkList() {
		// Cleared before refilling so rows are not duplicated on each redraw.
		mAdapter.clear();

		for (ItemBookMark item : mDataBase.getItems()) {
			mAdapter.add(item);
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Final so the menu callback can still use it after onItemClick returns.
		final ItemBookMark item = mAdapter.getItem(position);

		Alert.Builder alert = new Alert.Builder(this);
		alert.setTitle(R.string.bookmark_list_memu);
		alert.setItems(R.array.arr_bookmark_list_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index in arr_bookmark_list_menu, so the array order must match
				// cases 0, 1 and 2.
				switch (which) {
				case 0://선택
					selectResult(item.no);
					break;

				case 1://변경
					// The bookmark's Name is passed as the address shown in the dialog.
					DlgBookMark(item.no, item.Name, item.Another);
					break;

				case 2://삭제
					DlgDelBookMark(item.no);
					break;
				}
			}
		});
		alert.show();
	}

	/**
	 * 선택한 즐겨찾기 번호 보냄
	 * @param no
	 */
	private void selectResult(int no) {
		Intent intent = new Intent();
		intent.putExtra("NO", no);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 즐겨찾기 변경 대화창
	 * @param no
	 * @param addr
	 * @param another
	 */
	private void DlgBookMark(int no, String addr, String another) {
		// Stored because the returned intent carries only the memo, not the bookmark number.
		mNo = no;

		Intent intent = new Intent(this, DialogBookMarkAdd.class);
		intent.putExtra("MODE", BookMarkMode.ALTER.ordinal());
		intent.putExtra("ADDR", addr);
		intent.putExtra("ANOTHER", another);
		startActivityForResult(intent, REQUEST_BOOKMARK_ALTER);
	}

	/**
	 * 즐겨찾기 삭제 대화창
	 * 
	 * @param no
	 */
	private void DlgDelBookMark(final int no) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.bookmark_list_del_title);
		alert.setMessage(getString(R.string.bookmark_list_del_body));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delBookMark(no);
			}
		});
		// A null listener lets No just dismiss the dialog.
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) return;
		
		switch (requestCode) {
		case REQUEST_BOOKMARK_ALTER:
			// DialogBookMarkAdd always attaches an intent when it returns RESULT_OK, so data is
			// present here.
			String another = data.getStringExtra("ANOTHER");
			alterBookMark(another);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 즐겨찾기 변경
	 * 
	 * @param another
	 */
	private void alterBookMark(String another) {
		// If no row matches mNo, nothing is updated, but the list is still redrawn.
		ItemBookMark item = mDataBase.find(mNo);

		if (item != null) {
			item.Another = another;
			mDataBase.update(item);
		}

		DrawBookMarkList();
	}

	/**
	 * 즐겨찾기 삭제
	 * 
	 * @param no
	 */
	private void delBookMark(int no) {
		mDataBase.delete(no);
		DrawBookMarkList();
	}

	/**
	 * 리스트 아답터
	 */
	public class MyAdapter extends MyArrayAdapter<ItemBookMark> {

		public MyAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem vItem;
			// Rows are reused: a new row caches its two TextViews in a ViewItem stored as the tag,
			// and a recycled row reads them back.
			if (convertView == null) {
				convertView = getFlater().inflate(R.layout.list_item_bookmark, parent, false);

				vItem = new ViewItem();
				vItem.tv_addr = (TextView) convertView.findViewById(R.id.tv_addr);
				vItem.tv_another = (TextView) convertView.findViewById(R.id.tv_another);

				convertView.setTag(vItem);
			} else {
				vItem = (ViewItem) convertView.getTag();
			}

			ItemBookMark item = getItem(position);
			vItem.tv_addr.setText(item.Name);
			vItem.tv_another.setText(item.Another);
			return convertView;
		}

		private class ViewItem {
			TextView tv_addr;
			TextView tv_another;
		}
	}

	@Override
	protected void onDestroy() {
		// The null check and clearing make close run at most once.
		if (mDataBase != null) {
			mDataBase.close();
			mDataBase = null;
		}

		super.onDestroy();
	}
	
}
