package jp.co.lanlemex.xmas2011;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): Robolectric plays the phone. It launches Xmas2011Main as the
 * launcher would, runs the UI thread while the story plays, prints what TextSceneText shows
 * and draws the screen into target/xmas2011.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Xmas2011Start {
	@Test
	public void start() throws Exception {
		// Android makes the app's data directory at install
		new File("/data/data/jp.co.lanlemex.xmas2011/").mkdirs();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.co.lanlemex.xmas2011");
		Xmas2011Main main = Robolectric.buildActivity(Xmas2011Main.class, launch).setup().get();
		TextView text = (TextView) main.findViewById(R.id.TextSceneText);
		View play = main.findViewById(R.id.ButtonPlay);

		// the UI thread, for a minute at most: until the story has stopped and its text is still
		String shown = "";
		long end = System.currentTimeMillis() + 60000;
		long still = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end
				&& (play.getVisibility() != View.VISIBLE || System.currentTimeMillis() < still)) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (!shown.equals(text.getText().toString())) {
				shown = text.getText().toString();
				System.out.println(shown);
				still = System.currentTimeMillis() + 2000;
			}
		}

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/xmas2011.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/xmas2011.png");
	}
}
