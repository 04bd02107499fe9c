/*
 * Shows the logged-in user's orders in a list that reloads from the server on resume and then
 * every 10 seconds. Each row has a menu for deleting the order or opening the rider position
 * screen, and a button for leaving a review. Requests go out through mHttp, and replies come back
 * to onReceive, which fills the adapter from mObj.Order or removes the item stored there for
 * deletion. Each reload schedules the next one on mSendHandler. Touches on the list push that
 * timer back, onPause cancels it, and the bWork flag makes a due tick wait another 10 seconds
 * instead of reloading.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalia.adapter.MyArrayAdapter;
import com.daltalia.alert.Alert;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.object.ItemOrder;
import com.daltalia.util.Util;

public class OrderList extends BaseActivity implements IHttpListener, View.OnClickListener, View.OnTouchListener{

	MyAdapter mAdapter;
	/**
	 * Badges that getView picks by an order's score once it has been reviewed.
	 */
	int[] resReview = { R.drawable.btn_review_state_0, R.drawable.btn_review_state_1, R.drawable.btn_review_state_2 };
	
	/**
	 * Set while an order menu or delete dialog is in use so the periodic refresh skips reloading
	 * the list; cleared when a dialog is cancelled or its Cancel tapped, after a delete reply, when a
	 * menu item ends in a toast, or when the rider-position item is chosen.
	 */
	boolean bWork;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.tab_title_order);
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);

		ListView lv = (ListView) findViewById(R.id.lv_list);
		mAdapter = new MyAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.empty));
		lv.setOnTouchListener(this);
	}
	
	@Override
	protected void onResume() {
		// The listener is set before sendOrderList, so the request it sends goes out with this
		// screen registered for replies.
		mApp.setHttpListener(this);
		sendOrderList();
		super.onResume();
	}
	
	private void sendOrderList() {
		// Dropping any pending tick before scheduling a new one keeps a single refresh timer, even
		// when a tick is still queued at the time of a resume.
		mSendHandler.removeMessages(0);
		showProgress();
		mHttp.send(Procedure.APP_ORDER_LIST3, "id=" + mObj.Login.ID);
		// The next tick is scheduled when the request is sent, not when the reply arrives, so a
		// slow reply does not stretch the 10-second cycle.
		mSendHandler.sendEmptyMessageDelayed(0, 10000);
	}
	
	private void sendOrderDelete(int Orderid) {
		showProgress();
		mHttp.send(Procedure.APP_ORDER_LIST_DEL1, "orderid=" +Orderid);
	}

	/**
	 * The delete reply also clears bWork, so periodic reloading resumes after any delete attempt,
	 * whether or not it succeeded.
	 */
	public void onReceive(Message msg, Procedure proc) {
		switch (proc) {
		case APP_ORDER_LIST3:
			onRecvOrderList();
			hideProgress();	
			break;
			
		case APP_ORDER_LIST_DEL1:
			onRecvOrderListDel(msg);
			hideProgress();
			bWork = false;	
			break;
		case EXCEPTION:
			hideProgress();
			mApp.showException(this, (String) msg.obj);
			break;
		}
	}

	private void onRecvOrderList() {
		// The adapter is rebuilt from scratch from mObj.Order each time, so row order and the row
		// numbers shown in getView follow the list held there.
		mAdapter.clear();
		for (ItemOrder item : mObj.Order.getList()) {
			mAdapter.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private void onRecvOrderListDel(Message msg) {
		// A positive arg1 counts as a successful delete. Either way the pending item is cleared
		// and the reply text in msg.obj is shown as a toast.
		if (msg.arg1 > 0) {
			mAdapter.remove(mObj.Order.getOrderDel()); 
		}
		mObj.Order.setOrderDel(null);
		mAdapter.notifyDataSetChanged();
		mApp.showToast(this, (String) msg.obj);
	}
	
	private void showDlgReview(ItemOrder item) {
		// A rider id of 0 blocks a review, and states 4 and 7 are refused with a second message.
		// Any other state opens the review screen.
		if (item.getRiderId() == 0) {
			Toast.makeText(this, getString(R.string.review_fail_msg), Toast.LENGTH_SHORT).show();
		}else if(item.State != 4 && item.State != 7){
			onStartActivity(item.getOrderId(), item.getRiderId());
		}else{
			Toast.makeText(this, getString(R.string.review_fail_msg2), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showDlgRiderPos(final ItemOrder item){
		// Dialogs and screens are built on the parent activity when there is one, falling back to
		// this activity when getParent returns null.
		Context context = getParent();
		if(context == null) context = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.rider_pos);
		alert.setMessage(getString(R.string.rider_pos__msg));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onStartRiderPos(item);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
	
	/**
	 * Passes the order's names, memos and both coordinate pairs (XPos/YPos and DXPos/DYPos) to
	 * RiderPos.
	 */
	public void onStartRiderPos(ItemOrder item) {
		Intent i = new Intent(this, RiderPos.class);
		i.putExtra("OrderID",	item.getOrderId());
		i.putExtra("RName", item.getRName());
		i.putExtra("SMemo", item.getSMemo());
		i.putExtra("DMemo", item.getDMemo());
		
		i.putExtra("XPos", item.getXPos());
		i.putExtra("YPos", item.getYPos());
		
		i.putExtra("DXPos", item.getDXPos());
		i.putExtra("DYPos", item.getDYPos());

		startActivity(i);
		bWork = false;
	}
	
	public void onStartActivity(int orderid, int riderid) {
		Context context = getParent();
		if(context == null) context = this;
		Intent i = new Intent(context, DialogReviewAdd.class);
		i.putExtra("ORDERID", orderid);
		i.putExtra("RIDERID", riderid);
		startActivity(i);
	}

	public void onOrderMoreMenu(final ItemOrder item) {
		// bWork is set before the menu opens, so a tick that fires while the menu is shown re-arms
		// itself instead of reloading the adapter under it.
		bWork = true;
		Context context = getParent();
		if(context == null) context = this;
		
		Alert.Builder alert = new Alert.Builder(context);
		alert.setTitle(R.string.order_list_memu);
		alert.setItems(R.array.arr_order_list_menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:	{ // 删除 
						onDeleteList(item);
					}
					break;
				case 1: {
					// The menu has closed at this point, so refreshing may resume. The rider
					// position prompt is offered only for states 4 and 5, and other states get a
					// toast.
					bWork = false;
					if (item.getState() == 4|| item.getState() == 5) {
						showDlgRiderPos(item); 
					} else {
						mApp.showToast(OrderList.this, R.string.order_list_rider_not_show);
					}
				}
					break;
				}
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				bWork = false;
			}
		});
		alert.show();
	}
	
	public void onDeleteList(final ItemOrder item) {
		Context context = getParent();
		if(context == null) context = this;
		
		// Deleting is allowed only for states 6 and 7. On confirm, bWork stays set until the
		// delete reply arrives.
		if (item.getState() == 6 || item.getState() == 7) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(getString(R.string.order_list_del));
			alert.setMessage(getString(R.string.order_list_del_comfirm));
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The item is stored before sending, so onRecvOrderListDel knows which row to
					// remove when the reply comes back.
					mObj.Order.setOrderDel(item);
					sendOrderDelete(item.OrderId);
				}
			});
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					bWork = false;
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					bWork = false;
				}
			});

			alert.show();
		}else{
			bWork = false;
			mApp.showToast(OrderList.this, R.string.order_list_delete_not);
		}
	}
	
	public class MyAdapter extends MyArrayAdapter<ItemOrder> {

		public MyAdapter(Context context) {
			super(context);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewItem vItem;
			// Rows are recycled: a row is inflated and its child views cached in a ViewItem tag
			// only when convertView is null; otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = getFlater().inflate(R.layout.list_item_order, parent, false);
				vItem = new ViewItem();
				vItem.tv_num = (TextView) convertView.findViewById(R.id.tv_num);    //序号
				vItem.tv_rname = (TextView) convertView.findViewById(R.id.tv_rname);//商家姓名
				vItem.tv_stime = (TextView) convertView.findViewById(R.id.tv_stime);//参加时间
				vItem.tv_state = (TextView) convertView.findViewById(R.id.tv_state);//状态
				vItem.tv_smemo = (TextView) convertView.findViewById(R.id.tv_smemo);//商家地址
				vItem.tv_dmemo = (TextView) convertView.findViewById(R.id.tv_dmemo);//收货地址
				vItem.tv_cost = (TextView) convertView.findViewById(R.id.tv_cost);  //花费
				vItem.tv_dist = (TextView) convertView.findViewById(R.id.tv_dist);  //距离
				vItem.btn_review = (ImageView) convertView.findViewById(R.id.btn_review); //可评论
				vItem.lly_more = (LinearLayout) convertView.findViewById(R.id.lly_more);	//更多
				convertView.setTag(vItem);
			} else {
				vItem = (ViewItem) convertView.getTag();
			}
		
			final ItemOrder item = getItem(position);
			
			// Row numbers are 1-based, e.g. position 0 shows "1.".
			vItem.tv_num.setText((position + 1) + ".");
			String RName = getString(R.string.order_info_name) + item.getRName();
			vItem.tv_rname.setText(RName);
			
			if (item.isReview()) {
				// For example, Score 5 picks resReview[0], 4 picks resReview[1], and 3 or any
				// other value picks resReview[2].
				int resId = (item.Score == 5) ? resReview[0] : ((item.Score == 4) ? resReview[1] : resReview[2]);
				vItem.btn_review.setBackgroundResource(resId);
			}else{
			    vItem.btn_review.setBackgroundResource(R.drawable.btn_review_able);//点赞
			}
			
			// Listeners are reattached on every bind because rows are recycled, and each closure
			// captures the item for the current position. Tapping an already reviewed badge does
			// nothing.
			vItem.btn_review.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					if (!item.isReview())showDlgReview(item);
				}
			});
			
			vItem.lly_more.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOrderMoreMenu(item);
				}
			});
			
			// States outside 0 to 7 leave the text empty, so the red state label shows nothing.
			String state = "";//状态
			switch (item.State) {
			case 0: state = getString(R.string.order_state_0); break;
			case 1: state = getString(R.string.order_state_1); break;
			case 2: state = getString(R.string.order_state_2); break;
			case 3: state = getString(R.string.order_state_3); break;
			case 4: state = getString(R.string.order_state_4); break;
			case 5: state = getString(R.string.order_state_5); break;
			case 6: state = getString(R.string.order_state_6); break;
			case 7: state = getString(R.string.order_state_7); break;
			}

			String allStateText = "<font color='red'>" + state + "</font>";
			vItem.tv_state.setText(Html.fromHtml(allStateText));

			vItem.tv_stime.setText(item.getSTime());
			vItem.tv_smemo.setText(item.getSMemo());
			vItem.tv_dmemo.setText(item.getDMemo());
			vItem.tv_cost.setText(String.format(getString(R.string.money_cost), Util.formatMoney(item.cost)));
			// meter is shown in kilometres with two decimals, e.g. 1234 becomes "1.23km".
			String dis = String.format("%.2fkm", item.meter / 1000.0F);
			vItem.tv_dist.setText(dis);

			return convertView;
		}

		private class ViewItem {
			TextView tv_num,tv_rname,tv_stime,tv_state,tv_smemo,tv_dmemo;
			TextView tv_cost, tv_dist;
			ImageView btn_review;
			LinearLayout lly_more;
		}
	}
	
	/**
	 * Only the title bar's left panel is handled; it switches to the home tab through mApp.
	 */
	public void onClick(View v) { 
		switch (v.getId()) {
		case R.id.titlebar_panel_left:
			mApp.onTabChange(HomeActivity.class.getSimpleName());
			break;
		}
	}

	protected void onPause() {
		// Cancelling the pending tick stops refreshing while the screen is paused; onResume sends
		// a request and restarts the cycle.
		mSendHandler.removeMessages(0);
		super.onPause();
	}
	
	// Refreshes the list every 10 seconds unless a menu or dialog is in use
	Handler mSendHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			// While bWork is set the tick only re-arms itself, so reloading resumes within 10
			// seconds after the flag is cleared.
			if (!bWork){
				sendOrderList();	
			}else{
				sendEmptyMessageDelayed(0, 10000);
			}
		}
	};
	
	public boolean onTouch(View v, MotionEvent event) {
		// Each touch pushes the next refresh a full 10 seconds out, so the list is not reloaded
		// while it is being scrolled. Returning false leaves the touch to the list's normal
		// handling.
		mSendHandler.removeMessages(0);
		mSendHandler.sendEmptyMessageDelayed(0, 10000);
		return false;
	}
}
