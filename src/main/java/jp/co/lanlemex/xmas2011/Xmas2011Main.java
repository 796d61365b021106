/*
 * Plays an illustrated story one scene at a time: it loads a config file from the app's data
 * directory and program and story XML resources, then shows each scene's image and text, advancing
 * on a timer, by buttons or by swipe gestures. Two java.util.Timer instances post work through
 * Handlers to the UI thread: one counts down intervalCount to advance scenes, the other reveals
 * the scene's second text one character at a time. Both act on the shared fields sceneIndex,
 * intervalCount, text2Count and text2Length. The menu and settings screens are opened for a
 * result, and onActivityResult reloads the story or rebuilds the config before restarting
 * playback. runStory and runAppendCharactor each cancel their running timer before starting a new
 * one, so at most one of each exists.
 */
package jp.co.lanlemex.xmas2011;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.lanlemex.xmas2011.info.ConfigInfo;
import jp.co.lanlemex.xmas2011.info.ProgramInfo;
import jp.co.lanlemex.xmas2011.info.SceneInfo;
import jp.co.lanlemex.xmas2011.info.StoryInfo;

public class Xmas2011Main extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell the menu
	 * result from the settings result.
	 */
	private static final int XMAS2011_MENU = 1;
	private static final int XMAS2011_CONF = 2;
	
	private ImageView imageSceneImage = null;
	private TextView textSceneText = null;
	private Button buttonMenu = null;
	private Button buttonConf = null;
	private Button buttonPrev = null;
	private Button buttonNext = null;
	private Button buttonPlay = null;
	private Button buttonStop = null;
	
	public static String swork = null;	// DEBUG parameter

	private String systemPath = null;	// system account directory path
	private String configFilePath = null;	// Config file path
	/**
	 * Scene-timer ticks left before the next scene. updateScene sets it to the scene's rate, or 10
	 * when there is no scene, and checkTiming lowers it by one each tick. With a scene interval of
	 * 10 the tick is 1000 ms, so a rate of 5 holds a scene for about 5 s.
	 */
	private int intervalCount = 0;
	/**
	 * Number of characters of the scene's second text shown so far (text2Count), and that text's
	 * full length (text2Length).
	 */
	private int text2Count = 0;
	private int text2Length = 0;
	
	private int storyIndex = 1;
	/**
	 * 0 is the starting position: runStory advances from it to scene 1 before starting the timer,
	 * and appendCharactor shows no text for it.
	 */
	private int sceneIndex = 0;
	private ConfigInfo config = null;
	private ProgramInfo program = null;
	private StoryInfo story = null;
	/**
	 * Each timer is paired with a Handler created on the UI thread. runStory and
	 * runAppendCharactor set the pair together and clear it together, and the timer tasks post
	 * through the handler only while it is non-null.
	 */
	private Timer charactorAppendTimer = null;
	private Handler charactorAppendHandler = null;
	private Timer sceneUpdateTimer = null;
	private Handler sceneUpdateHandler = null; 
	private TouchEventDispatcher touchEventDispatcher = null;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.xmas2011_main);
	    
		imageSceneImage = (ImageView)findViewById(R.id.ImageSceneImage);
		textSceneText = (TextView)findViewById(R.id.TextSceneText);

		touchEventDispatcher = new TouchEventDispatcher();

		buttonMenu = (Button)findViewById(R.id.ButtonMenu);
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { selectStory(); }
		});
		
		buttonConf = (Button)findViewById(R.id.ButtonConf);
		buttonConf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { selectConfiguration(); }
		});
		
		buttonPrev = (Button)findViewById(R.id.ButtonPrev);
		buttonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { buttonPrevClick(v); }
		});
		
		buttonNext = (Button)findViewById(R.id.ButtonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { buttonNextClick(v); }
		});
		
		buttonPlay = (Button)findViewById(R.id.ButtonPlay);
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// The same steps as buttonPlayClick: the text animation stops first, and
				// runStory(true) may restart it through updateScene.
				runAppendCharactor(false);
				runStory(true);  }
		});
		
		buttonStop = (Button)findViewById(R.id.ButtonStop);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runStory(false); 
				runAppendCharactor(false);
			}
		});
		
		// Stop button is hidden until playback starts
		buttonStop.setVisibility(View.GONE);

        // get system path and config file path
        systemPath = "/data/data/" + getPackageName() + "/";
		// The config file lives in the app's private data directory, and its file name comes from
		// a string resource.
		configFilePath = systemPath + getResources().getString(R.string.configFile);
		
		// program initialize
		config = ConfigInfo.loadConfig(configFilePath);
		// config may be null here if loading failed. In that case initializeProgram loads no
		// program and reflectStatus disables the playback and menu buttons.
		initializeProgram();

		return;
    }
	
	/**
	 *  Dispatches touch gestures (swipe and pinch) on the screen
	 */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
    	// Keeps the coordinates of the last touch in the static swork field.
    	swork  = "TouchEvent - X:" + event.getX() + ", Y:" + event.getY();

    	// Every event is fed to the dispatcher, but getAction only gives a gesture after
    	// ACTION_UP, because analizeGesture runs on that event.
    	touchEventDispatcher.OnTouchEvent(event);
    	// act when the finger is released
    	if (event.getAction() == MotionEvent.ACTION_UP) {
    		switch(touchEventDispatcher.getAction()) {
    		case TouchEventDispatcher.ACTION_PREV:
    			if (story != null) {
    				movePrevScene();
    			}
    			break;
    		case TouchEventDispatcher.ACTION_NEXT:
    			moveNextScene();
    			break;
    		case TouchEventDispatcher.ACTION_ZOOM: {
    			int zoom_rate = touchEventDispatcher.getZoomRate();
    			if (zoom_rate != 0) {
    				float text_size = textSceneText.getTextSize();
    				// zoom_rate runs from -4 to 4 and scales the size by (10 + rate) / 10: 20 px
    				// with rate 2 becomes 24 px, and with rate -4 it becomes 12 px. A result
    				// outside 8 to 40 px is dropped, not clamped. getTextSize returns pixels,
    				// which is why the size is set back in COMPLEX_UNIT_PX.
    				text_size = (float)((text_size * (zoom_rate + 10.0)) / 10.0);
    				if ((8.0F <= text_size) && (text_size <= 40.0F)) {
    					textSceneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
    				}
    			}
    			break;
    			}
    		}
    	}

        // The activity reports every touch event as handled.
        return true;
    }

	@Override
	protected void onDestroy() {
		// stop timers, whose tasks hold this activity
		runStory(false);
		runAppendCharactor(false);
		super.onDestroy();
	}
    
    /**
     * Program initialization
     */
	private void initializeProgram() {
		// stop timers
		runStory(false);
		runAppendCharactor(false);
		
		// load program and story resources
		Resources resource = getResources();
		if (config != null) {
			XmlResourceParser parser = resource.getXml(R.xml.program);
			program = ProgramInfo.loadProgram(parser);
			// The last story chosen in the menu, saved in the config, is restored here.
			storyIndex = config.getSelectStoryIndex();
		} else {
			storyIndex = 0;
		}
		sceneIndex = 0;
		if (program != null) {
			story = program.getStory(storyIndex);
			if (story != null) {
				// story index maps to the story XML resource
				XmlResourceParser parser = null;
				// Only indexes 0 and 1 have a story XML resource. For any other index the story
				// object comes from the program, but its scenes are not loaded.
				switch (storyIndex) {
				case 0:
					parser = resource.getXml(R.xml.story01);
					break;
				case 1:
					parser = resource.getXml(R.xml.story02);
					break;
				default:
					break;
				}
				
				if (parser != null) {
					story.loadStory(parser);
				}
			}
		}

		// reflect button status
		reflectStatus();
		
		// start playback when a story is loaded
		if (story != null) {
			// Playback starts by itself whenever a story is available; otherwise the top image is
			// shown.
			buttonPlayClick(buttonPlay);
		} else {
			// refresh display
			updateScene();
		}
	}
	
	
	/*******************************************
	 * Reflects enabled/disabled state of the buttons
	 */
	public void reflectStatus() {
		// The buttons depend on three levels: with no config or no program, all five are disabled.
		// Once the program exists, the menu button is enabled, and the four playback buttons
		// follow whether a story is loaded. Which of Play or Stop is visible is set separately by
		// runStory.
		if (config == null) {
			buttonMenu.setEnabled(false);
			buttonPrev.setEnabled(false);
			buttonNext.setEnabled(false);
			buttonPlay.setEnabled(false);
			buttonStop.setEnabled(false);
		} else if (program == null) {
			buttonMenu.setEnabled(false);
			buttonPrev.setEnabled(false);
			buttonNext.setEnabled(false);
			buttonPlay.setEnabled(false);
			buttonStop.setEnabled(false);
		} else {
			buttonMenu.setEnabled(true);
			if (story == null) {
				buttonPrev.setEnabled(false);
				buttonNext.setEnabled(false);
				buttonPlay.setEnabled(false);
				buttonStop.setEnabled(false);
			} else {
				buttonPrev.setEnabled(true);
				buttonNext.setEnabled(true);
				buttonPlay.setEnabled(true);
				buttonStop.setEnabled(true);
			}
		}

		return;
	}
	
	/*******************************************
	 * Counts down the scene interval.
	 *  @return  True when the interval count reaches zero
	 */
	public boolean checkTiming() {
		// Returns true only on the tick that takes the count from 1 to 0. For example, a count of
		// 3 gives false, false, true. At 0 it stays false, so no further advance happens until
		// updateScene resets the count.
		boolean result = false;
		
		if (intervalCount > 0) {
			intervalCount--;
			if (intervalCount == 0) {
				result = true;
			}
		}
		
		return result;
	}
	
	
	/********************************************
	 * Prev button: moves one scene back
	 */
	public void buttonPrevClick(View v) {
		if (story != null) {
			movePrevScene();
		}
		return;
	}

	/*******************************************
	 * Play button: starts or resumes the story
	 */
	public void buttonPlayClick(View v) {
		runAppendCharactor(false);
		runStory(true);
		
		return;
	}	
	
	
	/********************************************
	 * Stop button: stops the story
	 */
	public void buttonStopClick(View v) {
		runStory(false);
		runAppendCharactor(false);
		
		return;
	}
	
	/********************************************
	 * Next button: moves one scene forward
	 */
	public void buttonNextClick(View v) {
		if (story != null) {
			moveNextScene();
		}
		return;
	}	
	
	/********************************************
	 * Plays the menu button sound
	 */
	private void playMenuButtonSound() {
		// The sound file is looked up under the config's resource path. The player releases itself
		// when playback completes. Any exception is swallowed, so the menu still opens without
		// sound.
		String sound_file_name = null;
		String sound_file_path = null;
		
		if (program != null) {
			sound_file_name = program.getMenuButtonSoundFile();
			if ((sound_file_name != null) && 
				(0 < sound_file_name.length())) {
				sound_file_path = config.getResourcePath() + sound_file_name;
				try {
					File sound_file = new File(sound_file_path);
					if ((sound_file != null) && sound_file.exists() && sound_file.isFile()) {
						MediaPlayer mediaPlayer = new MediaPlayer();
						if (mediaPlayer != null) {
							mediaPlayer.setDataSource(sound_file_path);
							mediaPlayer.prepare();
							mediaPlayer.setLooping(false);
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) { mp.release(); }
							});
							mediaPlayer.start();
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/********************************************
	 * Shows the configuration screen
	 */
	private void selectConfiguration() {
		// stop display
		runAppendCharactor(false);
		runStory(false);

		// The current settings are passed as extras so the settings screen can show them; its
		// result is read back in onActivityResult.
		Intent intentConf = new Intent(getApplicationContext(), Xmas2011Conf.class);
		if (intentConf != null) {
			intentConf.putExtra(Xmas2011Conf.KEY_SCENEINTERVAL, config.getSceneInterval());
			intentConf.putExtra(Xmas2011Conf.KEY_CHARACTORSPEED, config.getCharactorSpeed());
			intentConf.putExtra(Xmas2011Conf.KEY_SOUND, config.getSoundOn());
			intentConf.putExtra(Xmas2011Conf.KEY_SCENEROTATION, config.getSceneRotation());
			startActivityForResult(intentConf, XMAS2011_CONF);
		}
	}
	
	/********************************************
	 * Shows the story selection menu
	 */
	private void selectStory() {
		// stop display
		runAppendCharactor(false);
		runStory(false);
		
		// menu sound
		if (config.getSoundOn()) {
			playMenuButtonSound();
		}

		Intent intentMenu = new Intent(getApplicationContext(), Xmas2011Menu.class);
		if (intentMenu != null) {
			int story_num = program.getCount();
			String menu_key = null;
			
			intentMenu.putExtra(Xmas2011Menu.KEY_STORYNUM, story_num);
			for (int i = 0; i < story_num; i++) {
				// The key suffix is the last two digits of 10000 + i: i = 7 gives "10007", which
				// gives "07". Keys are therefore distinct only for i below 100.
				menu_key = Xmas2011Menu.KEY_MENU + Integer.toString(10000 + i).substring(3, 5);  // two-digit key 00-99
				StoryInfo story = program.getStory(i);
				// The loop stops at the first missing story, while KEY_STORYNUM still carries the
				// full count.
				if (story == null) {
					break;
				}
				String menu_title = story.getMenuTitle();
				
				intentMenu.putExtra(menu_key, menu_title);
			}
			startActivityForResult(intentMenu, XMAS2011_MENU);
		}
	}
	
	/********************************************
	 * Handles results from the menu and configuration screens
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that is not RESULT_OK changes nothing in either case. Playback still restarts
		// after the switch, because selectStory and selectConfiguration both stopped it before
		// leaving.
		switch (requestCode) {
		case XMAS2011_MENU:
		    if (resultCode == RESULT_OK) {
		    	// load the story selected in the menu
		    	if (config != null) {
			    	if (story != null) {
			    		// The old story's scenes are freed before it is replaced. The StoryInfo
			    		// comes from the program, so choosing the same story again reloads its XML
			    		// into that same object.
			    		story.freeScenes();
			    		story = null;
			    	}
			    	System.gc();
			    	
			    	sceneIndex = 0;
			    	// With no "STORY_INDEX" extra, the first story is loaded.
			    	int story_index = data.getIntExtra("STORY_INDEX", 0);
			    	storyIndex = story_index;
			    	story = program.getStory(story_index);
			    	if (story != null) {
			    		// story index maps to the story XML resource
			    		XmlResourceParser parser = null;
			    		Resources resource = getResources();
			    		switch (story_index) {
			    		case 0:
							parser = resource.getXml(R.xml.story01);
							
			    			break;
		    			case 1:
							parser = resource.getXml(R.xml.story02);
							
			    			break;
			    		default:
			    			break;
			    		}
			    		if (parser != null) {
			    			story.loadStory(parser);
			    		}
	    			}
			    	if (config != null) {
			    		// save the selected story index
			    		config.setSelectStoryIndex(storyIndex);
			    		ConfigInfo.saveConfig(configFilePath, config);
			    	}
		    	}
		    }
			break;
		case XMAS2011_CONF:
		    if (resultCode == RESULT_OK) {
		    	// The flag is set to true here, so the program is always dropped and reloaded
		    	// after the settings are saved.
		    	boolean flg_program_changed = true;
		    	
		    	// release program
		    	if (flg_program_changed) {
		    		if (story != null) {
		    			story = null;
		    		}
		    		if (program != null) {
		    			program = null;
		    		}
		    	}
		    	// release config; its resource path, which the settings screen does not show, is kept
		    	String resource_path = (config != null) ? config.getResourcePath() : null;
		    	if (config != null) {
		    		config = null;
		    	}

		    	System.gc();
		    	
		    	// read parameters
		    	int interval = data.getIntExtra(Xmas2011Conf.KEY_SCENEINTERVAL, 10);
		    	// The scene interval is clamped to 1 to 20: 0 becomes 1 and 25 becomes 20. Because
		    	// runStory multiplies it by 100, the scene tick is 100 to 2000 ms.
		    	if (interval <= 0) {
		    		interval = 1;
		    	} else if (20 < interval) {
		    		interval = 20;
		    	}
		    	// The character speed is clamped to 0 to 3. A speed of 0 turns off the text
		    	// animation, so updateScene shows the whole text at once.
		    	int speed = data.getIntExtra(Xmas2011Conf.KEY_CHARACTORSPEED, 2);
		    	if (speed < 0) {
		    		speed = 0;
		    	} else if (3 < speed) {
		    		speed = 3;
		    	}
		    	boolean sound_on = data.getBooleanExtra(Xmas2011Conf.KEY_SOUND, false);
		    	boolean rotation = data.getBooleanExtra(Xmas2011Conf.KEY_SCENEROTATION, false);
		    	
		    	// create new config
		    	config = new ConfigInfo(resource_path, interval, speed, sound_on, rotation, storyIndex);
		    	if (config != null) {
		    		// save config file
		    		ConfigInfo.saveConfig(configFilePath, config);
		    	}
		    	
		    	if (flg_program_changed) {
		    		// reload program
		    		initializeProgram();
		    	}
		    }
			break;
		default:
			break;
		}
		reflectStatus();
		
		// start playback when a story is loaded
		if (story != null) {
			buttonPlayClick(buttonPlay);
		} else {
			// refresh display
			updateScene();
		}
	}
	
	
	/********************************************
	 * Starts or stops automatic scene change
	 */
	private void runStory(boolean start) {
		// Any running scene timer is always cancelled first, so a second start never adds a second
		// timer.
		if (sceneUpdateTimer != null) {
			sceneUpdateTimer.cancel();
			sceneUpdateTimer = null;
			sceneUpdateHandler = null;
		}
		
		if ((story != null) && start) {
			// move to the first scene when not started yet
			if (sceneIndex == 0) {
				// At this point sceneUpdateTimer is still null, so the updateScene inside
				// moveNextScene shows the whole text, and moveNextScene does not check for the
				// last scene.
				moveNextScene();
			}
			// start scene update timer
			sceneUpdateTimer = new Timer();
			SceneUpdateTask sceneUpdateTask = new SceneUpdateTask(this);
			// The config interval is in tenths of a second: 10 gives a 1000 ms period. The first
			// tick runs at once, because the delay is 0.
			long interval = config.getSceneInterval()*100;
			sceneUpdateHandler = new Handler();
			sceneUpdateTimer.schedule(sceneUpdateTask, 0, interval);
			if (sceneIndex != 0) {
				// sceneIndex is at least 1 by now, so the scene is redrawn with the timer running.
				// This resets intervalCount and starts the text animation instead of showing all
				// the text at once.
				updateScene();
			}

			buttonPlay.setVisibility(View.GONE);
			buttonStop.setVisibility(View.VISIBLE);
		} else {
			buttonPlay.setVisibility(View.VISIBLE);
			buttonStop.setVisibility(View.GONE);
		}
		
		return;
	}
	
	/********************************************
	 *  Moves one scene back
	 */
	private void movePrevScene() {
		int scene_num = story.getSceneNum();
		
		// From past the last scene, or from scene 1, it goes to 0, the starting position. The
		// scene timer keeps running, and updateScene resets its countdown.
		if (sceneIndex > scene_num) {
			sceneIndex = 0;
		} else if (sceneIndex > 0) {
			sceneIndex--;
		} else {
			sceneIndex = 0;
		}
		
		// refresh display
		updateScene();

		return;
	}	
	
	/********************************************
	 *  Moves one scene forward
	 */
	private void moveNextScene() {
		// stop text animation
		runAppendCharactor(false);
		
		if (story != null) {
			int scene_num = story.getSceneNum();

			// With N scenes, pressing Next moves through 1..N, then N+1 (no scene: the top image
			// and empty text), then 0, then 1 again.
			if (sceneIndex < 0) {
				sceneIndex = 0;
			} else if (scene_num < sceneIndex) {
				sceneIndex = 0;
			} else {
				sceneIndex++;
			}
			// refresh display
			updateScene();
			
			// stop at the last scene unless rotation is on
			if ((sceneUpdateTimer != null) &&
				(scene_num <= sceneIndex) &&
				(config.getSceneRotation() == false)) {
				runStory(false);
			}
		}

		return;
	}	
	
	/********************************************
	 *  Timer task for scene changes, run on the UI thread
	 */
	private class SceneUpdateTask extends TimerTask {
		private Xmas2011Main owner = null;

		public SceneUpdateTask(Xmas2011Main owner) {
			this.owner = owner;
		}
		
		public void run(){
			// run() executes on the Timer thread, so it posts to the handler, and checkTiming and
			// moveNextScene run on the UI thread.
			if ((owner != null) && (owner.sceneUpdateHandler != null)) {
				owner.sceneUpdateHandler.post(new Runnable() {
					@Override
					public void run() {
						if (owner.checkTiming() == true) {
							owner.moveNextScene();
						}
					}
				});
			}
		}	
	}
	
	/********************************************
	 *  Updates the scene image and text
	 */
	private void updateScene() {
		int image_id = 0;
		int image_scale = 1;
		SceneInfo scene = null;
		
		// stop text animation
		runAppendCharactor(false);
		
		// The counters are reset for every redraw. A missing scene therefore keeps a countdown of
		// 10 ticks and shows no text.
		text2Count = 0;
		text2Length = 0;
		intervalCount = 10;
		Resources resource = getResources();
		if (story != null) {
			if ((sceneIndex >= 0) && (sceneIndex <= story.getSceneNum())) {
				scene = story.getScene(sceneIndex);
			}
			if (scene != null) {
				// scene image
				String image_no = scene.getImageNo();
				if ((image_no != null) && (0 < image_no.length())) {
					// The drawable is found by name, "xmas" followed by the scene's image number.
					// If no such drawable exists, getIdentifier returns 0 and the top image is
					// used.
					String image_name = "xmas" + image_no;
					image_id = getResources().getIdentifier(image_name, "drawable", getPackageName());
				}
			}
		}
		
		// fall back to the top image
		if (image_id == 0) {
			image_id = R.drawable.top;
		}
		
		// scale the image down to about 640 px width
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image size. The sample size is then worked out so the
		// full decode comes out near 640 px wide.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resource, image_id, options);
		
		// The width is divided by 640 and rounded up: 1600 px gives 3, and 640 px gives 1.
		// BitmapFactory rounds the sample size down to a power of two, so 3 decodes at 1/2, which
		// is 800 px.
		image_scale = (options.outWidth + 639) / 640;
		options.inSampleSize = image_scale;
		options.inJustDecodeBounds = false;
		Bitmap scene_image = BitmapFactory.decodeResource(resource, image_id, options);
		
		imageSceneImage.setImageBitmap(scene_image);
		
		// scene text
		if (scene != null) {
			intervalCount = scene.getRate();
			String scene_text2 = scene.getText2();
			if (scene_text2 != null) {
				text2Length = scene_text2.length();
			}
		}
		if (scene != null) {
			// The text is animated only while the scene timer runs and the speed is not 0. When
			// stepping by hand while stopped, one appendCharactor call with the full count shows
			// all of it.
			if ((sceneUpdateTimer != null) &&
				(0 != config.getCharactorSpeed())) {
				// animate text
				runAppendCharactor(true);
			} else {
				// show all text at once
				text2Count = text2Length;
				appendCharactor();
			}
		} else {
			textSceneText.setText(null);
		}
		
		return;
	}
	
	/********************************************
	 *  Starts or stops the text animation timer
	 */
	private void runAppendCharactor(boolean play) {
		if (charactorAppendTimer != null) {
			charactorAppendTimer.cancel();
			charactorAppendTimer = null;
			charactorAppendHandler = null;
		}

		// The animation timer is not restarted for speed 0. Its period comes from the config's
		// character interval, and the first tick runs at once.
		if (play && (0 != config.getCharactorSpeed())) {
			charactorAppendTimer = new Timer();
			CharactorAppendTask charactorAppendTask = new CharactorAppendTask(this);
			long interval = config.getCharactorInterval();
			charactorAppendHandler = new Handler();
			charactorAppendTimer.schedule(charactorAppendTask, 0, interval);
		}

		return;
	}
	

	private class CharactorAppendTask extends TimerTask {
		private Xmas2011Main owner = null;

		public CharactorAppendTask(Xmas2011Main owner) {
			this.owner = owner;
		}
		
		public void run(){
			// Same posting pattern as SceneUpdateTask: the Timer thread only posts, and
			// appendCharactor runs on the UI thread.
			if ((owner != null) && (owner.charactorAppendHandler != null)) {
				owner.charactorAppendHandler.post(new Runnable() {
					@Override
					public void run() {
						owner.appendCharactor();
					}
				});
			}
		}	
	}
	
	
	/********************************************
	 *  Shows text1 and text2 up to the current character count,
	 *  then advances the count by one
	 */
	private void appendCharactor() {
		StringBuilder scene_text_all = new StringBuilder();
		
		// The whole string is rebuilt on each tick: all of text1, then the first text2Count
		// characters of text2. Index 0 and indexes past the last scene give empty text.
		if ((story != null) && (sceneIndex > 0) && (sceneIndex <= story.getSceneNum())) {
			SceneInfo scene = story.getScene(sceneIndex);
			String scene_text1 = scene.getText1();
			String scene_text2 = scene.getText2();
			
			// The count is kept within 0..text2Length before it is used as the substring end, so
			// substring never goes out of range.
			if (text2Count < 0) {
				text2Count = 0;
			} else if (text2Length < text2Count) {
				text2Count = text2Length;
			}
			
			if (scene_text1 != null) {
				if (0 < scene_text1.length()) {
					scene_text_all.append(scene_text1);
				}
			}
			if (scene_text2 != null) {
				if (0 < scene_text2.length()) {
					// For a text2 of "abc", the ticks show "", "a", "ab", "abc", and then keep
					// showing "abc". The count increases only while it is below the length.
					if (0 < text2Count) {
						scene_text_all.append(scene_text2.substring(0, text2Count));
					}
					if (text2Count < text2Length) {
						text2Count++;
					}
				}
			}
		}
		textSceneText.setText(scene_text_all.toString());
		
		if ((text2Length < text2Count) && (charactorAppendTimer != null)) {
			runAppendCharactor(false);
		}
		
		return;
	}

	/*******************************************
	 * Detects swipe and pinch gestures from touch events
	 */
	private class TouchEventDispatcher	{
		private String swork = null;
		/**
		 * The gesture codes returned by getAction; 0 means no gesture.
		 */
		public static final int ACTION_PREV	= 101;
		public static final int ACTION_NEXT	= 102;
		public static final int ACTION_ZOOM = 103;
		
		private int touchNum = 0;
		private int actionKind = 0;
		private int zoomRate = 0;
		/**
		 * Indexed as [pointer id 0 or 1][x, y].
		 */
		private int[][] touchStartPoint = new int[2][];
		private int[][] touchEndPoint =	new int[2][];
		
		public TouchEventDispatcher ()	{
			touchStartPoint[0] = new int[2];
			touchStartPoint[1] = new int[2];
			touchEndPoint[0] = new int[2];
			touchEndPoint[1] = new int[2];
		}
		
		/**
		* Records the start points when more pointers than before are down
		*/
		private void setTouchStart ( int num, int x0, int y0, int x1, int y1)	{
			actionKind = 0;
			zoomRate = 0;
			// The start is taken only when the pointer count grows. A two-finger gesture therefore
			// keeps the positions from when the second finger landed, and dropping back to one
			// finger does not reset them.
			if (touchNum < num)	{
				touchNum = num;
				touchStartPoint[0][0] = x0;
				touchStartPoint[0][1] = y0;
				touchStartPoint[1][0] = x1;
				touchStartPoint[1][1] = y1;
			}
		}
		
		/**
		* Records the end points for the same pointer count
		*/
		private void setTouchEnd ( int num, int x0, int y0, int x1, int y1)	{
			// End points are kept only for samples with the same pointer count as the start. After
			// the second finger lifts, one-finger samples are ignored, so a pinch ends at its last
			// two-finger positions.
			if (	num	== touchNum ) {
				touchEndPoint[0][0] = x0;
				touchEndPoint[0][1] = y0;
				touchEndPoint[1][0] = x1;
				touchEndPoint[1][1] = y1;
			}
		}
		
		/**
		* One pointer: horizontal swipe selects prev/next.
		* Two pointers: pinch selects a zoom rate.
		*/
		private void analizeGesture()	{
			actionKind = 0;
			zoomRate = 0;
			if (touchNum == 1) {
				// swipe
				int dx = touchEndPoint[0][0] - touchStartPoint[0][0];
				int dy = (touchEndPoint[0][1] - touchStartPoint[0][1]);
				int dxabs = (dx > 0)? dx : -dx;
				int dyabs = (dy > 0)? dy : -dy;
				// The swipe must be mostly horizontal: with dx = 100, dy = 70 gives 80 > 70 and
				// counts as a swipe, while dy = 85 does not. A rightward swipe means Next, and dx
				// = 0 gives no action.
				if ((dxabs * 4 / 5) > dyabs) {
					if (dx > 0) {
						actionKind = ACTION_NEXT;	// swipe right
					} else if (dx < 0) {
						actionKind = ACTION_PREV;	// swipe left
					}
				}
			} else if (touchNum == 2) {
				// pinch
				actionKind = ACTION_ZOOM;
				int dx0 = touchStartPoint[1][0] - touchStartPoint[0][0];
				int dy0 = touchStartPoint[1][1] - touchStartPoint[0][1];
				int dx1 = touchEndPoint[1][0] - touchEndPoint[0][0];
				int dy1 = touchEndPoint[1][1] - touchEndPoint[0][1];
				// ratio of squared finger distances, times 100
				long dr20 = dx0 * dx0 + dy0 * dy0;
				long dr21 = dx1 * dx1 + dy1 * dy1;
				// rate is 100 times the squared ratio of the finger distances. The thresholds 576,
				// 400, 256 and 144 match distance ratios of 2.4, 2, 1.6 and 1.2, and 25 matches
				// 0.5. For example, 100 px spreading to 250 px gives 625, which is a zoomRate of
				// 4, so the text grows by 1.4 times.
				long rate = (dr21 * 100) / dr20;
				if (576 < rate) { zoomRate = 4; }
				else if (400 < rate) { zoomRate = 3; }
				else if (256 < rate) { zoomRate = 2; }
				else if (144 < rate) { zoomRate = 1; }
				else if (69 < rate) { zoomRate = 0; }
				else if (39 < rate) { zoomRate = -1; }
				else if (25 < rate) { zoomRate = -2; }
				else if (17 < rate) { zoomRate = -3; }
				else { zoomRate = -4; }
			}
			// Clearing the count lets the next touch-down record fresh start points.
			touchNum = 0;
		}
		
		/**
		* Collects the positions of the first two pointers for each touch event
		*/
		public void OnTouchEvent(MotionEvent event)	{
			// The raw action value is compared, and pointers are looked up by id 0 and 1. num
			// counts how many of those two ids are in the event.
			int	action_code	= event.getAction();
			int x0 = 0;
			int y0 = 0;
			int x1 = 0;
			int y1 = 0;
			int num = 0;
			int	idx	= 0;
			int history_num = 0;
			
			switch (action_code) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < 2; i++) {
					idx = event.findPointerIndex(i);
					if (idx >= 0)	{
						num++;
						switch (i) {
						case 0:
							x0 = (int)event.getX(idx);
							y0 = (int)event.getY(idx);
							break;
						case 1:
							x1 = (int)event.getX(idx);
							y1 = (int)event.getY(idx);
							break;
						default:
							break;
						}
					}
				}
				setTouchStart(num, x0, y0, x1, y1);
				break;
			// On the final release usually only pointer 0 remains, so num is 1. After a pinch this
			// does not match touchNum 2, and the last two-finger end points are kept.
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < 2; i++) {
					idx = event.findPointerIndex(i);
					if (idx >= 0)	{
						num++;
						switch (i) {
						case 0:
							x0 = (int)event.getX(idx);
							y0 = (int)event.getY(idx);
							break;
						case 1:
							x1 = (int)event.getX(idx);
							y1 = (int)event.getY(idx);
							break;
						default:
							break;
						}
					}
				}
				setTouchEnd(num, x0, y0, x1, y1);
				analizeGesture();
				break;
			case MotionEvent.ACTION_MOVE:
				// Only the batched historical samples are read, not the event's current position.
				// Each sample can raise the start count and overwrites the end points.
				history_num = event.getHistorySize();
				for (int history_idx = 0; history_idx < history_num; history_idx++) {
					num = 0;
					for (int i = 0; i < 2; i++) {
						idx = event.findPointerIndex(i);
						if (idx >= 0)	{
							num++;
							switch (i) {
							case 0:
								x0 = (int)event.getHistoricalX(idx, history_idx);
								y0 = (int)event.getHistoricalY(idx, history_idx);
								break;
							case 1:
								x1 = (int)event.getHistoricalX(idx, history_idx);
								y1 = (int)event.getHistoricalY(idx, history_idx);
								break;
							default:
								break;
							}
						}
					}
					setTouchStart(num, x0, y0, x1, y1);
					setTouchEnd(num, x0, y0, x1, y1);
				}
				break;
				
			case MotionEvent.ACTION_POINTER_2_DOWN:
				for (int i = 0; i < 2; i++) {
					idx = event.findPointerIndex(i);
					if (idx >= 0)	{
						num++;
						switch (i) {
						case 0:
							x0 = (int)event.getX(idx);
							y0 = (int)event.getY(idx);
							break;
						case 1:
							x1 = (int)event.getX(idx);
							y1 = (int)event.getY(idx);
							break;
						default:
							break;
						}
					}
				}
				// When the second finger lands, num 2 exceeds touchNum 1, so start and end are
				// both set to the current positions, and the pinch is measured from here.
				setTouchStart(num, x0, y0, x1, y1);
				setTouchEnd(num, x0, y0, x1, y1);
				break;
				
			case MotionEvent.ACTION_POINTER_2_UP:
				for (int i = 0; i < 2; i++) {
					idx = event.findPointerIndex(i);
					if (idx >= 0)	{
						num++;
						switch (i) {
						case 0:
							x0 = (int)event.getX(idx);
							y0 = (int)event.getY(idx);
							break;
						case 1:
							x1 = (int)event.getX(idx);
							y1 = (int)event.getY(idx);
							break;
						default:
							break;
						}
					}
				}
				// The lifting pointer is still part of this event, so the final two-finger end
				// points are recorded. The start is left unchanged, because num does not exceed
				// touchNum.
				setTouchStart(num, x0, y0, x1, y1);
				setTouchEnd(num, x0, y0, x1, y1);
				break;
			default:
				break;
			}
		}
		
		/**
		 * The value stays valid until the next touch-down or a move that raises the pointer count,
		 * since setTouchStart clears it.
		 */
		public int getAction() {
			return actionKind;
		}
		
		public int getZoomRate() {
			return zoomRate;
		}
	}
}
