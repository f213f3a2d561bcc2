/*
 * Serves a wiki over HTTP. GET requests first try an attached file, then a static resource, and
 * otherwise dispatch on the cmd or plugin parameter to build a title, a search link and an HTML
 * body. POST requests handle plugin actions, previews, saves, freeze and unfreeze, with multipart
 * bodies parsed by a pluggable upload adapter. Each request gets its own WikiEngine from
 * createWikiEngine, which may point it at a sub folder named by the path info, and the engine is
 * stored on the request so helpers can reach it through we.request. Both handlers finish by
 * setting the same request attributes and forwarding to the skin JSP chosen in init. Localized
 * texts come from a resource bundle through __, which falls back to the key itself.
 */
package com.solrirel.wiki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

public class WikiServlet extends HttpServlet {
  /**
   * Treats null, empty and whitespace-only strings alike, so a parameter sent as "  " counts as
   * absent in every check that goes through here.
   */
  boolean empty(final String t) {
    if (t == null || t.trim().length() == 0) return true;
    return false;
  }

  public WikiServlet() {}
  
  /**
   * Base name of the bundle that __ loads messages from.
   */
  String rbName = "com.solrirel.wiki.message";
  static Logger log = Logger.getLogger(WikiServlet.class);
	/**
	 * Passed to toArray so the result is typed String[] rather than Object[].
	 */
	static final String[] EMPTY_VALUES = new String[0];
  /**
   * Java alias for ISO-8859-1; encoding a string with it yields one byte per character, which WReq
   * and the page hex dump rely on.
   */
  static final String ISO8859_1 = "8859_1";

	/**
	 * Looks the key up in the bundle on every call. A missing key is logged and the key itself is
	 * returned, so a page shows for example "btn_load" instead of failing.
	 */
	String __(final String key) {
    try {
      return ResourceBundle.getBundle(rbName).getString(key);
    } catch(MissingResourceException e) {
      log.warn(key+": not found.");
    }
    return key;
  }
  
  /**
   * Unchecked so it can leave a plugin action that declares no exceptions; do_plugin_action
   * catches it and redirects to location when that is non-blank.
   */
  static class Redirect extends RuntimeException {
    String location;
    Redirect(final String t) {
      location = t;
    }
  }
  /**
   * Context-relative path of the JSP that renders every wiki response; set once in init and used
   * by doForward.
   */
  String skin;
  /**
   * Prefixes that getResource tries, in order, after the context root; init replaces the whole
   * array when the resourcePath parameter is given.
   */
  String[] resourcePath = { "/wikidoc" };
  String inputEncoding = WikiEngine.EUCEncoding;
  /**
   * When true, getLastModified never returns a page timestamp, so conditional GETs for pages fall
   * back to the default behaviour.
   */
  boolean noLastModifyCheck;
  /**
   * Reads servlet init parameters once; every request then uses the fields set here without
   * further locking.
   */
  public void init() throws ServletException {
    // "forward:wiki" wins over "skin"; if both are blank the skin is /wikidoc/wiki.jsp.
    if(empty(skin = getInitParameter("forward:wiki")))
      skin = empty(skin = getInitParameter("skin"))? "/wikidoc/wiki.jsp" : skin;
    String t;
    if(!empty(t = getInitParameter("inputEncoding"))) {
      inputEncoding = t;
    }
    // Splits on runs of whitespace, so "/wikidoc  /extra" becomes {"/wikidoc", "/extra"} and
    // replaces the default list rather than adding to it.
    if(!empty(t = getInitParameter("resourcePath"))) {
      final ArrayList al = new ArrayList();
      preg.split(al, "/\\s+/", t);
      log.info("resourcePath:"+al);
      resourcePath = (String[]) al.toArray(EMPTY_VALUES);
    }
    // Keeps only the MD5 of the trimmed password; the freeze and unfreeze handlers hash the
    // submitted pass and compare it with this value.
    if(!empty(t = getInitParameter("adminPassword"))) {
      adminpass = WikiEngine.md5(t.trim().getBytes());
    }
    // Any non-blank value turns the option on; its text is not otherwise read.
    needEncodingChange = !empty(t = getInitParameter("opt.needEncodingChange"));
    // The context-wide footer.debugMessage.presents parameter also turns the check off.
    noLastModifyCheck = !empty(getInitParameter("opt.noLastModifyCheck"))
        || !empty(getServletContext().getInitParameter("footer.debugMessage.presents"));
    // The admin password is logged as a fixed mask, never as its value or hash.
    log("init:"+Arrays.asList(new Object[]{"adminpass", "****", "inputEncoding", inputEncoding, "needEncodingChange", new Boolean(needEncodingChange)
      , "noLastModifyCheck", new Boolean(noLastModifyCheck), "resourcePath", Arrays.asList(resourcePath), "skin", skin}));
  }

  /**
   * Hands the request, with the attributes set by doGet or doPost, to the skin JSP.
   */
  void doForward(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    final RequestDispatcher disp = getServletContext().getRequestDispatcher(skin);
    // A missing skin gives the client a 404 and writes a line to the context log.
    if(disp == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      getServletContext().log(skin+"(wiki skin) not found.");
      return;
    }
    // Forwarding a committed response would throw IllegalStateException; this happens after doPost
    // has already sent a redirect, so that case is only logged.
    if(res.isCommitted()) {
      log.warn("request was comitted. check send buffer size.");
    } else {
      disp.forward(req, res);
    }
    log.debug("---------------------------------------");
  }

  /**
   * One Perl5Util shared by all requests; its group() calls return data from the last match run on
   * this instance.
   */
  Perl5Util preg = new Perl5Util();
  
  /**
   * Builds "/^<t>/i", a case-insensitive prefix test on cmd. For cmd=backup_diff both
   * argCheck("backup", req) and argCheck("backup_diff", req) are true, which is why the backup
   * branch handles its variants itself. A blank cmd always gives false.
   */
  boolean argCheck(final String t, final HttpServletRequest req) {
    final String cmd = req.getParameter("cmd");
    boolean res = false;
    if(!empty(cmd)) {
      res = preg.match("/^"+t+"/i", cmd);
    }
    return res;
  }

  static String htmlspecialchars(final String t) {
    return WikiEngine.htmlspecialchars(t);
  }

  /**
   * Argument order is (search, replacement, template); used to fill the $1, $2 and $3 placeholders
   * of message texts through WikiEngine.replace.
   */
  String strReplace(String a, String b, String t) {
    return new String(WikiEngine.replace(new StringBuffer(t), a, b));
  }
  /**
   * Fills $1 of a message with the HTML-escaped target; replace("A<B", "Edit $1") gives "Edit
   * A&lt;B".
   */
  String replace(String target, String temp) {
    return strReplace("$1", htmlspecialchars(target), temp);
  }
    
  /**
   * load_template_func adds the template page selector to edit forms, function_freeze enables the
   * freeze button and the freeze and unfreeze POST branches, and withHelp picks inline help over a
   * help link.
   */
  boolean load_template_func = true;
  boolean function_freeze = true;
  boolean withHelp = true;

  /**
   * When set by init, doGet wraps the request in WReq so parameter values are re-decoded with
   * inputEncoding.
   */
  boolean needEncodingChange;

  /** Returns the page digest, cached as a request attribute. */
  static String getDigest(final String page, final WikiEngine we) {
    // Caches the digest under "wiki.didget."+page so it is computed at most once per page per
    // request.
    String digest = (String) we.request.getAttribute("wiki.didget."+page);
    try {
      if(digest == null) {
        we.request.setAttribute("wiki.didget."+page, digest = we.getDigest(page));
      }
    } catch(IOException e) {
      log.warn(e);
      // IOException is rethrown unchecked with only its message, so callers need no throws clause.
      throw new RuntimeException(e.getMessage());
    }
    return digest;
  }
  /**
   * Builds the edit form. The hidden digest is sent back on save so writeText can tell whether the
   * page changed since this form was built.
   */
  String editForm(String postdata, String page, final boolean addFlag, final WikiEngine we) throws IOException {
    String help;
    final String digest = getDigest(page, we);
    // withHelp puts the engine's rule list under the form; otherwise only a link to cmd=edit with
    // help=true is shown.
    if(withHelp) {
      help = we.hr +
          we.catrule();
		} else {
			help = "<br />\n<ul><li><a href='"+we.script+"?cmd=edit&amp;help=true&amp;page="
					+we.urlEncode(page)+"'>" + __("msg_help") + "</a></ul></li>\n";
		}
    String template = "";
    if(load_template_func) {
      // Every existing page is offered sorted by name, with the raw name as value and the
      // bracket-stripped name as label; choosing one and pressing the template button makes doPost
      // load that page's text.
      final String[] pages = we.getExistPages();
      Arrays.sort(pages);
      final StringBuffer buf = new StringBuffer("<select name=template_page>\n");
      for(int i = 0; i < pages.length; i++) {
        buf.append("<option value=\"").append(htmlspecialchars(pages[i])).append("\">")
          .append(htmlspecialchars(we.stripBracket(pages[i]))).append("</option>\n");
      }
      template = buf.append("</select>\n<input type=submit name=template value='").append(__("btn_load")).append("' />").toString();
    }
    String addtag = "";
    // In add mode the hidden add field and the add_top checkbox make doPost put the new text
    // after, or with add_top before, the current source.
    if(addFlag) {
      addtag = "<input type=hidden name=add value=true />\n" +
          "<input type=checkbox name=add_top value=true /><span style=small>" + __("btn_addtop") + "</span>\n";
    }
    
    String str_freeze = "";
    if(function_freeze) {
      str_freeze = "<input type=submit name=freeze value='" + __("btn_freeze") + "' accesskey='f' />";
    }
    
    // Two forms follow: the main one posts preview or write, and a separate one posts cmd=freeze
    // for this page.
    return "<form action='" + we.script + "?' method='post'>\n" +
				"<table cellspacing='3' cellpadding='0' border='0'>" +
				"<tr><td align=right>"+template+"</td></tr>" +
				"<tr><td align=right>\n" +
				"<input type=hidden name=page value='" + htmlspecialchars(page) + "' />\n" +
				"<input type=hidden name=digest value='" + htmlspecialchars(digest) + "' />\n" +
				"<textarea name=msg rows=" + we.rows + " cols=" + we.cols + " wrap=virtual>" +
				htmlspecialchars(postdata) + "</textarea></td></tr>\n" +
				"<tr><td><input type=submit name=preview value='" + __("btn_preview") + "' accesskey=p />\n" +
				"<input type=submit name=write value='" + __("btn_update") +
				"' accesskey=s />\n" + addtag +
				"<input type=checkbox name=notimestamp value=true /><span style=small>" +
				__("btn_notchangetimestamp") + "</span>\n" +
				"</td></tr></table></form>\n" +

				"<form action=\"" + we.script+ "?cmd=freeze\" method=post>\n"+
				"<div><input type=hidden name=page value='" + htmlspecialchars(page) + "' />"+str_freeze+"</div></form>\n"
				+ help;
  }

  /** Looks up a static resource in the context root, then in each resourcePath entry. */
  URL getResource(final String resource) throws IOException {
    // Rejects null, paths ending in a slash, backslash or dot, any "..", WEB-INF and META-INF
    // paths and JSP or JSF pages before any lookup.
    if (resource == null) throw new FileNotFoundException("Requested resource was null (passed in null)");
    if(resource.endsWith("/") || resource.endsWith("\\") || resource.endsWith(".")) throw new MalformedURLException("Path may not end with a slash or dot");
    if(resource.indexOf("..") != -1) throw new MalformedURLException("Path may not contain double dots");
    // Upper-casing makes the checks case-insensitive, so "/web-inf/x" and "/Page.Jsp" are rejected
    // too.
    final String t = resource.toUpperCase();
    if(t.startsWith("/WEB-INF") || t.startsWith("/META-INF")) throw new MalformedURLException("Path may not begin with /WEB-INF or /META-INF");
    if(t.endsWith(".JSP") || t.endsWith(".JSF")) throw new MalformedURLException("Path may not end with .jsp or .jsf");

    // The context root is tried first, then each prefix in order, and the first hit wins. With the
    // default list, "/wiki.css" tries "/wiki.css" and then "/wikidoc/wiki.css"; null comes back
    // when neither exists.
    URL url = getServletContext().getResource(resource);
    int ct = 0;
    while(url == null && ct < resourcePath.length) {
      url = getServletContext().getResource(resourcePath[ct++]+resource);
    }
    return url;
  }
  /**
   * Matches the extension case-insensitively; anything not listed, including files without an
   * extension, is sent as application/octet-stream.
   */
  String guessType(final String path) {
    final String name = path.toLowerCase();
    if(name.endsWith(".jpeg") || name.endsWith(".jpg")) return "image/jpeg";
    if(name.endsWith(".gif")) return "image/gif";
    if(name.endsWith(".png")) return "image/png";
    if(name.endsWith(".txt")) return "text/plain";
    return "application/octet-stream";
  }
  /**
   * Runs the plugin's action. A Redirect becomes sendRedirect when its location is non-blank, and
   * the returned map then holds a "redirect" key, which makes both handlers return without
   * forwarding.
   */
  Map do_plugin_action(final String plugin, final WikiEngine we, final HttpServletResponse res) throws IOException {
    try {
      return we.do_plugin_action(plugin);
    } catch(Redirect e) {
      if(!empty(e.location)) {
        res.sendRedirect(e.location);
        log.info("#sendRedirect "+e.location);
      }
      return WikiEngine.asMap(new String[]{ "redirect", "done." });
    }
  }

  /**
   * Relative dataFolder values are resolved against the home directory of the process.
   */
  File userHome = new File(System.getProperty("user.home"));
  /**
   * Compares canonical paths, so symbolic links and ".." are resolved first. The separator is
   * appended before the prefix test so that base /data/wiki does not accept /data/wiki2. An
   * IOException counts as outside.
   */
  private static boolean isWithin(final File base, final File f) {
    try {
      final String b = base.getCanonicalPath();
      final String s = f.getCanonicalPath();
      return s.equals(b) || s.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    } catch(IOException e) {
      log.warn(e);
      return false;
    }
  }
  /**
   * Builds a fresh engine per call; the data folder changes only when the dataFolder init
   * parameter is set.
   */
  WikiEngine createWikiEngine(final String hint) {
    final WikiEngine we = new WikiEngine();
    final String dataFolder = getInitParameter("dataFolder");
    if(!empty(dataFolder)) {
      // A value starting with "/" is absolute, anything else lies under the home directory.
      File df = dataFolder.startsWith("/") ? new File(dataFolder) : new File(userHome, dataFolder);
      if(!empty(hint)) {
        int f;
        String wkHint = hint;
        // Drops the leading slash so new File(df, wkHint) stays inside df instead of being read as
        // a root path.
        if(wkHint.charAt(0) == '/') wkHint = wkHint.substring(1);
        // strip a trailing "attach/<file>" part so only the sub wiki folder remains
        if((f = wkHint.indexOf("attach/")) >= 0 && f + 6 == wkHint.lastIndexOf('/')) {
          wkHint = wkHint.substring(0, f);
        }
        final File sub = new File(df, wkHint);
        log.debug("sub test:"+sub);
        // The sub folder is used only when it is an existing directory inside df; otherwise df
        // stays as configured.
        if(sub.isDirectory() && isWithin(df, sub)) df = sub;
      }
      log.debug("changeDataFolder:"+df);
      // The engine's data dir is changed only when the chosen folder holds a regular file named
      // ".wiki".
      if(new File(df, ".wiki").isFile()) {
        we.changeDataDir(df);
      }
    }
    return we;
  }
  
  /**
   * Static resources report their connection's timestamp. Page views report the whatsnew page's
   * file time, so the container can answer If-Modified-Since with 304.
   */
  protected long getLastModified(final HttpServletRequest req) {
    final String path = req.getPathInfo();
    try {
      URL res;
      if(!empty(path) && (res = getResource(path)) != null) {
        final URLConnection con = res.openConnection();
        if(con != null) {
          return con.getLastModified();
        }
      }
    } catch(IOException ignored) {
      log.warn(ignored);
    }
    // Only plain page views, with neither plugin nor cmd, are checked; there the decoded query
    // string is the page name.
    if(empty(req.getParameter("plugin")) && empty(req.getParameter("cmd"))) {
      final WikiEngine we = createWikiEngine(path);
      String page;
      // Names that match none of the WikiName, BracketName or InterWikiName patterns are wrapped
      // in [[ ]], the same guess the read branch of doGet makes.
      if(!empty(page = we.urlDecode(req.getQueryString())) && !preg.match("/^(("+we.wikiName+")|("+we.bracketName+")|("+we.interWikiName+"))$/", page)) {
        page = "[["+page+"]]";
        log.debug("guess BracketName");
      }
      
      if(!empty(page) && we.isPage(page)) {
        // The page's own file time goes to the "lastModified" attribute for the skin, but the
        // value returned is the time of the whatsnew page's file.
        long lm = we.getFileName(we.encode(page)).lastModified();
        req.setAttribute("lastModified", new Date(lm));
        lm = we.getFileName(we.encode(we.whatsnew)).lastModified();
        log.debug("lastModified check:"+page);
        // File.lastModified gives 0 for a missing file; that case, and the disabled check, fall
        // through to super, which returns -1.
        if(!noLastModifyCheck && lm != 0) {
          return lm;
        }
      }
    }
    return super.getLastModified(req);
  }
  boolean is_editable(String page) {
    return true;
  }
  /**
   * Swaps pairs from both ends in place and returns the same array; for {a, b, c} only a and c
   * swap. Null passes through.
   */
  Object[] rev(Object[] a) {
    Object t;
    if(a != null) {
      for(int i = 0, n = a.length / 2; i < n; i++) {
        t = a[i];
        a[i] = a[a.length-1-i];
        a[a.length-1-i] = t;
      }
      return a;
    }
    return a;
  }

  /**
   * Pairs even-indexed keys with the following values; a trailing odd element is dropped, so
   * {"k1", "v1", "k2"} gives {k1=v1}. Null gives an empty map.
   */
  static Map asMap(final Object[] a) {
    final Map p = new HashMap();
    if(a != null) for(int i = 0; i + 1 < a.length; i += 2) {
      p.put(a[i], a[i+1]);
    } else return p;
    return p;
  }
  /**
   * Returns a link to cmd=search for the page. The search word is the full name with brackets,
   * URL-encoded in inputEncoding or EUC when that is blank; the label is the stripped, escaped
   * name. A blank page comes back unchanged.
   */
  String makeSearch(String page, final WikiEngine we) {
    if(empty(page)) return page;
    log.debug("makeSearch for "+page);
    String name = we.stripBracket(page);
    String enc = empty(inputEncoding) ? WikiEngine.EUCEncoding : inputEncoding;
    String word = WikiEngine.rawurlencode(page, enc);
    return "<a href='"+we.script+"?cmd=search&amp;word="+word+"'>"+htmlspecialchars(name)+"</a> ";
  }
  
  /** Re-decodes parameter values, read as ISO-8859-1, with the given encoding. */
  private static class WReq extends HttpServletRequestWrapper {
    String inputEncoding;
    WReq(final HttpServletRequest req, final String enc) {
      super(req);
      inputEncoding = enc;
    }
    /**
     * The container decoded the bytes as ISO-8859-1, so getBytes(ISO8859_1) gives back the
     * original bytes one per character, and new String decodes them again with inputEncoding. An
     * unsupported encoding leaves the value as the container decoded it.
     */
    public String getParameter(String t) {
      t = super.getParameter(t);
      try {
        return t != null ? new String(t.getBytes(ISO8859_1), inputEncoding) : t;
      } catch (UnsupportedEncodingException ignore) {
        log.warn(ignore);
        return t;
      }
    }
	}
  /**
   * Checks run in a fixed order: attached file, then static resource, then wiki commands. The
   * first two write the response themselves and return.
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		final String path;
		// Stored before any branch so the skin can read the raw path info.
		req.setAttribute("wiki.pathInfo", path = req.getPathInfo());
		int p;
    // attached file: ".../attach/<file>"
    if(!empty(path) && (p = path.indexOf("attach/")) >= 0 && p + 6 == path.lastIndexOf('/')) {
      final WikiEngine we = createWikiEngine(path);
      final File target = new File(we.getDataDir(), path.substring(p));
      log.debug(target);
      if(!target.exists()) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      } else {
        // The type comes from the file name after "attach/", which is seven characters long.
        res.setContentType(guessType(path.substring(p+7)));
        Folder.passThru(res.getOutputStream(), new FileInputStream(target));
        return;
      }
    }
    // Paths that getResource rejects throw MalformedURLException, which is logged at debug level;
    // the request then continues as a wiki request, so "/x.jsp" gets a wiki page.
    try {
      final URL resource;
      if(!empty(path) && (resource = getResource(path)) != null) {
        log.debug(path+":"+resource);
        final URLConnection connection = resource.openConnection();
        connection.connect();
        String type = connection.getContentType();
        log.debug("LastModified:"+connection.getLastModified());
        // Falls back to guessing from the extension when the connection reports no content type.
        if(type == null) type = guessType(path);
        res.setContentType(type);
        Folder.passThru(res.getOutputStream(), resource.openStream());
        return;
      }
    } catch(MalformedURLException ignored) {
      log.debug(ignored);
    }

    // Start time passed to the skin as procTime.
    final long pstart = System.currentTimeMillis();
    // Wrapping must happen before the first parameter read so every later getParameter call sees
    // re-decoded values.
    if(needEncodingChange && !empty(inputEncoding)) {
      req = new WReq(req, inputEncoding);
    }
    final WikiEngine we = createWikiEngine(path);
    // Plugins and helpers reach the request through the engine, and the skin reaches the engine
    // through the WIKI_ENGINE attribute.
    we.request = req;
    req.setAttribute("wiki.ServletContext", getServletContext());
    req.setAttribute(WIKI_ENGINE, we);
    
    // Must run before the first getParameter call; once parameters are parsed the servlet API
    // ignores a new character encoding.
    if(empty(req.getCharacterEncoding())) req.setCharacterEncoding(inputEncoding);
    log.debug("inputEncoding:"+req.getCharacterEncoding());
    final String plugin = req.getParameter("plugin");
    String page = we.page = we.urlDecode(req.getParameter("page"));
    if(empty(page) == false && log.isDebugEnabled()) 
         log.debug("page Hex:" + WikiEngine.hexCode(page.getBytes(ISO8859_1)));
    // The whole decoded query string; "?FrontPage" makes it "FrontPage", which the read branch
    // then uses as the page name.
    final String arg = we.urlDecodeForce(req.getQueryString());
    log.debug("arg was:"+arg);
    // Each branch fills these; they all end up as request attributes for the skin.
    String title = "", body = "", str, title_search = "", pageSource = "";

    Map pResult;
    // Taken only when the plugin has an action and the action returns a non-empty map; an empty
    // map lets the request fall through to the cmd checks.
    if(we.exist_plugin_action(plugin) && !(pResult = do_plugin_action(plugin, we, res)).isEmpty()) {
      if(pResult.containsKey("redirect")) {
          return;
      }
      // A non-blank refer replaces page; otherwise refer takes the page name, and the title is
      // built from it.
      String refer = we.urlDecode(req.getParameter("refer"));
      if(!empty(refer)) page = refer;
      else if(empty(refer) && !empty(page)) refer = page;
      title = we.stripBracket(refer);
      title_search = makeSearch(page, we);
      // The plugin may name a different page, which then drives the attributes set at the end.
      if(pResult.containsKey("page")) page = we.page = (String) pResult.get("page");
      String msg;
      // The plugin message's $1 is filled once with the title and once with the search link.
      if(!empty(msg = (String) pResult.get("msg"))) {
        title = strReplace("$1", title, msg);
        title_search = strReplace("$1", title_search, msg);
      }
      // Without a "body" entry the refer page is rendered as the body.
      if(pResult.containsKey("body")) body = (String) pResult.get("body");
      else  body = we.convertHtml(we.getSourceText(refer));
    }
    else if(argCheck("list", req)) {
      title_search = title = __("title_list");
      body = we.getList(false );
    }
    else if(argCheck("filelist", req)) {
      title_search = title = __("title_filelist");
      body = we.getList(true );
    }
    else if((argCheck("add", req) || argCheck("edit", req) || argCheck("preview", req)) &&
            (empty(page) || !is_editable(page) || we.isFreeze(page))) {
      title = body = replace(we.stripBracket(page), __("title_cannotedit"));
      title_search = strReplace("$1", makeSearch(page, we), __("title_cannotedit"));
      // A frozen page also gets a button that posts cmd=unfreeze.
      if(we.isFreeze(page)) {
        body += "<form action=\"" + we.script + "?cmd=unfreeze\" method=post>"
            + "<input type=hidden name=page value=\"" + htmlspecialchars(page) + "\" />"
            + "<input type=submit value=\"" + __("msg_unfreeze") + "\">"
            + "</form>";
      }
    }
    else if(argCheck("search", req)) {
      // A blank word shows only a prompt and the search form.
      str = req.getParameter("word");
      log.debug("search:"+str);
      String and_check = "", or_check = "";
      if(empty(str)) {
        title_search = title = __("title_search");
        body = "<br />\n" + __("msg_searching");
      } else {
        title_search = title = replace(str, __("title_result"));
        final String type = req.getParameter("type");
        // "or" in any case, surrounded by spaces or not, selects OR; any other value, or none,
        // selects AND.
        final int itype = !empty(type) && type.trim().equalsIgnoreCase("or") ? WikiEngine.SEARCH_OR : WikiEngine.SEARCH_AND;
        final StringBuffer buf = new StringBuffer(200);
        final Map retval = we.doSearch(str, itype, true , page);
        if(retval.isEmpty()) {
          buf.append(strReplace("$1", htmlspecialchars(str), we.__("msg_notfoundresult")));
        } else {
          // The results are ordered by their map keys through a TreeMap and then reversed, so they
          // are listed in descending key order.
          WikiEngine.join(buf.append("<ul><li>"), "\n<li>", rev(new TreeMap(retval).values().toArray())).append("\n</ul>\n");
          final String key = itype == WikiEngine.SEARCH_AND ? "msg_andresult" : "msg_orresult";
          // Placeholders are filled inside out: $3 with we.searchCount, $2 with the number of hits
          // and $1 with the escaped word.
          buf.append(strReplace("$1", htmlspecialchars(str), strReplace("$2", String.valueOf(retval.size()), strReplace("$3", String.valueOf(we.searchCount), we.__(key)))));
        }
        body = new String(buf);
        // Pre-checks the radio button of the type just used.
        switch(itype) {
          case WikiEngine.SEARCH_AND: and_check = "checked=\"checked\""; break;
          case WikiEngine.SEARCH_OR: or_check = "checked=\"checked\""; break;
        }
      }
      body += (
      		 "<form action=\"" + we.script + "?\" method=\"get\">\n" +
      		 "<div>\n" +
      		 "<input type=\"hidden\" name=\"cmd\" value=\"search\" />\n" +
      		 "<input type=\"text\" name=\"word\" size=\"20\" value=\"" + htmlspecialchars(str) + "\" />\n" +
      		 "<input type=\"radio\" name=\"type\" value=\"AND\" "+ and_check +" />"+__("btn_and")+"\n" +
      		 "<input type=\"radio\" name=\"type\" value=\"OR\" "+ or_check +" />"+__("btn_or")+"\n" +
      		 "&nbsp;<input type=\"submit\" value=\"" + __("btn_search") + "\" />\n" +
      		 "</div>\n" +
      		 "</form>\n");
    }
    else if(argCheck("diff", req)) {
      // A missing page yields a not-found body, while an existing one gets a legend and a link
      // back to the page.
      final String pagename = htmlspecialchars(we.stripBracket(page));
      String link;
      if(!we.isPage(page)) {
        title = htmlspecialchars(pagename);
        title_search = makeSearch(page, we);
        body = __("msg_notfound");
      } else {
        link = strReplace("$1", "<a href=\"" + we.script + "?" + we.urlEncode(page) + "\">" + pagename + "</a>", __("msg_goto"));
        body = "<ul>\n<li>" + __("msg_addline") + "</li>\n" +
      		   "<li>" + __("msg_delline") + "</li>\n" +
      		   "<li>" + link + "</li>\n</ul>\n"
      	       + we.hr + "\n";
      }
      // With no diff file for an existing page the whole current source is shown in a blue pre
      // block.
      if(!we.getDiffFile(page).exists() && we.isPage(page)) {
        title = replace(we.stripBracket(page), __("title_diff"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_diff"));
        body += "<pre style=\"color:blue;\">\n" +
      		  htmlspecialchars(we.getSourceText(page)) +
      		  "\n</pre>\n";
      } else if(we.getDiffFile(page).exists()) {
        title = replace(we.stripBracket(page), __("title_diff"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_diff"));
        // Otherwise the diff file's lines pass through we.diffAttr and are joined into a pre
        // block.
        final String[] diffdata = we.file(we.getDiffFile(page));
        we.diffAttr(diffdata);
        body += "<pre>" + WikiEngine.join("\n", diffdata) + "</pre>\n";
      }
    }
    else if(argCheck("backup", req)) {
      // A missing or non-numeric age stays 0, since Integer.parseInt(null) also throws
      // NumberFormatException, and 0 leads to the backup lists below.
      int age = 0;
      try {
        age = Integer.parseInt(req.getParameter("age"));
      } catch(NumberFormatException ignored) {
        log.debug(ignored);
      }
      // A positive age shows one backup of the page; otherwise a page with backups gets its own
      // list and any other page gets the list of all backups.
      if(age > 0 && we.backupExist(page)) {
        final String pagename = htmlspecialchars(we.stripBracket(page));
        final StringBuffer buf = new StringBuffer(200).append("<ul>\n<li><a href=\"" + we.script + "?cmd=backup\">" + __("msg_backuplist") + "</a></li>\n");
        String link;
        // Each of the diff, now-diff and source links is offered unless that view is the current
        // one; inside one of those views a link back to the plain backup view is added.
        if(!argCheck("backup_diff", req) && we.isPage(page)) {
          link = strReplace("$1", "<a href=\"" + we.script + "?cmd=backup_diff&amp;page=" + we.urlEncode(page) + "&amp;age=" + age + "\">" + __("msg_diff") + "</a>", __("msg_view"));
          buf.append("<li>" + link + "</li>\n");
        }
        if(!argCheck("backup_nowdiff", req) && we.isPage(page)) {
          link = strReplace("$1", "<a href=\"" + we.script + "?cmd=backup_nowdiff&amp;page=" + we.urlEncode(page) + "&amp;age=" + age + "\">" + __("msg_nowdiff") + "</a>", __("msg_view"));
          buf.append("<li>" + link + "</li>\n");
        }
        if(!argCheck("backup_source", req)) {
          link = strReplace("$1", "<a href=\"" + we.script + "?cmd=backup_source&amp;page=" + we.urlEncode(page) + "&amp;age=" + age + "\">" + __("msg_source") + "</a>", __("msg_view"));
          buf.append("<li>" + link + "</li>\n");
        }
        if(argCheck("backup_diff", req) || argCheck("backup_source", req) || argCheck("backup_nowdiff", req)) {
          link = strReplace("$1", "<a href=\"" + we.script + "?cmd=backup&amp;page=" + we.urlEncode(page) + "&amp;age=" + age + "\">" + __("msg_backup") + "</a>", __("msg_view"));
          buf.append("<li>" + link + "</li>\n");
        }
        if(we.isPage(page)) link = strReplace("$1", "<a href=\"" + we.script + "?"+we.urlEncode(page)+"\">" + htmlspecialchars(pagename) + "</a>", __("msg_goto"));
        else link = strReplace("$1", htmlspecialchars(pagename), __("msg_deleleted"));
        buf.append("<li>" + link + "</li>\n");
        int i, n;
        // Backups are numbered from 1, so list entry i is age i+1; the current age is shown
        // emphasized rather than as a link.
        List c = we.get_backup_info(we.encode(page)+".txt", false);
        if(!c.isEmpty()) buf.append("<ul>\n");
        WikiEngine.WikiText a;
        String cmd = req.getParameter("cmd");
        for(i = 0, n = c.size(); i < n; i++) {
          a = (WikiEngine.WikiText) c.get(i);
          if(i+1 == age) {
            buf.append("<li><em>").append(i+1).append(" ").append(a.getTimeStamp()).append("</em></li>\n");
          } else {
            // Links keep the current cmd, so switching age stays in the same kind of view.
            buf.append("<li><a href=\"" + we.script + "?cmd="+htmlspecialchars(cmd)+"&amp;page=" + we.urlEncode(page) + "&amp;age=" + (i+1) + "\">" + (i+1) + " " + a.getTimeStamp() + "</a></li>\n");
          }
        }
        if(!c.isEmpty()) buf.append("</ul>\n");
        buf.append("</li>\n");
        String backupdata = "";
        final String[] backupdataL, diffdataL;
        // backup_diff compares get_backup index age-1 with index age, so age 3 compares indexes 2
        // and 3; backup_nowdiff compares index age with the current source.
        if(argCheck("backup_diff", req)) {
          title = replace(htmlspecialchars(pagename), __("title_backupdiff")) + "(No." + age + ")";
          title_search = strReplace("$1", makeSearch(page, we), __("title_backupdiff")) + "(No." + age + ")";
          backupdataL = we.get_backup(we.encode(page) + ".txt", age - 1);
          diffdataL = we.get_backup(we.encode(page) + ".txt", age);
          backupdata = we.do_diff(backupdataL, diffdataL, true);
        } else if(argCheck("backup_nowdiff", req)) {
          title = replace(htmlspecialchars(pagename), __("title_backupnowdiff")) + "(No." + age + ")";
          title_search = strReplace("$1", makeSearch(page, we), __("title_backupnowdiff")) + "(No." + age + ")";
          backupdataL = we.get_backup(we.encode(page) + ".txt", age);
          diffdataL = we.getSource(page);
          backupdata = we.do_diff(backupdataL, diffdataL, true);
        } else if(argCheck("backup_source", req)) {
          title = replace(htmlspecialchars(pagename), __("title_backupsource")) + "(No." + age + ")";
          title_search = strReplace("$1", makeSearch(page, we), __("title_backupsource")) + "(No." + age + ")";
          backupdata = WikiEngine.join("\n", we.get_backup(we.encode(page) + ".txt", age));
          backupdata = htmlspecialchars(backupdata);
          buf.append("</ul>\n<pre>\n").append(backupdata).append("</pre>\n");
        } else {
          title = replace(htmlspecialchars(pagename), __("title_backup")) + "(No." + age + ")";
          title_search = strReplace("$1", makeSearch(page, we), __("title_backup")) + "(No." + age + ")";
          backupdata = WikiEngine.join("\n", we.get_backup(we.encode(page)  + ".txt", age));
          backupdata = we.convertHtml(backupdata);
          buf.append("</ul>\n").append(we.hr).append('\n').append(backupdata);
        }
        // Both diff views append the add and delete legend followed by the diff output.
        if(argCheck("backup_diff", req) || argCheck("backup_nowdiff", req)) {
          buf.append("</ul><br /><ul>\n<li>").append(__("msg_addline")).append("</li>\n" +
	      		   	"<li>").append(__("msg_delline")).append("</li>\n</ul>\n")
	      		   	.append(we.hr).append("\n<pre>\n")
	      		   	.append(backupdata).append("</pre>\n");
        }
        body = new String(buf);
      } else if(we.backupExist(page)) {
        title = replace(we.stripBracket(page), __("title_pagebackuplist"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_pagebackuplist"));
        body = we.get_backup_list(page);
      } else {
        title_search = title = __("title_backuplist");
        body = we.get_backup_list("");
      }
    }

    else if(argCheck("add", req)) {
      title = replace(we.stripBracket(page), __("title_add"));
      title_search = strReplace("$1", makeSearch(page, we), __("title_add"));
      final StringBuffer buf = 
        new StringBuffer("<ul>\n").append("<li>").append(__("msg_add"))
        .append("</li>\n").append("</ul>\n").append(editForm("", page, true, we));
      body = new String(buf);
    }
    else if(argCheck("edit", req)) {
      // pageSource keeps the stored text for the skin; a blank page is prefilled from
      // autoTemplate.
      String postdata = pageSource = we.getSourceText(page);
      if(empty(postdata)) postdata = we.autoTemplate(page);
      title = replace(we.stripBracket(page), __("title_edit"));
      title_search = strReplace("$1", makeSearch(page, we), __("title_edit"));
      body = editForm(postdata, page, false, we);
    }
    else if(argCheck("read", req) && !empty(page) || (!argCheck("read", req) && !empty(arg) && empty(page))) {
      // The query string becomes the page only when there is no cmd at all.
      if(!empty(arg) && empty(page) && empty(req.getParameter("cmd"))) {
        page = arg;
      }
      log.info("page:"+page);
      // Anything that is not already a WikiName, BracketName or InterWikiName is read as a bracket
      // name, so "my page" becomes "[[my page]]".
      if(!preg.match("/^((" + we.wikiName + ")|(" + we.bracketName + ")|(" + we.interWikiName + "))$/", page)) {
        page = "[["+page+"]]";
        log.debug("guess BracketName");
      }
      // An existing page is rendered; pageSource keeps its raw text for the skin.
      if(we.isPage(page)) {
        we.page = page;
        title = htmlspecialchars(we.stripBracket(page));
        title_search = makeSearch(page, we);
       	body = we.convertHtml(pageSource = we.getSourceText(page));
      }
      else if(preg.match("/(" + we.interWikiName + ")/", page)) {
        final Map interwikis = we.openInterwikinameList();
        final String key = preg.group(2);
        String name = preg.group(3);
        final WikiEngine.InterWiki iw = (WikiEngine.InterWiki) interwikis.get(key);
        if(iw != null) {
          log.debug("interwiki-hint:"+iw.opt+":"+key+":"+we.encode(name)+":"+name);
          // The entry's opt chooses the encoding of the name. Blank or "std" uses urlEncode, "yw"
          // uses SJIS inside brackets unless the name is a WikiName, "moni" uses EUC with "%"
          // turned into "_", and "asis" or "raw" leave it unchanged.
          if(empty(iw.opt) || "std".equals(iw.opt)) {
            str = we.urlEncode(name);
          } else if("yw".equals(iw.opt)) {
            log.debug("old yukiwiki encoding");
            if(!preg.match("/"+we.wikiName+"/", name)) {
              name = "[["+WikiEngine.rawurlencode(name, "SJIS")+"]]";
            }
            str = name;
          } else if("moni".equals(iw.opt)) {
            log.debug("moni encoding");
            str = WikiEngine.rawurlencode(name, WikiEngine.EUCEncoding);
            str = strReplace("%", "_", str);
          } else if("asis".equals(iw.opt) || "raw".equals(iw.opt)) {
            str = name;
          } else {
            // Any other opt is looked up in encodingMap, so "utf8" means "utf-8"; an unknown opt
            // is used as the charset name itself.
            String ec = (String) encodingMap.get(iw.opt);
            if(ec == null) ec = iw.opt;
            str = WikiEngine.rawurlencode(name, ec);
          }
          // A URL without "$1" gets the encoded name appended; otherwise the name replaces "$1".
          if(iw.url.indexOf("$1") < 0) str = iw.url + str;
          else str = strReplace("$1", str, iw.url);
          log.debug("interwiki:"+str);
          res.sendRedirect(str);
          return;
        }
        // An unknown interwiki key gives an error page that links to the InterWikiName page.
        title_search = title = __("title_invalidiwn");
        body = strReplace("$1", htmlspecialchars(we.stripBracket(page)), 
			        strReplace("$2", "<a href=\"" + we.script + "?InterWikiName\">InterWikiName</a>", __("msg_invalidiwn")));
        log.debug("interwiki-hint:"+key+":"+we.encode(name)+":"+name);
      }
      else if(preg.match("/^((" + we.bracketName + ")|("+we.wikiName+"))$/", page)) {
     		title = replace(we.stripBracket(page), __("title_edit"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_edit"));
     		final String template = we.autoTemplate(page);
   	    body = editForm(template, page, false, we);
      } else {
        title = replace(we.stripBracket(page), __("title_invalidwn"));
        title_search = body = strReplace("$1", makeSearch(page, we), strReplace("$2", "WikiName", __("msg_invalidiwn")));
   	  }
    } else {
      // Every request no earlier branch takes, including an unknown cmd, shows the default page.
      page = we.page = we.defaultpage;
      title = htmlspecialchars(we.stripBracket(page));
      title_search = makeSearch(page, we);
     	body = we.convertHtml(pageSource = we.getSourceText(page));
    }
		// The skin reads these attributes; page may have been changed by the branch taken above.
		req.setAttribute("pageEncoding", we.encode(page));
    req.setAttribute("pageSource", pageSource);
    req.setAttribute("pageSearch", title_search);
    req.setAttribute("pageName", we.urlEncode(page));
    req.setAttribute("title", title);
    req.setAttribute("body", body);
    req.setAttribute("footnote", we.getFootNoteText());
    req.setAttribute("procTime", new Long(pstart));
    req.setAttribute("attachList", getAttachList(page, we));
    
    doForward(req, res);
  }
  /**
   * Caches the attach plugin's file map in the request under Attach.ATTR_ATTACH_FILES and joins
   * its values into one string. A blank page, or a plugin that cannot be created, gives "".
   */
  String getAttachList(final String page, final WikiEngine we) {
		Object t = null;
		if(!empty(page) && (t = we.request.getAttribute(Attach.ATTR_ATTACH_FILES)) == null) {
			try {
			  we.request.setAttribute(Attach.ATTR_ATTACH_FILES, t = ((Attach)we.getPluginInstance("attach")).findFile(page, we));
			} catch(InstantiationException e) {
				log.warn(e);
			} catch(IllegalAccessException e) {
				log.warn(e);
			}
		}
		final Map p = (Map) t;
		return p != null ? WikiEngine.join("", p.values().toArray()) : "";
	}
  /**
   * Background color of the table that holds the rendered preview.
   */
  String preview_color = "#F5F8FF";
  /**
   * Request attribute under which each request's engine is stored.
   */
  final static String WIKI_ENGINE = "wiki.engine";
  /**
   * Submit buttons are detected by name, so a button counts as pressed when its parameter is
   * present and non-blank.
   */
  boolean available(final String t, final HttpServletRequest req) {
    return !empty(req.getParameter(t));
  }
  /**
   * Mirrors doGet's dispatch for forms: plugin action, preview or template, write, freeze and
   * unfreeze. Any other POST forwards with an empty title and body.
   */
  protected void doPost(HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    final long pstart = System.currentTimeMillis();
    // Multipart bodies are parsed by the adapter class named in opt.uploadAdapter, decoded with
    // inputEncoding, and the request is replaced by the adapter's wrapper so later getParameter
    // calls see the form fields.
    if(req.getContentType().toLowerCase().startsWith("multipart/form-data")) {
      String t;
      if(empty(t = getInitParameter("opt.uploadAdapter")))
        t = "com.solrirel.wiki.Folder$ApacheUpload";
      final Folder.UploadSupport uh = Folder.createUploadSupport(t);
      uh.init(getServletConfig());
      final int n = uh.parse(req, inputEncoding);
      log.debug(n+" file item received.");
      req = uh.getWrapper();
    } else {
      // Set before the first getParameter call, for the same reason as in doGet.
      if(empty(req.getCharacterEncoding())) req.setCharacterEncoding(inputEncoding);
    }
    // Built after any wrapping so the engine holds the request that answers parameter reads.
    final WikiEngine we = createWikiEngine(req.getPathInfo());
    we.request = req;
    req.setAttribute("wiki.pathInfo", req.getPathInfo());
    req.setAttribute("wiki.ServletContext", getServletContext());
    req.setAttribute(WIKI_ENGINE, we);
    log.debug("post from "+ req.getRemoteAddr());
    
    String str = null;
    final String plugin = req.getParameter("plugin");
    String page = we.page =we.urlDecode(req.getParameter("page"));
    
    
    String title = "";
    String pageSource = "";
    String body = "";
    String title_search = "";
    Map pResult;
    // Same handling as doGet's plugin branch, except that a blank plugin name skips it outright.
    if(!empty(plugin) && (we.exist_plugin_action(plugin)) && !(pResult = do_plugin_action(plugin, we, res)).isEmpty()) {
      if(pResult.containsKey("redirect")) {
          return;
      }
      String refer = we.urlDecode(req.getParameter("refer"));
      if(!empty(refer)) page = refer;
      else if(empty(refer) && !empty(page)) refer = page;
      title = we.stripBracket(refer);
      title_search = makeSearch(page, we);
      if(pResult.containsKey("page")) page = we.page = (String) pResult.get("page");
      String msg;
      if(!empty(msg = (String) pResult.get("msg"))) {
        title = strReplace("$1", title, msg);
        title_search = strReplace("$1", title_search, msg);
      }
      if(pResult.containsKey("body")) body = (String) pResult.get("body");
      else  body = we.convertHtml(we.getSourceText(refer));
    }
    else if(argCheck("preview", req) || available("preview", req) || available("template", req)) {
      String msg = req.getParameter("msg");
      String template_page;
      // The template button replaces the typed text with an existing page's source.
      if(available("template", req) && !empty(template_page = req.getParameter("template_page"))
          && we.pageExist(template_page)) {
        msg = we.getSourceText(template_page);
      }
      
      // Strips a "#freeze" line from the text, the marker that the freeze branch writes, so it
      // cannot be set through an edit.
      msg = preg.substitute("s/^#freeze\n//g", msg);
      // postdata_input is what goes back into the textarea; postdata is the combined text that
      // gets rendered.
      final String postdata_input = msg;
      String postdata;
      // In add mode add_top puts the new text before the current source, otherwise after it, with
      // a blank line between them.
      if(!available("add", req)) postdata = msg;
      else if(available("add_top", req)) postdata = msg + "\n\n" + we.getSourceText(page);
      else postdata = we.getSourceText(page) + "\n\n" + msg;
      title = replace(we.stripBracket(page), __("title_preview"));
      title_search = strReplace("$1", makeSearch(page, we), __("title_preview"));
      final StringBuffer xbody = new StringBuffer();
      xbody.append(__("msg_preview")).append("<br />\n");
      // An empty result warns that saving will delete the page, and no preview table is drawn.
      if(empty(postdata)) {
      	xbody.append("<strong>").append(__("msg_preview_delete")).append("</strong><br />\n");
      } else xbody.append("<br />\n");
      if(!empty(postdata)) xbody.append("<table width=\"100%\" style=\"background-color:").append(preview_color).append("\">\n")
      	    .append("<tr><td>\n").append(we.convertHtml(postdata)).append("\n</td></tr>\n</table>\n");
      
      String checked_top, addtag, add_top;
      checked_top = addtag = add_top = "";
      // The add field and the add_top checkbox are carried over, with add_top kept checked when it
      // was checked.
      if(available("add", req)) {
        checked_top = "";
        if(available("add_top", req)) checked_top = " checked=\"checked\"";
        addtag = "<input type=\"hidden\" name=\"add\" value=\"true\" />";
        add_top = "<input type=\"checkbox\" name=\"add_top\" value=\"true\""+checked_top+"/><span class=\"small\">"+__("btn_addtop")+"</span>";
      }
      final String checked_time = available("notimestamp", req) ? "checked=\"checked\"" : "";
      
      String add = req.getParameter("add");
      if(empty(add)) add = "";
      // The digest from the first form is passed on unchanged, so a later write is still checked
      // against the version the edit began from.
      final String digest = empty((str = req.getParameter("digest"))) ? "" : str;
      xbody.append("<form action=\""+ we.script +"?\" method=\"post\">\n" +
                "<div>\n" +
      	        "<input type=\"hidden\" name=\"help\" value=\"" +
      	        htmlspecialchars(add) + "\" />\n" +
                "<input type=\"hidden\" name=\"page\" value=\"" +
                htmlspecialchars(page) + "\" />\n" +
                "<input type=\"hidden\" name=\"digest\" value=\"" + htmlspecialchars(digest) + "\" />\n" +
                addtag + '\n' +
                "<textarea name=\"msg\" rows=\"" + we.rows + "\" cols=\"" +
                we.cols + "\" wrap=\"virtual\">\n" +
                htmlspecialchars(postdata_input) + "</textarea><br />\n" +
                "<input type=\"submit\" name=\"preview\" value=\"" +
                __("btn_repreview") + "\" accesskey=\"p\" />\n" +
                "<input type=\"submit\" name=\"write\" value=\"" +
                __("btn_update") + "\" accesskey=\"s\" />\n" +
                add_top + '\n' +
                "<input type=\"checkbox\" name=\"notimestamp\" value=\"true\" "+checked_time+" /><span class=\"small\">" + __("btn_notchangetimestamp") + "</span>\n" +
                "</div>\n</form>\n");
      body = new String(xbody);
    }
    else if(available("write", req)) {
      String msg = req.getParameter("msg");
      if(empty(msg)) msg = "";
      msg = we.normalize(msg);
      msg = preg.substitute("s/^#freeze\n//g", msg);
      final String postdata_input = msg;
      String postdata;
      final boolean add = available("add", req);
      if(!add) postdata = msg;
      else if(available("add_top", req)) postdata = msg + "\n\n" + we.getSourceText(page);
      else postdata = we.getSourceText(page) + "\n\n" + msg;
      String digest = req.getParameter("digest");
      // writeText returns true when the page was changed by someone else meanwhile
      if(we.writeText(page, postdata, digest, !empty(req.getParameter("notimestamp")))) {
        // On a collision update_diff merges the current source with the typed lines, and the form
        // carries we.savedDigest so the next save is checked against the current version.
        final String diffdata = we.update_diff(we.getSource(page), we.explode('\n', postdata_input));
        title = replace(we.stripBracket(page), __("title_collided"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_collided"));
        body = ("<form action='" + we.script + "?' method='post'>\n" +
	                "<div>" +
	                "<input type=hidden name=page value='" +
                  htmlspecialchars(page) + "' />\n" +
                  "<input type=hidden name=digest value='" +
                  htmlspecialchars(we.savedDigest) + "' />\n" +
	                "<textarea name=msg rows=" + we.rows +
                  " cols=" + we.cols + " wrap=virtual>" +
                  htmlspecialchars(diffdata) + "</textarea></br>\n" +
	                "<input type=submit name=preview value='" +
                  __("btn_preview") + "' accesskey=p />\n" +
                  "<input type=submit name=write value='" +
                  __("btn_update") + "' accesskey=s />\n" +
                  "<input type=checkbox name=notimestamp value=true /><span style=small>" +
                  __("btn_notchangetimestamp") + "</span>\n" +
			            "</div></form>\n");
      } else if(empty(postdata)) {
        // An empty text gives the deleted message as both title and body.
        title = body = replace(we.stripBracket(page), __("title_deleted"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_deleted"));
      } else {
        title = replace(we.stripBracket(page), __("title_updated"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_updated"));
        // After a save the browser is redirected to the page. sendRedirect commits the response,
        // so the doForward at the end only logs a warning.
        body = we.convertHtml(postdata);
        if(res.isCommitted()) {
          log.warn(page + " rewrite but it's already committed.");
        } else {
          String wikiname = we.urlEncode(page);
          res.sendRedirect(redirectName(we.script, wikiname, req.getPathInfo()));
        }
      }
    }
    else if(function_freeze && (argCheck("freeze", req) && !empty(page))) {
      String pass = req.getParameter("pass");
      if(empty(pass)) pass = "";
      log.debug("+=============== process freeze. ");
      if(we.isFreeze(page)) {
        title = replace(we.stripBracket(page), __("title_isfreezed"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_isfreezed"));
        body = title;
      } else if(WikiEngine.md5(pass.getBytes()).equals(adminpass) || req.isUserInRole("admin")) {
        // The lock file is deleted in finally, even when reading or writing fails.
        File lock = we.getLockFile(page);
        try {
          String srcText = we.getSourceText(page);
          // The "#freeze" line is put first; the unfreeze branch removes the first line.
          srcText="#freeze\n" + srcText;
          we.fileWrite(we.getDataDir(), page, srcText, false);
          log.debug("freezed. "+srcText.length());
          title = replace(we.stripBracket(page), __("title_isfreezed"));
          title_search = strReplace("$1", makeSearch(page, we), __("title_isfreezed"));
          body = we.convertHtml(srcText);
        } finally {
          lock.delete();
        }
      } else {
        log.debug("freeze password required.");
        title = replace(we.stripBracket(page), __("title_isfreeze"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_isfreeze"));
        body = "<br />\n";
        if(!empty(pass)) body += ("<strong>"+__("msg_invalidpass")+"</strong><br/>\n");
        else body += (__("msg_freezing") + "<br/>\n");
        body += ("<form action=\"" + we.script + "?cmd=freeze\" method=post>\n"
	         + "<div>\n"
	         + "<input type=\"hidden\" name=\"page\" value=\""
			 + htmlspecialchars(page) + "\" />\n" +
			 "<input type=\"password\" name=\"pass\" size=\"12\" />\n" +
			 "<input type=\"submit\" name=\"ok\" value=\""
			 + htmlspecialchars(__("btn_freeze")) + "\" />\n" +
			 "</div>\n</form>\n");
      }
      
    }
    else if(function_freeze && (argCheck("unfreeze", req) && !empty(page))) {
      String pass = req.getParameter("pass");
      
      if(empty(pass)) pass="";
      log.debug("process unfreeze. ");

      if(!we.isFreeze(page)) {
        title = replace(we.stripBracket(page), __("title_isunfreezed"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_isunfreezed"));
        body = title;
      } else if(WikiEngine.md5(pass.getBytes()).equals(adminpass) || req.isUserInRole("admin")) {
        File lock = we.getLockFile(page);
        try {
          String srcText = we.getSourceText(page);
          // drop the leading "#freeze" line
          srcText = srcText.substring(srcText.indexOf('\n')+1);
          we.fileWrite(we.getDataDir(), page, srcText, false);
          log.debug("unfreezed. "+srcText.length());
          title = replace(we.stripBracket(page), __("title_unfreezed"));
          title_search = strReplace("$1", makeSearch(page, we), __("title_unfreezed"));
          body = we.convertHtml(srcText);
        } finally {
          lock.delete();
        }
      } else {
        log.debug("unfreeze password required.");
        title = replace(we.stripBracket(page), __("title_unfreeze"));
        title_search = strReplace("$1", makeSearch(page, we), __("title_unfreeze"));
        body = "<br />\n";
        if(!empty(pass)) body += "<strong>"+__("msg_invalidpass")+"</strong><br/>\n";
        else body += __("msg_unfreezing") + "<br/>\n";
        body += ("<form action=\"" + we.script + "?cmd=unfreeze\" method=\"post\">\n"
	        + "<div>\n"
	        + "<input type=\"hidden\" name=\"page\" value=\""
	        + htmlspecialchars(page) + "\" />\n" +
	      "<input type=\"password\" name=\"pass\" size=\"12\" />\n" +
	      "<input type=\"submit\" name=\"ok\" value=\""
	      + __("btn_unfreeze") + "\" />\n" +
	      "</div>\n</form>\n");
      }
    }
    // Same attributes as in doGet, so a single skin renders both GET and POST results.
    req.setAttribute("pageEncoding", we.encode(page));
    req.setAttribute("pageSource", pageSource);
    req.setAttribute("pageSearch", title_search);
    req.setAttribute("pageName", we.urlEncode(page));
    req.setAttribute("title", title);
    req.setAttribute("body", body);
    req.setAttribute("footnote", we.getFootNoteText());
    req.setAttribute("procTime", new Long(pstart));
    req.setAttribute("attachList", getAttachList(page, we));
    
    doForward(req, res);
  }

  /**
   * MD5 of a built-in password; init replaces it when adminPassword is configured.
   */
  String adminpass  = WikiEngine.md5("pass".getBytes());
  /**
   * Short opt names of interwiki entries mapped to Java charset names.
   */
  static final Map encodingMap = asMap(new String[]{
      "sjis", "Shift_JIS", 
      "euc", "EUC-JP", "utf8", "utf-8"
  });
  /**
   * Uses script, or pathInfo when script is blank, drops a leading slash and adds the query. For
   * "/wiki/index" and "FrontPage" it gives "wiki/index?FrontPage", a relative URL that the
   * container resolves against the request.
   */
  String redirectName(final String script, final String wikiname, final String pathInfo) {
    String a = empty(script) ? pathInfo : script;
    if(a.startsWith("/")) a = a.substring(1);
    return a+"?"+wikiname;
  }
}
