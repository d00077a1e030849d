/*
 * Reads the billing and download settings from the MIDlet's application properties. Every value is
 * trimmed, and a missing property or a missing MIDlet reads as an empty string.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * 计费和下载信息，从MIDlet的应用属性(JAD/MANIFEST)读取
 */
public final class DownloadLinks {
	/**
	 * Static, so the last constructed instance supplies the MIDlet for all the static getters.
	 */
	private static MIDlet midlet;

	public DownloadLinks(MIDlet m) {
		midlet = m;
	}

	private static String getProperty(String key) {
		String value = (midlet == null) ? null : midlet.getAppProperty(key);
		return (value == null) ? "" : value.trim();
	}

	/**
	 * @return 计费方式，0为短信代码方式
	 */
	public static int getBillingMode() {
		// A missing or non-numeric property falls back to 0.
		try {
			return Integer.parseInt(getProperty("Billing-Mode"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getVendorCode() {
		return getProperty("Vendor-Code");
	}

	public static String getGameCode() {
		return getProperty("Game-Code");
	}

	public static String getChannelCode() {
		return getProperty("Channel-Code");
	}

	public static String getVersionCode() {
		return getProperty("Version-Code");
	}

	public static String getDeviceCode() {
		return getProperty("Device-Code");
	}

	public static String getDownloadUrl() {
		return getProperty("Download-URL");
	}

	/**
	 * @param mode
	 * @return [0]短信前缀 [1]短信号码
	 */
	public static String[] getServiceInfo(int mode) {
		return new String[] { getProperty("Sms-Prefix-" + mode), getProperty("Sms-Number-" + mode) };
	}

	/**
	 * @param item 计费点
	 * @param game 游戏编号
	 * @return [0]短信内容 [1]短信号码
	 */
	public final String[] getLinkParts(int item, int game) {
		// Example: item 2, game 7 gives the value of Sms-Code-2 followed by "7", plus the
		// Sms-Number property.
		return new String[] { getProperty("Sms-Code-" + item) + game, getProperty("Sms-Number") };
	}
}
