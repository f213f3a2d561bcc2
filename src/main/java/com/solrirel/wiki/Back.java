/*
 * Renders a bracketed link, by default back through browser history, with optional label,
 * alignment, leading horizontal rule and target as the four arguments.
 */
package com.solrirel.wiki;

class Back extends PluginSupport {
	public String convert(WikiEngine we, String[] args) {
		String word = "戻る";
		String align = "center";
		String hr = "0";
		String href = "javascript:history.go(-1)";
		String ret = "";
		
		if (args.length > 0) {
			word = we.stripHtmlTag(args[0]);
			if (empty(word)) word = "戻る";
		}
		if (args.length > 1) {
			align = we.stripHtmlTag(args[1]);
			if (empty(align)) align = "center";
		}
		if (args.length > 2) {
			hr = we.stripHtmlTag(args[2]);
		}
		if (args.length > 3) {
			// A target must use http, https, ftp or news, or have no colon before its first /, ?,
			// # or end; anything else falls back to history.
			href = we.stripHtmlTag(args[3]);
			// スクリプトのスキームは使わせない
			if (empty(href) || !we.preg.match("/^((https?|ftp|news):|[^:]*([\\/?#]|$))/i", href)) href = "javascript:history.go(-1)";
		}
		try{
			// Only a positive integer adds the rule; non-numeric input is ignored.
			if (!empty(hr) && Integer.parseInt(hr) > 0) {
				ret = "<hr class=\"full_hr\">\n";
			}
		}catch(NumberFormatException e){
		}
		return new StringBuffer(ret).append("<div align=\"").append(htmlspecialchars(align)).append("\">[ <a href=\"").append(htmlspecialchars(href))
					.append("\">").append(htmlspecialchars(word)).append("</a> ]</div>\n").toString();
	}
}
