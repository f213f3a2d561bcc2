/*
 * Embeds editable memo boxes written as #memo(text) lines. convert renders each box as a form and
 * numbers the boxes per request through wiki.memoNo. action takes the posted text, rewrites the
 * matching #memo line of the referring page and saves it with the digest; on a conflict it shows a
 * form holding the posted text.
 */
package com.solrirel.wiki;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class Memo extends PluginSupport
{
	int MEMO_COLS = 80;
	int MEMO_ROWS = 5;
	//NOTE:メモNoで判断
	public Map action(WikiEngine we) {
		String msg = we.request.getParameter("msg");
		if (empty(msg))
			return super.action(we);
		msg = we.normalize(msg);
		// Newlines become a literal \n so the memo fits on one #memo(...) line; convert turns them
		// back.
		msg = strReplace("\n", "\\n", msg);
		String refer = we.request.getParameter("refer");
		String memo_body = msg;
		int pmemo_no = Integer
		.parseInt(we.request.getParameter("memo_no"));
		String postdata_old[] = we.getSource(refer);
		int memo_no = 0;
		StringBuffer postdata = new StringBuffer();
		for (int i = 0; i < postdata_old.length; i++) {
			String line = postdata_old[i];
			if (we.preg.match("/^#memo\\(?.*\\)?$/", line)
					&& (memo_no++ == pmemo_no) && !empty(msg)) {
				postdata.append("#memo(").append(memo_body).append(")\n");
			} else {
				postdata.append(line).append('\n');
			}
		}
		String postdata_input = memo_body;
		String digest = we.request.getParameter("digest");
		boolean conflict;
		try {
			conflict = we.writeText(refer, new String(postdata), digest,
					false);
		} catch (IOException e) {
			log.warn(e);
			throw new RuntimeException(e.getMessage());
		}
		// A true result from writeText means another edit came first; the posted text is offered
		// again with savedDigest, posting to preview.
		if (conflict) {
			log.debug("!!!conflict!!!");
			HashMap p = new HashMap();
			String body = we.__("msg_collided")
			+ "\n<form action=\"" + we.script + "?cmd=preview\" method=\"post\">\n" + "<div>\n"
			+ "<input type=\"hidden\" name=\"refer\" value=\"" + htmlspecialchars(refer) + "\" />\n"
			+ "<input type=\"hidden\" name=\"digest\" value=\""
			+ we.savedDigest + "\" />\n"
			+ "<textarea name=\"msg\" rows=\"" + we.rows
			+ "\" cols=\"" + we.cols + "\" wrap=\"virtual\" id=\"textarea\">"
			+ htmlspecialchars(postdata_input) + "</textarea><br />\n" + "</div>\n" + "</form>\n";
			p.put("title", we.__("title_collided"));
			p.put("body", body);
			return p;
		} else {
			HashMap p = new HashMap();
			// Returning the page key makes the referring page show after a successful save.
			p.put("page", refer);
			return p;
		}
	}

	public String convert(WikiEngine we, String[] args) {
		Integer memoNo = (Integer) we.request.getAttribute("wiki.memoNo");
		if (memoNo == null)
			memoNo = new Integer(0);
		//NOTE: FIXME? 呼び出し順によって　メモ番号が違うかもしれないので。
		String data = (args.length > 0) ? strReplace("\\n", "\n", args[0]) : "";
		String button = "";
		if (empty(we.page))
			we.page = we.defaultpage;
		// The update button appears when cmd starts with read, freeze or unfreeze, when there is
		// no cmd, or when a write or memo parameter is present.
		if (argCheck("read", we) || !available("cmd", we) || argCheck("unfreeze", we)
				|| argCheck("freeze", we) || available("write", we)
				|| available("memo", we))
			button = "<input type=\"submit\" name=\"memo\" value=\""
			+ we.__("btn_memo_update") + "\" />\n";
		String digest = WikiServlet.getDigest(we.page, we);
		String text = "<form action=\"" + we.script + "?#memo" + memoNo + "\" method=\"post\" class=\"memo\">"
				+ "<div><a name=\"memo" + memoNo + "\">\n"
				+ "<input type=\"hidden\" name=\"memo_no\" value=\""+ memoNo + "\" />\n"
				+ "<input type=\"hidden\" name=\"refer\" value=\""
				+ htmlspecialchars(we.page) + "\" />\n"
				+ "<input type=\"hidden\" name=\"plugin\" value=\"memo\" />\n"
				+ "<input type=\"hidden\" name=\"digest\" value=\"" + digest + "\" />\n"
				+ "<textarea name=\"msg\" rows=" + MEMO_ROWS + " cols=" + MEMO_COLS + ">" + htmlspecialchars(data)
				+ "</textarea>\n" + button + "</a></div></form>";
		// The increment makes the next box on this request get the next number.
		we.request.setAttribute("wiki.memoNo", new Integer(memoNo.intValue() + 1));
		return text;
	}
}
