package com.velbetor;

import android.graphics.Point;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Rates a device 0 (low), 1 (medium) or 2 (high).
 */
public class DeviceQuality {

	public static class Quality {
		public final int level;
		/** true when the level rests on the cpu count and screen alone */
		public final boolean flag;

		public Quality(int level, boolean flag) {
			this.level = level;
			this.flag = flag;
		}
	}

	/**
	 * An emulator's chipset (goldfish, ranchu) rates low; otherwise the lower of the cpu count's
	 * rating (1, 2-3, 4+) and the screen's (below 800x480, below 1280x720, larger).
	 */
	public static Quality evaluate(String manufacturer, String chipset, int cpuCount, Point screen) {
		// A fixed locale keeps the match independent of the device language, e.g. Turkish dotless
		// i.
		String hardware = TextUtils.isEmpty(chipset) ? "" : chipset.toLowerCase(Locale.ENGLISH);
		if (hardware.equals("goldfish") || hardware.equals("ranchu")) {
			return new Quality(0, false);
		}
		int cpuLevel = cpuCount >= 4 ? 2 : cpuCount >= 2 ? 1 : 0;
		// Counted as a long; e.g. 1920x1080 is 2073600 pixels and rates 2, 800x480 exactly rates
		// 1.
		long pixels = (long) screen.x * screen.y;
		int screenLevel = pixels >= 1280L * 720 ? 2 : pixels >= 800L * 480 ? 1 : 0;
		// e.g. 8 cpus with a 1024x600 screen: min(2, 1) gives 1.
		return new Quality(Math.min(cpuLevel, screenLevel), true);
	}
}
