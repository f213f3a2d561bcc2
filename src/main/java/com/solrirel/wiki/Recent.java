/*
 * Renders a side box of the most recently changed pages by scanning the source lines of the page
 * named by we.whatsnew. Each line's first WikiName or bracket name becomes a link, and links are
 * grouped under date headings found on the same line. The optional first argument caps the number
 * of links and defaults to 10; the count and the list are then substituted into the frame.
 */
package com.solrirel.wiki;

import org.apache.log4j.Logger;

class Recent extends PluginSupport {
	static Logger log = Logger.getLogger(Recent.class.getName());
	String _recent_plugin_frame = "<h5 class=\"side_label\" style=\"margin:auto;margin-top:0px;margin-bottom:.5em\">最新の$1件</h5><div class=\"small\" style=\"margin-left:.8em;margin-right:.8em\">$2</div>";

	public String convert(WikiEngine we, String[] args) {

		int recent_lines = 10;
		if (args != null && args.length > 0) {
			try {
				recent_lines = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				log.warn(e);
			}
		}
		String[] lines = we.getSource(we.whatsnew);
		StringBuffer items = new StringBuffer(300);

		String date = "";

		int cnt = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Stops once cnt reaches the cap, so a cap of 0 or less yields an empty list.
			if (cnt > recent_lines - 1)
				break;
			if (we.preg.match(new StringBuffer("/((").append(we.wikiName).append(")|(")
					.append(we.bracketName).append("))/").toString(), line)) {
				String name = we.preg.group(1);
				String title  =  (!empty(we.preg.group(2)) ? name : we.stripBracket(name));
				if (we.preg.match("/([0-9]{4}-[0-9]{2}-[0-9]{2})/", line)) {
					String g0 = we.preg.group(0);
					// A date heading and a new list open only when the date differs from the
					// previous one, and the prior list is closed first.
					if( !date.equals( g0 ) ){
						if( !date.equals( "" ) ) {
							items.append("</ul>");
				        }
						items.append("<strong>").append(g0).append("</strong><ul class=\"recent_list\">");
						date = g0;
					}
				}
				title = htmlspecialchars(title);
				items.append("<li><a href=\"").append(we.script).append("?").append(we.urlEncode(name) ).append("\" title=\"").append(title).append(" ").append(we.getPgPassage(name, false)).append("\">").append(title).append("</a></li>\n");
				cnt++;
			}
		}
		if (!date.equals("")) {
			items.append("</ul>");
		}
		
		// $1 is filled before $2, so any "$1" inside link text is never rewritten.
		return strReplace("$2", new String(items), strReplace("$1", "" + cnt, _recent_plugin_frame));
	}

}
