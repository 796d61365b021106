/*
 * Drives the whole app under Robolectric from a clean install. Each test may write a settings
 * file, starts Xmas2011Main through start(), then acts through buttons, touch events and the
 * results of the menu and settings screens. It checks the text shown, which of Play and Stop is
 * visible, the settings main hands on and the settings file. Time passes only inside runUntil and
 * runFor, which sleep in real time and idle the main looper, so timed playback advances only
 * there. The shown list and the started activities belong to one test; stopTimers presses Stop on
 * each started activity and deletes the settings file.
 */
package jp.co.lanlemex.xmas2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app as it runs, from a clean install (data directory made, no settings file). */
@RunWith(RobolectricTestRunner.class)
public class Xmas2011MainTest {
	/**
	 * Settings file the app reads when it starts and writes after a settings or menu result; tests
	 * write it with writeConf before start() and read it back with readConf.
	 */
	static final File CONF = new File("/data/data/jp.co.lanlemex.xmas2011/xmas2011.conf");
	// story01's and story02's first scenes, text1 + text2
	static final String[] STORY01 = { "十二月、北の国。サンタさんはおおいそがしです。", "トナカイたちもそりをみがいています。",
			"プレゼントの山がどんどん高くなります。", "さあ、しゅっぱつのじかんです。" };
	/**
	 * First scene of story02, reached both by the menu's second story button and by a saved story
	 * index of 1.
	 */
	static final String STORY02_1 = "ゆきがしんしんとふりつもる夜。";

	/**
	 * Holds the sound file of the menu sound test; JUnit removes it after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every activity start() built in this test, so stopTimers can press Stop on each one.
	 */
	private final List<Xmas2011Main> started = new ArrayList<Xmas2011Main>();
	/**
	 * Controller of the latest start(), kept so a test can drive that activity through pause, stop
	 * and destroy.
	 */
	private ActivityController<Xmas2011Main> lastStarted;
	/**
	 * Texts TextSceneText took after onCreate, in order, with an immediate repeat of the same text
	 * kept once.
	 */
	private final List<String> shown = new ArrayList<String>();

	@Before
	public void cleanInstall() {
		// Android makes the app's data directory at install; here it is made by hand so the
		// settings file can be written there.
		CONF.getParentFile().mkdirs();
		// With no settings file main starts with ConfigInfo's defaults, unless the test writes one
		// first.
		CONF.delete();
	}

	@After
	public void stopTimers() {
		// Pressing Stop on every activity started, so none keeps changing scenes after the test
		// ends.
		for (Xmas2011Main a : started) {
			a.findViewById(R.id.ButtonStop).performClick();
		}
		// Keeps a file written by this test out of the next one.
		CONF.delete();
	}

	/**
	 * Replaces the whole settings file with text in properties format; it must run before start(),
	 * which reads the file.
	 */
	private static void writeConf(String text) throws Exception {
		FileWriter w = new FileWriter(CONF);
		w.write(text);
		w.close();
	}

	/**
	 * Loads the file as main last saved it; Properties.equals can then compare two whole files
	 * entry by entry.
	 */
	private static Properties readConf() throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(CONF);
		p.load(in);
		in.close();
		return p;
	}

	/** Starts the app; every text that TextSceneText is given after onCreate is recorded in shown. */
	private Xmas2011Main start() {
		// create() runs onCreate, which already shows scene 1, before the watcher exists, so scene
		// 1's text is not recorded; the watcher is attached before start and resume so every later
		// change is.
		ActivityController<Xmas2011Main> controller = Robolectric.buildActivity(Xmas2011Main.class).create();
		Xmas2011Main a = controller.get();
		started.add(a);
		lastStarted = controller;
		text(a).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
			public void onTextChanged(CharSequence s, int st, int b, int c) { }
			public void afterTextChanged(Editable s) {
				// Only a text that differs from the last recorded one is added, so setting the
				// same text twice in a row records it once.
				if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) {
					shown.add(s.toString());
				}
			}
		});
		controller.start().postCreate(null).resume().visible();
		return a;
	}

	private static TextView text(Activity a) {
		return (TextView) a.findViewById(R.id.TextSceneText);
	}

	private static String textOf(Activity a) {
		return text(a).getText().toString();
	}

	/**
	 * performClick returns true only when a click listener ran, so a view without one fails the
	 * test here.
	 */
	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/**
	 * Play and Stop visibility is how these tests tell whether the story plays: Stop shows while
	 * playing, Play while stopped.
	 */
	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Runs the main looper, as the UI thread does, until the condition holds. */
	private static void runUntil(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The condition is checked before any wait, so one already true returns at once; the
			// test fails once ms of real time pass without it holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets real time pass between rounds; idle then runs the tasks posted to the
			// main looper that are due, on this thread as the UI thread would.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void runFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The extra second keeps runUntil's timeout from firing before the deadline, so runFor
		// ends only by time, e.g. 700 ms with a 1700 ms limit.
		runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	/** Conf: the settings that main hands to the settings screen. */
	private static void assertSettings(Xmas2011Main main, int interval, int speed, boolean rotation) {
		click(main, R.id.ButtonConf);
		Intent request = shadowOf(main).getNextStartedActivity();
		// The defaults -1 and !rotation make a missing extra fail rather than match, since the
		// clamped ranges start at 0 and 1 and the boolean default is the opposite of the one
		// expected.
		assertEquals(interval, request.getIntExtra(Xmas2011Conf.KEY_SCENEINTERVAL, -1));
		assertEquals(speed, request.getIntExtra(Xmas2011Conf.KEY_CHARACTORSPEED, -1));
		assertEquals(rotation, request.getBooleanExtra(Xmas2011Conf.KEY_SCENEROTATION, !rotation));
	}

	/** Conf, then OK with these extras, as the settings screen would answer. */
	private static void confResult(Xmas2011Main main, Intent data) {
		click(main, R.id.ButtonConf);
		// Answers the settings request directly with RESULT_OK and data, without building the
		// settings screen; main handles it as it would the screen's own result.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, data);
	}

	/** Opens the screen that main started last, as Android would. */
	private static <T extends Activity> T screen(Xmas2011Main main, Class<T> cls) {
		Intent request = shadowOf(main).getNextStartedActivity();
		// Checks that main's last request names the expected screen, then builds the screen from
		// that very intent so it sees main's extras.
		assertEquals(cls.getName(), request.getComponent().getClassName());
		// setup() runs create, start, resume and visible, so the screen's views are ready to
		// click.
		return Robolectric.buildActivity(cls, request).setup().get();
	}

	/** Hands the finished screen's result back to main. */
	private static void back(Xmas2011Main main, Activity screen) {
		// Only a screen that called finish hands back a result; its request intent, result code
		// and data reach main's onActivityResult as Android would deliver them.
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** Dispatches one touch event to the activity; xy holds x, y of pointers 0, 1, ... */
	private static void touch(Activity a, int action, float... xy) {
		a.dispatchTouchEvent(event(action, 0, xy));
	}

	/** A touch event; xy holds x, y of the pointers from id firstId on; a move also holds its points as one history sample. */
	public static MotionEvent event(int action, int firstId, float... xy) {
		// Two floats per pointer; an odd last float is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids count up from firstId, so a lone second finger can be sent with id 1 after the
			// first one lifts.
			props[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Action codes that carry a pointer index, such as ACTION_POINTER_2_DOWN, pass through
		// unchanged, so the caller picks which pointer goes down or up.
		MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		if (action == MotionEvent.ACTION_MOVE) {
			// A move also carries its points as one historical sample, so code reading a move's
			// history finds the same points as its current ones.
			e.addBatch(now, coords, 0);
		}
		return e;
	}

	private static void swipe(Activity a, float x0, float y0, float x1, float y1) {
		// With no move in between, the gesture is judged from the down and up points alone.
		touch(a, MotionEvent.ACTION_DOWN, x0, y0);
		touch(a, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Two fingers on y = 300, their gap going from one width to another. */
	private static void pinch(Activity a, float from, float to) {
		// The fingers sit symmetrically about x = 200, so their gap is exactly from and then to;
		// e.g. from 200 puts them at 100 and 300.
		touch(a, MotionEvent.ACTION_DOWN, 200 - from / 2, 300);
		// POINTER_2 actions act on pointer index 1, the second finger; both fingers' points are
		// given.
		touch(a, MotionEvent.ACTION_POINTER_2_DOWN, 200 - from / 2, 300, 200 + from / 2, 300);
		touch(a, MotionEvent.ACTION_POINTER_2_UP, 200 - to / 2, 300, 200 + to / 2, 300);
		touch(a, MotionEvent.ACTION_UP, 200 - to / 2, 300);
	}

	@Test
	public void firstStartPlaysTheFirstStoryWithDefaults() throws Exception {
		Xmas2011Main a = start();
		// Scene 1 of the first story shows without any click, and playback has begun: Stop is
		// shown and Play hidden.
		assertTrue(textOf(a).startsWith("十二月、北の国。"));
		for (int id : new int[] { R.id.ButtonMenu, R.id.ButtonPrev, R.id.ButtonNext, R.id.ButtonStop }) {
			assertTrue(a.findViewById(id).isEnabled());
		}
		assertTrue(visible(a, R.id.ButtonStop));
		assertFalse(visible(a, R.id.ButtonPlay));
		// With no settings file the defaults reach the settings screen: interval 10, speed 2,
		// rotation off.
		assertSettings(a, 10, 2, false);
	}

	@Test
	public void autoPlayFollowsTheStoryAndStopsAtTheLastScene() throws Exception {
		// Interval 1 and speed 0 change scenes fast and show each text whole, so each scene adds
		// exactly one entry to shown.
		writeConf("CONF_SCENEINTERVAL=1\nCONF_CHARACTORSPEED=0\n");
		Xmas2011Main a = start();
		runUntil(() -> visible(a, R.id.ButtonPlay), 5000);
		// Scene 1 was shown during onCreate, before recording began, so shown holds scenes 2 to 4
		// only; after the last one playback ends and Play shows.
		assertEquals(Arrays.asList(STORY01).subList(1, 4), shown);
		assertFalse(visible(a, R.id.ButtonStop));
		// Without rotation another 700 ms leaves the last scene's text in place.
		runFor(700);
		assertEquals(STORY01[3], textOf(a));
	}

	@Test
	public void rotationGoesRoundToTheFirstScene() throws Exception {
		writeConf("CONF_SCENEINTERVAL=1\nCONF_CHARACTORSPEED=0\nCONF_SCENEROTATION=true\n");
		Xmas2011Main a = start();
		// after the last scene: the top screen with no text, then scene 1 again
		runUntil(() -> shown.size() >= 5 && STORY01[0].equals(textOf(a)), 7000);
		// The empty entry is the top screen between the last and first scene; Stop staying visible
		// shows playback never paused at the wrap.
		assertEquals(Arrays.asList(STORY01[1], STORY01[2], STORY01[3], "", STORY01[0]), shown);
		assertTrue(visible(a, R.id.ButtonStop));
	}

	@Test
	public void sceneImageAndText2TypedOneLetterATick() throws Exception {
		// Interval 10 keeps the scene from changing while its text is typed; speed 3 types at 240
		// / 3 = 80 ms a letter.
		writeConf("CONF_SCENEINTERVAL=10\nCONF_CHARACTORSPEED=3\n");
		Xmas2011Main a = start();
		click(a, R.id.ButtonNext);
		// Clearing after Next drops what was recorded for scene 1, so shown starts with the new
		// scene.
		shown.clear();
		runUntil(() -> STORY01[1].equals(textOf(a)), 3000);
		// text1 whole, then text2 one letter a tick (at speed 0 it shows whole, as in the auto-play tests)
		assertEquals("トナカイたちも", shown.get(0));
		// Each entry must be the one before plus one letter, so no step adds two letters or goes
		// back.
		for (int i = 1; i < shown.size(); i++) {
			assertEquals(shown.get(i - 1), shown.get(i).substring(0, shown.get(i).length() - 1));
		}
		// the scene's image: drawable "xmas" + its image number 0201
		ImageView image = (ImageView) a.findViewById(R.id.ImageSceneImage);
		assertEquals(R.drawable.xmas0201, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void prevAndNextButtons() throws Exception {
		Xmas2011Main a = start();
		// Stopping first keeps the timer from changing scenes between the clicks.
		click(a, R.id.ButtonStop);
		click(a, R.id.ButtonNext);
		assertEquals(STORY01[1], textOf(a));
		click(a, R.id.ButtonNext);
		assertEquals(STORY01[2], textOf(a));
		click(a, R.id.ButtonPrev);
		assertEquals(STORY01[1], textOf(a));
	}

	@Test
	public void stopHaltsAndPlayResumes() throws Exception {
		writeConf("CONF_SCENEINTERVAL=1\nCONF_CHARACTORSPEED=0\n");
		Xmas2011Main a = start();
		click(a, R.id.ButtonStop);
		assertTrue(visible(a, R.id.ButtonPlay));
		assertFalse(visible(a, R.id.ButtonStop));
		// The text staying on scene 1 for 800 ms at interval 1 is the halt being checked.
		runFor(800);
		assertEquals(STORY01[0], textOf(a));
		click(a, R.id.ButtonPlay);
		assertTrue(visible(a, R.id.ButtonStop));
		assertFalse(visible(a, R.id.ButtonPlay));
		runUntil(() -> STORY01[1].equals(textOf(a)), 2000);
		// a screen that is gone stops its timer
		lastStarted.pause().stop().destroy();
		runFor(800);
		assertEquals(STORY01[1], textOf(a));
	}

	@Test
	public void swipeRightIsNextLeftIsPrevVerticalIsNothing() throws Exception {
		Xmas2011Main a = start();
		click(a, R.id.ButtonStop);
		// dx 200 against dy 20: a mostly horizontal swipe to the right moves to the next scene.
		swipe(a, 50, 300, 250, 320);
		assertEquals(STORY01[1], textOf(a));
		// The same distance to the left goes back to scene 1.
		swipe(a, 250, 300, 50, 300);
		assertEquals(STORY01[0], textOf(a));
		// 4/5 of dx 100 is not more than dy 80
		swipe(a, 100, 200, 200, 280);
		assertEquals(STORY01[0], textOf(a));
	}

	@Test
	public void pinchScalesTheTextWithin8To40Px() throws Exception {
		Xmas2011Main a = start();
		float size = text(a).getTextSize();
		// 14 px is the starting size every pinch below is measured from.
		assertEquals(14f, size, 0.01f);
		// gap 200 -> 110: squared ratio 30 gives rate -2, 0.8 times
		pinch(a, 200, 110);
		// The sizes asserted here fit the old size times 1 + rate / 10: rate -2 gives 0.8, so 14
		// becomes 11.2; rate 4 gives 1.4.
		assertEquals(size * 0.8f, text(a).getTextSize(), 0.01f);
		// gap 200 -> 60: rate -4 would give 6.7 px, under 8, so the size stays
		pinch(a, 200, 60);
		assertEquals(size * 0.8f, text(a).getTextSize(), 0.01f);
		// gap 100 -> 250: rate 4, 1.4 times
		pinch(a, 100, 250);
		// 11.2 times 1.4 is 15.68 px, inside the range.
		assertEquals(size * 0.8f * 1.4f, text(a).getTextSize(), 0.01f);
		// gap 100 -> 250, then the first finger lifts and the second moves on alone: rate 4 again
		touch(a, MotionEvent.ACTION_DOWN, 150, 300);
		touch(a, MotionEvent.ACTION_POINTER_2_DOWN, 150, 300, 250, 300);
		touch(a, MotionEvent.ACTION_MOVE, 75, 300, 325, 300);
		// ACTION_POINTER_UP with no index bits lifts pointer index 0, the first finger, while the
		// second stays down.
		touch(a, MotionEvent.ACTION_POINTER_UP, 75, 300, 325, 300);
		// The remaining finger keeps id 1 and moves on; this lone move must not change the zoom.
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 1, 330, 300));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 330, 300));
		// 15.68 times 1.4 is about 21.95 px, so only the two-finger gap from 100 to 250 set the
		// rate.
		assertEquals(size * 0.8f * 1.4f * 1.4f, text(a).getTextSize(), 0.01f);
	}

	@Test
	public void menuPlaysTheChosenStoryAndCancelResumes() throws Exception {
		Xmas2011Main a = start();
		click(a, R.id.ButtonMenu);
		// Opening the menu stops playback, which Play becoming visible shows.
		assertTrue(visible(a, R.id.ButtonPlay));
		Xmas2011Menu menu = screen(a, Xmas2011Menu.class);
		LinearLayout layout = (LinearLayout) menu.findViewById(R.id.menuLayout);
		// The two story titles sit at children 1 and 2; the last child, clicked next, leaves the
		// menu without a choice.
		assertEquals(4, layout.getChildCount());
		assertEquals("サンタさんのじゅんび", ((Button) layout.getChildAt(1)).getText().toString());
		assertEquals("ゆきの夜のおくりもの", ((Button) layout.getChildAt(2)).getText().toString());
		layout.getChildAt(3).performClick();
		back(a, menu);
		// Cancelling resumes the story that was playing.
		assertTrue(visible(a, R.id.ButtonStop));

		click(a, R.id.ButtonMenu);
		menu = screen(a, Xmas2011Menu.class);
		((LinearLayout) menu.findViewById(R.id.menuLayout)).getChildAt(2).performClick();
		back(a, menu);
		// Choosing the second title plays story02 from its first scene, and playback runs.
		assertEquals(STORY02_1, textOf(a));
		assertTrue(visible(a, R.id.ButtonStop));
	}

	@Test
	public void menuEndsAtTheFirstEmptyTitle() {
		Intent intent = new Intent().putExtra(Xmas2011Menu.KEY_STORYNUM, 3)
				.putExtra("MENU_00", "a").putExtra("MENU_01", "").putExtra("MENU_02", "c");
		Xmas2011Menu menu = Robolectric.buildActivity(Xmas2011Menu.class, intent).setup().get();
		LinearLayout layout = (LinearLayout) menu.findViewById(R.id.menuLayout);
		// Titles end at the empty MENU_01, so c gets no button though the story count says 3; only
		// a comes before the cancel button.
		assertEquals(3, layout.getChildCount());
		assertEquals("a", ((Button) layout.getChildAt(1)).getText().toString());
		assertEquals("取り消し", ((Button) layout.getChildAt(2)).getText().toString());
	}

	@Test
	public void menuPlaysTheMenuSoundWhenSoundIsOn() throws Exception {
		File sound = tmp.newFile("menu.mp3");
		// Registering the file as a data source with a 500 ms duration and no preparation delay
		// lets a player built on that path prepare and start under Robolectric.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of each player the app creates.
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer shadow) -> players.add(shadow));
		// The resource path ends with a slash and names the temp folder that holds the sound file;
		// sound is on.
		writeConf("CONF_RESOURCEPATH=" + tmp.getRoot().getPath() + "/\nCONF_SOUND=true\n");
		Xmas2011Main a = start();
		click(a, R.id.ButtonMenu);
		// The Menu press makes exactly one player, and it is playing.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void settingsScreenSavesAndRestartsOrCancels() throws Exception {
		// Keys the settings screen does not show, kept to check that saving leaves them as they
		// were.
		writeConf("CONF_RESOURCEPATH=/sdcard/xmas/\nCONF_SOUND=true\n");
		Xmas2011Main a = start();
		click(a, R.id.ButtonConf);
		Xmas2011Conf conf = screen(a, Xmas2011Conf.class);
		Spinner interval = (Spinner) conf.findViewById(R.id.SpinnerInterval);
		Spinner speed = (Spinner) conf.findViewById(R.id.SpinnerSpeed);
		CheckBox rotation = (CheckBox) conf.findViewById(R.id.CheckRotation);
		// The defaults sit at interval position 9 and speed position 2; position 0, chosen below,
		// saves interval 1 and speed 0.
		assertEquals(9, interval.getSelectedItemPosition());
		assertEquals(2, speed.getSelectedItemPosition());
		assertFalse(rotation.isChecked());
		interval.setSelection(0);
		speed.setSelection(0);
		rotation.setChecked(true);
		click(conf, R.id.ButtonConfOk);
		// OK finishes the screen; back hands its result to main, which saves the file and restarts
		// playback.
		back(a, conf);
		Properties p = readConf();
		assertEquals("1", p.getProperty(Xmas2011Conf.KEY_SCENEINTERVAL));
		assertEquals("0", p.getProperty(Xmas2011Conf.KEY_CHARACTORSPEED));
		assertEquals("true", p.getProperty(Xmas2011Conf.KEY_SCENEROTATION));
		// what the screen does not show stays as it was
		assertEquals("/sdcard/xmas/", p.getProperty(Xmas2011Conf.KEY_RESOURCEPATH));
		assertEquals("true", p.getProperty(Xmas2011Conf.KEY_SOUND));
		// restarted at scene 1 with 100 ms ticks: scene 2 comes within a second
		assertEquals(STORY01[0], textOf(a));
		runUntil(() -> STORY01[1].equals(textOf(a)), 1500);

		click(a, R.id.ButtonConf);
		conf = screen(a, Xmas2011Conf.class);
		// The screen opens with the saved interval at position 0.
		assertEquals(0, ((Spinner) conf.findViewById(R.id.SpinnerInterval)).getSelectedItemPosition());
		click(conf, R.id.ButtonConfCancel);
		back(a, conf);
		// Cancel changes nothing: the whole file equals what OK saved.
		assertEquals(p, readConf());
	}

	@Test
	public void settingsResultIsClampedToItsRanges() throws Exception {
		Xmas2011Main a = start();
		// Each case is sent interval, sent speed, saved interval, saved speed: interval 25 and 0
		// become 20 and 1, speed 9 and -1 become 3 and 0.
		int[][] cases = { { 25, 9, 20, 3 }, { 0, -1, 1, 0 } };
		for (int[] c : cases) {
			confResult(a, new Intent().putExtra(Xmas2011Conf.KEY_SCENEINTERVAL, c[0])
					.putExtra(Xmas2011Conf.KEY_CHARACTORSPEED, c[1]));
			Properties p = readConf();
			assertEquals(Integer.toString(c[2]), p.getProperty(Xmas2011Conf.KEY_SCENEINTERVAL));
			assertEquals(Integer.toString(c[3]), p.getProperty(Xmas2011Conf.KEY_CHARACTORSPEED));
		}
	}

	@Test
	public void nextStartRestoresTheSettingsAndTheChosenStory() throws Exception {
		Xmas2011Main a = start();
		confResult(a, new Intent().putExtra(Xmas2011Conf.KEY_SCENEINTERVAL, 3)
				.putExtra(Xmas2011Conf.KEY_CHARACTORSPEED, 1).putExtra(Xmas2011Conf.KEY_SCENEROTATION, true));
		click(a, R.id.ButtonMenu);
		// A menu answer choosing story index 1, the second story; main saves it with the settings.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("STORY_INDEX", 1));

		// A second activity started in the same test reads the file the first one wrote, like the
		// app's next launch.
		Xmas2011Main b = start();
		assertTrue(textOf(b).startsWith("ゆきがしんしんと"));
		assertSettings(b, 3, 1, true);
	}

	@Test
	public void unreadableSettingsFileGivesTheDefaults() throws Exception {
		// The interval x makes Integer.parseInt throw inside loadConfig, so the whole file falls
		// back to the defaults, and speed 0 and story index 1 are ignored too.
		writeConf("CONF_SCENEINTERVAL=x\nCONF_CHARACTORSPEED=0\nCONF_SELECTSTORYINDEX=1\n");
		Xmas2011Main a = start();
		assertTrue(textOf(a).startsWith("十二月、北の国。"));
		assertSettings(a, 10, 2, false);
	}
}
