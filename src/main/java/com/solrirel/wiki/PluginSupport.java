/*
 * Gives plugins no-op defaults and shared helpers over the engine's request and string utilities.
 */
package com.solrirel.wiki;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

abstract class PluginSupport implements Plugin{
    static Logger log = Logger.getLogger(PluginSupport.class.getName());

public void init(ServletContext con){}
/**
 * True only when the cmd parameter starts with t, ignoring case. t goes into the regex as is.
 */
boolean argCheck(String t, WikiEngine we){
    String cmd;
    if (empty(cmd = we.request.getParameter("cmd"))
	|| we.preg.match("/^" + t + "/i", cmd) == false) {
	return false;
    }
    return true;
}
boolean empty(String t){
    // Whitespace-only strings count as non-empty here.
    if  (t == null || t.length() == 0){ return true; }
    return false;
}
boolean available(String t, WikiEngine we){
    return !empty(we.request.getParameter(t));
}
static final Map asMap(Object[] a){
    return WikiEngine.asMap(a);
}
/**
 * Writes in WikiEngine.EUCEncoding; the caller must close the writer.
 */
PrintWriter getWriter(File filename) throws IOException{
    log.debug("wirter for " + filename);
    return new PrintWriter(new BufferedWriter(new OutputStreamWriter(
		  new FileOutputStream(filename),
		  WikiEngine.EUCEncoding)));
}
String htmlspecialchars(String t){return WikiEngine.htmlspecialchars(t);}
String join(String sep, String[] t){return WikiEngine.join(sep, t);}
String strReplace(String a, String b, String t){
    return new String(WikiEngine.replace(new StringBuffer(t), a, b));
}
// A relative attach/ URL resolves against the request path, so a sub wiki reached as /wiki/sub needs "sub/" before it.
String subWikiPrefix(WikiEngine we){
    // For example, pathInfo "/wiki/sub" gives "sub/", while "/wiki/" or a missing value gives "".
    String pathInfo = (String)we.request.getAttribute("wiki.pathInfo");
    if (empty(pathInfo) || pathInfo.endsWith("/")){ return ""; }
    return pathInfo.substring(pathInfo.lastIndexOf('/') + 1) + "/";
}
/**
 * Left-pads with zeros to col digits by keeping the last col characters: zp(7,3) gives "007", and
 * zp(1234,2) gives "34".
 */
static String zp(int value, int col){
    String t= "00000000000000" + value;
    return t.substring(t.length() - col);
}
public Map action(WikiEngine we){
    return Collections.EMPTY_MAP;
}
public String convert(WikiEngine we, String[] args){return "";}
}
