/*
 * Checks that a SceneTextView calls its zoom listener once each time a touch on it ends, passing
 * the view itself.
 */
package jp.co.lanlemex.xmas2011.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lanlemex.xmas2011.Xmas2011Main;
import jp.co.lanlemex.xmas2011.Xmas2011MainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SceneTextView tells its OnZoomListener when a touch on it ends. */
@RunWith(RobolectricTestRunner.class)
public class SceneTextViewTest {
	@Test
	public void touchReleasedOnTheViewCallsOnZoom() {
		// Main reads and writes its settings file under this directory, made here as an install
		// would.
		new File("/data/data/jp.co.lanlemex.xmas2011/").mkdirs();
		Xmas2011Main main = Robolectric.buildActivity(Xmas2011Main.class).setup().get();
		// Main only supplies the view's context; Stop halts its playback for the rest of the test.
		main.findViewById(jp.co.lanlemex.xmas2011.R.id.ButtonStop).performClick();
		// The view is never attached to a window; touches are dispatched to it directly.
		SceneTextView view = new SceneTextView(main);
		final List<View> zoomed = new ArrayList<View>();
		view.setOnZoomListener(v -> zoomed.add(v));
		view.dispatchTouchEvent(Xmas2011MainTest.event(MotionEvent.ACTION_DOWN, 0, 10, 10));
		assertEquals(0, zoomed.size());
		view.dispatchTouchEvent(Xmas2011MainTest.event(MotionEvent.ACTION_UP, 0, 40, 10));
		assertEquals(1, zoomed.size());
		assertSame(view, zoomed.get(0));
		// a second finger's release ends a touch too
		view.dispatchTouchEvent(Xmas2011MainTest.event(MotionEvent.ACTION_DOWN, 0, 10, 10));
		view.dispatchTouchEvent(Xmas2011MainTest.event(MotionEvent.ACTION_POINTER_2_DOWN, 0, 10, 10, 40, 10));
		// No ACTION_UP follows, so the second call comes from the second finger's release alone.
		view.dispatchTouchEvent(Xmas2011MainTest.event(MotionEvent.ACTION_POINTER_2_UP, 0, 10, 10, 40, 10));
		assertEquals(2, zoomed.size());
	}
}
