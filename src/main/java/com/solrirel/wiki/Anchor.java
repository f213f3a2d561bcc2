/*
 * Builds HTML links to a named anchor from an argument such as Page#name, and the nested Name
 * class emits the anchor tag itself; both return markup from convert.
 */
package com.solrirel.wiki;

/**
 * 指定ページへのリンクを行う。
 */
class Anchor extends PluginSupport {
	public String convert(WikiEngine we, String[] args) {
		if (args.length == 0 || empty(args[0])) return "";
		
		// ページ内のアンカーへのリンクを生成する
		String[] ab = we.explode('#', args[0]);
		// For "FrontPage#top" ab holds FrontPage and top; an argument with nothing after '#'
		// yields an empty string.
		if (ab.length < 2 || empty(ab[1])) return ""; // 名前指定が正しくない場合
		
		// ブラケット付きのWikiNameとして無い場合にはブラケットを連結する
		String wbn = ab[0];
		String aname = ab[1];
		String re = new StringBuffer("/^").append(we.wikiName).append('|').append(we.bracketName).append("$/").toString();
		if (!empty(wbn) && !we.preg.match(re, wbn)) wbn = new StringBuffer("[[").append(wbn).append("]]").toString();
			
		// 表示用はぶらけっとは取ってしまう。
		String page = args[0];
		if (!we.preg.match(re, page)) page = new StringBuffer("[[").append(page).append("]]").toString();
		page = we.stripBracket(page);  // [] を取り除く
		// With an empty page part the href is just "#name", a link within the current page.
		if (!empty(wbn)) wbn = new StringBuffer().append(we.script).append('?').append(we.urlEncode(wbn)).toString();
		return new StringBuffer("<a href=\"").append(wbn).append('#').append(htmlspecialchars(aname)).append("\">").append(htmlspecialchars(page)).append("</a>").toString();
	}
	
	/**
	 * Aname. アンカーを設定する。
	 */
	static class Name extends PluginSupport {
		public String convert(WikiEngine we, String[] args) {
			if (args.length == 0) {
				return "Aname no argument!!\n"; // エラーとしては返さない。
			}
			
			// The name must start with a letter followed by letters, digits, hyphens or
			// underscores, matched case-insensitively.
			if (we.preg.match("/^[A-Z][A-Z0-9\\-_]*$/i", args[0])) {
				// <a name="id"></a>のようなアンカータグを生成する。
				return new StringBuffer("<a name=\"").append(we.preg).append("\" id=\"").append(we.preg).append("\"></a>").toString();
			}
			// ダメパターン
			return new StringBuffer("Bad Aname!! -- ").append(htmlspecialchars(args[0])).append("\n").toString();
		}
	}
}
