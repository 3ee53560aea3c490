/*
 * Builds the splash screen, checks that it has set a single content view, then polls in real time,
 * every 100 ms for up to 10 s, until it finishes, and checks that it opened VideoListActivity.
 */
package com.ci.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void afterTheWaitThePlaylistOpensAndTheSplashFinishes() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
		long end = System.currentTimeMillis() + 10000;
		// The loop only sleeps and never idles the looper, so it passes only if the splash
		// finishes while the test thread sleeps.
		while (!splash.isFinishing() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
	}
}
