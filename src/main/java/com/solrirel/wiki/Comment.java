/*
 * Adds a comment form to a wiki page and, on submit, inserts the posted comment into the page
 * source. convert emits one form per placement, numbering them through a request attribute so each
 * form posts the index of its own "#comment" line together with the page digest. action formats
 * the message with the name and time, finds the "#comment" line with that index, inserts the
 * comment as a list item next to it, and saves the page, returning either the page to show or a
 * collision message.
 */
package com.solrirel.wiki;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class Comment extends PluginSupport {


    //-- fields -----------------------------------------------------

    int NAME_COLS = 15;

    /**
     * Width of the message field, written into the form's size attribute.
     */
    int COMMENT_COLS = 70;

    String NAME_FORMAT = "[[$name]]";

    String NOW_FORMAT = "SIZE(10){$now}";

    /**
     * Template for the stored line; $msg, $name and $now are replaced in action, and "nodate=1"
     * removes $now first.
     */
    String COMMENT_FORMAT = "$msg -- $name $now";

    /**
     * Set to 1, the comment goes above its "#comment" line; set to 0, below it.
     */
    int comment_ins = 1;

    //-- methods ----------------------------------------------------

    public Map action(WikiEngine we) {
        String msg = we.request.getParameter("msg");
        // A post without message text is passed on unchanged to the parent action.
        if (empty(msg)) return super.action(we);

        String comment_format = 
            "1".equals(we.request.getParameter("nodate")) ? strReplace("$now", "", COMMENT_FORMAT) : COMMENT_FORMAT;
        msg = we.normalize(msg);
        // Newlines are removed so the comment stays a single line of page source.
        msg = strReplace("\n", "", msg);
        String refer = we.request.getParameter("refer");
        int pcomment_no = Integer.parseInt(we.request.getParameter("comment_no"));
        String[] postdata_old = we.getSource(refer);
        StringBuffer postdata = new StringBuffer();
        int comment_no = 0;
        String name = available("name", we) ? strReplace("$name", we.request.getParameter("name"), NAME_FORMAT) : "";
        String head = "";
        // One or two leading dashes are kept apart and put in front of the formatted comment, so
        // after the '-' added below the item is nested two or three levels deep.
        if (we.preg.match("/^(-{1,2})(.*)/", msg)) {
            head = we.preg.group(1);
            msg = we.preg.group(2);
        }
        String comment = strReplace("$msg", msg, comment_format);
        comment = strReplace("$name", name, comment);
        comment = strReplace("$now", MessageFormat.format("{0,date,EEE, dd MMM yyyy HH:mm:ss z}", we.now), comment);
        comment = new StringBuffer().append(head).append(comment).toString();

        for (int i=0; i<postdata_old.length; i++) {
            String line = postdata_old[i];
            if (comment_ins == 0) {
                postdata.append(line).append('\n');
            }
            // The counter only advances on "#comment" lines because of the short-circuit, so the
            // n-th such line (counting from 0) receives the comment when n matches the posted
            // comment_no.
            if (we.preg.match("/^#comment$/", line) && (comment_no++ == pcomment_no) && !empty(msg)) {
                postdata.append('-').append(comment).append('\n');
            }
            if (comment_ins == 1) {
                postdata.append(line).append('\n');
            }
        }
        String digest = we.request.getParameter("digest");
        boolean conflict;
        try {
            // The digest sent with the form is passed along; a true result is treated as a
            // collision and no page redirect is returned.
            conflict = we.writeText(refer, new String(postdata), digest, false);
        } catch (IOException e) {
            log.warn(e);
            throw new RuntimeException(e.getMessage());
        }
        if (conflict) {
            log.debug("!!!conflict!!!");
            HashMap p = new HashMap();
            p.put("title", we.__("title_comment_collided"));
            p.put("body", new StringBuffer()
                  .append(we.__("msg_comment_collided"))
                  .append(we.makeLink(refer))
                  .toString());
            return p;
        }
        HashMap p = new HashMap();
        p.put("page", refer);
        return p;
    }

    public String convert(WikiEngine we, String[] args) {
        // The request attribute numbers the forms within one page render, starting at 0, so each
        // form's comment_no matches the order of its "#comment" line in the source.
        Integer commentNo = (Integer) we.request.getAttribute("wiki.commentNo");
        if (commentNo == null) commentNo = new Integer(0);
        String nametags = (new StringBuffer())
            .append(we.__("btn_name"))
            .append("<input type=\"text\" name=\"name\" ")
            .append("size=\"")
            .append(NAME_COLS)
            .append("\" />\n")
            .toString();
        String button = "";
        String nodate = "0";
        if (Arrays.asList(args).
            contains("nodate")) {
            nodate = "1";
        }
        // The submit button appears only for these commands or parameters; otherwise the form is
        // shown without one.
        if (argCheck("read", we) ||
            !available("cmd", we) ||
            argCheck("unfreeze", we) ||
            argCheck("freeze", we) ||
            available("write", we) ||
            available("comment", we))
            button = (new StringBuffer())
                .append("<input type=\"submit\" name=\"comment\" value=\"")
                .append(htmlspecialchars(we.__("btn_comment")))
                .append("\" />\n")
                .toString();
        // Digest of the current page, posted back so action can hand it to writeText.
        String digest = WikiServlet.getDigest(we.page, we);
        String text = (new StringBuffer())
            .append("<br/>")
            .append("<form action=\"")
            .append(we.script)
            .append("?#comment")
            .append(commentNo)
            .append("\" method=\"post\">\n")
            .append("<div>")
            .append("<a name=\"comment")
            .append(commentNo)
            .append("\">\n")
            .append("<input type=\"hidden\" name=\"comment_no\" value=\"")
            .append(commentNo)
            .append("\" />\n")
            .append("<input type=\"hidden\" name=\"refer\" value=\"")
            .append(htmlspecialchars(we.page))
            .append("\" />\n")
            .append("<input type=\"hidden\" name=\"plugin\" value=\"comment\" />\n")
            .append("<input type=\"hidden\" name=\"nodate\" value=\"")
            .append(htmlspecialchars(nodate))
            .append("\" />\n")
            .append("<input type=\"hidden\" name=\"digest\" value=\"")
            .append(htmlspecialchars(digest))
            .append("\" />\n")
            .append(nametags)
            .append("<input type=\"text\" name=\"msg\" size=\"")
            .append(COMMENT_COLS)
            .append("\" />\n")
            .append(button)
            .append("</a>")
            .append("</div></form>\n")
            .toString();
        // Stores the next number so the following form on the same page posts a different
        // comment_no.
        we.request.setAttribute("wiki.commentNo", new Integer(commentNo.intValue() + 1));
        return text;
    }
}
