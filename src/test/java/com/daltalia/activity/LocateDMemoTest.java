/*
 * Drives the destination picker under Robolectric through a Host that runs the app's screens,
 * reusing LocateTest's helpers to search, tap the map popup and read dialogs. One test bookmarks a
 * searched place from the popup's menu, moves the map elsewhere, then picks the bookmark back from
 * the list and confirms it as the stored destination. The other seeds two bookmarks straight into
 * DbBookMark, edits one memo and deletes the other through the list's item menu, then checks the
 * redrawn list and the database. Clicks that open or close a screen are followed by host.settle(),
 * so host.top() is the new front screen when it is checked.
 */
package com.daltalia.activity;

import static com.daltalia.activity.LocateTest.BUND;
import static com.daltalia.activity.LocateTest.assertAt;
import static com.daltalia.activity.LocateTest.centre;
import static com.daltalia.activity.LocateTest.dialog;
import static com.daltalia.activity.LocateTest.open;
import static com.daltalia.activity.LocateTest.search;
import static com.daltalia.activity.LocateTest.tapPopup;
import static com.daltalia.activity.LocateTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.database.DbBookMark;
import com.daltalia.database.DbBookMark.ItemBookMark;
import com.daltalia.host.Host;
import com.daltalia.manager.ObjectManager;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.ItemLocate;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Pick the destination on LocateDMemo, with its bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class LocateDMemoTest {

	/**
	 * Casts whatever findViewById returned, so a wrong id fails with a cast or null error rather
	 * than a false comparison.
	 */
	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/** The row texts of the bookmark list as drawn: "address|memo". */
	private static String rows(DialogBookMarkList list) {
		// Reads only the row views attached to the ListView, which here are all the rows because
		// two bookmarks fit on screen; rows are joined with ";" and fields with "|", e.g. two rows
		// give "A|x;B|y".
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			s.append(i > 0 ? ";" : "").append(text(lv.getChildAt(i).findViewById(R.id.tv_addr)))
					.append('|').append(text(lv.getChildAt(i).findViewById(R.id.tv_another)));
		}
		return s.toString();
	}

	/**
	 * Clicks the row, expects the bookmark item menu, clicks the entry at index action and
	 * settles; the tests use 0 to use the place, 1 to edit its memo and 2 to delete it. The row
	 * number is passed as both position and id.
	 */
	private static void choose(Host host, DialogBookMarkList list, int row, int action) {
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		lv.performItemClick(lv.getChildAt(row), row, row);
		assertEquals("收藏地址", title(dialog()));
		shadowOf(dialog()).clickOnItem(action);
		host.settle();
	}

	@Test
	public void aPlaceIsBookmarkedThenChosenFromTheBookmarksAsTheDestination() {
		// Starts from a signed-in customer with a GPS fix, so a start point already exists when
		// the picker opens.
		Host host = LocateTest.located();
		LocateDMemo picker = open(host, LocateDMemo.class, Mode.Dest);
		assertEquals("选择目的地", text(picker.findViewById(R.id.tv_title)));
		// No destination yet: the default centre and its address.
		assertEquals("上海市黄浦区徐家汇路618号", picker.mPopupTxt.getText().toString());
		// My location goes to the customer's start point, not to the destination screen's centre.
		picker.findViewById(R.id.btn_mylocation).performClick();
		// assertAt accepts under 300 microdegrees per axis, so the button only has to bring the
		// map near the stored start.
		assertAt(ObjectManager.getInstance().Locate.getLocate(Mode.Start).getGeoPoint(), centre(picker.mMapView));

		search(host, picker, "外滩");
		// The search moved mMovePoint to the found place; the tap aims at the popup drawn above
		// it, which opens the destination menu.
		tapPopup(host, picker.mMapView, picker.mMovePoint, picker.mPopupTxt);
		assertEquals("目的地", title(dialog()));
		// Menu index 1 opens the add-bookmark screen, prefilled with the popup's address.
		shadowOf(dialog()).clickOnItem(1);
		host.settle();
		DialogBookMarkAdd add = (DialogBookMarkAdd) host.top();
		assertEquals("添加收藏地址", text(add.findViewById(R.id.tv_title)));
		assertEquals("上海市黄浦区中山东一路", text(add.findViewById(R.id.tv_addr)));
		((EditText) add.findViewById(R.id.et_memo)).setText("公司");
		add.findViewById(R.id.btn_add).performClick();
		host.settle();
		// Adding closes the add screen, so the picker is front again, and the toast confirms the
		// insert.
		assertEquals(picker, host.top());
		assertEquals("已添加到收藏夹", ShadowToast.getTextOfLatestToast());

		// Searching another place first moves the map away, so the centre check after choosing the
		// bookmark proves the bookmark moved it back.
		search(host, picker, "新天地");
		picker.findViewById(R.id.btn_bookmark).performClick();
		host.settle();
		DialogBookMarkList list = (DialogBookMarkList) host.top();
		// The list holds only the bookmark added above, so this test's database started without
		// bookmarks.
		assertEquals("上海市黄浦区中山东一路|公司", rows(list));
		// Row 0, menu entry 0: the list closes and the picker centres on the bookmark with its
		// address in the popup.
		choose(host, list, 0, 0);
		assertEquals(picker, host.top());
		assertAt(BUND, centre(picker.mMapView));
		assertEquals("上海市黄浦区中山东一路", picker.mPopupTxt.getText().toString());

		tapPopup(host, picker.mMapView, picker.mMovePoint, picker.mPopupTxt);
		// Popup menu entry 0 this time uses the place, which brings up the confirm dialog checked
		// next.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("选择位置", title(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// Confirming closes the picker and writes the destination into the ObjectManager state
		// read below.
		assertFalse(host.top() instanceof LocateDMemo);
		ItemLocate dest = ObjectManager.getInstance().Locate.getLocate(Mode.Dest);
		assertEquals("上海市黄浦区中山东一路", dest.getText());
		assertAt(BUND, dest.getGeoPoint());
	}

	@Test
	public void aBookmarkMemoIsChangedAndABookmarkDeletedInTheRedrawnList() {
		Host host = LocateTest.located();
		LocateDMemo picker = open(host, LocateDMemo.class, Mode.Dest);
		// Opened on the picker's context, so it reaches the same store the bookmark list reads; it
		// is closed at the end of the test.
		DbBookMark db = new DbBookMark(picker);
		for (String[] b : new String[][] { { "上海市黄浦区中山东一路", "公司" }, { "上海市黄浦区太仓路181号", "朋友家" } }) {
			ItemBookMark item = new ItemBookMark();
			item.Name = b[0];
			item.Another = b[1];
			// Both rows share one coordinate pair, the same numbers as BUND's longitude and
			// latitude; only names and memos tell them apart.
			item.xpos = 121490317;
			item.ypos = 31240159;
			db.insert(item);
		}
		picker.findViewById(R.id.btn_bookmark).performClick();
		host.settle();
		DialogBookMarkList list = (DialogBookMarkList) host.top();
		// Rows come out in insert order.
		assertEquals("上海市黄浦区中山东一路|公司;上海市黄浦区太仓路181号|朋友家", rows(list));

		// Menu entry 1 opens the add screen in memo-edit mode with the current memo filled in.
		choose(host, list, 0, 1);
		DialogBookMarkAdd alter = (DialogBookMarkAdd) host.top();
		assertEquals("修改备注", text(alter.findViewById(R.id.tv_title)));
		assertEquals("公司", text(alter.findViewById(R.id.et_memo)));
		((EditText) alter.findViewById(R.id.et_memo)).setText("新公司");
		alter.findViewById(R.id.btn_add).performClick();
		host.settle();
		// Saving returns to the same list object, now redrawn with the new memo, so the list
		// refreshes in place instead of being reopened.
		assertEquals(list, host.top());
		assertEquals("上海市黄浦区中山东一路|新公司;上海市黄浦区太仓路181号|朋友家", rows(list));

		// Menu entry 2 asks for confirmation before deleting.
		choose(host, list, 1, 2);
		assertEquals("删除收藏", title(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("上海市黄浦区中山东一路|新公司", rows(list));
		// Reading the database proves the delete and the memo change were stored, not only
		// redrawn.
		Vector<ItemBookMark> stored = db.getItems();
		assertEquals(1, stored.size());
		assertEquals("新公司", stored.get(0).Another);
		db.close();
	}
}
