/*
 * Manages files attached to pages, all stored flat in the "attach" data directory as
 * encodedPage_encodedFile, with an optional .log file beside each whose first line holds a count.
 * convert lists the current page's files with open and delete links plus an upload form, and
 * stores the listing in a request attribute that later calls in the same request merge into.
 * action dispatches on request parameters: an upload is handled first and its result kept, then a
 * list, delete confirmation, delete, open or upload-form request decides the reply.
 */
package com.solrirel.wiki;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 添付ファイルプラグイン。
 * とりあえずローカルファイルからのアップロードのみ
 */
class Attach extends PluginSupport {
	static Logger log = Logger.getLogger(Attach.class);

	/**
	 * Limit in bytes, checked against the upload size; formText shows it divided by 1000, here
	 * 1000KB.
	 */
	int MAX_FILESIZE = 1000000; // 1MB
	String icon="<img src=\"file.gif\" width=\"20\" height=\"20\" alt=\"file\" style=\"border-width:0px\">";
	
	/**
	 * Appended to every listing key so files with the same timestamp do not overwrite each other;
	 * it is static and only grows.
	 */
	static long count = 0;
	static final String ATTR_ATTACH_FILES = "wiki.attachFiles";

	/**
	 * attachディレクトリのpageに応じたファイルを検索する。
	 */
	Map findFile(String page, WikiEngine we) {
		// Keys are the formatted modification time plus the counter, so the TreeMap orders entries
		// by time as text, oldest first.
		Map p = new TreeMap();	// 順番が変わる可能性があるかもしれない。
		String encoded_pgname = we.encode(we.page);
		Date xnow = new Date();
		MessageFormat lastmodMsg = new MessageFormat("{0,date,yyyy/MM/dd HH:mm:ss}");
		MessageFormat sizeMsg = new MessageFormat(" {1,number,###,###,###.#}KB");
		// Both formats read this one array: index 0 is the date reused through setTime, index 1
		// the size in KB.
		Object[] opt = new Object[] {xnow, null};
			
		File attach = we.getDataDir("attach");
		String[] files = attach.list();
		for (int i=0; i<files.length; i++) {
			String file = files[i];
			if (file.startsWith(".")) continue;
			// A match needs the page prefix and a remainder without dots, which also excludes the
			// .log files; group 1 is the encoded file name.
			if (!we.preg.match(new StringBuffer("/^").append(encoded_pgname).append("_([^.]+)$/").toString(), file)) continue;
			
			File target = new File(attach, file);
			xnow.setTime(target.lastModified());
			// Size uses 1000 bytes per KB, so 1536 bytes shows as " 1.5KB".
			opt[1] = new Double(target.length() / 1000.0);
			String lastmod = lastmodMsg.format(opt);
			String dfsize = sizeMsg.format(opt);
			String filename = we.decode(we.preg.group(1));
			String filename_url = we.urlEncode(filename);
			String refername_url = we.urlEncode(we.page);
			String counter="";

			// The first line of the sidecar .log file is substituted into the attach_plugin_files
			// message as the count.
			String[] list = we.file(new File(attach, new StringBuffer(file).append(".log").toString()));
			if (list.length > 0) {
				counter = new StringBuffer(" <span class=\"small\">").
						append(strReplace("$1", list[0].trim(), we.__("attach_plugin_files"))).
						append("</span>").toString();	// 添付数
			}
			
			String item = 
				new StringBuffer().append("<a href=\"").append(we.script).append("?plugin=attach&amp;openfile=").append(filename_url)
				.append("&amp;refer=").append(refername_url).append("\" title=\"").append(lastmod).append(dfsize).append("\">").append(icon).append(htmlspecialchars(filename)).append("</a>").append(counter).append("\n")
				.append("<span class=\"small\">").append("[<a href=\"").append(we.script).append("?plugin=attach&amp;mode=confirm&amp;delfile=")
				.append(filename_url).append("&amp;refer=").append(refername_url).append("\" title=\"")
				.append(strReplace("$1", htmlspecialchars(filename), we.__("msg_delete"))).append("\">").append(we.__("btn_delete")).append("</a>]")
				.append("</span>").toString();
		
			p.put(new StringBuffer(lastmod).append(++count).toString(), item);
		}
		
		return(p);
	}

	/**
	 * フォームを作成する
	 */
	String formText(WikiEngine we) {
		String refer = we.page;
		log.debug(new StringBuffer("attach form page:").append(refer).toString());
		String max_size = new StringBuffer(String.valueOf(MAX_FILESIZE / 1000)).append("KB").toString();
		return new StringBuffer("<form enctype=\"multipart/form-data\" action=\"").append(we.script).append("?\" method=\"post\">\n").
			append("<blockquote>\n").
			append("<input type=\"hidden\" name=\"plugin\" value=\"attach\" />\n").
			append("<input type=\"hidden\" name=\"refer\" value=\"").append(WikiEngine.htmlspecialchars(refer)).append("\" />\n").
			append("<span class=\"small\">[<a href=\"").append(we.script).append("?plugin=attach&amp;pcmd=list\">").append(we.__("msg_attach_filelist")).append("</a>]</span><br />\n").
			append("<span class=\"small\">").append(we.strReplace("$1", max_size, we.__("msg_maxsize"))).append("</span><br />\n").
			append(we.__("msg_attachfile")).append(": <input type=\"file\" name=\"attach_file\" />\n").
			append("<input type=\"submit\" value=\"").append(we.__("btn_upload")).append("\" /><br />\n").
			append("</blockquote>\n").
			append("</form>\n").toString();
	}

	/**
	 * ページの添付ファイル一覧とアップロードフォームを返す。
	 */
	public String convert(WikiEngine we, String[] args) {
		StringBuffer buf = new StringBuffer(80);
		Map p = findFile(we.page, we);
		// Listings from several convert calls in one request are merged into one map under this
		// attribute.
		Map q = (Map)we.request.getAttribute(ATTR_ATTACH_FILES);
		if (q == null) {
			we.request.setAttribute(ATTR_ATTACH_FILES, p);
		}else {
			q.putAll(p);
		}
		
		log.debug("attach files ");log.debug(p);
		
		if (!p.isEmpty()){
			we.join(buf, "", p.values().toArray());
		}
		buf.append(formText(we));
		// Set by action after an upload, so the page shown next adds a #ref line naming the new
		// file.
		Object refHint = we.request.getAttribute("wiki.attach.hint");
		if (refHint != null) {
			buf.append("\n#ref(").append(htmlspecialchars(refHint.toString())).append(")</br>");
		}
		return(new String(buf));
	}

	/**
	 * 添付されたファイルのリスト
	 */
	StringBuffer getFileList(WikiEngine we) {
		File dir = we.getDataDir("attach");
		String[] files = dir.list();
		HashMap pagenames = new HashMap();
		HashMap aryret    = new HashMap();

		String pagename;
		String pagename_url;
		String filename;
		String file_size;
		String filename_url;
		String passage;
		long   dfile_size;
		Date[] xnow       = new Date[] {new Date()};
		MessageFormat lastModMsg = new MessageFormat("{0,Date} {0,Time}");
		for (int i=0; i<files.length; i++) {
			String file = files[i];
			// Hidden files, .log files and names that do not split into exactly two
			// underscore-free parts are skipped.
			if (file.charAt(0) == '.' ||
				file.indexOf(".log") > 0 ||
				!we.preg.match("/^([^_]+)_([^_]+)$/", file)
				) continue;

			pagename = we.decode(we.preg.group(1));
			filename = we.decode(we.preg.group(2));
			pagename_url = we.urlEncode(pagename);
			filename_url = we.urlEncode(filename);

			passage = we.getPgPassage(pagename, true);
			pagename = we.stripBracket(pagename);
			File dfile = new File(dir, file);
			// Integer division, so 1999 bytes shows as 1KB.
			dfile_size = dfile.length() / 1000;
			
			pagenames.put(pagename,
				new StringBuffer("<li><a href=\"").append(we.script).append("?").append(pagename_url).append("\">").append(htmlspecialchars(pagename)).append("</a>").append(passage).append("</li>\n").toString());
			file_size = new StringBuffer(String.valueOf(dfile_size)).append("KB").toString();
			xnow[0].setTime(dfile.lastModified());
			String lastmod = lastModMsg.format(xnow);
			// リンク先
			String del = new StringBuffer("[<a href=\"").append(we.script).append("?plugin=attach&amp;mode=confirm&amp;delfile=").
				append(filename_url).append("&amp;refer=").append(pagename_url).append("\" title=\"").append(we.strReplace("$1", htmlspecialchars(filename), we.__("msg_delete"))).
				append("\">").append(we.__("btn_delete")).append("</a>]").toString(); // 削除
			String open = new StringBuffer("<a href=\"").append(we.script).append("?plugin=attach&amp;openfile=").append(filename_url).
				append("&amp;refer=").append(pagename_url).append("\" title=\"").append(lastmod).append(" ").append(file_size).append("\">").
				append(htmlspecialchars(filename)).append("</a>").toString(); // ファイル名

			// Links are collected per bracket-stripped page name, while pagenames holds that
			// page's heading line.
			StringBuffer buf = (StringBuffer)aryret.get(pagename);
			if (buf == null) aryret.put(pagename, buf = new StringBuffer());
			buf.append("<li>").append(open).append(" <span class=\"small\">").append(del).append("</span></li>\n");
		}
		// ソートしてしまう
		ArrayList keys = new ArrayList(aryret.keySet());
		// Pages are output in sorted name order, each heading followed by its file list.
		Collections.sort(keys);
		StringBuffer retbody = new StringBuffer();
		Iterator iter = keys.iterator();
		while (iter.hasNext()){
			pagename = (String)iter.next();
			retbody.append(pagenames.get(pagename)).append("<ul>\n").append(aryret.get(pagename)).append("</ul>\n");
		}
	
		return(retbody);
	}

	/**
	 * Updates the file's modification time only if the file exists.
	 */
	void touchIfExists(File t) {
		if (t.exists()){
			t.setLastModified(System.currentTimeMillis());
		}
		
	}
	
	File getAttachFile(String name, WikiEngine we) {
		return(new File(we.getDataDir("attach"), name));
	}
	
	static long ct = 0;
	/**
	 * Reduces a client-supplied path to its last segment, so "C:\dir\a.txt" becomes "a.txt"; a
	 * separator at index 0 is left alone, and null or empty input gets "file" plus a static
	 * counter.
	 */
	String nameHint(String t) {
		if (t == null) return new StringBuffer("file").append(ct++).toString();
		int p;
		if ((p = t.lastIndexOf('/')) > 0) {
			t = t.substring(p + 1);
		}
		if ((p = t.lastIndexOf('\\')) > 0) {
			t = t.substring(p + 1);
		}
		if (empty(t)) return new StringBuffer("file").append(ct++).toString();
		return(t);
	}
    /**
     * modes:
     * attach_file             Upload attached file
     * (pcmd == 'list')        Show attached files list
     * delfile, mode=confirm   Show deletion confirmation
     * delfile                 Delete attached file
     * openfile                Open attached file
     * (pcmd == 'upload')      Show upload form
     */
	public Map action(WikiEngine we) {
		if (we.request == null) {
			log.warn("no request.");
			return super.action(we);
		}
		String pcmd = we.request.getParameter("pcmd");
		String ret = "";
		Map retvars = new HashMap();
		
		String refer = we.request.getParameter("refer");
		// An upload is processed first; its msg and page stay in retvars, and the later checks can
		// still add to or replace the reply.
		Folder.FileItem attach_file = we.getFileItem("attach_file");
		if (attach_file != null) {
			if (attach_file.getSize() > MAX_FILESIZE) {
				return asMap(new String[] {"msg", we.__("msg_exceed")});
			}
			// Uploads to a frozen page are refused.
			if (we.isFreeze(refer)) {
				return asMap(new String[] {"msg", we.__("msg_noparm")});
			}

			String pagename = we.encode(refer);
			String refHint = nameHint(attach_file.getNameHint());
			// The stored name is the encoded page, an underscore and the encoded hint, the pattern
			// that findFile and getFileList parse.
			String filename = new StringBuffer(String.valueOf(pagename)).append("_").append(we.encode(refHint)).toString();
			File dst = getAttachFile(filename, we);
			{
				// ファイルの保存(無理やりつくってみる)
				try{
					// The temporary upload is removed only when the move reports success; an
					// IOException ends the request with the upload-failed message.
					if(Folder.moveFile(dst, attach_file.getFile())){
						attach_file.remove();
					}
				}catch(IOException e){
					log.warn(e);
					return asMap(new String[] {"msg", we.__("msg_uploadfailed")});
				}
			}
			
			// Touching the page file marks the page as changed after an attachment is added.
			touchIfExists(we.getFileName(pagename));
			retvars.put("msg", we.__("title_uploaded"));
			retvars.put("page", refer);
			// Read by convert in the same request to print a #ref line.
			we.request.setAttribute("wiki.attach.hint", refHint);
		}

		String delfile = we.request.getParameter("delfile");
		String mode = we.request.getParameter("mode");
		String openfile = we.request.getParameter("openfile");
		
		// A list request returns at once with every page's attachments.
		if ("list".equals(pcmd)) {
			retvars.put("msg", we.__("msg_attach_filelist"));
			retvars.put("body", getFileList(we).toString());
			return(retvars);
		}
		
		if (!empty(delfile)) {
			// mode?の処理
			if ("confirm".equals(mode) || !"POST".equals(we.request.getMethod())) {
				// 削除の確認(削除はフォームのPOSTでだけ行う)
				String form = new StringBuffer("\n<form action=\"").append(we.script).append("?\" method=\"post\">\n").
					append("<div>\n").
					append("<input type=\"hidden\" name=\"plugin\" value=\"attach\" />\n").
					append("<input type=\"hidden\" name=\"refer\" value=\"").append(htmlspecialchars(refer)).append("\" />\n").
					append("<input type=\"hidden\" name=\"delfile\" value=\"").append(htmlspecialchars(delfile)).append("\" />\n").
					append("<input type=\"submit\" value=\"").append(we.__("btn_delete")).append("\" />\n").
					append("</div>\n</form>").toString();
				// $1 is the escaped file name and $2 the form.
				retvars.put("body",   strReplace("$2", form, strReplace("$1", htmlspecialchars(delfile), we.__("msg_confirm_delete"))));
				retvars.put("msg",  strReplace("$1", htmlspecialchars(delfile), we.__("title_confirm_delete")));
			}else {
				// 実際に削除する
				if (we.isFreeze(refer)) return asMap(new String[] {"msg", we.__("msg_noparm")});
				String filename = new StringBuffer(String.valueOf(we.encode(refer))).append("_").append(we.encode(delfile)).toString();
				File target = getAttachFile(filename, we);
				if (!target.exists()) {
					return asMap(new String[] {"msg", we.__("title_notfound")});
				}
				// A failed delete is only logged.
				if (!target.delete()) {
					log.warn(new StringBuffer().append(target).append(" remove faild.").toString());
				}
				touchIfExists(we.getFileName(we.encode(refer)));
				retvars.put("msg", we.__("title_file_deleted"));
				retvars.put("page", refer);
			}
		}else if (!empty(openfile)) {
			// The same name pattern is rebuilt from refer and openfile; an existing file is served
			// by throwing a redirect to the servlet's attach/ path.
			String filename = new StringBuffer(String.valueOf(we.encode(refer))).append("_").append(we.encode(openfile)).toString();
			File target = getAttachFile(filename, we);
			if (!target.exists()) {
				return asMap(new String[] {"msg", we.__("title_notfound")});
			}
			// ファイルはWikiServletのattach/パスから送る
			throw new WikiServlet.Redirect(subWikiPrefix(we) + "attach/" + filename);
		}
		else if ("upload".equals(pcmd) && !empty(we.page)) {
			// The upload form is returned only when the engine has a current page.
			ret += formText(we);
			retvars.put("msg", we.__("title_upload"));
			retvars.put("body", ret);
			return(retvars);
		}
		
		// When no branch matched, this map may be empty or carry only the upload result.
		return(retvars);
	}
}
