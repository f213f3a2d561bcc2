/*
 * JSP body tag that writes rendered wiki content when its end tag is reached. It uses the
 * WikiEngine found under WikiServlet.WIKI_ENGINE, or a new one if none is found. It then writes
 * either the converted source of the page named by the wikiPage attribute or the parsed tag body,
 * and the attribute takes precedence.
 */
package com.solrirel.wiki;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public final class WikiTag extends BodyTagSupport {
	static class Exception extends JspException {
		
		/**
		 * Inside this class the name Exception refers to the nested type, so the cause is spelled
		 * java.lang.Exception.
		 */
		Exception( String msg, java.lang.Exception cause ) {
			super( msg, cause );
		}
	}
	
	static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger( WikiTag.class.getName() );
	String pageName;
	
	boolean empty( String t ) {
		return t == null || t.length() == 0;
	}
	
	public void setWikiPage( String t ) {
		this.pageName = t;
	}
    
    public String getWikiPage() {
		return this.pageName;
	}

	void doParse( JspWriter out ) throws java.io.IOException {
		WikiEngine we = (WikiEngine)pageContext.findAttribute( WikiServlet.WIKI_ENGINE );
		if( we == null ) {
			we = new WikiEngine();
			log.debug( "WikiEngine created." );
		}

		if( this.bodyContent == null ) {
			log.debug( "null body." );
			if( !empty( pageName ) ) {
				out.write( we.convertHtml( we.getSourceText( pageName ) ) );
			}
			return;
		}

		if( !empty( pageName ) ) {
			out.write( we.convertHtml( we.getSourceText( pageName ) ) );
		}
		else {
			we.parse( this.bodyContent.getString(), out );
		}
	}

	public int doEndTag() throws JspException {
		try {
			doParse( pageContext.getOut() );
			// Cleared after output so that a reused handler instance does not keep the previous
			// page name.
			pageName = null;
		}
		catch( java.io.IOException e ) {
			throw new Exception( "result View failed.", e );
		}

		return EVAL_PAGE;
	}
}
