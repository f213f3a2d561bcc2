package com.solrirel.wiki;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs WikiServlet as Tomcat does with the app's web.xml and its init-params: mapped to /wiki/*, query strings
 * decoded as ISO-8859-1 (opt.needEncodingChange decodes them again as EUC-JP), forms posted in
 * EUC-JP, and pages kept in a temporary dataFolder that holds .wiki.
 */
abstract class WikiTestSupport {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File data;
	MockServletConfig config;
	WikiServlet servlet;
	MockHttpServletRequest req;
	MockHttpServletResponse res;

	@Before
	public void startServlet() throws Exception {
		data = tmp.newFolder("wiki");
		new File(data, ".wiki").createNewFile();
		config = new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()), "wiki");
		NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("init-param");
		for (int i = 0; i < params.getLength(); i++) {
			Element p = (Element)params.item(i);
			config.addInitParameter(p.getElementsByTagName("param-name").item(0).getTextContent(),
				p.getElementsByTagName("param-value").item(0).getTextContent());
		}
		config.addInitParameter("dataFolder", data.getAbsolutePath());
		servlet = new WikiServlet();
		servlet.init(config);
	}

	MockHttpServletResponse get(String query) throws Exception {
		return get("/", query);
	}

	/** GET /wiki{path}?{query}. */
	MockHttpServletResponse get(String path, String query) throws Exception {
		return service(request("GET", path, query));
	}

	/** POST to /wiki{path}?{query}, the form given as name, value pairs. */
	MockHttpServletResponse post(String path, String query, String... form) throws Exception {
		MockHttpServletRequest r = request("POST", path, query);
		r.setContentType("application/x-www-form-urlencoded");
		for (int i = 0; i + 1 < form.length; i += 2) {
			r.addParameter(form[i], form[i + 1]);
		}
		return service(r);
	}

	MockHttpServletRequest request(String method, String path, String query) throws Exception {
		MockHttpServletRequest r = new MockHttpServletRequest(config.getServletContext(), method, "/wiki" + path);
		r.setServletPath("/wiki");
		r.setPathInfo(path);
		if (query != null) {
			r.setQueryString(query);
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0) {
					r.addParameter(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "ISO-8859-1"));
				}
			}
		}
		return r;
	}

	MockHttpServletResponse service(MockHttpServletRequest r) throws Exception {
		req = r;
		res = new MockHttpServletResponse();
		servlet.service(req, res);
		return res;
	}

	/** Saves a page from the edit form, as a browser does. */
	void write(String page, String text) throws Exception {
		post("/", null, "page", page, "msg", text, "write", "true");
	}

	String attr(String name) {
		return (String)req.getAttribute(name);
	}

	String body() {
		return attr("body");
	}

	/** A message with its $1 filled in. */
	String msg(String key, String arg) {
		return servlet.strReplace("$1", arg, servlet.__(key));
	}

	/** A page name or value as the app's links carry it: percent-encoded EUC-JP. */
	static String q(String t) throws Exception {
		return URLEncoder.encode(t, "EUC-JP");
	}

	String source(String page) {
		return engine(data).getSourceText(page);
	}

	static WikiEngine engine(File folder) {
		WikiEngine we = new WikiEngine();
		we.changeDataDir(folder);
		return we;
	}
}
