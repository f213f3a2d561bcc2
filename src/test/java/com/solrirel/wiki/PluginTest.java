/*
 * Tests the #name(args) plugins by writing page text and reading the rendered page, by posting the
 * forms those plugins produce and checking the saved source, and by running the WikiTag JSP tag
 * against a mock page context. view always writes PluginPage before reading it, so each call
 * replaces the page. digest fetches that page's current digest, which the comment, article, memo
 * and vote posts must send back. Posts made with the "STALE" digest must leave the source
 * unchanged.
 */
package com.solrirel.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/** The #name(args) plugins in page text, their posted forms, and the WikiTag JSP tag. */
public class PluginTest extends WikiTestSupport {

	/**
	 * Saves text as PluginPage, fetches it and returns the rendered body, so a test sees only what
	 * that text produces.
	 */
	String view(String text) throws Exception {
		write("PluginPage", text);
		get("PluginPage");
		return body();
	}

	/**
	 * Current digest of PluginPage, read fresh after each write so that a post is matched against
	 * the latest text.
	 */
	String digest() throws Exception {
		return engine(data).getDigest("PluginPage");
	}

	static int count(String text, String part) {
		// Pattern.quote makes part literal, and the -1 limit keeps trailing empty pieces, so
		// pieces minus one is the number of matches. For example, "a,b," split on "," gives three
		// pieces, which means two matches.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void anameAndAnchorMakeAnchorsAndLinks() throws Exception {
		// "bad id" contains a space, so #aname refuses it and shows it back in the error text.
		String b = view("#aname(here)\n#aname(bad id)\n#anchor(FrontPage#here)\n#anchor(FrontPage)");
		assertTrue(b.contains("<a name=\"here\" id=\"here\"></a>"));
		assertTrue(b.contains("Bad Aname!! -- bad id"));
		assertTrue(b.contains("<a href=\"?FrontPage#here\">FrontPage#here</a>"));
		assertFalse(b.contains("<a href=\"?FrontPage\">"));
	}

	@Test
	public void backLinksBackWithWordAlignRuleAndHref() throws Exception {
		// Arguments are word, align, rule flag and href. The third line tries to break out of the
		// align attribute with a quote and to pass a script URL as the href.
		String b = view("#back\n#back(Top,right,1,?FrontPage)\n#back(Go,left\" title=\"x,0,javascript:alert(1))");
		// With no arguments the link goes back in history, centred, using the default word.
		assertTrue(b.contains("<div align=\"center\">[ <a href=\"javascript:history.go(-1)\">戻る</a> ]</div>"));
		// A rule flag of 1 adds the full-width rule before the div.
		assertTrue(b.contains("<hr class=\"full_hr\">\n<div align=\"right\">[ <a href=\"?FrontPage\">Top</a> ]</div>"));
		// a quote stays inside the attribute, and a script link falls back to going back
		assertTrue(b.contains("<div align=\"left&quot; title=&quot;x\">[ <a href=\"javascript:history.go(-1)\">Go</a> ]</div>"));
	}

	@Test
	public void includeShowsOtherPagesOnce() throws Exception {
		write("OtherPage", "other text");
		write("MenuBar", "menu text");
		// The third include names the page itself and the fourth repeats OtherPage. Both are
		// skipped, so each included text appears exactly once.
		String b = view("#include(OtherPage)\n#include(MenuBar)\n#include(PluginPage)\n#include(OtherPage)");
		assertTrue(b.contains("<h1><a href=\"?cmd=edit&page=OtherPage\">OtherPage</a></h1>"));
		// MenuBar is shown with the side-label heading style rather than the h1 used for other
		// pages.
		assertTrue(b.contains("<h5 class=\"side_label\"><a href=\"?cmd=edit&page=MenuBar\">MenuBar</a></h5></span>\n<small>"));
		assertEquals(1, count(b, "other text"));
		assertEquals(1, count(b, "menu text"));
	}

	@Test
	public void recentListsTheLastChangedPagesByDate() throws Exception {
		write("FirstPage", "1");
		write("SecondPage", "2");
		WikiEngine we = engine(data);
		// Ages the two files so that SecondPage is newer than FirstPage. PluginPage, written last
		// by view, is the newest, so #recent(2) lists PluginPage and SecondPage and leaves
		// FirstPage out.
		we.getFileName(we.encode("FirstPage")).setLastModified(System.currentTimeMillis() - 60000);
		we.getFileName(we.encode("SecondPage")).setLastModified(System.currentTimeMillis() - 30000);
		String b = view("#recent(2)");
		// Today's date in the same yyyy-MM-dd form as the heading of the recent list.
		String today = MessageFormat.format("{0,date,yyyy-MM-dd}", new Object[] { new Date() });
		assertTrue(b.contains(">最新の2件</h5>"));
		assertTrue(b.contains("<strong>" + today + "</strong><ul class=\"recent_list\"><li><a href=\"?PluginPage\""));
		assertTrue(b.contains("?SecondPage") && !b.contains("?FirstPage"));
		// Without a count the heading here reports three items.
		assertTrue(view("#recent").contains(">最新の3件</h5>"));
	}

	@Test
	public void refShowsUrlsAndAttachedFiles() throws Exception {
		WikiEngine we = engine(data);
		write("OtherPage", "x");
		// Creates empty attachment files directly, named as the attach plugin stores them, so #ref
		// can find them without an upload.
		new File(we.getDataDir("attach"), we.encode("PluginPage") + "_" + we.encode("pic.png")).createNewFile();
		new File(we.getDataDir("attach"), we.encode("OtherPage") + "_" + we.encode("doc.txt")).createNewFile();
		// The cases are: an external image URL, an external non-image URL, this page's file
		// centred, another page's file, a missing file and a missing page.
		String b = view("#ref(http://example.com/a.png)\n#ref(http://example.com/doc)\n#ref(pic.png,center)\n"
			+ "#ref(doc.txt,OtherPage)\n#ref(none.png)\n#ref(pic.png,NoPage)");
		assertTrue(b.contains("<img src=\"http://example.com/a.png\" alt=\"\""));
		assertTrue(b.contains("<a href=\"http://example.com/doc\" title=\"http://example.com/doc\">"));
		assertTrue(b.contains("<div class=\"img_margin\" style=\"text-align:center\"><img src=\"attach/"
			+ we.encode("PluginPage") + "_" + we.encode("pic.png") + "\" alt=\"pic.png\""));
		assertTrue(b.contains("<a href=\"attach/" + we.encode("OtherPage") + "_" + we.encode("doc.txt") + "\" title=\""));
		assertTrue(b.contains("#ref none.png not found."));
		assertTrue(b.contains("page NoPage not found."));
	}

	@Test
	public void counterCountsOtherAddressesAndViewsOnly() throws Exception {
		// A view counts once per address. A repeat from the same address and a preview from
		// another address leave the counter at 1.
		write("PluginPage", "#counter");
		MockHttpServletRequest r = request("GET", "/", "PluginPage");
		r.setRemoteAddr("client-a");
		service(r);
		assertTrue(body().contains("Counter: 1, today: 1, yesterday: 0"));
		service(r);
		assertTrue(body().contains("Counter: 1, today: 1, yesterday: 0"));
		// A preview POST renders #counter but must not count as a view.
		r = request("POST", "/", null);
		r.setContentType("application/x-www-form-urlencoded");
		r.setRemoteAddr("client-b");
		r.addParameter("page", "PluginPage");
		r.addParameter("msg", "#counter");
		r.addParameter("preview", "true");
		service(r);
		assertTrue(body().contains("Counter: 1, today: 1, yesterday: 0"));
		File file = new File(data, "counter/" + engine(data).encode("PluginPage") + ".count");
		// Overwrites the counter file with a stored total, a past date, two day counts and the
		// last address. A view from a different address is then expected to raise the total from 5
		// to 6, restart today at 1 and show yesterday as 3.
		Writer w = new FileWriter(file);
		w.write("5\n2000/01/01\n3\n1\nclient-a\n");
		w.close();
		r = request("GET", "/", "PluginPage");
		r.setRemoteAddr("client-b");
		service(r);
		assertTrue(body().contains("Counter: 6, today: 1, yesterday: 3"));
	}

	@Test
	public void calendarLinksDayPages() throws Exception {
		// A day page under PluginPage for one date, which the calendar must link to.
		write("[[PluginPage/2004.05.05]]", "day");
		// The argument is year and month. Blank cells are 6 before the first day, which falls on a
		// Saturday in a week starting on Sunday, and 5 after the 31st, filling six rows of seven.
		String b = view("#calendar(200405)");
		assertTrue(b.contains("<strong>2004.05 (read) </strong><br />[<a href=\"?PluginPage\">PluginPage</a>]"));
		assertTrue(b.contains("<a href=\"?cmd=read&amp;page=" + q("[[PluginPage/2004.05.05]]") + "\""));
		assertTrue(b.contains("<span class=\"small\"><strong>6</strong></span>"));
		assertEquals(6 + 5, count(b, "style_td_blank"));
		// A past month has no today cell.
		assertFalse(b.contains("style_td_today"));

		b = view("#calendar_edit(Diary,200405)");
		assertTrue(b.contains("2004.05 (edit)"));
		assertTrue(b.contains("?cmd=edit&amp;page=" + q("[[Diary/2004.05.06]]") + "&amp;refer=" + q("[[Diary/2004.05.06]]")));
		// The page and month arguments may come in either order and give the same output.
		assertEquals(b, view("#calendar_edit(200405,Diary)"));

		// With only a page name the current month is shown, so a today cell appears.
		b = view("#calendar_read(Diary)");
		assertTrue(b.contains("style_td_today"));
		assertTrue(b.contains("[<a href=\"?" + q("[[Diary]]") + "\">Diary</a>]"));
	}

	@Test
	public void newpageOpensTheNamedPage() throws Exception {
		assertTrue(view("#newpage").contains("<input type='hidden' name='plugin' value='newpage' />"));
		// A name that is no WikiName gets brackets, surrounding spaces are trimmed, and an empty
		// name shows the form again with msg_newpage.
		post("/", null, "plugin", "newpage", "page", "新しい");
		assertEquals("?" + q("[[新しい]]"), res.getRedirectedUrl());
		post("/", null, "plugin", "newpage", "page", " NewOne ");
		assertEquals("?NewOne", res.getRedirectedUrl());
		post("/", null, "plugin", "newpage", "page", "");
		assertEquals(servlet.__("msg_newpage"), attr("title"));
		assertTrue(body().contains("name='page'"));
	}

	@Test
	public void commentIsInsertedAboveItsForm() throws Exception {
		String b = view("#comment\n#comment");
		// Forms are numbered by their order on the page from 0, so the second #comment carries
		// comment_no 1.
		assertTrue(b.contains("name=\"comment_no\" value=\"1\""));
		// Posts to the second form. The new line goes above it, the leading "-" of the message
		// gains one more level, and the name is written as a bracket link followed by the date.
		post("/", null, "plugin", "comment", "refer", "PluginPage", "comment_no", "1", "nodate", "0",
			"digest", digest(), "name", "Taro", "msg", "-deeper");
		assertTrue(source("PluginPage").startsWith("#comment\n--deeper -- [[Taro]] "));
		assertTrue(source("PluginPage").endsWith("\n#comment"));
		// The first form with nodate=1 and no name gives "-plain --" followed by two spaces,
		// placed above the first #comment.
		post("/", null, "plugin", "comment", "refer", "PluginPage", "comment_no", "0", "nodate", "1",
			"digest", digest(), "msg", "plain");
		assertTrue(source("PluginPage").startsWith("-plain --  \n#comment\n--deeper"));
		String before = source("PluginPage");
		// A stale digest is refused with the collision message, and the source must match its
		// earlier copy.
		post("/", null, "plugin", "comment", "refer", "PluginPage", "comment_no", "0", "digest", "STALE", "msg", "late");
		assertTrue(body().startsWith(servlet.__("msg_comment_collided")));
		assertEquals(before, source("PluginPage"));
	}

	@Test
	public void articleIsInsertedBelowItsForm() throws Exception {
		assertTrue(view("#article\n#article").contains("name=\"article_no\" value=\"1\""));
		// Article number 1 is inserted below the second form: a ** heading, the name and date in a
		// quote line, each message line quoted with " ~", then a blank line and a new #comment.
		post("/", null, "plugin", "article", "refer", "PluginPage", "article_no", "1", "digest", digest(),
			"name", "Hanako", "subject", "Topic", "msg", "line1\nline2");
		String s = source("PluginPage");
		assertTrue(s.startsWith("#article\n#article\n**Topic\n>[[Hanako]]("));
		assertTrue(s.endsWith(")\n> ~\n>line1 ~\n>line2 ~\n\n#comment\n"));
	}

	@Test
	public void memoReplacesItsOwnText() throws Exception {
		assertTrue(view("#memo(old)\n#memo").contains("name=\"memo_no\" value=\"1\""));
		// The memo's own argument is replaced with the new text, newlines are stored as the two
		// characters backslash and n, and the textarea shows a real newline again.
		post("/", null, "plugin", "memo", "refer", "PluginPage", "memo_no", "1", "digest", digest(), "msg", "a\nb");
		assertEquals("#memo(old)\n#memo(a\\nb)", source("PluginPage"));
		get("PluginPage");
		assertTrue(body().contains(">a\nb</textarea>"));
	}

	@Test
	public void voteCountsTheChosenOption() throws Exception {
		// B[2] means B starts with two votes, and each option's submit button is named vote_
		// followed by the encoded option.
		String b = view("#vote(A,B[2])\n#vote(C)");
		String vb = "vote_" + engine(data).encode("B");
		assertTrue(b.contains("2&nbsp;&nbsp;<input type=\"submit\" name=\"" + vb + "\""));
		// Voting for B raises it to 3 and writes A as A[0].
		post("/", null, "plugin", "vote", "refer", "PluginPage", "vote_no", "0", "digest", digest(), vb, "x");
		assertEquals("#vote(A[0],B[3])\n#vote(C)", source("PluginPage"));
		// With a stale digest nothing is saved, and the collision page shows the text as it would
		// have become, with B at 4.
		post("/", null, "plugin", "vote", "refer", "PluginPage", "vote_no", "0", "digest", "STALE", vb, "x");
		assertTrue(body().startsWith(servlet.__("msg_collided")));
		assertTrue(body().contains(">#vote(A[0],B[4])\n</textarea>"));
		assertEquals("#vote(A[0],B[3])\n#vote(C)", source("PluginPage"));
	}

	/**
	 * Runs WikiTag by itself. When an engine is given, it is placed in the request attribute
	 * "wiki.engine" and its request field is set. With null the tag is left to find its own
	 * engine, and the body is only set when bodyText is given.
	 */
	String tag(WikiEngine we, String wikiPage, String bodyText) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockPageContext pc = new MockPageContext(config.getServletContext(), new MockHttpServletRequest(), response);
		if (we != null) {
			pc.getRequest().setAttribute("wiki.engine", we);
			we.request = (MockHttpServletRequest)pc.getRequest();
		}
		WikiTag tag = new WikiTag();
		tag.setPageContext(pc);
		tag.setWikiPage(wikiPage);
		if (bodyText != null) {
			tag.setBodyContent(new MockBodyContent(bodyText, response));
		}
		tag.doEndTag();
		// The page context's writer must be flushed before the text reaches the mock response.
		pc.getOut().flush();
		return response.getContentAsString();
	}

	@Test
	public void wikiTagRendersItsBodyOrThePageNamed() throws Exception {
		write("TagPage", "page ''text''");
		WikiEngine we = engine(data);
		// With no page name the tag renders its body, while a page name wins over any body.
		assertTrue(tag(we, null, "body ''text''").contains("body <strong>text</strong>"));
		assertTrue(tag(we, "TagPage", "ignored").contains("page <strong>text</strong>"));
		assertTrue(tag(we, "TagPage", null).contains("page <strong>text</strong>"));
		assertTrue(tag(null, null, "own ''engine''").contains("own <strong>engine</strong>"));
	}
}
