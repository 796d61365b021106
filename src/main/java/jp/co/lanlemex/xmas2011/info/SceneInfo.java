package jp.co.lanlemex.xmas2011.info;

/**
 * One scene of a story: image number, display time in ticks and its two texts
 */
public class SceneInfo {

	private String imageNo = null;
	private int rate = 0;
	private String text1 = null;
	private String text2 = null;

	public SceneInfo(String imageNo, int rate, String text1, String text2) {
		this.imageNo = imageNo;
		this.rate = rate;
		this.text1 = text1;
		this.text2 = text2;
	}

	public String getImageNo() {
		return imageNo;
	}

	public int getRate() {
		return rate;
	}

	public String getText1() {
		return text1;
	}

	public String getText2() {
		return text2;
	}
}
