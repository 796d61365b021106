package jp.co.lanlemex.xmas2011.info;

import android.content.res.XmlResourceParser;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * The program: its stories in menu order and the menu button sound
 */
public class ProgramInfo {

	private String menuButtonSoundFile = null;
	private ArrayList<StoryInfo> stories = new ArrayList<StoryInfo>();

	/**
	 * Reads program XML, &lt;program menuButtonSound="..."&gt;&lt;story title="..."/&gt;...&lt;/program&gt;.
	 * @return  the program, or null when the XML cannot be read
	 */
	public static ProgramInfo loadProgram(XmlResourceParser parser) {
		ProgramInfo program = new ProgramInfo();
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if ("program".equals(parser.getName())) {
						program.menuButtonSoundFile = parser.getAttributeValue(null, "menuButtonSound");
					} else if ("story".equals(parser.getName())) {
						program.stories.add(new StoryInfo(parser.getAttributeValue(null, "title")));
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			return null;
		} finally {
			parser.close();
		}
		return program;
	}

	public int getCount() {
		return stories.size();
	}

	/**
	 * @param index  0-based story index
	 * @return  the story, or null outside the program
	 */
	public StoryInfo getStory(int index) {
		if ((index < 0) || (stories.size() <= index)) {
			return null;
		}
		return stories.get(index);
	}

	public String getMenuButtonSoundFile() {
		return menuButtonSoundFile;
	}
}
