/*
 * Signs in, opens the Customer tab and waits for the stored customer to load. It then edits the
 * car number, car model and gender, saves them, and checks the server's copy through a direct
 * request. Next it picks the other gender without saving and leaves the tab. A failed reload on
 * return must end the progress with the exception dialog, and the saved gender must still be the
 * one shown.
 */
package com.daltalia.activity;

import static com.daltalia.activity.RiderCallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.daltalia.host.Host;
import com.daltalia.http.Procedure;
import com.daltalia.http.ReceiveManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.tab.TabControl;
import com.daltalia.tab.TabMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Customer info on the Customer tab. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailTest {

	@Test
	public void theCustomerEditsAndSavesCarAndGender() {
		Host host = new Host();
		TabMain tabs = (TabMain) host.signedIn("13900004680");
		// Tab index 2 is the Customer tab; settle lets its activity start before it is fetched.
		tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
		host.settle();
		Activity info = ((TabControl) tabs.getCurrentActivity()).getCurrentActivity();
		// The phone field fills only when the reply arrives, so the test waits for it before
		// reading the other fields.
		assertTrue(host.waitFor(() -> text(info, R.id.tv_chp).length() > 0));
		// The 11-digit phone is shown split 3-4-4 with dashes.
		assertEquals("139-0000-4680", text(info, R.id.tv_chp));
		assertEquals("10.00元", text(info, R.id.tv_mile));
		// A new customer has no gender, so neither mark is selected.
		assertFalse(info.findViewById(R.id.iv_sextype1).isSelected() || info.findViewById(R.id.iv_sextype2).isSelected());

		((TextView) info.findViewById(R.id.et_carnum)).setText("沪B67890");
		((TextView) info.findViewById(R.id.et_carmodel)).setText("别克 君越");
		// Picking the second mark and then the first shows that the marks act as a pair: only the
		// last pick stays selected.
		info.findViewById(R.id.lly_sextype2).performClick();
		info.findViewById(R.id.lly_sextype1).performClick();
		assertTrue(info.findViewById(R.id.iv_sextype1).isSelected());
		assertFalse(info.findViewById(R.id.iv_sextype2).isSelected());
		info.findViewById(R.id.lly_save).performClick();
		assertTrue(host.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		// Reads back the server's copy; GENDER 1 matches the first mark picked above.
		String stored = Host.request(Procedure.APP_CUSTOMER_GET2, "id=" + ObjectManager.getInstance().Login.ID);
		assertTrue(stored, stored.contains("\"CARNUM\":\"沪B67890\",\"CARMODEL\":\"别克 君越\"") && stored.contains("\"GENDER\":1"));

		// The other gender picked but not saved: back on the tab, the stored one shows alone.
		info.findViewById(R.id.lly_sextype2).performClick();
		tabs.getTabHost().getTabWidget().getChildAt(0).performClick();
		host.settle();
		tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
		// Its reload, reported failed by the HTTP layer, ends the progress with the error.
		ReceiveManager.getInstance().recv(Procedure.APP_CUSTOMER_GET2, "");
		assertEquals("", ((BaseActivity) info).mProgressText);
		assertEquals(info.getString(R.string.exception_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		host.settle();
		assertTrue(info.findViewById(R.id.iv_sextype1).isSelected());
		assertFalse(info.findViewById(R.id.iv_sextype2).isSelected());
	}
}
