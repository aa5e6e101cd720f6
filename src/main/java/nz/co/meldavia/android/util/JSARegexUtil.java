/*
 * Compiles one pattern that matches any listed word as a whole word: [cat, dog] gives
 * \b(?:(cat)|(dog))\b, with each word in its own capturing group.
 */
package nz.co.meldavia.android.util;

import java.util.List;
import java.util.regex.Pattern;

public class JSARegexUtil {

	public static Pattern compileMatchWordsPattern(String[] words) {
		return compileMatchWordsPattern(JSAArrayUtil.toArrayList(words));
	}
	
	public static Pattern compileMatchWordsPattern(List<String> words) {
		return Pattern.compile("\\b(?:" + JSAArrayUtil.join(JSAArrayUtil.map(words, new JSAArrayUtil.MapFunction<String, String>() {
					@Override
					public String map(String item) {
						return "(" + item + ")";
					}
				}), "|") + ")\\b");
	}
	
}
