package com.github.alsano.iotcentral.service.helpers;

/**
 * Compares dotted versions such as "1.10.0" part by part as numbers.
 */
public class VersionUtility {

	/**
	 * Negative, zero or positive as a Comparator would give, so "1.10.0" is above "1.9.0". A
	 * missing part counts as 0.
	 */
	public static int compare(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
			int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
			if (part1 != part2) {
				return Integer.compare(part1, part2);
			}
		}
		return 0;
	}

}
