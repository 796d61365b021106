package jp.co.lanlemex.xmas2011.info;

import android.content.res.XmlResourceParser;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * A story of the program: its menu title and, once loaded, its scenes
 */
public class StoryInfo {

	private String menuTitle = null;
	private ArrayList<SceneInfo> scenes = new ArrayList<SceneInfo>();

	public StoryInfo(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	/**
	 * Reads the scenes of a story XML, &lt;scene image="0100" rate="5" text1="..." text2="..."/&gt;,
	 * in place of those loaded before. A scene without a rate never advances by itself.
	 */
	public void loadStory(XmlResourceParser parser) {
		freeScenes();
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if ((event == XmlPullParser.START_TAG) && "scene".equals(parser.getName())) {
					scenes.add(new SceneInfo(parser.getAttributeValue(null, "image"),
							parser.getAttributeIntValue(null, "rate", 0),
							parser.getAttributeValue(null, "text1"),
							parser.getAttributeValue(null, "text2")));
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// 読めないストーリーはシーンなし
			freeScenes();
		} finally {
			parser.close();
		}
	}

	public int getSceneNum() {
		return scenes.size();
	}

	/**
	 * @param n  scene number, 1 to getSceneNum()
	 * @return  the scene, or null for 0 (the top screen) and numbers outside
	 */
	public SceneInfo getScene(int n) {
		if ((n < 1) || (scenes.size() < n)) {
			return null;
		}
		return scenes.get(n - 1);
	}

	public void freeScenes() {
		scenes = new ArrayList<SceneInfo>();
	}
}
