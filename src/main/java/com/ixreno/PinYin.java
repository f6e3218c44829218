package com.ixreno;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * First letters of a name, used to sort names by their pinyin.
 */
public class PinYin {

	/**
	 * Gives one letter per character: the pinyin initial of a Chinese character, any other
	 * character as it is. For example "灯A" gives "dA".
	 */
	public String getFirstLetter(String name) {
		StringBuilder letters = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyins != null && pinyins.length > 0) {
				letters.append(pinyins[0].charAt(0));
			} else {
				letters.append(c);
			}
		}
		return letters.toString();
	}
}
