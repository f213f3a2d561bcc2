/*
 * Lets users create pages. convert shows a form, and action shows it again when no page name was
 * posted. Otherwise action redirects to the page URL, bracketing names that are not WikiNames,
 * bracket names or InterWiki names.
 */
package com.solrirel.wiki;

import java.util.HashMap;
import java.util.Map;

class NewPage extends PluginSupport{
    String nvl(String t){
	return t==null? "":t;
    }

    String createForm(WikiEngine we){
	return "<form action='" + we.script + "?' method='post'>\n"
	    + "<div>\n"
	    + "<input type='hidden' name='plugin' value='newpage' />\n"
	    + "<input type='hidden' name='refer' value=\""+ htmlspecialchars(nvl(we.page)) + "\" />\n"
	    + we.__("msg_newpage") + ": "
	    + "<input type='text' name='page' size='30' value='' />\n"
	    + "<input type='submit' value='" + we.__("btn_edit") + "' />\n"
	    + "</div>\n"
	    + "</form>\n";
    }
    public String convert(WikiEngine we, String[] args){
	return createForm(we);
    }

    public Map action(WikiEngine we){
	if (empty(we.page)){
	    HashMap p = new HashMap();
	    p.put("msg", we.__("msg_newpage"));
	    p.put("body", createForm(we) );
	    return p;
	}
	we.page = we.page.trim();
	if (
	    we.preg.match("/^(" + we.bracketName + ")|("+we.interWikiName+")$/",
			  we.page) == false
	    && we.preg.match("/^(" + we.wikiName + ")$/",
			     we.page) == false)
	{
	    // For example "my page" becomes "[[my page]]".
	    we.page = "[[" + we.page +"]]";
	}
	String wikiname = we.urlEncode(we.page);
	String script = we.script;
	if (empty(script)){
	    // Uses path info when no script is set. Stripping a leading slash keeps the redirect
	    // target relative.
	    script = we.request.getPathInfo();
	}
	if (script.startsWith("/")){
	    script = script.substring(1);
	}
	// The redirect is thrown, so this branch never returns normally.
	throw new WikiServlet.Redirect(script + "?" + wikiname);
    }
}
