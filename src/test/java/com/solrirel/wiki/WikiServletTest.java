/*
 * Tests the servlet's page commands end to end, sending mock GETs and POSTs against a temporary
 * data folder. Reads are forwarded to the JSP skin and checked through request attributes and the
 * body, and writes are checked through the stored page source and the files beside it. Some tests
 * set file modification times or put a lock file or a directory in place to steer saving, recent
 * changes and search order. Freezing, InterWiki redirects, caching headers and sub-wiki folders
 * are covered as well.
 */
package com.solrirel.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The page jobs of WikiServlet: view, edit, save, freeze, list, search, diff, backups, InterWiki, sub-wikis. */
public class WikiServletTest extends WikiTestSupport {

	@Test
	public void writtenPageIsReadBackThroughTheSkin() throws Exception {
		write("SamplePage", "hello ''wiki''");
		// A successful write ends in a redirect to the page's query URL.
		assertEquals("?SamplePage", res.getRedirectedUrl());
		get("SamplePage");
		// Reads are forwarded to this skin, with the rendered text in body and the page name in
		// title.
		assertEquals("/wikidoc/wiki.jsp", res.getForwardedUrl());
		assertEquals("SamplePage", attr("title"));
		assertTrue(body().contains("hello <strong>wiki</strong>"));
	}

	@Test
	public void japanesePageNameIsWrittenAndReadBackIntact() throws Exception {
		// A bracket name keeps its brackets in the URL, but the title shows the name without them.
		write("[[日本語のページ]]", "本文です");
		assertEquals("?" + q("[[日本語のページ]]"), res.getRedirectedUrl());
		get(q("[[日本語のページ]]"));
		assertEquals("日本語のページ", attr("title"));
		assertTrue(body().contains("本文です"));
		// a name that is no WikiName is read as a bracket name
		get(q("日本語のページ"));
		assertTrue(body().contains("本文です"));
	}

	@Test
	public void editFormShowsTheHelpText() throws Exception {
		get("cmd=edit&page=FrontPage");
		assertEquals(msg("title_edit", "FrontPage"), attr("title"));
		// The pageSearch attribute ends with the edit title built with an empty page name.
		assertTrue(attr("pageSearch").endsWith(msg("title_edit", "")));
		assertTrue(body().contains("<textarea name=msg"));
		assertTrue(body().contains("<h3>" + servlet.__("msg_help") + "</h3>"));
	}

	@Test
	public void rootShowsFrontPageAsTheEnginesPage() throws Exception {
		// The page links to itself by WikiName and carries #counter, so viewing the root must also
		// create FrontPage's counter file.
		write("FrontPage", "front text FrontPage\n#counter");
		get(null);
		assertEquals("FrontPage", attr("title"));
		assertTrue(body().contains("front text <a href=\"?FrontPage\" title=\"FrontPage\">"));
		assertTrue(new File(data, "counter/" + engine(data).encode("FrontPage") + ".count").isFile());
	}

	@Test
	public void textRulesRenderAsHtml() throws Exception {
		// One page exercises the text rules: headings with #contents, lists, definitions, quotes,
		// preformatted text, tables, rules, footnotes, inline styles, alignment, links, face marks
		// and comments. The last line is a plugin call that is never closed.
		write("RulePage", "*Head\n#contents\n-one\n--two\n+first\n:term:def\n>quote\n pre <b>\n|a|CENTER:b|\n----\n"
			+ "note((foot))\n''bold'' '''em''' %%gone%%\nCOLOR(red){red} SIZE(20){big}\nRIGHT:right\n"
			+ "FrontPage [[Other Page]] [[Me:me@example.com]] smile :)\nhttp://example.com/\n// hidden\n#comment(<b>open");
		get("RulePage");
		String b = body();
		assertTrue(b.contains("<h2><a name='content_"));
		assertTrue(b.contains("<a href='#content_"));
		assertTrue(b.contains("<ul class='list1'") && b.contains("<ul class='list2'") && b.contains("<li>two"));
		assertTrue(b.contains("<ol class='list1'"));
		assertTrue(b.contains("<dt>term</dt>\n<dd>def</dd>"));
		assertTrue(b.contains("<blockquote>\n<p class=\"quotation\">\nquote"));
		assertTrue(b.contains("<pre>\n pre &lt;b&gt;\n</pre>"));
		assertTrue(b.contains("<td class='style_td' align='center'>\nb"));
		assertTrue(b.contains("<hr class='full_hr'>"));
		assertTrue(b.contains("note<a name='notetext_1'"));
		assertTrue(attr("footnote").contains("<span class='small'>foot</span>"));
		assertTrue(b.contains("<strong>bold</strong> <em>em</em> <del>gone</del>"));
		assertTrue(b.contains("<span style='color:red'>red</span>"));
		assertTrue(b.contains("<div class='p_right'>"));
		assertTrue(b.contains("<span class=\"noexists\">FrontPage<a href=\"?cmd=edit&amp;page=FrontPage"));
		assertTrue(b.contains("?cmd=edit&amp;page=" + q("[[Other Page]]")));
		assertTrue(b.contains("<a href=\"http://example.com/\" target=\"_top\">http://example.com/</a>"));
		assertTrue(b.contains("<a href=\"mailto:me@example.com\">Me</a>"));
		assertTrue(b.contains("<img src='face/smile.gif'"));
		assertTrue(b.contains("<!--  hidden -->"));
		// a plugin line with no closing parenthesis is shown as text
		assertTrue(b.contains("#comment(&lt;b&gt;open") && !b.contains("<b>open"));
	}

	@Test
	public void missingPageOpensEditFormFilledFromItsTemplate() throws Exception {
		// A template page for Diary, where $1, $2 and $3 become the full name, the parent and the
		// last segment. Diary/0501 therefore gives "Diary/0501|Diary|0501".
		write("[[Diary/template]]", "$1|$2|$3");
		get(q("[[Diary/0501]]"));
		assertEquals(msg("title_edit", "Diary/0501"), attr("title"));
		assertTrue(body().contains(">Diary/0501|Diary|0501</textarea>"));
		get("NoSuchPage");
		// A missing page with no template opens an empty edit box.
		assertTrue(body().contains("wrap=virtual></textarea>"));
	}

	@Test
	public void addFormAppendsToThePage() throws Exception {
		write("Notes", "first");
		get("cmd=add&page=Notes");
		assertEquals(msg("title_add", "Notes"), attr("title"));
		assertTrue(body().contains("<input type=hidden name=add value=true />"));
		// add appends after a blank line, and add_top puts the text before the existing text, also
		// separated by a blank line.
		post("/", null, "page", "Notes", "msg", "second", "add", "true", "write", "true");
		assertEquals("first\n\nsecond", source("Notes"));
		post("/", null, "page", "Notes", "msg", "top", "add", "true", "add_top", "true", "write", "true");
		assertEquals("top\n\nfirst\n\nsecond", source("Notes"));
	}

	@Test
	public void previewShowsTheTextAndKeepsAddAndItsPlace() throws Exception {
		write("Notes", "first");
		// A preview in add mode shows the old text followed by the new, keeps the hidden add field
		// and leaves add_top unchecked unless it was sent.
		post("/", null, "page", "Notes", "msg", "''more''", "add", "true", "preview", "true");
		assertEquals(msg("title_preview", "Notes"), attr("title"));
		assertTrue(body().contains("first\n</p>\n<p>\n<strong>more</strong>"));
		assertTrue(body().contains("<input type=\"hidden\" name=\"add\" value=\"true\" />"));
		assertFalse(body().contains("checked=\"checked\"/>"));
		post("/", null, "page", "Notes", "msg", "top", "add", "true", "add_top", "true", "preview", "true");
		assertTrue(body().contains("name=\"add_top\" value=\"true\" checked=\"checked\"/>"));
		// An empty preview warns that the page would be deleted, and the source stays untouched.
		post("/", null, "page", "Notes", "msg", "", "preview", "true");
		assertTrue(body().contains(servlet.__("msg_preview_delete")));
		assertEquals("first", source("Notes"));
	}

	@Test
	public void templateButtonLoadsAnExistingPage() throws Exception {
		write("Model", "model text");
		get("cmd=edit&page=Fresh");
		assertTrue(body().contains("<option value=\"Model\">Model</option>"));
		assertTrue(body().contains("<input type=submit name=template"));
		// The template button fills the edit box from template_page instead of saving.
		post("/", null, "page", "Fresh", "msg", "", "template_page", "Model", "template", "true");
		assertTrue(body().contains("model text</textarea>"));
	}

	@Test
	public void saveWritesDiffBackupAndRecentChanges() throws Exception {
		WikiEngine we = engine(data);
		// The second write must leave a diff file and a backup.
		write("Saved", "one");
		write("Saved", "two");
		assertEquals("two", source("Saved"));
		assertTrue(we.getDiffFile("Saved").isFile());
		assertTrue(we.backupExist("Saved"));
		// a save waits while another holds the page's lock
		File lock = new File(data, we.encode("Saved") + ".lock");
		lock.createNewFile();
		Thread saver = new Thread(() -> {
			try {
				write("Saved", "three");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		saver.start();
		Thread.sleep(1200);
		assertEquals("two", source("Saved"));
		lock.delete();
		saver.join();
		assertEquals("three", source("Saved"));
		assertFalse(lock.exists());
		assertTrue(source("RecentChanges").contains(" - Saved"));
		// Calendar months start at 0, so this is the second of January at 15:04:05. Both pages are
		// given that same second before OtherPage's write rebuilds RecentChanges.
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(2020, 0, 2, 15, 4, 5);
		we.getFileName(we.encode("Saved")).setLastModified(afternoon.getTimeInMillis());
		write("SameSecond", "x");
		we.getFileName(we.encode("SameSecond")).setLastModified(afternoon.getTimeInMillis());
		write("OtherPage", "x");
		// pages whose files carry the same second both keep their line
		assertTrue(source("RecentChanges").contains(") 15:04:05 - Saved"));
		assertTrue(source("RecentChanges").contains(") 15:04:05 - SameSecond"));
		// Writing empty text deletes the page.
		write("Saved", "");
		assertFalse(we.pageExist("Saved"));
		assertEquals(msg("title_deleted", "Saved"), attr("title"));
		// a page file that can't be written is not reported as saved
		we.getFileName(we.encode("Unwritable")).mkdir();
		try {
			write("Unwritable", "text");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void notimestampKeepsTheFileTime() throws Exception {
		write("Quiet", "one");
		File f = engine(data).getFileName(engine(data).encode("Quiet"));
		// notimestamp must keep this modification time through the save.
		f.setLastModified(1000000000000L);
		post("/", null, "page", "Quiet", "msg", "two", "notimestamp", "true", "write", "true");
		assertEquals("two", source("Quiet"));
		assertEquals(1000000000000L, f.lastModified());
	}

	@Test
	public void staleDigestGivesTheMergeFormAndWritesNothing() throws Exception {
		write("Shared", "AAA\nBBB\nCCC\nEEE");
		// A stale digest gives the merge form and no save. Lines only in the stored text are
		// marked "- " and lines only in the post are marked "+ ".
		post("/", null, "page", "Shared", "msg", "AAA\nCCC\nDDD\nEEE", "digest", "STALE", "write", "true");
		assertEquals(msg("title_collided", "Shared"), attr("title"));
		assertTrue(body().contains("wrap=virtual>AAA\n- BBB\nCCC\n+ DDD\nEEE</textarea>"));
		assertEquals("AAA\nBBB\nCCC\nEEE", source("Shared"));
	}

	@Test
	public void freezeAndUnfreezeNeedTheAdminPassword() throws Exception {
		write("[[凍結]]", "text");
		// Freezing without a password only asks for one, and a wrong password is refused without
		// any change.
		post("/", "cmd=freeze", "page", "[[凍結]]");
		assertTrue(body().contains(servlet.__("msg_freezing")));
		post("/", "cmd=freeze", "page", "[[凍結]]", "pass", "wrong");
		assertTrue(body().contains(servlet.__("msg_invalidpass")));
		assertEquals("text", source("[[凍結]]"));
		// The default admin password is "pass", and freezing puts a #freeze line in front of the
		// text.
		post("/", "cmd=freeze", "page", "[[凍結]]", "pass", "pass");
		assertEquals("#freeze\ntext", source("[[凍結]]"));

		get("cmd=edit&page=" + q("[[凍結]]"));
		assertEquals(msg("title_cannotedit", "凍結"), attr("title"));
		assertTrue(body().contains("<input type=hidden name=page value=\"[[凍結]]\" /><input type=submit value=\""
			+ servlet.__("msg_unfreeze")));
		// A preview of a frozen page is posted with nothing asserted, and the unfreeze steps that
		// follow expect the text to be unchanged.
		post("/", null, "page", "[[凍結]]", "msg", "changed", "preview", "true");

		post("/", "cmd=unfreeze", "page", "[[凍結]]", "pass", "wrong");
		assertEquals("#freeze\ntext", source("[[凍結]]"));
		post("/", "cmd=unfreeze", "page", "[[凍結]]", "pass", "pass");
		assertEquals("text", source("[[凍結]]"));
	}

	@Test
	public void adminPasswordComesFromTheInitParameter() throws Exception {
		// The init parameter replaces the default password, so "pass" no longer freezes the page.
		config.addInitParameter("adminPassword", "secret");
		servlet.init(config);
		write("Locked", "text");
		post("/", "cmd=freeze", "page", "Locked", "pass", "pass");
		assertEquals("text", source("Locked"));
		post("/", "cmd=freeze", "page", "Locked", "pass", "secret");
		assertEquals("#freeze\ntext", source("Locked"));
	}

	@Test
	public void listAndFileListShowThePages() throws Exception {
		write("ListedPage", "x");
		get("cmd=list");
		// RecentChanges is kept out of the page list, and filelist shows the stored file names,
		// which are the encoded name plus .txt.
		assertTrue(body().contains("<a href='?ListedPage'>ListedPage</a>"));
		assertFalse(body().contains("RecentChanges"));
		get("cmd=filelist");
		assertTrue(body().contains("<li>" + engine(data).encode("ListedPage") + ".txt</li>"));
	}

	@Test
	public void searchFindsWordsWithAndOr() throws Exception {
		write("AppleBanana", "apple banana");
		write("AppleOnly", "apple");
		get("cmd=search&word=" + q("apple banana") + "&type=AND");
		assertTrue(body().contains("?AppleBanana"));
		assertFalse(body().contains("?AppleOnly"));
		get("cmd=search&word=" + q("banana cherry") + "&type=OR");
		assertTrue(body().contains("?AppleBanana"));
		assertFalse(body().contains("?AppleOnly"));
		get("cmd=search&word=apple");
		assertTrue(body().contains("?AppleBanana") && body().contains("?AppleOnly"));
		// pages whose files carry the same time are both listed and counted
		engine(data).getFileName(engine(data).encode("AppleOnly")).setLastModified(1000000000000L);
		engine(data).getFileName(engine(data).encode("AppleBanana")).setLastModified(1000000000000L);
		get("cmd=search&word=apple");
		assertTrue(body().contains("?AppleBanana") && body().contains("?AppleOnly"));
		// Fills in $2 with the count 2 and compares the text only up to the $3 placeholder.
		String count = servlet.strReplace("$2", "2", msg("msg_andresult", "apple"));
		assertTrue(body().contains(count.substring(0, count.indexOf("$3"))));
		get("cmd=search&word=cherry");
		assertTrue(body().contains(servlet.strReplace("$1", "cherry", servlet.__("msg_notfoundresult"))));
		get("cmd=search&word=");
		assertEquals(servlet.__("title_search"), attr("title"));
		assertTrue(body().contains("name=\"cmd\" value=\"search\""));
	}

	@Test
	public void diffShowsTheLastChangeInOrder() throws Exception {
		// Changing the second line and adding DDD gives a diff of the last change in page order,
		// with two-space prefixes and span classes for removed and added lines.
		write("Changed", "AAA\nBBB\nCCC\nEEE");
		write("Changed", "AAA\nCCC\nDDD\nEEE");
		get("cmd=diff&page=Changed");
		assertTrue(body().contains("<pre>  AAA\n<span class=\"diff_removed\">  BBB</span>\n  CCC\n"
			+ "<span class=\"diff_added\">  DDD</span>\n  EEE</pre>"));
		// A page written directly through fileWrite is shown in the diff view as its whole escaped
		// text inside a blue pre block.
		engine(data).fileWrite(data, "Seeded", "seed <text>", false);
		get("cmd=diff&page=Seeded");
		assertTrue(body().contains("<pre style=\"color:blue;\">\nseed &lt;text&gt;\n</pre>"));
	}

	@Test
	public void backupsAreListedAndShown() throws Exception {
		// Two writes leave one backup, age 1, which can be listed, rendered, shown as source and
		// diffed against the current text or the previous backup.
		write("Kept", "old ''text''");
		write("Kept", "new text");
		get("cmd=backup");
		assertTrue(body().contains("<a href=\"?Kept\">Kept</a>"));
		get("cmd=backup&page=Kept");
		assertEquals(msg("title_pagebackuplist", "Kept"), attr("title"));
		assertTrue(body().contains("?cmd=backup_diff&amp;page=Kept&amp;age=1"));
		get("cmd=backup&page=Kept&age=1");
		assertTrue(body().contains("old <strong>text</strong>"));
		get("cmd=backup_source&page=Kept&age=1");
		assertTrue(body().contains("<pre>\nold ''text''</pre>"));
		get("cmd=backup_nowdiff&page=Kept&age=1");
		assertTrue(body().contains("<span class=\"diff_added\">  new text</span>\n<span class=\"diff_removed\">  old ''text''</span>"));
		get("cmd=backup_diff&page=Kept&age=1");
		assertTrue(body().contains("<span class=\"diff_added\">  old ''text''</span>"));
	}

	@Test
	public void interWikiNamesRedirect() throws Exception {
		// Each line is a bracket link with a URL and a name, followed by a keyword for how the
		// name is encoded. The keywords are euc, std, raw, yw and moni, and a $1 in the URL marks
		// where the name goes.
		write("InterWikiName", "-[http://example.org/e?$1 Euc] euc\n-[http://example.org/std/ Std] std\n"
			+ "-[http://example.org/raw/ Raw] raw\n-[http://example.org/yw/ Yw] yw\n-[http://example.org/m/ Moni] moni");
		get(q("[[Euc:日本]]"));
		assertEquals("http://example.org/e?" + q("日本"), res.getRedirectedUrl());
		get(q("[[Std:a b]]"));
		// std encodes the name as a form value, so a space becomes "+".
		assertEquals("http://example.org/std/a+b", res.getRedirectedUrl());
		get(q("[[Raw:a/b]]"));
		assertEquals("http://example.org/raw/a/b", res.getRedirectedUrl());
		get(q("[[Yw:日本]]"));
		// yw puts the SJIS-encoded name inside double brackets.
		assertEquals("http://example.org/yw/[[" + WikiEngine.rawurlencode("日本", "SJIS") + "]]", res.getRedirectedUrl());
		get(q("[[Moni:日本]]"));
		// moni uses the percent-encoded name with each "%" replaced by "_".
		assertEquals("http://example.org/m/" + q("日本").replace('%', '_'), res.getRedirectedUrl());
		get(q("[[Nope:x]]"));
		// An unknown InterWiki name gives title_invalidiwn and repeats the name at the start of
		// the body.
		assertEquals(servlet.__("title_invalidiwn"), attr("title"));
		assertTrue(body().startsWith("Nope:x"));
	}

	@Test
	public void unchangedWikiAnswers304AndStaticFilesAreServed() throws Exception {
		write("CachedPage", "x");
		// A positive last-modified time sent back as If-Modified-Since makes the servlet answer
		// 304.
		long lm = servlet.getLastModified(request("GET", "/", "CachedPage"));
		assertTrue(lm > 0);
		MockHttpServletRequest r = request("GET", "/", "CachedPage");
		r.addHeader("If-Modified-Since", lm);
		assertEquals(304, service(r).getStatus());
		get("/face/smile.gif", null);
		assertEquals("image/gif", res.getContentType());
		assertEquals(43, res.getContentAsByteArray().length);
	}

	@Test
	public void subWikiFolderKeepsItsOwnPages() throws Exception {
		// The .wiki file marks the folder as a sub-wiki, whose pages live in that folder and not
		// in the top wiki.
		File sub = new File(data, "sub");
		sub.mkdir();
		new File(sub, ".wiki").createNewFile();
		post("/sub", null, "page", "SubPage", "msg", "in sub", "write", "true");
		// The redirect carries the sub-wiki's path before the query.
		assertEquals("sub?SubPage", res.getRedirectedUrl());
		assertEquals("in sub", engine(sub).getSourceText("SubPage"));
		get("/sub", "SubPage");
		assertTrue(body().contains("in sub"));
		get("SubPage");
		assertEquals(msg("title_edit", "SubPage"), attr("title"));
	}
}
