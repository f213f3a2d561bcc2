/*
 * Parses multipart upload requests through two interchangeable adapters, one on Commons FileUpload
 * and one on the MultipartRequest library, and also provides helpers for copying streams, moving
 * files and locating a work folder. createUploadSupport picks an adapter by class name. The caller
 * must call init with the ServletConfig, then parse, then getWrapper. parse stores the request and
 * puts a map of field name to FileItem under ATTR_FILE_ITEMS. getWrapper copies each map entry
 * into its own request attribute and returns a wrapper whose parameter lookups try the parsed form
 * data first and the original request second.
 */
package com.solrirel.wiki;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.DefaultFileItem;
import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Logger;

class Folder {
static Logger log = Logger.getLogger(Folder.class.getName());

/**
 * Copies in to out in 4096-byte chunks until end of stream, flushes out and returns the byte
 * count. in is closed in the finally block even when a read or write fails, but out stays open for
 * the caller to close. A null in returns 0 without touching out.
 */
static long passThru(OutputStream out, InputStream in) throws IOException {
    long ct = 0;
    if (in == null){
	return ct;
    }
    try{
	byte[] buf = new byte[4096];
	int len;
	while ((len = in.read(buf)) != -1) {
	    out.write(buf, 0, len);
	    ct += len;
	}
	out.flush();
    }finally{
	in.close();
    }
    return ct;
}
// returns true only when the file had to be copied instead of renamed
static boolean moveFile(File dst, File src) throws IOException {
    // A successful rename returns false. If the rename fails, for example across file systems, the
    // bytes are streamed into dst instead; on that path src stays where it was.
    if (src.renameTo(dst)) {
	return false;
    }
    OutputStream out = new FileOutputStream(dst);
    try {
	long ct = passThru(out, new FileInputStream(src));
	log.debug(dst + " moved in " + ct + " bytes.");
    } finally {
	out.close();
    }
    return true;
}


/**
 * Trims before testing, so "  " counts as empty here, unlike PluginSupport.empty.
 */
static boolean _empty(String t){
    if (t == null ){
	return true;
    }
    t = t.trim();
    if (t.length() == 0 ){
	return true;
    }
    return false;
}


/**
 * Starts from the container's temp directory, read from the standard javax.servlet.context.tempdir
 * attribute. A non-blank name selects a subfolder, created with mkdir, which makes only one level.
 * If creation fails the servlet becomes unavailable. A blank name returns the temp directory
 * itself.
 */
static File getWorkFolder(ServletContext app, String name) throws ServletException{
    File workFolder =
	(File)app.getAttribute("javax.servlet.context.tempdir");
    if (!_empty(name)){
    workFolder = new File(workFolder, name);
    if (!workFolder.exists()){
	if (!workFolder.mkdir()){
	    app.log("Cant't create work folder:" + workFolder);
	    throw new UnavailableException("can't create work folder:" + workFolder);
	}
    }
    }
    return workFolder;
}

/**
 * Collects repeated fields. The first value is stored as a String, the second turns the entry into
 * a two-element array, and each later value builds a new array one longer. For example a=1, a=2,
 * a=3 yields "1", then {"1","2"}, then {"1","2","3"}, so readers must handle both String and
 * String[].
 */
private static Map addParam(Map p, String key, String value){

    Object o = p.get(key);
    if (o == null){
	p.put(key, value);
	return p;
    }
    if (o instanceof String){
	p.put(key, new String[]{(String)o, value});
	return p;
    }
    String[] ol = (String[])o;
    int len = ol.length;
    String[] tt = new String[len+1];
    tt[len] = value;
    System.arraycopy(o, 0, tt, 0, len);
    p.put(key, tt);
    return p;
}



/**
 * Unchecked, so getFile can report failures even though FileItem.getFile declares no checked
 * exception.
 */
static class UploadFailure extends RuntimeException{
    UploadFailure(String message, Exception rootCause){
	super(message, rootCause);
    }
}

/**
 * Library-neutral view of one uploaded file, so code reading ATTR_FILE_ITEMS does not depend on
 * which adapter parsed the request.
 */
interface FileItem{
    String getContentType();
    InputStream getInputStream() throws IOException;
    File getFile();
    long getSize();
    String getNameHint();
    void remove() throws IOException;
}
/**
 * workFolder is not set by the constructor; ApacheUpload.parse assigns it right after creating the
 * item, and getFile spills in-memory data there.
 */
private static class Wraped implements FileItem{
    org.apache.commons.fileupload.FileItem item;
    File workFolder;
    Wraped(org.apache.commons.fileupload.FileItem item){
	this.item = item;
    }
    public String getContentType(){
	return item.getContentType();
    }
    public InputStream getInputStream() throws IOException{
	return item.getInputStream();
    }
    public long getSize(){
	return item.getSize();
    }
    public void remove(){
	item.delete();
    }
    public String getNameHint(){
	return item.getName();
    }
    String getFieldName(){
	return item.getFieldName();
    }
    /**
     * Returns the library's own stored file when the item already lives on disk. Otherwise, for
     * in-memory or non-default items, it writes the content to a new "afu"-prefixed temp file in
     * workFolder, so each such call creates another file. Failures are rethrown as UploadFailure.
     */
    public File getFile(){
	if (item instanceof DefaultFileItem){
	    DefaultFileItem xitem = ((DefaultFileItem) item);
	    if (!xitem.isInMemory() && xitem.getStoreLocation() != null){
		return xitem.getStoreLocation();
	    }
	}
	try{
	    File tmp = File.createTempFile("afu", null, workFolder);
	    item.write(tmp);
	    log.debug("wrote:" + tmp);
	    return tmp;
	}catch(IOException e){
	    throw new UploadFailure("java.io.File#createTempFile failed ?" + workFolder, e);
	}catch(Exception e){
	    throw new UploadFailure("org.apache.commons.fileupload.FileItem#write failed ?",
				    e);
	}
    }
}

/**
 * Settings come from ul.* servlet init parameters. parse must run before getWrapper, because
 * subclasses set request only at the end of a successful parse.
 */
abstract static class UploadSupport{
    ServletConfig conf;
    protected HttpServletRequest request;
    protected String inputEncodingHint;
    /**
     * Counts malformed numbers per instance so that only the first five get logged.
     */
    int parseLongFailCount;
    public void init(ServletConfig config){conf = config;}
    protected String getInitParameter(String t){return conf.getInitParameter(t);}
    protected File getWorkFolder() throws ServletException{
	return Folder.getWorkFolder(conf.getServletContext(),
					  "wiki.upload");
    }
    protected abstract int parse(HttpServletRequest request, String encodingHint) throws ServletException, IOException;
    /**
     * Returns def for a non-numeric t. The post-increment check logs while the count is 0 to 4, so
     * only five warnings appear.
     */
    long parseLong(String t, long def){
	try{
	    return Long.parseLong(t);
	}catch(NumberFormatException e){
	    if (parseLongFailCount++ < 5){
	    log.warn(e);
	    }
	    return def;
	}
    }
    public abstract String getParameter(String name);
    public abstract String[] getParameterValues(String name);

    public final HttpServletRequest getWrapper(){
	if (request == null){
	    throw new IllegalStateException("request was null.");
	}
	// expose each uploaded file item as a request attribute under its field name
	Map p = (Map)request.getAttribute(ATTR_FILE_ITEMS);
	if (p != null){
	    for(Iterator i = p.keySet().iterator(); i.hasNext(); ){
		String key = (String)i.next();
		request.setAttribute(key, p.get(key));
	    }
	}else{
	    log.warn("no file items in request attributes.");
	}
	return new ReqWrap(request, this);
    }
}

/**
 * Replaces the encoding and parameter lookups with parsed multipart data and delegates everything
 * else to the wrapped request.
 */
private static class ReqWrap extends HttpServletRequestWrapper{
    UploadSupport us;
    ReqWrap(HttpServletRequest req, UploadSupport us){
	super(req);
	this.us = us;
    }
    /**
     * A non-blank hint given to parse wins over the encoding the original request declares.
     */
    public String getCharacterEncoding(){
	return _empty(us.inputEncodingHint)? super.getCharacterEncoding()
	    : us.inputEncodingHint;
    }
    /**
     * A parsed field hides a same-named parameter of the original request; the original is
     * consulted only when the adapter returns null.
     */
    public String getParameter(String name){
	String t = us.getParameter(name);
	return (t!=null)? t : super.getParameter(name);
    }
    public String[] getParameterValues(String name){
	String[] values = us.getParameterValues(name);
	return (values !=null)? values: super.getParameterValues(name);
    }

}


/**
 * fieldItems holds the form fields as built by addParam, plus the client file name for each file
 * field. fileItems maps each file field name to its Wraped item.
 */
final static class ApacheUpload extends UploadSupport{
    Map fileItems = new HashMap();
    Map fieldItems = new HashMap();
    File workFolder;

    protected int parse(HttpServletRequest request, String encodingHint) throws ServletException, IOException{
	inputEncodingHint = encodingHint;
	DiskFileUpload fu = new DiskFileUpload();
	String t;
	// The request attribute wiki.headerEncoding takes precedence over the ul.headerEncoding init
	// parameter. Because of the short-circuit ||, t holds the first non-blank value.
	if (!_empty(t = (String)request.getAttribute("wiki.headerEncoding"))
	    || !_empty(t = getInitParameter("ul.headerEncoding")) ){
	    fu.setHeaderEncoding(t);

	}
	if (!_empty(t = getInitParameter("ul.sizeMax"))){
	    // Maximum request size in bytes; an unparsable value falls back to 10*1024*1024 =
	    // 10485760.
	    fu.setSizeMax(parseLong(t, 10*1024*1024) );
	}
	if (!_empty(t = getInitParameter("ul.sizeThreshold"))){
	    // Items larger than this many bytes go to disk; an unparsable value falls back to 10240.
	    fu.setSizeThreshold((int)parseLong(t, 10*1024) );
	}
	// Resolved before the loop because each Wraped needs it, and it is the default repository
	// path.
	workFolder = this.getWorkFolder();
	log.debug("encodingHint:" + encodingHint);

	if (_empty(t = getInitParameter("ul.repositoryPath"))){
	    t = workFolder.getPath();
	}
	fu.setRepositoryPath(t);
	List items = null;
	try{
	    items = fu.parseRequest(request);
	}catch(FileUploadException e){
	    throw new UploadFailure("#parseRequest failed.", e);
	}
	int n = items.size();
	for(int i = 0; i<n; i++){
	    org.apache.commons.fileupload.FileItem item = (org.apache.commons.fileupload.FileItem)items.get(i);
	    if (item.isFormField()) {
		addParam(fieldItems,
			     item.getFieldName(),
			 (encodingHint == null)? item.getString(): item.getString(encodingHint));
	    }else{
		Wraped wraped;
		// A repeated file field keeps only its last item. Its client file name goes in with put,
		// not addParam, so it replaces any earlier value as a plain String.
		fileItems.put(item.getFieldName(),
			      wraped = new Wraped(item));
		wraped.workFolder = workFolder;
		fieldItems.put(item.getFieldName(),
			       item.getName());
	    }
	}
	// Assigned only after parsing succeeded, so getWrapper fails fast if parse threw.
	this.request = request;
	request.setAttribute(ATTR_FILE_ITEMS, fileItems);
        log.debug(fieldItems);
        log.debug(fileItems);
	// The count is of distinct file field names; plain form fields are not counted.
	return fileItems.size();
    }
    private String classNameOf(Object t){
	return (t == null)? "unknown(null)" : t.getClass().getName();
    }

    /**
     * Returns the first value of a repeated field, or null when the name is absent.
     */
    public String getParameter(String name){
	Object t = fieldItems.get(name);
	return (t == null || t instanceof String)? (String)t
	    : ((String[])t)[0];
    }
    /**
     * Any present name yields an array; a single value is wrapped in a new one-element array.
     */
    public String[] getParameterValues(String name){
	    Object t = fieldItems.get(name);
	    return (t == null)? null
		: (t instanceof String)? new String[]{(String)t}
		: (String[])t;
    }
}

/**
 * Looks up the stored file lazily through the owner's holder and caches it; size, stream and
 * remove all go through that File.
 */
private static class CosWraped implements FileItem{
    CosUpload owner;
    String name;
    File cached;
CosWraped(CosUpload owner, String name){
    this.owner = owner;
    this.name = name;
}

public String getContentType() {
    return owner.holder.getContentType(name);
}

    public InputStream getInputStream() throws IOException {
	return new FileInputStream(this.getFile());
    }

    public long getSize() {
	return this.getFile().length();
    }

    public void remove() {
	getFile().delete();
    }

    public String getNameHint() {
	return owner.holder.getOriginalFileName(name);
    }
    String getFieldName(){
	return name;
    }
    public File getFile(){
	if (cached == null){
	    cached = owner.holder.getFile(name);
	}
	return cached;
    }
}
/**
 * The MultipartRequest constructor does the parsing and writes files into the work folder.
 * getParameter and getParameterValues read holder directly, so they need parse to have run first.
 */
final static class CosUpload extends UploadSupport{
    MultipartRequest holder;
    Map fileItems = new HashMap();
    public String getParameter(String name){
	return holder.getParameter(name);
    }
    public String[] getParameterValues(String name){
	return holder.getParameterValues(name);
    }
    protected int parse(HttpServletRequest request,
			 String encodingHint)throws ServletException, IOException{
	inputEncodingHint = encodingHint;
	// The size cap defaults to 10485760 bytes; ul.sizeMax overrides it after a cast to int.
	int maxPostSize = 10*1024*1024;
	String t;
	if (!_empty(t = getInitParameter("ul.sizeMax"))) {
	    maxPostSize = (int)parseLong(t, 10*1024*1024);
	}
	holder = new com.oreilly.servlet.MultipartRequest(request,
						 this.getWorkFolder().getPath(),
						 maxPostSize,
						 encodingHint);
	for(Enumeration e = holder.getFileNames(); e.hasMoreElements(); ){
	    String name = (String)e.nextElement();
	    fileItems.put(name, new CosWraped(this, name));
	}
	this.request = request;
	request.setAttribute(ATTR_FILE_ITEMS, fileItems);
        log.debug(fileItems);
	return fileItems.size();
    }
}

/**
 * Builds an adapter from a fully qualified class name through its no-argument constructor; nested
 * classes need binary names such as com.solrirel.wiki.Folder$ApacheUpload. Any failure becomes a
 * ServletException, and the caller must still call init.
 */
static UploadSupport createUploadSupport(String name) throws ServletException{
    try{
	log.debug(name);
	return (UploadSupport)Class.forName(name).newInstance();
    }catch(Exception e){
	throw new ServletException("upload adapter" + name + " not exists.", e);
    }
}


/**
 * Request attribute that parse writes and getWrapper reads.
 */
static final String ATTR_FILE_ITEMS = "wiki.fileItems";
}
