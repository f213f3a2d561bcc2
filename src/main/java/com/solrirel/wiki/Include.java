/*
 * Renders another wiki page inline: it converts that page's source to HTML and prefixes a heading
 * that links to the page's edit command. A request-scoped list under wiki.includeList records
 * rendered pages, so each page is included once per request and recursion stops.
 */
package com.solrirel.wiki;

import java.util.ArrayList;
import java.util.List;

class Include extends PluginSupport
{
    public String convert(WikiEngine we, String[] args) {
	if (args.length == 0) {
	    return "";
	}
	List include_list;
	include_list = (List)we.request.getAttribute("wiki.includeList");
	// The first include seeds the list with the current page, so a page cannot include itself.
	if (include_list == null) {
	    we.request.setAttribute("wiki.includeList",
				    include_list = new ArrayList());
	    include_list.add(we.page);
	}
	String page = args[0];
	if (we.preg.match("/^(" + we.wikiName + "|" + we.bracketName + ")$/",
			  page) == false) {
	    // For example "foo" becomes "[[foo]]".
	    page = "[[" + page + "]]";
	}
	if (we.isPage(page) == false
	    || include_list.contains(page) == true) {
	    return "";
	}
	include_list.add(page);
	String saved = we.page;
	// Nested plugins see the included page as current; the saved page is restored below.
	we.page = page;
	String b = we.convertHtml(we.getSourceText(page));
	log.debug("body:" + b.length() + ":" + b.substring(0, Math.min(100, b.length())));
	String link = "<a href=\"" + we.script + "?cmd=edit&page=" + we.urlEncode(page) + "\">" + we.stripBracket(page) + "</a>";
	if ("MenuBar".equals(page)) {
	    b = "<span align=\"center\"><h5 class=\"side_label\">" + link + "</h5></span>\n" +
		"<small>" + b + "</small>\n";
	} else {
	    b = "<h1>" + link + "</h1>\n" + b + "\n";
	}
	we.page = saved;
	return b;
    }
}
