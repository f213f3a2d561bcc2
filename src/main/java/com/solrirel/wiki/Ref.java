/*
 * Expands the #ref plugin into HTML for either an external URL or a file attached to a page. A URL
 * is used as is. Otherwise the attachment path is built from the page and file names and checked
 * on disk, and the file's modification time and size are formatted into a tooltip. Picture
 * extensions become an img tag and anything else becomes a link, and the result is wrapped in a
 * div aligned by the optional second argument.
 */
package com.solrirel.wiki;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

class Ref extends PluginSupport {

	final String REF_FILE_ICON = "<img src=\"file.gif\" alt=\"file\" width=\"20\" height=\"20\" />";
	final String REF_DEFAULT_ALIGN = "left";
	final boolean REF_WRAP_TABLE = false;
	/**
	 * Lower-case alignment keywords accepted as the second argument.
	 */
	static java.util.Set alingSet = new java.util.HashSet(java.util.Arrays.asList(new String[] { "left", "center", "right" }));
	static Logger log = Logger.getLogger(Recent.class.getName());
	Date xnow = new Date();
	/**
	 * xnow and opt are shared by every call: convert sets the time and size into them just before
	 * infoMsg formats them.
	 */
	Object opt[] = { xnow, null };
	MessageFormat infoMsg = new MessageFormat("{0,date,yyyy/MM/dd HH:mm:ss} {1,number,###,###,###.#}KB");

	// #ref: shows the specified attached file, or a link to it.
	public String convert(WikiEngine we, String[] args) {
		if (args == null || args.length == 0) {
			return "no argument(s).";
		}
		String name = args[0];

		String info,url, icon, ext, title = "", size = "", ret = "";
		String pre = "";
		String align = REF_DEFAULT_ALIGN;
		// An alignment keyword is consumed and blanked here, so the page check below does not
		// mistake it for a page name.
		if (args.length > 1 && !empty( args[1] ) && alingSet.contains(args[1].toLowerCase())) {
			align = args[1].toLowerCase();
			args[1] = "";
		}
		if (isURL(name, we)) {
			info = WikiEngine.htmlspecialchars(name);
			ext = info;
			url = info;
			size = "";
			icon = "";
			if (we.preg.match("/([^\\/]+)$/", name)) {
				ext = we.preg.group(1);
			}
		} else {
			String page = we.page;
			if (args.length > 1 && !empty(args[1])) {
				page = args[1];
			}
			log.debug(new StringBuffer("page:").append(page).toString());
			if ( empty(page) || !we.isPage(page)) {
				return new StringBuffer("page ").append( htmlspecialchars(page) ).append( " not found." ).toString();
			}
			icon = REF_FILE_ICON;
			ext  = name;
			// A sub wiki reached as /wiki/sub prefixes the relative attachment URL with "sub/".
			pre = subWikiPrefix(we);
			url = new StringBuffer("attach/").append(we.encode(page)).append("_").append(we.encode(name)).toString();
			File target = new File(we.getDataDir(), url);
			if (!target.exists()) {
				return new StringBuffer("<br>#ref ").append( htmlspecialchars(name) ).append( " not found.\n" ).toString();
			}
			title = htmlspecialchars(name);
			xnow.setTime(target.lastModified());
			// Bytes are divided by 1000; for 2500 bytes this gives 2.5, formatted as 2.5KB.
			opt[1] = new Double(target.length() / 1000.0);
			info = infoMsg.format(opt);
		}

		if (isPicture(ext, we)) {
			ret += "<img src=\"" +pre+url+"\" alt=\"" + title + "\" title=\"" + title + "\" " + size + "/>";
		} else {
			ret += "<a href=\"" +pre+url+"\" title=\"" + info + "\">" + icon + title + "</a>\n";
		}
		ret = wrap_div(ret, align, false);

		return ret;
	}

	boolean isPicture(String t, WikiEngine we) {
		return we.preg.match("/(\\.gif|\\.png|\\.jpeg|\\.jpg)$/i", t);
	}

	boolean isURL(String t, WikiEngine we) {
		return we.preg.match("/^(https?|ftp|news)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$/", t);
	}
	
	String wrap_div( String text, String align, boolean around ) {
		String style;
		// Floating puts the block on the right only for "right"; left and center both float left.
		if ( around ) style = "right".equals(align) ? "float:right":"float:left";
		else style = new StringBuffer("text-align:").append(align).toString();
		return new StringBuffer("<div class=\"img_margin\" style=\"").append(style).append("\">").append(text).append("</div>\n").toString();
	}
	
	String wrap_table( String text, String align, boolean around ) {
		String margin = around ? "0px":"auto";
		// Center relies on margin auto alone; for left the style becomes
		// margin:auto;margin-left:0px.
		String margin_align = "center".equals(align) ? "" : new StringBuffer(";margin-").append(align).append(":0px").toString();
		return new StringBuffer("<table class=\"style_table\" style=\"margin:").append(margin)
		.append(margin_align).append("\">\n<tr><td class=\"style_td\">\n").append(text).append("\n</td></tr>\n</table>\n").toString();
	}

}
