/*
 * convert renders a posting form and numbers it per request through the "wiki.articleNo" request
 * attribute, so the Nth form on a page posts article_no N-1. action receives that post, formats
 * subject, name, time and message as quoted wiki text, inserts it at the matching #article line of
 * the referring page's source, and writes the page with the form's digest. A conflict returns a
 * form holding the new text; success returns the page and a message.
 */
package com.solrirel.wiki;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 記事投稿フォームを表示し、投稿された記事をページに挿入するプラグイン。
 */
class Article extends PluginSupport {
	int    article_COLS     = 70; 				// TextArea(幅)
	int    article_ROWS     =  5; 				// TextArea(行数)
	int    NAME_COLS        = 24; 				// Name入力欄サイズ
	int    SUBJECT_COLS     = 60; 				// Subject入力欄サイズ
	String name_format      = "[[$name]]"; 		// 「名前」欄
	String subject_format   = "**$subject"; 	// 「題名」欄
	String no_subject       = "無題"; 			// 題名が未入力の場合の表示
	/**
	 * With 0 the #article line stays and the post goes right below it, so newer posts land above
	 * older ones; with 1 the line itself is replaced.
	 */
	int    ARTICLE_INS      = 0; 					// #article の下へ:0, 置き換え:1
	boolean ARTICLE_COMMENT = true; 				// コメントを付ける/付けない
	boolean ARTICLE_AUTO_BR = true; 				// 改行の自動挿入 ~
	
	public String convert(WikiEngine we, String[] args) {
		// ページ内で何番目のフォームかを調べる。
		Integer articleNo = (Integer)we.request.getAttribute("wiki.articleNo");
		if (articleNo == null) articleNo = new Integer(0);

		// ReadOnly or 凍結されている場合にはボタンを非活性化する。
		String button = "";
		// An empty current page is replaced by the default page on the engine itself, not just
		// locally.
		if (empty(we.page)) we.page = we.defaultpage;
		// The submit button is added only when one of these request checks holds; otherwise the
		// form is emitted without one.
		if (argCheck("read", we) || !available("cmd", we) || 
				argCheck("unfreeze", we) || argCheck("freeze", we) || 
				available("write", we) || available("article", we)) {
			// ボタン.
			button = new StringBuffer().append("<input type=\"submit\" name=\"article\" value=\"").append(we.__("btn_article")).append("\" />\n").toString();
		}

		// 衝突検出用のダイジェスト
		String digest = WikiServlet.getDigest(we.page, we);
		
		// HTMLフォーム
		String text = new StringBuffer("<form action=\"").append(we.script).append("?#article").append(articleNo).append("\" method=\"post\">\n").
			append("<div><a name=\"article").append(articleNo).append("\">\n"). // アンカー("今からここに書くんだよ")
			append("<input type=\"hidden\" name=\"article_no\" value=\"").append(articleNo).append("\" />\n").
			append("<input type=\"hidden\" name=\"refer\" value=\"").append(htmlspecialchars(we.page)).append("\" />\n").
			append("<input type=\"hidden\" name=\"plugin\" value=\"article\" />\n").
			append("<input type=\"hidden\" name=\"digest\" value=\"").append(htmlspecialchars(digest)).append("\" />\n").
			append(we.__("btn_name")).append("<input type=\"text\" name=\"name\" size=\"").append(NAME_COLS).append("\" /><br />\n").
			append(we.__("btn_subject")).append("<input type=\"text\" name=\"subject\" size=\"").append(SUBJECT_COLS).append("\" /><br />\n").
			append("<textarea name=\"msg\" rows=\"").append(article_ROWS).append("\" cols=\"").append(article_COLS).append("\">\n</textarea><br />\n").
			append(button).append("</div></a>\n").
			append("</form>").toString();
		
		// フォーム番号を進める
		we.request.setAttribute("wiki.articleNo", new Integer(articleNo.intValue() + 1));
		
		// Since the counter was already advanced, each #article on the page gets the zero-based
		// position that action counts against.
		return text;
	}

	/**
	 * 呼ばれて来た場合には更新する。
	 */
	public Map action(WikiEngine we) {

		String msg = we.request.getParameter("msg");
		if (empty(msg)) return super.action(we); // なし

		// 入力を正規化する
		msg = we.normalize(msg);
		String refer = we.request.getParameter("refer");
		// A missing or non-numeric article_no throws NumberFormatException.
		int particle_no = Integer.parseInt(we.request.getParameter("article_no"));

		String[] postdata_old = we.getSource(refer); //ファイルの現在の中身を取得する。

		// 投稿を生成する
		int article_no = 0;
		String name = "";
		String subject = "";
		if (available("name", we)) name = strReplace("$name", we.request.getParameter("name"), name_format);
		if (available("subject", we)) subject = strReplace("$subject", we.request.getParameter("subject"), subject_format);
		else                subject = strReplace("$subject", no_subject, subject_format);
		// The header is the formatted subject, then a quoted line with name and time, then a
		// quoted line holding only the ~ line-break mark.
		String article = new StringBuffer(subject).append("\n>").append(name).append("(").append(we.now).append(")\n> ~\n>").toString();
		if(ARTICLE_AUTO_BR) {
			// Each newline becomes " ~\n>", so "a\nb" turns into "a ~\n>b": every line is quoted
			// and ends with a line-break mark, and the trailing " ~" closes the last one.
			String article_body = we.preg.substitute("s/\n/ ~\n>/g", msg);
			article_body = we.preg.substitute("s/\n\n/\n/g", article_body);
			article = article + article_body + " ~";
		}
		else {
			article = article + ">"+msg;
		}

		if (ARTICLE_COMMENT) article += "\n\n#comment\n";

		// 該当する #article の位置に挿入
		StringBuffer postdata;
		postdata = new StringBuffer();
		for (int i=0; i < postdata_old.length; i++) {
			String line = postdata_old[i];
			if (ARTICLE_INS==0) postdata.append(line).append('\n');
			// && short-circuits, so article_no counts only #article lines; the post goes after the
			// one whose zero-based index equals the submitted article_no.
			if (we.preg.match("/^#article$/", line) &&  (article_no++ == particle_no) ) {
				postdata.append(article).append('\n');
			}else if (ARTICLE_INS==1) {
				postdata.append(line).append('\n');
			}
		}
		// Only the new article, not the rebuilt page, is kept for the conflict form.
		String postdata_input = article;

		// 上書き保存
		boolean conflict;
		String digest = we.request.getParameter("digest");
		try{
			// The digest from the form is passed through so writeText can report that the page
			// changed after the form was rendered.
			conflict = we.writeText(refer, new String(postdata), digest, false);
		}catch(IOException e){
			log.warn(e);
			throw (new RuntimeException(e.getMessage()));
		}

		if (conflict) {
			// 衝突...
			log.debug("!!!conflict!!!");
			HashMap p=new HashMap();
			// The conflict reply carries the escaped article text in a textarea that posts to
			// preview.
			String body = new StringBuffer(we.__("msg_collided")).append("\n<form action=\""+we.script).
				append("?cmd=preview\" method=\"post\">\n").
				append("<div>\n").
				append("<input type=\"hidden\" name=\"refer\" value=\"").append(htmlspecialchars(String.valueOf(refer))).append("\" />\n").
				append("<input type=\"hidden\" name=\"digest\" value=\"").append(htmlspecialchars(String.valueOf(digest))).append("\" />\n").
				append("<textarea name=\"msg\" rows=\""+we.rows+"\" cols=\""+we.cols+"\" wrap=\"virtual\" id=\"textarea\">").append(htmlspecialchars(postdata_input)).append("</textarea><br />\n").
				append("</div>\n</form>\n").toString();
			
			p.put("title", we.__("title_collided"));
			p.put("body", body);
			return(p);
		}else {
			//正常に更新された
			HashMap p=new HashMap();
			p.put("page", refer);
			p.put("msg", we.__("title_updated"));
			return(p);
		}
	}
}
