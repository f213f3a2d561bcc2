/*
 * Implements the #vote plugin in two steps: convert renders a form listing each choice with its
 * current count, and action applies a submitted vote by rewriting the page source. Each form
 * carries the page name, a digest of the page and a vote number taken from a request attribute
 * that convert increments, so the nth form on a page maps to the nth #vote line in its source.
 * action counts #vote lines the same way and bumps the counter of the choice whose submit button
 * was posted. It then saves the text with the digest and returns either a collision form or an
 * update message.
 */
package com.solrirel.wiki;

class Vote extends PluginSupport {

	String _vote_plugin_choice = "選択肢";
	String _vote_plugin_votes = "投票";

	// #vote: voting form
	public String convert(WikiEngine we, String[] args) {
		if( args.length == 0 ) return "";
		
		Integer voteNo = (Integer)we.request.getAttribute( "wiki.voteNo" );
		if(  voteNo == null ) {
			voteNo = new Integer( 0 );
		}
		
		if( empty( we.page ) ) we.page = we.defaultpage;
		String digest = WikiServlet.getDigest( we.page, we );
		String text = new StringBuffer("<form action=\"").append(we.script).append("?#vote").append(voteNo).append("\" method=\"post\">\n")
				.append("<a name=\"vote").append(voteNo).append("\">")
				.append("<table cellspacing=\"0\" cellpadding=\"2\" class=\"style_table\">\n")
				.append("<tr>\n")
				.append("<td align=\"left\" class=\"vote_label\" style=\"padding-left:1em;padding-right:1em\">")
				.append("<strong>").append(_vote_plugin_choice).append("</strong>")
				.append("<input type=\"hidden\" name=\"plugin\" value=\"vote\" />\n")
				.append("<input type=\"hidden\" name=\"refer\" value=\"").append(htmlspecialchars( we.page )).append("\" />\n")
				.append("<input type=\"hidden\" name=\"vote_no\" value=\"").append(voteNo).append("\" />\n")
				.append("<input type=\"hidden\" name=\"digest\" value=\"").append(htmlspecialchars(digest)).append("\" />\n")
				.append("</td>\n")
				.append("<td align=\"center\" class=\"vote_label\"><strong>").append(_vote_plugin_votes).append("</strong></td>\n")
				.append("</tr>\n").toString();
		int tdcnt=0;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			int cnt = 0;
			// A choice written as Yes[3] splits into the label Yes and the count 3; a choice
			// without brackets starts at 0.
			if (we.preg.match("/^(.+)\\[(\\d+)\\]$/", arg)) {
				arg = we.preg.group(1);
				cnt = Integer.parseInt(we.preg.group(2));
			}
			String link = we.makeLink(arg);
			String e_arg = we.encode(arg);
			// Row classes alternate, starting with vote_td2 for the first choice.
			String cls = ( ((tdcnt++) %2 != 0) ? "vote_td1" : "vote_td2");
			text += new StringBuffer("<tr><td align=\"left\" class=\"").append(cls).append("\" style=\"padding-left:1em;padding-right:1em;\" nowrap=\"nowrap\">")
					.append(link).append("</td>")
					.append("<td align=\"right\" class=\"").append(cls).append("\" nowrap=\"nowrap\">").append(cnt).append("&nbsp;&nbsp;")
					.append("<input type=\"submit\" name=\"vote_").append(htmlspecialchars(e_arg)).append("\" value=\"")
					.append(_vote_plugin_votes).append("\" class=\"submit\" /></td></tr>\n")
					.toString();
		}
		text = new StringBuffer(text).append("</table></a></form>\n").toString();
		// Incrementing the attribute numbers the next #vote in the same request, matching the
		// order in which action counts lines.
		we.request.setAttribute("wiki.voteNo", new Integer(voteNo.intValue() + 1));
		return text;
	}

	public java.util.Map action(WikiEngine we) {
		String refer = we.request.getParameter("refer");
		int pvote_no = Integer.parseInt(we.request.getParameter("vote_no"));
		String[] postdata_old = we.getSource(refer);
		int vote_no = 0;
		StringBuffer postdata = new StringBuffer(300);
		String postdata_input = "";
		for (int i = 0; i < postdata_old.length; i++) {
			String line = postdata_old[i];
			// Because of the short-circuit, vote_no increases only on #vote lines, so with
			// pvote_no 1 only the second #vote line is rewritten; all other lines are copied
			// unchanged.
			if ( we.preg.match("/^#vote\\((.*)\\)$/", line) && vote_no++ == pvote_no) {
				String args[] = we.explode( ',', we.preg.group(1) );
				java.util.ArrayList votes = new java.util.ArrayList();
				for (int j = 0; j < args.length; j++) {
					String arg = args[j];
					int cnt = 0;
					if (we.preg.match("/^(.+)\\[(\\d+)\\]$/", arg)) {
						arg = we.preg.group(1);
						cnt = Integer.parseInt(we.preg.group(2));
					}
					String e_arg = we.encode(arg);
					// The button name matches the one built in convert, so Yes[3] becomes Yes[4]
					// when the button named vote_ plus the encoded label was posted.
					if (available("vote_" + e_arg, we)) {
						cnt++;
					}
					votes.add(arg + "[" + cnt + "]");
				}
				String vote_str = new StringBuffer("#vote(").append( WikiEngine.join(",", votes.toArray()) ).append(")\n").toString();
				postdata_input = vote_str;
				postdata.append(vote_str);
			}
			else {
				postdata.append(line).append('\n');
			}
		}
		
		String digest = we.request.getParameter("digest");
		
		boolean conflict = false;
		try {
			// writeText returns true when the digest shows a collision; the conflict view then
			// offers only the rewritten #vote line in a preview form.
			conflict = we.writeText(refer, new String(postdata), digest, false);
		} catch ( java.io.IOException e ) {
			log.warn(e);
			throw new RuntimeException( e.getMessage() );
		}
		
		if( conflict ) {
			log.debug("!!!conflict!!!");
			java.util.HashMap p = new java.util.HashMap();
			String body = new StringBuffer(we.__("msg_collided")).append("\n<form action=\"").append(we.script).append("?cmd=preview\" method=\"post\">\n")
				.append("<div>\n").append("<input type=\"hidden\" name=\"refer\" value=\"").append(htmlspecialchars(refer)).append("\" />\n")
				.append("<input type=\"hidden\" name=\"digest\" value=\"").append(we.savedDigest).append("\" />\n")
				.append("<textarea name=\"msg\" rows=\"").append(we.rows).append("\" cols=\"").append(we.cols)
				.append("\" wrap=\"virtual\" id=\"textarea\">").append(htmlspecialchars(postdata_input)).append("</textarea><br />\n")
				.append("</div>\n</form>\n").toString();
			p.put("title", we.__("title_collided"));
			p.put("body", body);
			return p;
		}
		java.util.HashMap p = new java.util.HashMap();
		p.put("page",refer);
		p.put("msg",we.__("title_updated"));
		return p;
	}

}
