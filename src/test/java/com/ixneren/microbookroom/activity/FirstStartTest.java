/*
 * Runs one whole first start under Robolectric: the splash sends a fresh install to the guide and
 * finishes, the guide's start button on its last page opens the shelf, which becomes
 * FBReaderApplication.CURRENT_ACTIVITY. A second splash in the same app state then goes straight
 * to the shelf.
 */
package com.ixneren.microbookroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ixneren.microbookroom.R;

import java.time.Duration;

import org.geometerplus.android.fbreader.FBReaderApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First start: splash, guide, its start button, the bookshelf; a second start skips the guide. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstStartShowsGuideThenShelfAndSecondStartGoesToShelf() throws Exception {
		// Clears the shared singletons and flags so a run of BookshelfTest earlier in the JVM
		// cannot change the outcome.
		BookshelfTest.resetAppState();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 1600 ms lets the splash's delayed hand-off run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		((ViewPager) guide.findViewById(R.id.guidePages)).setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		guide.findViewById(R.id.startBtn).performClick();
		Intent shelfIntent = shadowOf(guide).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), shelfIntent.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		HomeActivity shelf = Robolectric.buildActivity(HomeActivity.class, shelfIntent).setup().get();
		assertTrue(shelf.findViewById(R.id.vp_home_pager).isShown());
		assertEquals(shelf, FBReaderApplication.CURRENT_ACTIVITY);

		// Same app state as the first run, so what that run recorded makes the splash skip the
		// guide.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(HomeActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
