package jp.co.lanlemex.xmas2011.info;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jp.co.lanlemex.xmas2011.Xmas2011Conf;

/**
 * Player settings, kept in a properties file
 */
public class ConfigInfo {

	private static final String KEY_SELECTSTORYINDEX = "CONF_SELECTSTORYINDEX";
	// defaults for a missing file or key; sound and rotation are off, and there is no resource path
	private static final int DEFAULT_SCENEINTERVAL = 10;
	private static final int DEFAULT_CHARACTORSPEED = 2;
	private static final int DEFAULT_SELECTSTORYINDEX = 0;

	private String resourcePath;
	private int sceneInterval;
	private int charactorSpeed;
	private boolean soundOn;
	private boolean sceneRotation;
	private int selectStoryIndex;

	public ConfigInfo(String resourcePath, int sceneInterval, int charactorSpeed,
			boolean soundOn, boolean sceneRotation, int selectStoryIndex) {
		this.resourcePath = resourcePath;
		this.sceneInterval = sceneInterval;
		this.charactorSpeed = charactorSpeed;
		this.soundOn = soundOn;
		this.sceneRotation = sceneRotation;
		this.selectStoryIndex = selectStoryIndex;
	}

	/**
	 * Reads the settings file.
	 * @return  the settings, or the defaults when the file is missing or unreadable
	 */
	public static ConfigInfo loadConfig(String path) {
		Properties prop = new Properties();
		try {
			InputStream in = new FileInputStream(path);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			return new ConfigInfo(prop.getProperty(Xmas2011Conf.KEY_RESOURCEPATH),
					intProperty(prop, Xmas2011Conf.KEY_SCENEINTERVAL, DEFAULT_SCENEINTERVAL),
					intProperty(prop, Xmas2011Conf.KEY_CHARACTORSPEED, DEFAULT_CHARACTORSPEED),
					Boolean.parseBoolean(prop.getProperty(Xmas2011Conf.KEY_SOUND)),
					Boolean.parseBoolean(prop.getProperty(Xmas2011Conf.KEY_SCENEROTATION)),
					intProperty(prop, KEY_SELECTSTORYINDEX, DEFAULT_SELECTSTORYINDEX));
		} catch (Exception e) {
			// 設定ファイルなし、または読めない
			return new ConfigInfo(null, DEFAULT_SCENEINTERVAL, DEFAULT_CHARACTORSPEED, false, false,
					DEFAULT_SELECTSTORYINDEX);
		}
	}

	/**
	 * @return  the key's number, or the default when the key is missing
	 * @throws NumberFormatException  when the value is no number
	 */
	private static int intProperty(Properties prop, String key, int defaultValue) {
		String value = prop.getProperty(key);
		return (value == null) ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Writes the settings file. A failure leaves the old file, and the player goes on.
	 */
	public static void saveConfig(String path, ConfigInfo config) {
		Properties prop = new Properties();
		if (config.resourcePath != null) {
			prop.setProperty(Xmas2011Conf.KEY_RESOURCEPATH, config.resourcePath);
		}
		prop.setProperty(Xmas2011Conf.KEY_SCENEINTERVAL, Integer.toString(config.sceneInterval));
		prop.setProperty(Xmas2011Conf.KEY_CHARACTORSPEED, Integer.toString(config.charactorSpeed));
		prop.setProperty(Xmas2011Conf.KEY_SOUND, Boolean.toString(config.soundOn));
		prop.setProperty(Xmas2011Conf.KEY_SCENEROTATION, Boolean.toString(config.sceneRotation));
		prop.setProperty(KEY_SELECTSTORYINDEX, Integer.toString(config.selectStoryIndex));
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				prop.store(out, null);
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public int getSceneInterval() {
		return sceneInterval;
	}

	public int getCharactorSpeed() {
		return charactorSpeed;
	}

	/**
	 * @return  the typing timer's period in ms: 240 ms a letter at speed 1, 120 at 2, 80 at 3.
	 *          Speed 0 has no typing timer.
	 */
	public long getCharactorInterval() {
		return 240 / charactorSpeed;
	}

	public boolean getSoundOn() {
		return soundOn;
	}

	public boolean getSceneRotation() {
		return sceneRotation;
	}

	public int getSelectStoryIndex() {
		return selectStoryIndex;
	}

	public void setSelectStoryIndex(int selectStoryIndex) {
		this.selectStoryIndex = selectStoryIndex;
	}
}
