/*
 * Turns wiki markup into HTML and stores wiki pages, their diffs and their backup generations as
 * EUC-JP text files whose names are the hex form of the page name. convertHtml normalizes line
 * ends and walks the source line by line to build block markup: paragraphs, headings, lists,
 * quotes, preformatted text, tables, comments and plugin calls. inline2 then applies link and user
 * rules to every line that does not start with whitespace, and a #contents line is replaced by the
 * generated table of contents. Pending close tags for nested blocks sit in a stack list that
 * backPush and listPush keep in step with the markup level. Saving goes through writeText, which
 * takes a lock file, compares a digest, then writes the diff, a backup of the old text, the new
 * text and a rebuilt RecentChanges page. The instance shares state across calls: preg's last
 * match, page-existence and passage caches, the running footnote list and number, and a now
 * timestamp fixed at construction.
 */
package com.solrirel.wiki;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Substitution;

/**
 * WiKi engine.
 * <p>
 * multi line regex matching.
 * <p>
 * list,quoete,preformat,table and comemnt and plugin etc.
 * 
 */
class WikiEngine {
	private static final String RCSID = "$Id: WikiEngine.java,v 1.11 2004/08/23 02:33:16 devuser Exp $";

	/**
	 * Charset for page files, backup files, the hex file names built by encode, URL encoding and
	 * the md5 input; files written under one charset decode to different names and text under
	 * another.
	 */
	static String EUCEncoding = "EUC-JP";
	static Logger log = Logger.getLogger(WikiEngine.class);
	/**
	 * Base name of the resource bundle that __ looks messages up in.
	 */
	String rbName = "com.solrirel.wiki.message";

	/**
	 * Returns the localized text for key. When the bundle or the key is missing, the miss is
	 * logged and the key itself is returned, so callers always get a non-null string to show.
	 */
	String __(String key) {
		ResourceBundle rb = null;
		try {
			rb = ResourceBundle.getBundle(rbName);
			return rb.getString(key);
		} catch (MissingResourceException e) {
			log.warn(key + ": not found.");
			return key;
		}
	}

	/**
	 * Shared Perl5Util: each match call stores its result in this object and group reads the most
	 * recent match. No other preg call may come between a match and the group reads that depend on
	 * it.
	 */
	Perl5Util preg = new Perl5Util();

	/**
	 * Inline line rules
	 */
	final static String line_rules[] = { "s#COLOR\\(([^\\(\\)']*)\\){([^}]*)}#<span style='color:$1'>$2</span>#g",
			// color text {textbody}
			"s#SIZE\\(([^\\(\\)']*)\\){([^}]*)}#<span style='font-size:$1px;display:inline-block;line-height:130%;text-indent:0px'>$2</span>#g",
			// size text {text body}
			"s#COLOR\\(([^\\(\\)']*)\\):((?:(?!COLOR\\([^\\)]+\\)\\:).)*)#<span style='color:$1'>$2</span>#g",
			// color text:
			"s#SIZE\\(([^\\(\\)']*)\\):((?:(?!SIZE\\([^\\)]+\\)\\:).)*)#<span class='size$1'>$2</span>#g",
			// size text:
			"s#LEFT:((?:(?!LEFT\\:).)*)#<div style='text-align:left'>$1</div>#g",
			"s#CENTER:((?:(?!CENTER\\:).)*)#<div style='text-align:center'>$1</div>#g",
			// CENTER:text
			"s#RIGHT:((?:(?!RIGHT\\:).)*)#<div style='text-align:right'>$1</div>#g",
			// RIGHT:text
			"s#%%((?:(?!%%).)*)%%#<del>$1</del>#g", // %%deleted line%%
			"s#'''((?:(?!''').)*)'''#<em>$1</em>#g",
			// '''Strong'''
			"s#''((?:(?!'').)*)''#<strong>$1</strong>#g",
			// ''Emphasize''
			"s#~((?:<\\/[a-zA-Z]+>)*)$#$1<br />#g",
			// tilde: <br>
			"s#&amp;aname\\(([A-Za-z][\\w\\-]*)\\);#<a id='$1' name='$1'></a>#g" }; // a name anchor
	/**
	 * Facemark
	 */
	final static String facemark_rules[] = { "s#\\s(\\:\\))# <img src='face/smile.gif' alt='$1' />#g",
			"s#\\s(\\:D)# <img src='face/bigsmile.gif' alt='$1' />#g",
			"s#\\s(\\:p)# <img src='face/huh.gif' alt='$1' />#g",
			"s#\\s(\\:d)# <img src='face/huh.gif' alt='$1' />#g",
			"s#\\s(XD)# <img src='face/oh.gif' alt='$1' />#g",
			"s#\\s(X\\()# <img src='face/oh.gif' alt='$1' />#g",
			"s#\\s(;\\))# <img src='face/wink.gif' alt='$1' />#g",
			"s#\\s(;\\()# <img src='face/sad.gif' alt='$1' />#g",
			// :( #sad"
			"s#\\s(\\:\\()# <img src='face/sad.gif' alt='$1' />#g",
			"s#(\\:heart\\:)# <img src='face/heart.gif' alt='$1' />#g" }; // :heart:

	/**
	 * Read only by the constructor body, which runs after field initializers, so changing it later
	 * does not change the compiled rule list.
	 */
	boolean usefacemark = true; // use facemark.

	/**
	 * Builds a map from alternating key/value entries; with an odd length the last key has no
	 * partner and is skipped, because the loop needs i + 1 in range.
	 */
	static Map asMap(Object[] pairs) {
		Map map = new HashMap();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Single timestamp taken when the engine is built. Date rules, passage ages, backup interval
	 * checks and the new-page backup time all measure against it, not against the clock at call
	 * time.
	 */
	Date now = new Date();
	/**
	 * Every rule applied while rendering: the three date rules, then the inline line rules, then
	 * the facemark rules when enabled.
	 */
	private String user_rules_reg[];
	/**
	 * Only the three date rules; userRulesStr applies these to text being saved, so date
	 * placeholders are stored as fixed dates.
	 */
	private String user_rules_reg2[];
	/**
	 * When true, stripBracket removes the surrounding [[ ]] from names and the table of contents
	 * drops bracket link syntax.
	 */
	boolean strip_link_wall;
	/**
	 * Regex source for two or more capitalized words run together, for example FooBar.
	 */
	String wikiName;
	String bracketName;
	/**
	 * Regex source matching [[prefix:name]]; isPage treats any name matching it as not a local
	 * page.
	 */
	String interWikiName;
	/**
	 * Matcher shared by substitute and every SubstitutionSupport pass, so one pass must finish
	 * before another starts on this engine.
	 */
	private Perl5Matcher matcher;
	private Perl5Compiler p5c;
	/**
	 * Created on first use by makeLink.
	 */
	SubstitutionSupport linkSupport;
	/**
	 * Links to existing pages other than the current one, collected while rendering and keyed by
	 * "t" plus the page file's modification time; two pages with the same time share one entry,
	 * and the later one overwrites the earlier.
	 */
	Map related;
	String link_target;
	String interwiki_target;
	/**
	 * Upper-case hex digits indexed by nibble value; hexCode reads them through xcode.
	 */
	static final String xbase = "0123456789ABCDEF";
	static final char[] xcode = xbase.toCharArray();
	/**
	 * Incremented once per convertHtml call, so heading and contents anchors from separate
	 * conversions on this engine get distinct ids.
	 */
	int content_id;
	int rows;
	int cols;
	/**
	 * Prefix placed before "?" in every generated page, edit and backup link; when empty, links
	 * are relative query strings.
	 */
	String script;
	String defaultpage;
	String whatsnew;
	String interwiki;
	String hr;
	String note_hr;
	String top;
	boolean related_link;
	boolean show_passage;
	/**
	 * Back-to-top link appended to each heading; convertHtml resets it and fills it only when the
	 * source holds #contents.
	 */
	String top_link;
	MakeNote noteHelper;
	/**
	 * Next footnote number. It starts at 1 and keeps counting across convertHtml calls, since no
	 * method here resets it.
	 */
	int note_id;
	/**
	 * Footnote bodies as HTML, appended by MakeNote and rendered by getFootNoteText.
	 */
	ArrayList foot_explain;
	/**
	 * Plugin call handlers for lines with a parenthesized argument list and for lines without one.
	 */
	private PluginHandler ph;
	private PluginHandler phNoArg;
	/**
	 * Pixel indents used by listPush: each nesting step adds _list_margin, and _list_left_margin
	 * is added when a list opens with no enclosing list.
	 */
	int _list_left_margin;
	int _list_margin;
	/**
	 * Data folder. The path is relative, so it resolves against the process working directory;
	 * getDataDir creates it on first use.
	 */
	private File xdataDir;
	/**
	 * Zero-length array used both as the toArray type hint and as the empty result of several
	 * methods.
	 */
	static final String EMPTY_VALUES[] = {};
	/**
	 * Cache of isPage answers by page name; isPage(name, true) refreshes one entry.
	 */
	Map _isPage;
	/**
	 * Page being shown; WikiNameLink leaves links to it out of related.
	 */
	String page;
	/**
	 * Cached result of isFreeze. Once set, it is returned for every later page name checked on
	 * this engine.
	 */
	Boolean _isFreeze;
	/**
	 * Cache of getPgPassage strings by page name, measured against now.
	 */
	Map _pg_passage;
	/**
	 * Most lines written to the RecentChanges page by putLastmodified.
	 */
	int maxshow;
	/**
	 * Selects whether urlEncode leaves % escapes as they are or swaps them for underscores.
	 */
	boolean useRawUrlEncode;
	/**
	 * Maps plugin names to plugin classes; getPluginInstance creates the instances lazily, one set
	 * per engine.
	 */
	static Map pluginMap;

	// plugin name -> plugin class
	static {
		// Each name maps to a class. calendar and calendar_read share one class, so they get
		// separate instances with the same behavior.
		pluginMap = asMap(new Object[] { "aname", Anchor.Name.class, "anchor", Anchor.class, "article", Article.class,
				"attach", Attach.class, "back", Back.class, "calendar", Calendar.class, "calendar_read",
				Calendar.class, "calendar_edit", Calendar.Edit.class, "comment", Comment.class, "counter",
				Counter.class, "include", Include.class, "memo", Memo.class, "newpage", NewPage.class, "ref",
				Ref.class, "recent", Recent.class, "vote", Vote.class });
	}

	/**
	 * Plugin instances created on this engine, keyed by the name they were requested under.
	 */
	Map pluginInstanceMap;
	/**
	 * Current request. getPluginInstance reads the servlet context attribute from it, and
	 * getFileItem reads upload items from it, so it must be set before getFileItem is called.
	 */
	HttpServletRequest request;
	/**
	 * Regex source for page names kept out of page lists and RecentChanges: here, names that begin
	 * with [[:.
	 */
	String non_list;
	boolean list_index;
	/**
	 * Help text cached by catrule; it is static, so every engine in the process shares it.
	 */
	static String rule_body;
	static final int SEARCH_AND = 0;
	static final int SEARCH_OR = 1;
	/**
	 * Number of pages examined by the last doSearch call.
	 */
	int searchCount;
	boolean auto_template_func;
	/**
	 * Maps a link regex to a template page pattern for autoTemplate.
	 */
	Map auto_template_rules;
	/**
	 * Hours that must pass since the backup file was last written before make_backup records a new
	 * generation.
	 */
	int cycle;
	/**
	 * Generation count above which make_backup drops the oldest generation.
	 */
	int maxage;
	/**
	 * Marker that starts each generation in a backup file; it is followed by a space and a Unix
	 * time in seconds.
	 */
	String splitter;
	DiffTool diffTool;
	/**
	 * Digest of the stored page, computed by the last writeText call that had a digest to check.
	 */
	String savedDigest;

	/**
	 * Sets every default. The plugin handlers compile their regexes here, and a bad pattern is
	 * turned into a RuntimeException.
	 */
	WikiEngine() {
		Object[] opt = { now };
		// The date in each replacement is formatted once from now. For example, the text now?
		// becomes now's time in the yyyy-MM-dd(E) HH:mm pattern for as long as this engine exists.
		String[] str_rules = { MessageFormat.format("s#now\\?#{0,date,yyyy-MM-dd(E) HH:mm}#g", opt),
				MessageFormat.format("s#date\\?#{0,date,yyyy-MM-dd(E)}#g", opt),
				MessageFormat.format("s#time\\?#{0,date,HH:mm}#g", opt) };

		user_rules_reg2 = str_rules;
		// Date rules go first, so makeUserRules runs them before the inline and facemark rules.
		ArrayList rules = new ArrayList(Arrays.asList(str_rules));

		rules.addAll(Arrays.asList(line_rules));
		if (usefacemark) {
			rules.addAll(Arrays.asList(facemark_rules));
		}
		user_rules_reg = (String[])rules.toArray(EMPTY_VALUES);
		strip_link_wall = true;

		// wiki name
		wikiName = "[A-Z][a-z]+(?:[A-Z][a-z]+)+";

		// [[BracketName]]
		bracketName = "\\[\\[(?!\\/|\\.\\/|\\.\\.\\/)(:?[^\\s\\]#&<>\":]+:?)\\]\\]";

		// [[interwiki:name]]
		interWikiName = "\\[\\[(\\[*[^\\s\\]]+?\\]*):(\\[*[^>\\]]+?\\]*)\\]\\]";

		matcher = new Perl5Matcher();
		p5c = new Perl5Compiler();
		related = new HashMap();
		link_target = "_top";
		interwiki_target = "_top";
		rows = 20;
		cols = 80;
		script = "";
		defaultpage = "FrontPage";
		whatsnew = "RecentChanges";
		interwiki = "InterWikiName";
		hr = "<hr class='full_hr'>";
		note_hr = "<hr class='note_hr'>";
		// The back-to-top label comes from the message bundle, or is the key itself when the
		// message is missing.
		top = __("msg_content_back_to_top");
		related_link = true;
		/** 最終更新時間を表示するためのフラグ */
		show_passage = true;
		top_link = "";
		note_id = 1;
		foot_explain = new ArrayList();
		try {
			ph = new PluginHandler();
			phNoArg = new PluginHandlerNoArg();
		} catch (MalformedPatternException e) {
			throw new RuntimeException(e.getMessage());
		}
		_list_left_margin = 0;
		_list_margin = 16;
		xdataDir = new File("wiki");
		_isPage = new HashMap();
		_pg_passage = new HashMap();
		/** RecentChangesの履歴の行数 */
		maxshow = 300;
		/** true: ページ名をそのままURLエンコードする */
		useRawUrlEncode = true;
		pluginInstanceMap = new HashMap();

		/** 一覧関係リストに並べない特殊なページ名の正規表現 */
		non_list = "^(\\[\\[\\:)";
		/** ページ一覧に index を表示 */
		list_index = true;
		/** 自動テンプレート機能 */
		auto_template_func = true;
		/** 自動テンプレートの定義 */
		auto_template_rules = asMap(new String[] { "\\[\\[((.+)\\/([^\\/]+))\\]\\]", "[[$2/template]]" });
		/** 編集内容のバックアップの管理間隔(時間) */
		cycle = 1;
		/** バックアップの管理世代 */
		maxage = 20;
		splitter = ">>>>>>>>>>";
	}

	/**
	 * Applies each rule in user_rules_reg, in array order, to the whole string, and order matters.
	 * The ''' rule runs before the '' rule, so '''x''' becomes <em>x</em>. With the '' rule first,
	 * the same text would give <strong>'x</strong>'.
	 */
	String makeUserRules(String t) {
		for (int i = 0; i < user_rules_reg.length; i++) {
			t = preg.substitute(user_rules_reg[i], t);
		}
		return t;
	}

	/**
	 * Replaces each element in place and returns the same list.
	 */
	List makeUserRules(List s) {
		int n = s.size();
		for (int i = 0; i < n; i++) {
			s.set(i, makeUserRules((String)s.get(i)));
		}
		return s;
	}

	/**
	 * Splits on newlines, applies only the date rules to each line and joins back with newlines,
	 * so empty lines and the line count stay as they were.
	 */
	String userRulesStr(String src) {
		String[] lines = explode('\n', src);
		for (int j = 0; j < lines.length; j++) {
			String line = lines[j];
			for (int i = 0; i < user_rules_reg2.length; i++) {
				line = preg.substitute(user_rules_reg2[i], line);
			}
			lines[j] = line;
		}
		return join("\n", lines);
	}

	/**
	 * Strip html tag.
	 */
	String stripHtmlTag(String t) {
		// Returns null for null. Otherwise every <...> run is removed, so <b>x</b> gives x.
		if (t == null) {
			return t;
		}
		return preg.substitute("s/<[^>]+>//g", t);
	}

	String stripBracket(String str) {
		// With strip_link_wall on, a name wrapped whole in [[ and ]] loses the brackets, so
		// [[Foo]] gives Foo. Any other name, and null, is returned unchanged.
		if (str != null && strip_link_wall && preg.match("/^\\[\\[(.*)\\]\\]$/", str)) {
			return preg.group(1);
		}
		return str;
	}

	int substitute(StringBuffer result, SubstitutionSupport support, PatternMatcherInput input) {
		// Copies input into result. For each match of support.pattern the support object writes
		// the replacement, and the text between matches is kept as it is. Returns the number of
		// matches found.
		int beginOffset = input.getBeginOffset();
		int subCount = 0;
		char[] inputBuffer = input.getBuffer();
		while (matcher.contains(input, support.pattern)) {
			// Text from the end of the previous match up to this match is copied unchanged.
			result.append(inputBuffer, beginOffset, input.getMatchBeginOffset() - beginOffset);
			MatchResult match = matcher.getMatch();
			subCount++;
			// subCount is 1 for the first match; the hooks in this class ignore it.
			support.appendSubstitution(result, match, subCount, input, matcher, support.pattern);
			beginOffset = input.getMatchEndOffset();
		}
		// Copies the tail after the last match, or the whole input when nothing matched.
		result.append(inputBuffer, beginOffset, input.length() - beginOffset);
		return subCount;
	}

	String substitute(SubstitutionSupport support, String t) {
		StringBuffer buf = new StringBuffer();
		substitute(buf, support, new PatternMatcherInput(t));
		return new String(buf);
	}

	String makeLink(String t) {
		// The pattern is compiled on first use; a compile error is logged and rethrown unchecked.
		if (linkSupport == null) {
			try {
				linkSupport = new LinkReplace();
			} catch (MalformedPatternException e) {
				log.error(e.getMessage());
				throw new RuntimeException(e.getMessage());
			}
		}
		return substitute(linkSupport, t);
	}

	List makeLink(List s) {
		int n = s.size();
		for (int i = 0; i < n; i++) {
			s.set(i, makeLink((String)s.get(i)));
		}
		return s;
	}

	/**
	 * Base for regex-driven replacement passes run by substitute. A subclass compiles pattern in
	 * its constructor and writes the replacement for each match in substitutionHook. Both ORO
	 * appendSubstitution overloads go to the hook, so the replacement depends only on the match.
	 */
	static abstract class SubstitutionSupport implements Substitution {
		Pattern pattern;

		public void appendSubstitution(StringBuffer buf, MatchResult result, int subCount, PatternMatcherInput input,
				PatternMatcher matcher, Pattern pattern) {
			substitutionHook(buf, result);
		}

		/**
		 * Logs the whole match, then each capture group from 1 up; groups() counts group 0, so the
		 * loop stops one short of it.
		 */
		void debugReport(MatchResult r) {
			log.debug(new StringBuffer("Match:").append(r).append(",Length: ").append(r.length()).append(",Groups:")
					.append(r.groups()).append(",Begin offset:").append(r.beginOffset(0)).append(",End offset:")
					.append(r.endOffset(0)).toString());
			int ng = r.groups();
			for (int i = 1; i < ng; i++) {
				log.debug(new StringBuffer().append(i).append(":").append(r.group(i)).append(",Begin:").append(
						r.begin(i)).append(",End:").append(r.end(i)).toString());
			}
		}

		String nvl(String t) {
			return t == null ? "" : t;
		}

		public void appendSubstitution(StringBuffer b, MatchResult r, int subCount, String s, PatternMatcher matcher,
				Pattern pattern) {
			substitutionHook(b, r);
		}

		protected abstract void substitutionHook(StringBuffer b, MatchResult r);
	}

	/**
	 * Recognizes four link forms in one pattern, tried left to right. These are a URL, optionally
	 * written as [[alias:url]] or [url alias]; a mail address, optionally with an [[alias: prefix;
	 * a [[name]] or [[alias>name]] bracket link; and a bare WikiName. Capture groups are numbered
	 * across all alternatives: 1, 3 and 4 for URLs, 5 and 7 for mail, 10 for bracket names and 11
	 * for WikiNames.
	 */
	class LinkReplace extends SubstitutionSupport {
		LinkReplace() throws MalformedPatternException {
			super.pattern = p5c
					.compile(
							"(?:\\[\\[([^\\]]+):)?(\\[)?((?:https?|ftp|news)(?::\\/\\/[!~*'();\\/?:\\@&=+\\$,%#\\w.-]+))(?:(?:[\\t ]([^\\]]+)\\])|(?:\\]\\]))?"
									+ // URLlinkに関する正規表現
									"|(?:\\[\\[([^\\]]+):)?(\\[)?([\\w.-]+@[\\w-]+\\.[\\w.-]+)(\\]\\])?" + // EmailLinkに関する正規表現
									"|(?:\\[\\[(?:([^\\]]+)>)?([^\\]]+)\\]\\])" + // 通常WikiNameリンクに関する正規表現
									"|([A-Z][a-z]+(?:[A-Z][a-z]+)+)" // WikiNameに関する正規表現
					, Perl5Compiler.EXTENDED_MASK);
		}

		/**
		 * Builds a LinkRef from whichever alternative matched, checking the groups in the same
		 * order as the pattern.
		 */
		protected void substitutionHook(StringBuffer b, MatchResult r) {
			LinkRef ref = null;
			String t;
			if (!empty(t = r.group(3))) { // URLlink?
				ref = new URLLink(t, nvl(r.group(1)) + nvl(r.group(4)));
			} else if (!empty(t = r.group(7))) { // E-mail?
				ref = new MailToLink(t, r.group(5));
			} else if (!empty(t = r.group(10))) { // 通常WikiName?
				// A colon after the first character marks an InterWiki form such as [[name:page]].
				// Position 0 is excluded, so [[:x]] stays a plain wiki link.
				if (t.indexOf(':') > 0) { // WikiName is [[hoge:attach/***]]
					ref = new InterWikiLink(t, t);
				} else {
					// The brackets are put back because bracket pages are stored, and looked up by
					// isPage, under the bracketed name.
					ref = new WikiNameLink("[[" + t + "]]", "", "", "");
				}
			} else if (!empty(t = r.group(11))) { // WikiName?
				ref = new WikiNameLink(t, "", "", "");
			}
			// When no usable group matched, the matched text is written back unchanged.
			if (ref != null) {
				b.append(ref.getText());
			} else {
				if (log.isDebugEnabled()) {
					debugReport(r);
				}
				b.append(r.group(0));
			}
		}
	}

	private static abstract class LinkRef {
		String name;
		String alias;

		LinkRef() {
		}

		protected abstract String getText();
	}

	/**
	 * Renders an external URL link, showing an image instead of text when the alias or the URL
	 * names an image file.
	 */
	private class URLLink extends LinkRef {
		String image;
		boolean isImage;

		URLLink(String name, String aliasText) {
			this.name = name;
			alias = empty(aliasText) ? name : aliasText;
			if (empty(alias) && preg.match("/\\.(gif|png|jpeg|jpg)$/i", name)) {
				isImage = true;
				image = new StringBuffer(64).append("<img src=\"").append(name).append("\" border=\"0\" alt=\"")
						.append(alias).append("\">").toString();
			} else if (preg.match("/\\.(gif|png|jpeg|jpg)$/i", alias)) {
				isImage = true;
				image = new StringBuffer(64).append("<img src=\"").append(alias).append("\" border=\"0\" alt=\"")
						.append(name).append("\">").toString();
			} else {
				isImage = false;
				image = "";
			}
		}

		protected String getText() {
			// link_target names the frame the link opens in.
			return new StringBuffer(128).append("<a href=\"").append(name).append("\" target=\"").append(link_target)
					.append("\">").append(isImage ? image : alias).append("</a>").toString();
		}
	}

	/**
	 * Renders a mailto link; without alias text, the address itself is shown.
	 */
	private class MailToLink extends LinkRef {
		MailToLink(String name, String aliasText) {
			this.name = name;
			alias = empty(aliasText) ? name : aliasText;
		}

		protected String getText() {
			return new StringBuffer(128).append("<a href=\"mailto:").append(name).append("\">").append(alias).append(
					"</a>").toString();
		}
	}

	/**
	 * Links InterWiki forms through script, with the URL-encoded raw name as the query.
	 */
	private class InterWikiLink extends LinkRef {
		String rawname;

		InterWikiLink(String name, String alias) {
			this.name = name;
			// Without an alias, the name is shown without brackets.
			this.alias = empty(alias) ? stripBracket(name) : alias;
			rawname = urlEncode(name);
		}

		protected String getText() {
			return new StringBuffer(128).append("<a href=\"").append(script).append("?").append(rawname).append(
					"\" target=\"").append(interwiki_target).append("\">").append(alias).append("</a>").toString();
		}
	}

	/**
	 * Renders a link to a local page: a normal link when the page file exists, otherwise the text
	 * followed by a ? link to the edit command.
	 */
	private class WikiNameLink extends LinkRef {
		String anchor;
		String strip;
		String special;
		String rawname;
		String rawrefer;
		String passage = "";

		WikiNameLink(String name, String aliasText, String anchor, String refer) {
			this.name = name;
			// The default alias is the name without brackets, followed by the anchor.
			alias = empty(aliasText) ? stripBracket(name) + anchor : aliasText;
			this.anchor = anchor;
			strip = stripBracket(name);
			// special is escaped for HTML because it goes into a title attribute and into the
			// related link text.
			special = htmlspecialchars(strip);
			rawname = urlEncode(name);
			rawrefer = urlEncode(refer);
			// Recording in related reads the page file's modification time, and passage() fills
			// the passage field that getText puts in the title.
			if (!name.equals(page) && isPage(name)) {
				// related pages keyed by last modified time
				related.put("t" + getFileName(encode(name)).lastModified(), new StringBuffer().append(
						"<a href=\"").append(script).append("?").append(rawname).append("\">").append(special).append(
						"</a>").append(passage()).toString());
			}
		}

		/**
		 * Fetches the age text without small tags. The passage field keeps it only when
		 * show_passage is on, but the raw value is returned either way.
		 */
		String passage() {
			String p = getPgPassage(name, false);
			passage = show_passage ? p : "";
			return p;
		}

		String getText(String refer) {
			// Three outcomes: an anchor-only link when name is empty; a page link with the age in
			// its title when the page exists; otherwise a noexists span with an edit link carrying
			// page and refer.
			if (empty(name) && !empty(anchor)) {
				return new StringBuffer(128).append("<a href=\"").append(anchor).append("\">").append(alias).append(
						"</a>").toString();
			} else if (isPage(name)) {
				return new StringBuffer(256).append("<a href=\"").append(script).append("?").append(rawname).append(
						anchor).append("\" title=\"").append(special).append(passage).append("\">").append(alias).append(
						"</a>").toString();
			} else {
				String rawrefer = empty(refer) ? urlEncode(refer) : this.rawrefer;
				return new StringBuffer(256).append("<span class=\"noexists\">").append(alias).append("<a href=\"")
						.append(script).append("?cmd=edit&amp;page=").append(rawname).append("&amp;refer=").append(
								rawrefer).append("\">?</a></span>").toString();
			}
		}

		protected String getText() {
			return getText("");
		}
	}

	/**
	 * \r\n or \r or \n を \n に変換
	 */
	String normalize(String t) {
		// CR LF comes first in the alternation, so a Windows line end becomes one newline rather
		// than two.
		return preg.substitute("s/((\\x0D\\x0A)|(\\x0D)|(\\x0A))/\n/g", t);
	}

	/**
	 * byte[] → HexString
	 */
	static String hexCode(byte[] bytes) {
		// Each byte is masked to 0..255 and written as two upper-case hex digits. A byte of -1
		// gives 255, whose high nibble 15 and low nibble 15 both map to F, so FF.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int value = bytes[i] & 0xff;
			buf.append(xcode[value >> 4]).append(xcode[value & 0xf]);
		}
		return new String(buf);
	}

	/**
	 * エンコード
	 */
	String encode(String t) {
		// Turns a page name into a file base name: its EUC-JP bytes as upper-case hex, so A (byte
		// 0x41) gives 41 and the name needs no escaping in the file system. Null passes through.
		if (t == null) {
			return t;
		}
		try {
			return hexCode(t.getBytes(EUCEncoding));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * デコード
	 */
	String decode(String t) {
		int len;
		// Reverses encode. Null and strings shorter than two characters give an empty string. An
		// odd trailing character is dropped, so five characters fill a two-byte buffer.
		if (t == null || (len = t.length()) < 2) {
			return "";
		}

		byte[] buf = new byte[len / 2];
		int ct = 0;
		for (int i = 0; i + 1 < len; i += 2) {
			// Each two-character slice is parsed as base 16; a non-hex pair throws
			// NumberFormatException.
			buf[ct++] = (byte)Integer.parseInt(t.substring(i, i + 2), 16);
		}
		try {
			return new String(buf, EUCEncoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * JUnit Test
	 */
	public static class Test extends TestCase {
		/**
		 * JUnit 3 tests that run against the real data folder under the working directory, so they
		 * create and read files there.
		 */
		public Test(String t) {
			super(t);
		}

		/**
		 * One engine per test instance; JUnit 3 builds a fresh instance for each test method.
		 */
		WikiEngine we = new WikiEngine();

		public void testBackupList() throws Exception {
			// ページ名順にソート
			trace(we.get_backup_list(null));
		}

		public void testMakeBackup() throws Exception {
			trace(we.encode("HogeHoge"));
			// cycle 0 shrinks the hour interval in make_backup to zero, so a backup file written
			// in an earlier second does not block the new generation.
			we.cycle = 0; // for assert
			we.make_backup(we.encode("HogeHoge") + ".txt", "HOGEHOGE", we.now.getTime() / 1000L);
			Assert.assertTrue(!we.read_backup(we.encode("HogeHoge") + ".txt").isEmpty());
		}

		public void testReadBackup() throws Exception {
			List a = we.read_backup(we.encode("FrontPage") + ".txt");
			Assert.assertNotNull(a);
			xtrace(a);
		}

		/**
		 * Prints the line diff between two four-line arrays that differ by one removed line and
		 * one added line.
		 */
		public void testDiff() throws Exception {
			DiffTool diff = new DiffTool();
			trace(Arrays.asList(diff.diffText(new String[] { "AAA", "BBB", "CCC", "EEE" }, new String[] { "AAA", "CCC",
					"DDD", "EEE" })));
		}

		public void testRecent() throws Exception {
			xtrace(we.convertHtml("#recent(30)\n"));
		}

		public void testInterWikiName() throws Exception {
			// interWikiName is not anchored, so leading spaces before the link still match.
			Assert.assertTrue(we.preg.match("/" + we.interWikiName + "/", "  [[aaa:xxx]]"));
		}

		public void testLTrim() throws Exception {
			Assert.assertEquals("ABC", we.ltrim("     ABC"));
		}

		public void testGetList() {
			xtrace(we.getList(false));
		}

		/**
		 * md5 returns upper-case hex, so the expected lower-case digest is raised to upper case
		 * before comparing.
		 */
		public void testMd5() throws Exception {
			Assert.assertEquals("1a1dc91c907325c69271ddf0c944bc72".toUpperCase(), md5("pass"
					.getBytes(EUCEncoding)));
		}

		/**
		 * Turning strip_link_wall off changes this engine for the rest of the method, which the
		 * second assertion relies on.
		 */
		public void testStripBracket() {
			Assert.assertEquals("参考リンク", we.stripBracket("[[参考リンク]]"));
			we.strip_link_wall = false;
			Assert.assertEquals("[[参考リンク]]", we.stripBracket("[[参考リンク]]"));
		}

		public void testOpenInterwikinameList() {
			Map p;
			Assert.assertNotNull(p = we.openInterwikinameList());
			xtrace(p);
		}

		/**
		 * Without a separator, the whole string comes back as the single element.
		 */
		public void testExplode() {
			Assert.assertEquals(Arrays.asList(new String[] { "AA", "BB", "CC" }), Arrays
					.asList(we.explode(':', "AA:BB:CC")));
			Assert.assertEquals(Arrays.asList(new String[] { "AABBCC" }), Arrays.asList(we.explode(':', "AABBCC")));
		}

		public void testMakeUserRules() {
			xtrace(Arrays.asList(we.user_rules_reg));
			xtrace(we.makeUserRules(" XD :) :D :p :d  X( ;)"));
			xtrace(we.makeUserRules("CENTER: COLOR(ff0000){中心！}"));
		}

		public void testConvertHtml1() {
			xtrace(we
					.convertHtml("*AAA\n**BBB\n***CCC\n****DDD\n\n-aaa\n--bbb\n---ccc\n----ddd\n\n+www\n++xxx\n+++yyy\n++++zzz\n\n\u3042\u3042\u3042\u3042\u3042\u3042\n\u3044\u3044\u3044\u3044\u3044\u3044\u3044\u3044\n\n\u3046\u3046\u3046\u3046\u3046\u3046\u3046\u3046\u3046\n\u3048\u3048\u3048\u3048\u3048\u3048\u3048\u3048\u3048\n\n"));
		}

		/**
		 * The expected value is the upper-case hex of the EUC-JP bytes, two digits per byte.
		 */
		public void testEncode() {
			Assert.assertEquals("BBB2B9CDA5EAA5F3A5AF", we.encode("参考リンク"));
		}

		void regTrace() {
			// Dumps groups 0 through groups() of preg's last match through xtrace.
			int n = we.preg.groups();
			for (int i = 0; i <= n; i++) {
				xtrace(new StringBuffer().append(i).append(":").append(we.preg.group(i)).toString());
			}
		}

		public void testDecode() {
			Assert.assertEquals("null decode", "", we.decode(null));
			Assert.assertEquals("short decode", "", we.decode("1"));
			Assert.assertEquals("参考リンク", we.decode("BBB2B9CDA5EAA5F3A5AF"));
		}

		public void testExistPages() {
			String[] t = we.getExistPages();
			Assert.assertNotNull(t);
			xtrace(Arrays.asList(t));
		}

		public void testPageExists() throws IOException {
			// Writes a page file through fileWrite, which also rebuilds RecentChanges, then checks
			// that pageExist sees it.
			we.fileWrite(we.getDataDir(), "HOGEHOGE", "HOGEHOGE", false);
			Assert.assertTrue(we.pageExist("HOGEHOGE"));
		}

		void trace(Object t) {
			// Prints to standard output.
			System.out.println(t);
		}

		/**
		 * Does nothing; output passed here is discarded.
		 */
		void xtrace(Object t) {
		}
	}

	/**
	 * null or blank?
	 * 
	 */
	static boolean empty(String t) {
		// Null, empty and whitespace-only strings all count as empty, so a line of spaces is empty
		// here.
		if (t == null || t.trim().length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * API
	 */
	public void parse(String src, Writer out) throws IOException {
		// Writes nothing for empty or blank source. Otherwise it writes the converted HTML without
		// footnotes, which getFootNoteText renders separately.
		if (empty(src)) {
			return;
		}
		out.write(convertHtml(src).toString());
	}

	/**
	 * <br>
	 * HTML xml quote<br>
	 * 
	 */
	static StringBuffer q(StringBuffer buf, Object value) {
		// Appends value's text to buf with &, ", < and > escaped. Single quotes are left as they
		// are, which the '' and ''' inline rules rely on. A null buf or value leaves buf as it is.
		if (buf == null || value == null) {
			return buf;
		}

		String s = value.toString();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			String t;
			switch (c) {
			case '&':
				t = "&amp;";
				break;
			case '"':
				t = "&quot;";
				break;
			case '<':
				t = "&lt;";
				break;
			case '>':
				t = "&gt;";
				break;
			default:
				buf.append(c);
				continue;
			}
			buf.append(t);
		}
		return buf;
	}

	static String htmlspecialchars(String t) {
		return new String(q(new StringBuffer(80), t));
	}

	/**
	 * Returns the first character of value's text, or char 0 for null or empty text; convertHtml
	 * uses it to test the previous line's prefix.
	 */
	private char c0(Object t) {
		if (t == null) {
			return 0;
		}
		String s = t.toString();
		return s.length() == 0 ? 0 : s.charAt(0);
	}

	/**
	 * True when both are the same reference, including both null, or when x.equals(y).
	 */
	static boolean xeq(Object x, Object y) {
		if (x != y && (x == null || !x.equals(y))) {
			return false;
		}
		return true;
	}

	static boolean xeq(int x, int y, Map hash) {
		// Compares the headform entries for two line indexes; equal indexes are always true
		// without a lookup.
		if (x != y && !xeq(hash.get(new Integer(x)), hash.get(new Integer(y)))) {
			return false;
		}
		return true;
	}

	/**
	 * Wiki text to HTML.
	 */
	String convertHtml(String src) {

		// Each call takes a fresh id for its anchors.
		int content_id_local = content_id++;
		src = normalize(src);
		ArrayList result = new ArrayList();

		// block level saved contents
		LinkedList saved = new LinkedList();

		ArrayList result_last = new ArrayList();
		ArrayList arycontents = new ArrayList();
		// #freeze lines are removed before splitting, so they never render.
		src = preg.substitute("s/^#freeze\n//gm", src);
		String[] lines = explode('\n', src);
		// Maps each line index to that line's markup prefix: "" for plain text; the run of *, -, +
		// or > marks, or the :term: form; " " for preformatted lines; | for tables; // for
		// comments. Lookups use _cnt - 1, which is -1 and absent for the first line.
		Map headform = new HashMap();
		int _cnt = 0;
		// paragraph open flag
		boolean _p = false;
		// True while a <p class="quotation"> is open inside a blockquote.
		boolean _bq = false;
		// table element rows (and table open flag
		int table = 0;
		// level holds the heading level; table above holds the open table's column count, or 0
		// when no table is open.
		int level = 0;
		int content_count = 0;
		top_link = "";
		// A back-to-top link is built only when the source contains #contents somewhere.
		if (preg.match("/#contents/", src)) {
			top_link = new StringBuffer().append("<a href='#contents_").append(content_id_local).append("'>").append(
					top).append("</a>").toString();
		}
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			char line_head;
			String comment_out = "";
			// A // line is a comment: its text goes to comment_out, and it does not close an open
			// table.
			if (preg.match("/^\\/\\/(.*)/", line)) {
				comment_out = preg.group(1);
			} else if (table != 0 && (!preg.match("/^\\|(.+)\\|$/", line) || table != explode('|', preg.group(1)).length)) {
				table = 0;
				result.add("</table></div>");
			}
			line_head = line.length() > 0 ? line.charAt(0) : '\0';

			// Plain text: the first character is none of the block markers, and the line is not a
			// comment.
			if (" :>-+|*#".indexOf(line_head) < 0 && empty(comment_out)) { // common
				headform.put(new Integer(_cnt), "");
				// The previous line was markup or there was none (null is not ""), so open blocks
				// end here: pending close tags are flushed and the paragraph state is switched.
				if (!"".equals(headform.get(_cnt - 1))) {

					if (!saved.isEmpty()) {
						// 一行空なら引用は終了しているでしょう

						if (_bq) {
							// An open quote paragraph must close before the blockquote close tags.
							saved.add(0, "</p>");
							_bq = false;
						}
						Object t = arrayPop(saved);
						saved.add(t);
						result.addAll(saved);
						saved.clear();
					}
					// An empty line opens a paragraph; a text line closes a paragraph that is
					// already open.
					if (line.length() == 0 && !_p) {
						// <p>
						result.add("<p>");
						_p = true;
					} else if (line.length() > 0 && _p) {
						// </p>
						result.add("</p>");
						_p = false;
					}
				}
				// A whole line starting LEFT:, CENTER: or RIGHT: becomes an aligned div. line is
				// then cleared and _p reset, so the paragraph steps below add nothing for it.
				if (preg.match("/^(LEFT|CENTER|RIGHT):(.*)$/", line)) {
					if (_p) {
						result.add("</p>");
					}
					String p1 = preg.group(1);
					String p2 = preg.group(2);
					result.add(new StringBuffer().append("<div class='p_").append(p1.toLowerCase()).append("'>")
							.toString());
					result.add(inline(p2, false));
					result.add("</div>");
					line = "";
					_p = false;
				}
				// line <p> or </p>
				if (line.length() == 0 && _p) {
					// An empty line closes the open paragraph. If nothing was added since <p>,
					// that tag is swapped for <p class='empty'>.
					Object _tmp = arrayPop(result);
					if ("<p>".equals(_tmp)) {
						_tmp = "<p class='empty'>";
					}
					result.add(_tmp);
					result.add("</p>");
					_p = false;
				} else if (line.length() > 0 && !_p) {
					result.add("<p>");
					_p = true;
				}
				if (line.length() > 0) {
					result.add(inline(line, false));
				}
			} else {
				// A markup line right after plain text ends the open paragraph.
				if ("".equals(headform.get(_cnt - 1)) && _p) {
					result.add("</p>");
					_p = false;
				}
				// Any line that is not a quote ends an open quote paragraph.
				if (line_head != '>' && _bq) {
					// quote off
					result.add("</p>");
					_bq = false;
				}
				// A line starting with # is a plugin call only when the name before any ( is
				// registered; otherwise it is shown escaped. #contents takes that escaped path,
				// which keeps the literal line so it can be replaced by the contents at the end.
				if (preg.match("/^\\#([^\\(]+)(.*)$/", line)) {
					String plugin = preg.group(1);
					String args = preg.group(2);
					log.debug("plugin #" + plugin);
					if (exist_plugin_convert(plugin)) {
						// plugin!
						result.addAll(saved);
						saved.clear();

						String _plugin;
						// args is everything after the name, so #name(x) goes to ph and a bare
						// #name goes to phNoArg. Output equal to the line means no pattern
						// matched, for example a missing closing parenthesis, and the line is
						// shown escaped. Real output gets a leading tab, so inline2 leaves it
						// alone like preformatted text.
						if (!empty(args)) {
							_plugin = substitute(ph, line);
						} else {
							_plugin = substitute(phNoArg, line);
						}
						// 閉じ括弧のない行はプラグインにならないので、そのまま表示する
						result.add(_plugin.equals(line) ? htmlspecialchars(line) : "\t" + _plugin);
					} else {
						log.debug("no plugin #" + plugin);
						result.add(htmlspecialchars(line));
					}
				} else if (preg.match("/^(\\*{1,3})(.*)/", line)) {
					// * to *** become h2 to h4: level is the star count plus one.
					result.addAll(saved);
					saved.clear();

					// h tag
					String out1 = preg.group(1);
					String out2 = preg.group(2);
					// alias level rules hx to h(x+1)
					headform.put(new Integer(_cnt), out1);
					String heading = inline(out2, false);
					level = out1.length() + 1;
					result.add(new StringBuffer().append("<h").append(level).append(
							"><a name='content_").append(content_id_local).append("_").append(content_count).append(
							"'></a>").append(heading).append(" ").append(top_link).append("</h").append(level).append(
							">").toString());
					// Builds the contents entry: level - 1 dashes give its list depth, inline(...,
					// true) drops notes so no second footnote is numbered, and tags are stripped
					// after the user rules. For example, ** gives level 3, one dash per level
					// above 1, and the anchor content_<id>_<n>.
					arycontents.add(new StringBuffer().append(strRepeat("-", level - 1)).append("<a href='#content_")
							.append(content_id_local).append("_").append(content_count).append("'>").append(
									stripHtmlTag(makeUserRules(inline(out2, true)))).append("</a>\n").toString());
					content_count++;
				} else if (preg.match("/^(-{1,4})(.*)/", line)) {
					String out1 = preg.group(1);
					String out2 = preg.group(2);
					headform.put(new Integer(_cnt), out1);
					// Four dashes make a horizontal rule; one to three open a bulleted list at
					// that depth.
					if (out1.length() == 4) {
						// ---- horizontal rule
						result.addAll(saved);
						saved.clear();
						result.add(hr);
					} else {
						// - lv except 4th lv
						listPush(result, saved, "ul", out1.length());
						result.add(new StringBuffer().append("<li>").append(inline(out2, false)).toString());
					}
				} else if (preg.match("/^(\\+{1,3})(.*)/", line)) {
					// + lv
					String out1 = preg.group(1);
					String out2 = preg.group(2);
					headform.put(new Integer(_cnt), out1);
					listPush(result, saved, "ol", out1.length());
					result.add(new StringBuffer().append("<li>").append(inline(out2, false)).toString());

				} else if (preg.match("/^:([^:]+):(.*)/", line)) {
					String out1 = preg.group(1);
					String out2 = preg.group(2);
					// The stored prefix includes the term, so two definition lines with different
					// terms count as different prefixes.
					headform.put(new Integer(_cnt), new StringBuffer().append(":").append(out1).append(":").toString());
					backPush(result, saved, "dl", 1);
					result.add(new StringBuffer().append("<dt>").append(inline(out1, false)).append("</dt>").toString());
					result.add(new StringBuffer().append("<dd>").append(inline(out2, false)).append("</dd>").toString());
				} else if (preg.match("/^(>{1,3})(.*)/", line)) {
					// > lv
					String out1 = preg.group(1);
					String out2 = preg.group(2);
					headform.put(new Integer(_cnt), out1);
					backPush(result, saved, "blockquote", out1.length());
					// Paragraph work is needed only when the quote prefix differs from the
					// previous line's; for example, > followed by >> opens a nested blockquote.
					if (!xeq(_cnt, _cnt - 1, headform)) {
						if (!_bq) {
							result.add("<p class=\"quotation\">");
							_bq = true;
						} else {
							Object cntL1;
							if (c0(cntL1 = headform.get(_cnt - 1)) == '>') {
								// before quot lv is quote?
								int _level_diff = Math.abs(out1.length() - nvl(cntL1).length());
								// backPush has just emitted one tag per level of difference, and
								// levels run 1 to 3, so the difference is 1 or 2. That many tags
								// are lifted off so </p> goes before them and the new quote
								// paragraph after them.
								if (_level_diff == 1) {
									Object first = arrayPop(result);
									result.add("</p>");
									result.add(first);
									result.add("<p class=\"quotation\">");
									_bq = true;
								} else {
									Object first = arrayPop(result);
									Object second = arrayPop(result);
									result.add("</p>");
									result.add(first);
									result.add(second);
									result.add("<p class=\"quotation\">");
									_bq = true;
								}
							}
						}
					}
					result.add(ltrim(inline(out2, false)));
				} else if (preg.match("/^(\\s+.*)/", line)) {
					// PRE のチェック
					headform.put(new Integer(_cnt), " ");
					// A line starting with whitespace is preformatted. Its text keeps the leading
					// whitespace, which later makes inline2 leave it untouched.
					backPush(result, saved, "pre", 1);
					result.add(htmlspecialchars(preg.group(1)));
				} else if (preg.match("/^\\|(.+)\\|$/", line)) {
					headform.put(new Integer(_cnt), "|");
					String[] arytable = explode('|', preg.group(1));
					// The first row opens the table and fixes its column count.
					if (table == 0) {
						result.addAll(saved);
						saved.clear();
						result.add("<div class='ie5'><table class='style_table' cellspacing='1' border='0'>");
						// table column count
						table = arytable.length;
					}
					result.add("<tr>");
					for (int j = 0; j < arytable.length; j++) {
						String td = arytable[j];

						// align
						String style = "";
						// A cell starting LEFT:, CENTER: or RIGHT: gets an align attribute and
						// loses the prefix.
						if (preg.match("/^(LEFT|CENTER|RIGHT):(.*)$/", td)) {
							style = new StringBuffer().append(" align='").append(preg.group(1).toLowerCase()).append(
									"'").toString();
							td = preg.group(2);
						}
						result.add(new StringBuffer().append("<td class='style_td'").append(style).append(">").toString());
						result.add(ltrim(inline(td, false)));
						result.add("</td>");
					}
					result.add("</tr>");
				} else if (!empty(comment_out)) {
					headform.put(new Integer(_cnt), "//");
					result.add(" <!-- " + htmlspecialchars(comment_out) + " -->");
				}
			}
			_cnt++;
		}
		// Closes whatever is still open at the end of the source: the paragraph, the quote
		// paragraph, the table, then the pending block tags.
		if (_p) {
			result.add("</p>");
		}
		if (_bq) {
			result.add("</p>");
		}
		if (table > 0) {
			result.add("</table></div>");
		}
		result.addAll(saved);
		saved.clear();
		result_last = result;
		String contents = "";
		// The contents list is built from arycontents with the same listPush nesting as bulleted
		// lists.
		if (content_count != 0) {
			// contents
			result = new ArrayList();
			Iterator iter = arycontents.iterator();
			while (iter.hasNext()) {
				String line = (String)iter.next();
				if (preg.match("/^(-{1,3})(.*)/", line)) {
					String out1 = preg.group(1);
					String out2 = preg.group(2);
					listPush(result, saved, "ul", out1.length());
					result.add(new StringBuffer().append("<li>").append(out2).toString());
				}
			}
			result.addAll(saved);
			saved.clear();
			contents = new StringBuffer().append("<a name=\"contents_").append(content_id_local).append("\"></a>\n")
					.append(join("\n", result.toArray())).toString();
			// Bracket link syntax in entry text is reduced: [[a:b]] becomes a and [[a]] becomes a,
			// because these entries are plain anchors.
			if (strip_link_wall) {
				contents = preg.substitute("s/\\[\\[([^\\]:]+):(.+)\\]\\]/$1/g", contents);
				contents = preg.substitute("s/\\[\\[([^\\]]+)\\]\\]/$1/g", contents);
			}
		}
		// Links and user rules run on the block output here, after all blocks are built.
		String[] r2 = (String[])inline2(result_last).toArray(EMPTY_VALUES);
		// #contents を目次に置き換え
		for (int i = 0; i < r2.length; i++) {
			// Matches only a line that is exactly #contents, which is the escaped plugin line
			// produced above.
			if (r2[i].equals("#contents")) {
				r2[i] = contents;
			}
		}
		return join("\n", r2);
	}

	private String nvl(Object t) {
		return t == null ? "" : t.toString();
	}

	String ltrim(String t) {
		return preg.substitute("s/^\\s+//", t);
	}

	String rtrim(String t) {
		return preg.substitute("s/\\s+$//", t);
	}

	/**
	 * Returns t repeated cnt times; zero or a negative count gives an empty string.
	 */
	String strRepeat(String t, int cnt) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < cnt; i++) {
			buf.append(t);
		}
		return new String(buf);
	}

	Object arrayPop(List a) {
		// Removes and returns the last element, or returns null for a null or empty list.
		if (a != null && !a.isEmpty()) {
			return a.remove(a.size() - 1);
		}
		return null;
	}

	String inline(String str, boolean delNote) {
		// With delNote set, every ((note)) is removed from the escaped text and no footnote is
		// numbered; convertHtml uses this for contents entries.
		if (delNote) {
			return preg.substitute("s/\\(\\(((?:(?!\\)\\)).)*)\\)\\)//gx", htmlspecialchars(str));
		}
		StringBuffer buf = new StringBuffer();
		// Escaping happens before notes are replaced, so the note markup that MakeNote adds is not
		// escaped.
		PatternMatcherInput input = new PatternMatcherInput(htmlspecialchars(str));

		try {
			if (noteHelper == null) {
				noteHelper = new MakeNote();
			}
			substitute(buf, noteHelper, input);
		} catch (MalformedPatternException e) {
			log.warn(e.getMessage());
		}
		return new String(buf);
	}

	// links and user rules, leaving preformatted lines as they are
	List inline2(List lines) {
		// Lines starting with whitespace are protected from link and user rules: they are blanked
		// in lines and their originals restored from arykeep after both passes. lines is changed
		// in place and returned.
		ArrayList cnts_plain = new ArrayList();
		ArrayList arykeep = new ArrayList(lines);
		int n = lines.size();
		for (int cnt = 0; cnt < n; cnt++) {
			String t = (String)lines.get(cnt);
			if (!preg.match("/^(\\s)/", t)) {
				arykeep.set(cnt, "");
			} else {
				cnts_plain.add(new Integer(cnt));
				lines.set(cnt, "");
			}
		}
		lines = makeLink(lines);
		lines = makeUserRules(lines);
		Iterator iter = cnts_plain.iterator();
		while (iter.hasNext()) {
			Integer idx = (Integer)iter.next();
			lines.set(idx, arykeep.get(idx));
		}
		return lines;
	}

	/**
	 * Replaces ((text)) with a numbered superscript link and records the note body, with user
	 * rules applied, in foot_explain. The two anchors, notetext_n and notefoot_n, point at each
	 * other.
	 */
	class MakeNote extends SubstitutionSupport {
		MakeNote() throws MalformedPatternException {
			super.pattern = p5c.compile("\\(\\(((?:(?!\\)\\)).)*)\\)\\)", Perl5Compiler.DEFAULT_MASK);
		}

		protected void substitutionHook(StringBuffer b, MatchResult r) {
			String body = r.group(1);
			// A backslash-escaped single quote in the note becomes a plain quote.
			body = strReplace("\\\\\'", "\'", body);
			body = makeUserRules(body);
			foot_explain.add(new StringBuffer().append("<a name='notefoot_").append(note_id).append(
					"' href='#notetext_").append(note_id).append("' class='note_super'>*").append(note_id).append(
					"</a> <span class='small'>").append(body).append("</span><br/>\n").toString());
			String note = new StringBuffer().append("<a name='notetext_").append(note_id).append(
					"' href='#notefoot_").append(note_id).append("' class='note_super'>*").append(note_id).append(
					"</a>").toString();
			// The number advances only after both strings have used it, so each note gets its own
			// number.
			note_id++;
			b.append(note);
		}
	}

	/**
	 * Footnote html
	 */
	String getFootNoteText() {
		// Returns an empty string when no notes were recorded; otherwise note_hr followed by the
		// notes, with links and user rules applied.
		if (foot_explain.isEmpty()) {
			return "";
		}
		return new StringBuffer().append("\n").append(note_hr).append("\n").append(
				join("\n", inline2(foot_explain).toArray())).toString();
	}

	/**
	 * Runs a #name(args) line. The name is what precedes the first (, and args is the text inside
	 * the outer parentheses split on commas; blank args give no arguments. Null plugin output
	 * writes nothing in place of the line.
	 */
	private class PluginHandler extends SubstitutionSupport {
		PluginHandler() throws MalformedPatternException {
			super.pattern = p5c.compile("^\\#([^\\(]+)\\((.*)\\)\\s*$", Perl5Compiler.DEFAULT_MASK);
		}

		protected void substitutionHook(StringBuffer b, MatchResult r) {
			String pluginName = r.group(1);
			String[] args = EMPTY_VALUES;
			String argsHint = r.group(2);
			// Example: #recent(30) gives the name recent and the args [30].
			if (r.length() > 1 && !empty(argsHint)) {
				args = explode(',', argsHint);
			}
			String t = do_plugin_convert(pluginName, args);
			if (t != null) {
				b.append(t);
			}
		}
	}

	/**
	 * Same hook, for a bare #name line. The superclass constructor compiles its own pattern first,
	 * and this constructor then replaces it.
	 */
	private class PluginHandlerNoArg extends PluginHandler {
		PluginHandlerNoArg() throws MalformedPatternException {
			super();
			super.pattern = p5c.compile("^\\#([^\\(]+)$", Perl5Compiler.DEFAULT_MASK);
		}
	}

	static StringBuffer replace(StringBuffer buf, String from, String to) {
		// Replaces every occurrence of from in buf, in place, and returns buf; a null to means
		// delete. The search resumes after the inserted text, so a to that contains from is not
		// rescanned: replacing a with aa in "a" gives "aa".
		if (buf == null || from == null) {
			return buf;
		}

		if (to == null) {
			to = "";
		}
		int len = from.length();
		int to_len = to.length();
		for (int pos = 0; (pos = buf.toString().indexOf(from, pos)) >= 0; pos += to_len) {
			buf.replace(pos, pos + len, to);
		}

		return buf;
	}

	String strReplace(String from, String to, String t) {
		if (t == null) {
			return t;
		}
		return new String(replace(new StringBuffer(t), from, to));
	}

	String[] explode1(String sep, String text) {
		// Splits on any of the characters in sep and drops empty tokens, unlike explode.
		StringTokenizer tk = new StringTokenizer(text, sep);
		ArrayList a = new ArrayList();

		while (tk.hasMoreTokens()) {
			a.add(tk.nextToken());
		}
		return (String[])a.toArray(EMPTY_VALUES);
	}

	/**
	 * 区切り文字で分割(空要素も残す)
	 */
	String[] explode(char sep, String t) {
		// Splits at every sep and keeps empty pieces: "a||b" gives a, an empty piece and b, and
		// "a|" ends with an empty piece. Null or empty input gives no elements.
		if (t == null || t.length() == 0) {
			return EMPTY_VALUES;
		}

		ArrayList a = new ArrayList();

		int p1 = 0;
		for (int p; (p = t.indexOf(sep, p1)) >= 0; p1 = p + 1) {
			a.add(t.substring(p1, p));
		}
		a.add(t.substring(p1));
		return (String[])a.toArray(EMPTY_VALUES);
	}

	void backPush(List result, List saved, String tag, int level) {
		// result: 結果行を入れた配列
		while (saved.size() > level) {
			result.add(saved.remove(0));
		}
		if (!saved.isEmpty() && !new StringBuffer().append("</").append(tag).append(">").toString().equals(
				saved.get(0))) {
			result.addAll(saved);
			saved.clear();
		}
		while (saved.size() < level) {
			saved.add(0, new StringBuffer().append("</").append(tag).append(">").toString());
			result.add(new StringBuffer().append("<").append(tag).append(">").toString());
		}
	}

	void listPush(List result, List saved, String tag, int level) {
		// Like backPush, but for list tags. A level continues only when saved[0] is this tag's
		// close; deeper or different entries are flushed first. Missing outer levels are padded
		// with empty placeholders, and a new list element is opened only for the innermost level.
		boolean cont = true;
		String close = new StringBuffer().append("</li></").append(tag).append(">").toString();
		while (saved.size() > level || !saved.isEmpty() && !close.equals(saved.get(0))) {
			result.add(saved.remove(0));
		}
		// margin is the number of levels being opened, which sets the indent.
		int margin = level - saved.size();
		while (saved.size() < level - 1) {
			saved.add(0, "");
		}
		if (saved.size() < level) {
			cont = false;
			saved.add(0, close);
			// Example: going from no list to level 2 opens two levels, saved becomes [</li></ul>,
			// ""], and left is 2 * 16 = 32 plus _list_left_margin, because level equals margin.
			int left = margin * _list_margin;
			if (level == margin) {
				left += _list_left_margin;
			}
			result.add(new StringBuffer().append("<").append(tag).append(" class='list").append(level).append("'")
					.append(" style='padding-left:").append(left).append("px;").append("margin-left:").append(left)
					.append("px'>").toString());
		}
		// Same tag and depth: the previous item is closed before the caller adds the next <li>.
		if (cont) {
			result.add("</li>");
		}
	}

	static String join(String del, Object[] v) {
		return new String(join(new StringBuffer(), del, v));
	}

	static StringBuffer join(StringBuffer buf, String del, Object[] v) {
		// Appends the elements with del between them and none before the first. A null del counts
		// as empty, and a null v leaves buf unchanged.
		if (buf == null || v == null) {
			return buf;
		}
		if (del == null) {
			del = "";
		}

		String t = "";
		for (int i = 0; i < v.length; i++) {
			buf.append(t).append(v[i]);
			t = del;
		}
		return buf;
	}

	File changeDataDir(File newDir) {
		// Swaps the data folder and returns the previous one, so the caller can restore it.
		File last = xdataDir;
		xdataDir = newDir;
		return last;
	}

	File getDataDir(String xname) {
		// Returns a subfolder of the data folder, creating it if absent; a failure to create it
		// throws.
		File sub = new File(getDataDir(), xname);
		if (!sub.isDirectory() && !sub.mkdirs()) {
			throw new RuntimeException("can't create subDir:" + sub);
		}
		return sub;
	}

	File getDataDir() {
		// Creates the data folder on first use and puts an empty .wiki marker file in it; a
		// failure to write the marker is only logged.
		if (!xdataDir.isDirectory()) {
			if (!xdataDir.mkdirs()) {
				throw new RuntimeException("can't create dataDir:" + xdataDir);
			}
			try {
				new FileWriter(new File(xdataDir, ".wiki")).close();
			} catch (IOException e) {
				log.warn(e);
			}
		}
		return xdataDir;
	}

	File getFileName(String xpage) {
		return new File(getDataDir(), xpage + ".txt");
	}

	boolean pageExist(String xpage) {
		return getFileName(encode(xpage)).exists();
	}

	String[] getSource(String xpage) {
		// Returns the page's lines read as EUC-JP, or no lines when the file is missing or
		// unreadable.
		return file(getFileName(encode(xpage)));
	}

	String getSourceText(String xpage) {
		return join("\n", getSource(xpage));
	}

	String[] file(File name) {
		if (!name.exists()) {
			return EMPTY_VALUES;
		}
		try {
			return file(new InputStreamReader(new FileInputStream(name), EUCEncoding));
		} catch (IOException e) {
			return EMPTY_VALUES;
		}
	}

	String[] file(Reader reader) throws IOException {
		// Reads all lines, without terminators, and closes the reader even on failure.
		ArrayList a = new ArrayList();
		BufferedReader br = new BufferedReader(reader);
		try {
			String t;
			while ((t = br.readLine()) != null) {
				a.add(t);
			}
		} finally {
			br.close();
		}
		return (String[])a.toArray(EMPTY_VALUES);
	}

	String[] getExistPages() {
		// Decodes every data-folder file name containing .txt back to a page name; other files,
		// such as the .wiki marker and .lock files, are skipped.
		ArrayList a = new ArrayList();
		String[] list = getDataDir().list();
		for (int i = 0; i < list.length; i++) {
			String xpage;
			String t = list[i];
			if (!t.equals("..") && !t.equals(".") && t.indexOf(".txt") >= 0) {
				// The .txt suffix is turned into a space and trimmed off, leaving the hex part for
				// decode.
				xpage = decode(preg.substitute("s/\\.txt$/ /", t).trim());
				a.add(xpage);
			}
		}
		return (String[])a.toArray(EMPTY_VALUES);
	}

	boolean isPage(String xpage) {
		return isPage(xpage, false);
	}

	/**
	 * ページの存在チェック(キャッシュあり)
	 */
	boolean isPage(String xpage, boolean clearcache) {
		// Names matching the InterWiki form are never local pages. Other names are checked on
		// disk, and the answer is cached.
		if (_isPage.containsKey(xpage) && !clearcache) {
			return ((Boolean)_isPage.get(xpage)).booleanValue();
		}
		boolean result = false;
		if (!preg.match("/" + interWikiName + "/", xpage)) {
			result = pageExist(xpage);
		}
		_isPage.put(xpage, result);
		return result;
	}

	boolean isFreeze(String xpage) {
		// A page that does not exist is never frozen; otherwise the cached answer is returned when
		// there is one.
		if (!isPage(xpage)) {
			return false;
		}

		if (_isFreeze != null) {
			return _isFreeze.booleanValue();
		}

		String[] lines = getSource(xpage);

		// #freeze?
		boolean result = lines.length > 0 && "#freeze".equals(lines[0]);
		// Frozen means the first stored line is exactly #freeze.
		_isFreeze = result ? Boolean.TRUE : Boolean.FALSE;
		log.debug("isFreeze: " + _isFreeze);
		return _isFreeze.booleanValue();
	}

	/**
	 * 最終更新からの経過時間
	 */
	String getPgPassage(String xpage, boolean detailFlag) {
		// Returns the age since last modification as (Nm), (Nh) or (Nd), cached per page;
		// detailFlag wraps it in <small>. Example: 5400 seconds is 90 minutes, which is not under
		// 60, so the hours branch gives (1h).
		if (!show_passage) {
			return "";
		}
		String res = (String)_pg_passage.get(xpage);
		if (!_pg_passage.containsKey(xpage)) {
			long pgdt = getFileName(encode(xpage)).lastModified();

			// Milliseconds between now and the file time, converted to whole seconds.
			pgdt = (now.getTime() - pgdt) / 1000L;
			// less than an hour
			if (pgdt / 60L < 60L) {
				res = new StringBuffer().append("(").append(pgdt / 60L).append("m)").toString();
			} else if (pgdt / 60L / 60L < 24L) {
				res = new StringBuffer().append("(").append(pgdt / 60L / 60L).append("h)").toString();
			} else {
				res = new StringBuffer().append("(").append(pgdt / 60L / 60L / 24L).append("d)").toString();
			}
			_pg_passage.put(xpage, res);
		}
		if (empty(res)) {
			return "";
		}
		return detailFlag ? new StringBuffer().append("<small>").append(res).append("</small>").toString() : res;
	}

	void putLastmodified() throws IOException {
		// Rebuilds the RecentChanges page: one line per listed page, newest first, at most maxshow
		// lines, each of the form "-<date> - <page>".
		String[] files = getExistPages();
		HashMap putval = new HashMap();
		int mk = 0;
		for (int i = 0; i < files.length; i++) {
			String page = files[i];
			if (!page.equals(whatsnew) && !preg.match("/" + non_list + "/", page)) {
				// Times are cut to whole seconds so the key matches the date shown.
				long lastMod = getFileName(encode(page)).lastModified() / 1000L * 1000L;
				// The shown date is fixed here, before a key clash can shift lastMod. mk grows by
				// one per clash across the whole run, so two pages saved in the same second get
				// keys t and t + 1 and stay distinct.
				Object[] opt = { new Date(lastMod) };
				// ファイルの更新時間
				if (putval.containsKey(new Long(lastMod))) {
					// 同じ時間がある場合はキーをずらす
					lastMod += ++mk;
				}
				putval.put(new Long(lastMod), MessageFormat.format("-{0,date,yyyy-MM-dd (E) HH:mm:ss} - ", opt) + page);
			}
		}
		int cnt = 0;
		ArrayList sortedKey = new ArrayList(putval.keySet());
		Collections.sort(sortedKey);
		PrintWriter out = getWriter(whatsnew);
		try {
			// Walks the sorted keys from the largest, so the newest comes first.
			for (int n = sortedKey.size() - 1; n >= 0;) {
				if (cnt++ < maxshow) {
					out.println(putval.get(sortedKey.get(n--)));
				} else {
					break;
				}
			}
		} finally {
			// PrintWriter swallows IO errors, so checkError is the only sign that a write failed;
			// the failure is logged, not thrown.
			if (out.checkError()) {
				log.warn("error occured while wrote " + whatsnew);
			}
			out.close();
		}
	}

	PrintWriter getWriter(String xpage) throws IOException {
		// Opens the page file for writing as EUC-JP, replacing its content; the caller must close
		// the writer.
		File target = getFileName(encode(xpage));
		log.debug("wirter for " + xpage + ":" + target);
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), EUCEncoding)));
	}

	String urlEncode(String t) {
		// URL-encodes the name as EUC-JP with URLEncoder. With useRawUrlEncode off, each % becomes
		// _, so the result has no percent signs.
		if (useRawUrlEncode) {
			return rawurlencode(t, EUCEncoding);
		}
		return strReplace("%", "_", rawurlencode(t, EUCEncoding));
	}

	String urlDecode(String t) {
		// With raw encoding the text is returned as it is; otherwise underscores are turned back
		// into % and the text is decoded.
		if (useRawUrlEncode) {
			return t;
		}
		return rawurldecode(strReplace("_", "%", t), EUCEncoding);
	}

	/**
	 * ActionでのURL Decodeの強制デコード.
	 * 
	 */
	String urlDecodeForce(String t) {
		// Always decodes. A malformed escape makes URLDecoder throw IllegalArgumentException, and
		// the input is then returned unchanged.
		try {
			if (useRawUrlEncode) { // raw のときは一回でデコードする
				return rawurldecode(t, EUCEncoding);
			}
			// raw でないときは _ を % に戻してデコード
			return rawurldecode(strReplace("_", "%", t), EUCEncoding);
		} catch (IllegalArgumentException e) {
			log.debug(e);
			return t;
		}
	}

	static String rawurlencode(String t, String xenc) {
		// Empty or blank input comes back unchanged, including null.
		if (empty(t)) {
			return t;
		}
		try {
			return URLEncoder.encode(t, xenc);
		} catch (UnsupportedEncodingException e) {
			// not reach here because used fixed encoding
			throw new RuntimeException(e.getMessage());
		}
	}

	static String rawurldecode(String t, String xenc) {
		if (empty(t)) {
			return t;
		}
		try {
			return URLDecoder.decode(t, xenc);
		} catch (UnsupportedEncodingException e) {
			// not reach here
			throw new RuntimeException(e.getMessage());
		}
	}

	void fileWrite(File folder, String xpage, String text, boolean ignoreTimestamp) throws IOException {
		// Writes a page under folder. Empty or blank text deletes the file instead.
		File target = new File(folder, encode(xpage) + ".txt");
		if (empty(text)) {
			// if Null Data is deleted
			target.delete();
			log.debug(new StringBuffer().append(xpage).append("(").append(target).append(") removed.").toString());
		} else {
			Long timestamp = null;
			try {
				// 更新時間無視!
				if (ignoreTimestamp && isPage(xpage)) {
					// With ignoreTimestamp set on an existing page, the old modification time is
					// saved here and restored after writing, and RecentChanges is not rebuilt.
					timestamp = new Long(target.lastModified());
				}
				fileWrite1(new FileOutputStream(target), text);
				log.debug(new StringBuffer().append(xpage).append("(").append(target).append(") wrote.").toString());
				if (timestamp == null) {
					// Without a saved time, RecentChanges is rebuilt from all page times.
					putLastmodified();
				} else {
					if (!target.setLastModified(timestamp.longValue())) {
						log.warn(new StringBuffer().append(target).append(" #setLastModified failed.").toString());
					}
				}
			} catch (IOException e) {
				// IO errors are logged, then rethrown.
				log.warn(e);
				throw e;
			}
		}
	}

	private void fileWrite1(OutputStream out, String text) throws IOException {
		// Closing the writer also closes out.
		Writer writer = new OutputStreamWriter(out, EUCEncoding);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	/**
	 * URL and option text of one InterWikiName entry.
	 */
	static class InterWiki {
		String url;
		String opt;

		InterWiki(String url, String opt) {
			this.url = url;
			this.opt = opt;
		}

		public String toString() {
			return new StringBuffer(128).append("url:").append(url).append(", opt:").append(opt).toString();
		}
	}

	Map openInterwikinameList() {
		// Reads the InterWikiName page. Each line holding [url name], optionally followed by one
		// word, maps name to its URL and that word; lines in any other form are skipped.
		Map p = new HashMap();
		String[] lines = getSource(interwiki);
		for (int i = 0; i < lines.length; i++) {
			if (preg.match(
					"/\\[((https?|ftp|news)(\\:\\/\\/[\\w\\+\\$\\;\\?\\.%,!#~\\*\\/\\:@&=_\\-]+))\\s([^\\]]+)\\]\\s?([^\\s]*)/",
					lines[i])) {
				// Map[wikiname]Object
				p.put(preg.group(4), new InterWiki(preg.group(1), preg.group(5)));
			}
		}
		return p;
	}

	boolean exist_plugin_action(String plugin) {
		// Blank names are rejected before the plugin lookup.
		if (empty(plugin)) {
			return false;
		}
		return pluginMap.containsKey(plugin);
	}

	boolean exist_plugin_convert(String plugin) {
		return pluginMap.containsKey(plugin);
	}

	Plugin getPluginInstance(String pluginName) throws InstantiationException, IllegalAccessException {
		// Returns the cached instance for the name. Otherwise it creates one with the no-argument
		// constructor, initializes it with the servlet context found on the request (null without
		// a request) and caches it. Unknown names give null.
		Plugin p;
		Class pluginClass;
		if ((p = ((Plugin)pluginInstanceMap.get(pluginName))) == null) {
			if ((pluginClass = (Class)pluginMap.get(pluginName)) != null) {
				p = (Plugin)pluginClass.newInstance();
				ServletContext con = null;
				if (request != null) {
					con = (ServletContext)request.getAttribute("wiki.ServletContext");
				}
				p.init(con);
				pluginInstanceMap.put(pluginName, p);
			}
		}
		return p;
	}

	Map do_plugin_action(String pluginName) {
		// Runs a plugin's action. A WikiServlet.Redirect passes through to the caller. The other
		// caught failures, and an unknown plugin, are logged and give an empty map.
		log.debug(new StringBuffer().append(pluginName).append(" action call.").toString());
		Exception failed = null;
		try {
			Plugin p;
			if ((p = getPluginInstance(pluginName)) != null) {
				return p.action(this);
			}
		} catch (InstantiationException e) {
			failed = e;
		} catch (IllegalAccessException e) {
			failed = e;
		} catch (WikiServlet.Redirect e) {
			// could redirect
			throw e;
		} catch (RuntimeException e) {
			failed = e;
		}
		log.warn("while processing #" + pluginName, failed);
		return Collections.EMPTY_MAP;
	}

	Folder.FileItem getFileItem(String key) {
		// Reads an upload item stored on the current request under key; request must be set.
		return (Folder.FileItem)request.getAttribute(key);
	}

	String do_plugin_convert(String pluginName, String args[]) {
		// Runs a plugin's convert step. For an unknown plugin or a caught failure it logs and
		// returns the call as text, for example #foo[a, b], since Arrays.asList prints brackets.
		log.debug(new StringBuffer().append(pluginName).append(" called.").append(Arrays.asList(args)).toString());
		Exception failed = null;
		try {
			Plugin p;
			if ((p = getPluginInstance(pluginName)) != null) {
				return p.convert(this, args);
			}
		} catch (InstantiationException e) {
			failed = e;
		} catch (IllegalAccessException e) {
			failed = e;
		} catch (RuntimeException e) {
			failed = e;
		}
		log.warn("while processing #" + pluginName + Arrays.asList(args), failed);
		return new StringBuffer().append("#").append(pluginName).append(Arrays.asList(args)).toString();
	}

	List listSort(Map rend1) {
		// Returns the values of rend1 in the natural order of their keys, which must be mutually
		// comparable.
		ArrayList keys = new ArrayList(rend1.keySet());
		ArrayList values = new ArrayList();
		Collections.sort(keys);
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			values.add(rend1.get(key));
		}
		return values;
	}

	// fulllist
	String getList(boolean withfilename) {
		// Builds an HTML list of pages sorted by bracket-stripped name. Pages matching non_list
		// are hidden unless withfilename is set, which also shows each page's file name.
		// RecentChanges is never listed, and of pages whose stripped names are equal only the last
		// is kept.
		Map retval1 = new HashMap();
		String[] files = getExistPages();
		for (int i = 0; i < files.length; i++) {
			String page = files[i];
			if ((!preg.match("/" + non_list + "/", page) || withfilename) && !page.equals(whatsnew)) {
				String page_url = urlEncode(page);
				String page2 = stripBracket(page);
				String pg_passage = getPgPassage(page, true);
				StringBuffer buf = new StringBuffer();
				buf.append("<li><a href=\'").append(script).append("?").append(page_url).append("\'>").append(
						htmlspecialchars(page2)).append("</a>").append(pg_passage);
				if (withfilename) {
					buf.append("<ul><li>").append(encode(page)).append(".txt</li></ul>\n");
				}
				buf.append("</li>\n");
				retval1.put(page2, buf.toString());
			}
		}
		List retval = listSort(retval1);
		if (!list_index) {
			top_link = "<ul>";
		}
		retval.add(0, "<ul>");
		return join("", retval.toArray()) + "</ul>";
	}

	static String md5(byte[] bytes) {
		// Returns the MD5 of bytes as upper-case hex.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			return hexCode(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Current EUC only Function(multibyte length supported)
	 */
	static String md5(String t[]) {
		// Lines are joined with no separator before hashing, so the digest depends only on the
		// concatenated characters. getDigest and writeText both use this method, so their values
		// can be compared. An unsupported encoding yields the fixed text unkown.
		try {
			return md5(join("", t).getBytes(EUCEncoding));
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
			return "unkown";
		}
	}

	String catrule() {
		// Returns the help text from help.html next to this class, read once and cached
		// statically; a read failure returns a placeholder without caching it.
		if (!empty(rule_body)) {
			return rule_body;
		}
		try {
			rule_body = join("", file(new InputStreamReader(getClass().getResourceAsStream("help.html"), EUCEncoding)));
		} catch (IOException e) {
			return "(no help text.)";
		}
		return rule_body;
	}

	/**
	 * Search word<br>
	 * in words, words' type include page name.<br>
	 * AND or OR or OriginalThreaty(Normal String)
	 */
	Map doSearch(String word, int type, boolean non_format, String page) {
		// Searches every page's source and name without regard to case. With several
		// whitespace-separated words, type decides: AND needs every word in the text, while OR
		// needs any word in the text or the name. A single word may match the name or the text.
		// Result keys are file times when non_format is set, otherwise stripped names. searchCount
		// gets the number of pages examined.
		int cnt = 0;
		String[] pages = getExistPages();
		String arywords[] = (String[])preg.split(word).toArray(EMPTY_VALUES);
		String iword = word.toLowerCase();
		Map retval = new HashMap();
		for (int i = 0; i < pages.length; i++) {
			String name = pages[i];
			// RecentChanges is always skipped, and so is the current page when non_format is set.
			if (name.equals(whatsnew) || name.equals(page) && non_format) {
				continue;
			}
			cnt++;
			String line = getSourceText(name).toLowerCase();
			if (arywords.length > 1) {
				boolean hit = false;
				for (int j = 0; j < arywords.length; j++) {
					String key = arywords[j].toLowerCase();
					// AND: a missing word ends the check with no hit. For the words foo bar, text
					// containing only foo fails at bar.
					if (type == SEARCH_AND) {
						if (line.indexOf(key) < 0) {
							hit = false;
							break;
						}
						hit = true;
					} else if (type == SEARCH_OR) {
						if (line.indexOf(key) >= 0 || name.toLowerCase().indexOf(key) >= 0) {
							hit = true;
						}
					}

				}
				if (!hit) {
					continue;
				}
			} else {
				// rawsearch
				if (!(name.toLowerCase().indexOf(iword) >= 0 || line.indexOf(iword) >= 0)) {
					continue;
				}
			}

			String page_url = urlEncode(name);
			String name2 = stripBracket(name);
			String link_tag = new StringBuffer().append("<a href='").append(script).append("?").append(page_url)
					.append("'>").append(htmlspecialchars(name2)).append("</a>").append(getPgPassage(name, false))
					.toString();
			if (non_format) {
				long tm = getFileName(encode(name)).lastModified();
				// Pages with the same file time get the time plus 1, plus 2 and so on, so none
				// overwrites another.
				while (retval.containsKey(new Long(tm))) {
					// 同じ時間がある場合はキーをずらす
					tm++;
				}
				retval.put(new Long(tm), link_tag);
			} else {
				retval.put(name2, "<li>" + link_tag + "</li>");
			}
		}
		searchCount = cnt;
		return retval;
	}

	/**
	 * before write auto template
	 */
	String autoTemplate(String line) {
		// Builds the initial text of a new page from a template. When line matches a rule, the
		// rule's template turns it into the template page name, that page's text is read, and $0,
		// $1 and so on in it are replaced by the match groups. Only the first rule from the map's
		// iterator is tried. Example: [[Foo/Bar]] reads [[Foo/template]], in which $2 becomes Foo
		// and $3 becomes Bar.
		if (!auto_template_func) {
			return "";
		}
		String body = "";
		Iterator iter = auto_template_rules.keySet().iterator();
		if (iter.hasNext()) {
			String rule = (String)iter.next();
			String template = (String)auto_template_rules.get(rule);
			if (preg.match("m#" + rule + "#", line)) {
				// The match is captured before substitute runs on preg, so the groups read below
				// come from this match.
				MatchResult match = preg.getMatch();
				String template_page = preg.substitute("s#" + rule + "#" + template + "#g", line);
				body = getSourceText(template_page);
				log.debug("match length:" + match.length());
				// n counts group 0, so $0 stands for the whole matched link.
				int n = match.length();
				for (int i = 0; i < n; i++) {
					body = strReplace("$" + i, match.group(i), body);
				}
				return body;
			}
		}
		return body;
	}

	String[] backup_file(File filename) throws IOException {
		// Returns the backup file's lines read as EUC-JP; a missing file throws.
		return file(new InputStreamReader(new FileInputStream(filename), EUCEncoding));
	}

	void backup_delete(File filename) throws IOException {
		// A failed delete is only logged.
		if (!filename.delete()) {
			log.warn(new StringBuffer().append(filename).append(" not removed.").toString());
		}
	}

	PrintWriter backup_getWriter(File filename) throws IOException {
		log.debug("wirter for " + filename);
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), EUCEncoding)));
	}

	/**
	 * One backup generation: its Unix time in seconds and its text lines.
	 */
	static class WikiText {
		long timestamp;

		String getTimeStamp() {
			// timestamp is in seconds, so it is scaled to milliseconds for Date.
			Object[] opt = { new Date(timestamp * 1000L) };
			return MessageFormat.format("{0,date,yyyy-MM-dd(E) HH:mm}", opt);
		}

		ArrayList lines = new ArrayList();

		public String toString() {
			return new StringBuffer().append(timestamp).append(":").append(lines.size()).toString();
		}
	}

	/**
	 * 差分の作成
	 * 
	 * @return join("\n" ,差分 )
	 */
	String do_diff(String[] lines1, String[] lines2, boolean isAttr) {
		// Line diff of the two arrays, from a DiffTool created on first use. With isAttr, lines
		// are escaped and the + and - lines are wrapped in added and removed spans.
		if (diffTool == null) {
			diffTool = new DiffTool();
		}
		String[] diffdata = diffTool.diffText(lines1, lines2);
		if (isAttr) {
			diffAttr(diffdata);
		}
		return join("\n", diffdata);
	}

	/**
	 * Diffを利用してText更新処理<br>
	 * 
	 * @return join("\n" ,変更のない行の先頭空白を除いた差分 )
	 */
	String update_diff(String[] lines1, String[] lines2) {
		// Diff in which unchanged lines, which carry a two-space prefix, lose that prefix.
		if (diffTool == null) {
			diffTool = new DiffTool();
		}
		String[] diffdata = diffTool.diffText(lines1, lines2);
		for (int i = 0; i < diffdata.length; i++) {
			String t = diffdata[i];
			if (t.startsWith("  ")) {
				diffdata[i] = t.substring(2);
			}
		}
		return join("\n", diffdata);
	}

	File getDiffFile(String xpage) {
		return new File(getDataDir("diff"), encode(xpage) + ".txt");
	}

	void diffAttr(String[] diffdata) {
		for (int i = 0; i < diffdata.length; i++) {
			// Escaping happens first, so the span tags added below are not escaped; the leading -
			// or + is replaced by a space inside the span.
			String t = htmlspecialchars(diffdata[i]);
			t = preg.substitute("s#^(\\-)(.*)#<span class=\"diff_removed\"> $2</span>#", t);
			diffdata[i] = preg.substitute("s#^(\\+)(.*)#<span class=\"diff_added\"> $2</span>#", t);
		}
	}

	/**
	 * get backupdata
	 * 
	 * @return [AA,BB,CC]
	 */
	String[] get_backup(String filename, int age) throws IOException {
		// age counts from 1 in file order, and make_backup appends the newest generation last, so
		// age 1 is the oldest stored generation. Out-of-range ages, including 0, give no lines.
		List a = read_backup(filename);
		if (--age >= 0 && age < a.size()) {
			return (String[])((WikiText)a.get(age)).lines.toArray(EMPTY_VALUES);
		}
		return EMPTY_VALUES;
	}

	List get_backup_info(String filename, boolean text) throws IOException {
		// Parses a backup file into WikiText entries, one per splitter line; lines before the
		// first splitter line are ignored. With text false, a is cleared after each header, so no
		// lines are collected and only timestamps come back.
		File bkname = new File(getDataDir("backup"), filename);
		String[] lines = backup_file(bkname);
		// backup_file throws for a missing file, so reaching this check with no lines means the
		// file is empty.
		if (lines == null || lines.length == 0) {
			return Collections.EMPTY_LIST;
		}

		ArrayList res = new ArrayList();
		WikiText a = null;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (preg.match(new StringBuffer().append("/^").append(splitter).append("\\s+(\\d+)$/").toString(), line)) {
				a = new WikiText();
				a.timestamp = Long.parseLong(preg.group(1));
				res.add(a);
				if (!text) {
					a = null;
				}
			} else if (a != null) {
				a.lines.add(line);
			}
		}
		return res;
	}

	List read_backup(String filename) throws IOException {
		return get_backup_info(filename, true);
	}

	void make_backup(String xpage, String postdata, long oldtime) throws IOException {
		// Stores postdata as a new generation stamped oldtime in the backup file named xpage.
		// Empty text is skipped, and so is any call within cycle hours of the file's last write.
		if (empty(postdata)) {
			log.debug("empty body.");
			return;
		}
		File bkname = new File(getDataDir("backup"), xpage);
		log.debug(bkname);
		List outL = Collections.EMPTY_LIST;
		if (bkname.exists()) {
			// Both times are in whole seconds. With cycle 1, a backup file written 3600 seconds or
			// less before now blocks a new generation.
			if (now.getTime() / 1000L - bkname.lastModified() / 1000L <= 3600 * cycle) {
				log.debug("更新間隔が短いのでバックアップの対象にしない。");
				return;
			}
			// At most one oldest generation is dropped per call, and only when more than maxage
			// are stored.
			outL = read_backup(xpage);
			if (outL.size() > maxage) {
				outL.remove(0);
				// 先頭(最古の世代)の消去
			}
		}
		// The whole file is rewritten: the kept generations first, then the new one.
		PrintWriter out = backup_getWriter(bkname);
		try {
			for (Iterator iter = outL.iterator(); iter.hasNext();) {
				WikiText a = (WikiText)iter.next();
				out.print(splitter);
				out.print(" ");
				out.println(a.timestamp);
				int n = a.lines.size();
				for (int i = 0; i < n; i++) {
					out.println(a.lines.get(i));
				}
			}
			out.print(splitter);
			out.print(" ");
			out.println(oldtime);
			out.print(postdata);
			// A newline is added when postdata lacks one, so the next splitter line starts on its
			// own line. postdata is non-empty here, so lastChar has a character to read.
			if (lastChar(postdata) != '\n') {
				out.println();
			}
		} finally {
			if (out.checkError()) {
				log.warn(new StringBuffer().append(bkname).append(" out failed.").toString());
			}
			out.close();
		}
	}

	private char lastChar(String t) {
		return t.charAt(t.length() - 1);
	}

	/**
	 * Display name and prebuilt list item for one backed-up page.
	 */
	private static class BkWiki {
		String name;
		String link;

		BkWiki(String name, String link) {
			this.name = name;
			this.link = link;
		}
	}

	/**
	 * 1ページのみ
	 */
	String get_backup_list(String page) throws IOException {
		// Backup list for one page, with view, diff, now-diff and source links for each
		// generation; a blank page name lists every page instead. Ages start at 1 in stored order,
		// matching get_backup.
		if (empty(page)) {
			return get_backup_list();
		}
		StringBuffer buf = new StringBuffer(500);
		buf.append("<ul><li><a href=\"").append(script).append("?cmd=backup\">").append(__("msg_backuplist")).append(
				"</a>\n");
		String page_url = urlEncode(page);
		// Only headers are read; the list needs just the timestamps.
		List info = get_backup_info(encode(page) + ".txt", false);
		if (!info.isEmpty()) {
			buf.append("<ul>");
		}
		for (int j = 0, m = info.size(); j < m; j++) {
			WikiText wt = (WikiText)info.get(j);
			int age = j + 1;
			buf.append("<li><a href=\"").append(script).append("?cmd=backup&amp;page=").append(page_url).append(
					"&amp;age=").append(age).append("\">").append(age).append(' ').append(wt.getTimeStamp()).append(
					"</a> [<a href=\"").append(script).append("?cmd=backup_diff&amp;page=").append(page_url).append(
					"&amp;age=").append(age).append("\">").append(__("msg_diff")).append("</a> | <a href=\"").append(
					script).append("?cmd=backup_nowdiff&amp;page=").append(page_url).append("&amp;age=").append(age)
					.append("\">").append(__("msg_nowdiff")).append("</a> | <a href=\"").append(script).append(
							"?cmd=backup_source&amp;page=").append(page_url).append("&amp;age=").append(age).append(
							"\">").append(__("msg_source")).append("</a> ]</li>\n");
		}
		if (!info.isEmpty()) {
			buf.append("</ul>");
		}
		buf.append("</ul>\n");
		return new String(buf);
	}

	String get_backup_list() throws IOException {
		// Lists every backup file sorted by decoded page name, linking the names of pages that
		// still exist, with a view link for each generation.
		HashMap p = new HashMap();
		File bk = getDataDir("backup");
		log.debug(new StringBuffer().append(bk).append(":backup folder").toString());
		String[] list = bk.list();
		for (int i = 0; i < list.length; i++) {
			String xpage;
			String t = list[i];
			if (!t.equals("..") && !t.equals(".") && t.indexOf(".txt") >= 0) {
				String link;
				xpage = decode(preg.substitute("s/\\.txt$/ /", t).trim());
				String name = stripBracket(xpage);
				String s_name = htmlspecialchars(name);
				if (isPage(xpage)) {
					// ext(現在ページあり)
					link = new StringBuffer().append("\n<li><a href=\"").append(script).append("?").append(
							urlEncode(xpage)).append("\">").append(s_name).append("</a>").toString();
				} else {
					link = new StringBuffer().append("\n<li>").append(s_name).toString();
				}
				p.put(xpage, new BkWiki(name, link));
			}
		}
		StringBuffer buf = new StringBuffer(500);
		ArrayList keys = new ArrayList(p.keySet());
		Collections.sort(keys);
		String[] keya = (String[])keys.toArray(EMPTY_VALUES);
		for (int i = 0; i < keya.length; i++) {
			String xpage = keya[i];
			String page_url = urlEncode(xpage);
			// Each backup file is read again here, headers only.
			List info = get_backup_info(new StringBuffer().append(encode(xpage)).append(".txt").toString(), false);
			BkWiki bb = (BkWiki)p.get(xpage);
			buf.append(bb.link);
			if (!info.isEmpty()) {
				buf.append("<ul>");
			}
			for (int j = 0, m = info.size(); j < m; j++) {
				WikiText wt = (WikiText)info.get(j);
				int age = j + 1;
				buf.append("<li><a href=\"").append(script).append("?cmd=backup&amp;page=").append(page_url).append(
						"&amp;age=").append(age).append("\">").append(age).append(' ').append(wt.getTimeStamp())
						.append("</a></li>\n");
			}
			if (!info.isEmpty()) {
				buf.append("</ul>");
			}
		}
		return new String(buf);
	}

	boolean backupExist(String xpage) {
		// A blank name never has a backup; otherwise the check is whether the backup file exists.
		if (empty(xpage)) {
			return false;
		}
		return new File(getDataDir("backup"), encode(xpage) + ".txt").exists();
	}

	String getDigest(String xpage) throws IOException {
		// Digest of the page as stored, in the same form that writeText compares.
		return md5(getSource(xpage));
	}

	File getLockFile(String page) throws IOException {
		// Takes a per-page lock by creating page.lock atomically with createNewFile. retryCt is
		// checked before it is decremented from 30, giving 31 attempts, each failure followed by a
		// 500 ms sleep, about 15.5 s in all before IOException is thrown. An interrupt also
		// becomes an IOException.
		File lock = new File(getDataDir(), encode(page) + ".lock");
		int retryCt = 30;
		boolean locked = false;
		while (retryCt-- >= 0 && !(locked = lock.createNewFile())) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new IOException(e.getMessage());
			}
		}
		if (!locked) {
			throw new IOException("can't lock:" + page);
		}
		return lock;
	}

	/**
	 * @return true if the digest did not match and nothing was written
	 */
	boolean writeText(String page, String postdata, String digest, boolean ignoreTimestamp) throws IOException {
		// Saves postdata under the page lock. A non-empty digest must equal the md5 of the stored
		// lines; otherwise nothing is written, savedDigest holds the stored digest and true is
		// returned. The lock file is removed in every outcome.
		File lock = getLockFile(page);
		try {
			String[] oldpagesrc = getSource(page);
			// BACKUP contain update. so diff gen at this block.
			if (!empty(digest) && !(savedDigest = md5(oldpagesrc)).equals(digest)) {
				return true;
			}
			writeText1(page, postdata, oldpagesrc, ignoreTimestamp);
		} finally {
			lock.delete(); // always delete $lockfile
		}
		return false;
	}

	private void writeText1(String page, String postdata, String[] oldpostdata, boolean ignoreTimestamp)
			throws IOException {
		// Date rules are applied before diffing and saving, so the stored text holds fixed dates.
		postdata = userRulesStr(postdata);
		String diffdata = "";
		// Empty postdata leaves diffdata empty, and fileWrite then removes the diff file.
		if (!empty(postdata)) /* 内容変更 */
		{
			diffdata = do_diff(oldpostdata, explode('\n', postdata), false);
		}
		// Writing a non-empty diff also rebuilds RecentChanges, because ignoreTimestamp is false
		// here.
		fileWrite(getDataDir("diff"), page, diffdata, false);
		// テキストを保存(前からバックアップを取るために時間の比較処理が含まれる!)
		long oldposttime = isPage(page) ? getFileName(encode(page)).lastModified() : now.getTime();
		// The old text is backed up with the old file's time in seconds, read before the page is
		// overwritten; a new page has nothing to back up.
		if (isPage(page)) {
			make_backup(encode(page) + ".txt", join("\n", oldpostdata), oldposttime / 1000L);
		}
		fileWrite(getDataDir(), page, postdata, ignoreTimestamp);
		// Refreshes the cached existence answer, since the write may have created or deleted the
		// file.
		isPage(page, true);
	}
}
