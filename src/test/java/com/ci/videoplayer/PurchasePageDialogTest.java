/*
 * These tests cover the purchase page that VideoListActivity opens as its first fragment on start.
 * The purchase state is the "purchased" flag in the preference file named by
 * R.string.pref_file_key. They check the unpaid page (version, enable text, animations, info and
 * billing error alerts, close and reopen on back), hiding the ad web view when its own page fails,
 * the paid page, and what the activity stores when the billing callbacks answer.
 */
package com.ci.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasePageDialogTest {

	static SharedPreferences purchase() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.pref_file_key), Context.MODE_PRIVATE);
	}

	static VideoListActivity open() {
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		// Runs work the activity posted during setup, such as showing the purchase page.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static PurchasePageDialog page(VideoListActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets pending fragment transactions commit, so the purchase page is the
		// first fragment.
		return (PurchasePageDialog) activity.getSupportFragmentManager().getFragments().get(0);
	}

	static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void thePageShowsTheVersionAndItsButtonsWorkUnpaid() {
		VideoListActivity activity = open();
		Dialog dialog = page(activity).getDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.versionView)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.enableTextView).getVisibility());
		assertNotNull(dialog.findViewById(R.id.animation1View).getAnimation());
		assertNotNull(dialog.findViewById(R.id.animation2View).getAnimation());

		dialog.findViewById(R.id.infoButton).performClick();
		assertEquals(activity.getString(R.string.info_title), alertTitle());
		// Unpaid, the second animation starts a purchase, and with no billing service it shows the
		// billing error alert while the page stays open.
		dialog.findViewById(R.id.animation2View).performClick();
		assertEquals(activity.getString(R.string.billing_error_title), alertTitle());
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.playButton).performClick();
		assertFalse(dialog.isShowing());
		// Back on the list brings the page up again as a new dialog, not the dismissed one.
		activity.onBackPressed();
		assertTrue(page(activity).getDialog().isShowing());
		assertNotSame(dialog, page(activity).getDialog());
	}

	@Test
	public void theAdIsHiddenWhenItsPageFails() {
		Dialog dialog = page(open()).getDialog();
		WebView web = (WebView) dialog.findViewById(R.id.webView);
		assertEquals("https://www.adpage.example/ad.php", shadowOf(web).getLastLoadedUrl());
		// An error for another resource leaves the ad visible. Only an error for the ad page's own
		// URL makes the web view invisible.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", "https://www.adpage.example/other.png");
		assertEquals(View.VISIBLE, web.getVisibility());
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", "https://www.adpage.example/ad.php");
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	@Test
	public void paidThePageHasNoEnableTextAndTheImageClosesIt() {
		// The flag is written before the activity is built, so the page is created in its paid
		// state.
		purchase().edit().putBoolean("purchased", true).commit();
		Dialog dialog = page(Robolectric.buildActivity(VideoListActivity.class).setup().get()).getDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.enableTextView).getVisibility());
		// Paid, the same image that starts a purchase when unpaid just closes the page.
		dialog.findViewById(R.id.animation2View).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theProcessorsAnswersAreStored() {
		// Setting the flag to true first shows that opening the activity overwrites it with false
		// rather than leaving the stored value.
		purchase().edit().putBoolean("purchased", true).commit();
		VideoListActivity activity = open();
		// The restored history of a processor that finds no billing service owns nothing.
		assertFalse(purchase().getBoolean("purchased", true));

		Dialog dialog = page(activity).getDialog();
		// Answers as the billing processor would for the app's product, with null details. The
		// flag becomes true and the page closes at once, and the congratulations alert comes up
		// within a second.
		activity.onProductPurchased(activity.getString(R.string.product_id), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(purchase().getBoolean("purchased", false));
		assertFalse(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(activity.getString(R.string.congratulations_title), alertTitle());
	}
}
