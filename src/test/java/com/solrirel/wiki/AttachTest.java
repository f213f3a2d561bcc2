/*
 * Tests attachment handling by sending hand-built multipart uploads and plain requests through the
 * servlet, then checking request attributes, rendered HTML and the stored files. upload writes the
 * form fields for plugin, refer and the file into one request body, attached works out where a
 * wiki folder's engine is expected to keep a page's file, and bytes makes content that can be
 * compared byte for byte. Each test first writes a page, then uploads, lists, opens, deletes or
 * refers to files on it. It covers both the top wiki and a sub-wiki folder.
 */
package com.solrirel.wiki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Attachments: upload, list, open, delete, serve, #attach and #ref. */
public class AttachTest extends WikiTestSupport {
	/**
	 * Marks the parts of each multipart body. bytes only makes lowercase letters, so this string
	 * with its dashes can never turn up inside uploaded content and end a part early.
	 */
	static final String BOUNDARY = "----wikiboundary";

	/**
	 * Runs before every test. It points the servlet context's standard temporary-directory
	 * attribute at a new folder under the test's temporary root.
	 */
	@Before
	public void setWorkFolder() throws Exception {
		config.getServletContext().setAttribute("javax.servlet.context.tempdir", tmp.newFolder("work"));
	}

	/** Posts the upload form as a browser does. */
	MockHttpServletResponse upload(String path, String refer, String fileName, byte[] content) throws Exception {
		// Opening of every field: the delimiter line, then a Content-Disposition header left open
		// at name=" so that the field name and its closing quote can follow.
		String part = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes three parts in order: plugin=attach, refer=the page, then the file part's headers
		// ending in a blank line. They are encoded as EUC-JP, so a Japanese file name goes out in
		// that encoding, and the raw content follows straight after.
		out.write((part + "plugin\"\r\n\r\nattach\r\n" + part + "refer\"\r\n\r\n" + refer + "\r\n" + part
			+ "attach_file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("EUC-JP"));
		out.write(content);
		// The CRLF before the closing delimiter belongs to the delimiter, not to the file. The
		// stored file must therefore equal content exactly, and the trailing "--" ends the body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("EUC-JP"));
		MockHttpServletRequest r = request("POST", path, null);
		// The boundary parameter in the content type is what lets the body be split back into the
		// three parts.
		r.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		r.setContent(out.toByteArray());
		return service(r);
	}

	/**
	 * Expected stored path is attach/<encoded page>_<encoded file name> under the given folder,
	 * encoded by that folder's own engine. For example, page FrontPage and small.txt give attach/
	 * followed by both encoded parts joined by an underscore.
	 */
	File attached(File folder, String page, String name) {
		WikiEngine we = engine(folder);
		return new File(folder, "attach/" + we.encode(page) + "_" + we.encode(name));
	}

	/**
	 * Content that repeats the alphabet, so bytes(28) is "a" to "z" followed by "ab". Equal sizes
	 * always give equal arrays.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte)('a' + i % 26);
		}
		return b;
	}

	@Test
	public void uploadStoresSmallAndLargeFilesWhole() throws Exception {
		// The #attach line makes the rendered page carry the upload form, which is checked further
		// down.
		write("FrontPage", "#attach");
		upload("/", "FrontPage", "small.txt", bytes(13));
		assertEquals(msg("title_uploaded", "FrontPage"), attr("title"));
		assertTrue(attr("attachList").contains("?plugin=attach&amp;openfile=small.txt&amp;refer=FrontPage"));
		assertArrayEquals(bytes(13), Files.readAllBytes(attached(data, "FrontPage", "small.txt").toPath()));
		// Sends a Windows-style path as the file name. Only the last segment, the Japanese name,
		// is expected as the stored name, and 20000 bytes checks that a much larger body is also
		// kept whole.
		upload("/", "FrontPage", "C:\\docs\\" + "画像.png", bytes(20000));
		assertArrayEquals(bytes(20000), Files.readAllBytes(attached(data, "FrontPage", "画像.png").toPath()));
		get("cmd=read&page=FrontPage");
		assertTrue(body().contains("<input type=\"file\" name=\"attach_file\" />"));
		assertTrue(body().contains("openfile=" + q("画像.png")));
	}

	@Test
	public void cosAdapterStoresTheUpload() throws Exception {
		// The binary name with $ names a nested class. The servlet is initialised again so that
		// the new adapter setting takes effect before the upload.
		config.addInitParameter("opt.uploadAdapter", "com.solrirel.wiki.Folder$CosUpload");
		servlet.init(config);
		write("FrontPage", "x");
		upload("/", "FrontPage", "cos.txt", bytes(5000));
		assertEquals(msg("title_uploaded", "FrontPage"), attr("title"));
		assertArrayEquals(bytes(5000), Files.readAllBytes(attached(data, "FrontPage", "cos.txt").toPath()));
	}

	@Test
	public void oversizedAndFrozenUploadsAreRefused() throws Exception {
		write("FrontPage", "x");
		// One byte over a million is refused with msg_exceed, and no file may be left behind.
		upload("/", "FrontPage", "big.bin", bytes(1000001));
		assertEquals(servlet.__("msg_exceed"), attr("title"));
		assertFalse(attached(data, "FrontPage", "big.bin").exists());
		write("FrozenPage", "x");
		// Freezes the page with the default admin password. An upload to the frozen page is then
		// refused with msg_noparm.
		post("/", "cmd=freeze", "page", "FrozenPage", "pass", "pass");
		upload("/", "FrozenPage", "a.txt", bytes(3));
		assertEquals(servlet.__("msg_noparm"), attr("title"));
		assertFalse(attached(data, "FrozenPage", "a.txt").exists());
	}

	@Test
	public void attachmentsAreListedForAllAndPerPage() throws Exception {
		write("FrontPage", "x");
		write("OtherPage", "y");
		upload("/", "FrontPage", "front.txt", bytes(3));
		upload("/", "OtherPage", "other.txt", bytes(3));
		// A name with angle brackets checks that listings escape file names instead of emitting
		// markup.
		upload("/", "FrontPage", "a<b>.txt", bytes(3));
		get("plugin=attach&pcmd=list");
		assertEquals(servlet.__("msg_attach_filelist"), attr("title"));
		assertTrue(body().contains("openfile=front.txt&amp;refer=FrontPage") && body().contains("openfile=other.txt&amp;refer=OtherPage"));
		// file names are shown as text
		assertTrue(body().contains(">a&lt;b&gt;.txt</a>") && !body().contains("<b>"));
		get(null);
		assertTrue(attr("attachList").contains("openfile=front.txt"));
		assertTrue(attr("attachList").contains(">a&lt;b&gt;.txt</a>") && !attr("attachList").contains("<b>"));
		assertFalse(attr("attachList").contains("other.txt"));
		get("plugin=attach&pcmd=upload&page=OtherPage");
		assertEquals(msg("title_upload", "OtherPage"), attr("title"));
		assertTrue(body().contains("enctype=\"multipart/form-data\""));
	}

	@Test
	public void deleteAsksThenDeletes() throws Exception {
		write("FrontPage", "x");
		upload("/", "FrontPage", "gone.txt", bytes(3));
		get("plugin=attach&mode=confirm&delfile=gone.txt&refer=FrontPage");
		assertEquals(msg("title_confirm_delete", "gone.txt"), attr("title"));
		assertTrue(body().contains("<input type=\"hidden\" name=\"delfile\" value=\"gone.txt\" />"));
		assertTrue(attached(data, "FrontPage", "gone.txt").exists());
		// a link alone only asks; the form's POST deletes
		get("plugin=attach&delfile=gone.txt&refer=FrontPage");
		assertEquals(msg("title_confirm_delete", "gone.txt"), attr("title"));
		assertTrue(attached(data, "FrontPage", "gone.txt").exists());
		// Only this POST deletes. Repeating it afterwards finds nothing and gives title_notfound.
		post("/", null, "plugin", "attach", "refer", "FrontPage", "delfile", "gone.txt");
		assertEquals(msg("title_file_deleted", "FrontPage"), attr("title"));
		assertFalse(attached(data, "FrontPage", "gone.txt").exists());
		post("/", null, "plugin", "attach", "refer", "FrontPage", "delfile", "gone.txt");
		assertEquals(msg("title_notfound", "FrontPage"), attr("title"));
	}

	@Test
	public void openDeliversTheFileInTopAndSubWiki() throws Exception {
		write("FrontPage", "x");
		upload("/", "FrontPage", "a.txt", bytes(7));
		String name = attached(data, "FrontPage", "a.txt").getName();
		get("plugin=attach&openfile=a.txt&refer=FrontPage");
		// openfile answers with a relative redirect to the stored file, which the following GET
		// serves as raw bytes.
		assertEquals("attach/" + name, res.getRedirectedUrl());
		get("/attach/" + name, null);
		assertArrayEquals(bytes(7), res.getContentAsByteArray());
		get("/attach/" + name + "00", null);
		assertEquals(404, res.getStatus());
		get("plugin=attach&openfile=none.txt&refer=FrontPage");
		assertEquals(msg("title_notfound", "FrontPage"), attr("title"));

		// A subfolder holding a .wiki file acts as its own wiki under /sub, with its own attach
		// folder.
		File sub = new File(data, "sub");
		sub.mkdir();
		new File(sub, ".wiki").createNewFile();
		post("/sub", null, "page", "SubPage", "msg", "#ref(pic.png)", "write", "true");
		upload("/sub", "SubPage", "pic.png", bytes(9));
		assertTrue(attached(sub, "SubPage", "pic.png").exists());
		get("/sub", "plugin=attach&openfile=pic.png&refer=SubPage");
		// In a sub-wiki the redirect target carries the "sub/" prefix before attach/.
		assertEquals("sub/attach/" + attached(sub, "SubPage", "pic.png").getName(), res.getRedirectedUrl());
		get("/sub/attach/" + attached(sub, "SubPage", "pic.png").getName(), null);
		assertArrayEquals(bytes(9), res.getContentAsByteArray());
	}

	@Test
	public void refShowsAnAttachedImageInTopAndSubWiki() throws Exception {
		File sub = new File(data, "sub");
		sub.mkdir();
		new File(sub, ".wiki").createNewFile();
		// The same steps run for the top wiki and the sub-wiki, and only the URL prefix in the
		// expected img tag differs.
		for (String path : new String[] { "/", "/sub" }) {
			post(path, null, "page", "PicPage", "msg", "#ref(pic.png)", "write", "true");
			upload(path, "PicPage", "pic.png", bytes(9));
			// The file-name part is built with the top folder's engine and is expected to be the
			// same in the sub-wiki.
			String img = "<img src=\"" + ("/".equals(path) ? "" : "sub/") + "attach/"
				+ attached(data, "PicPage", "pic.png").getName() + "\"";
			// The page returned by the upload already shows the image, and a fresh view of the
			// page must show it again.
			assertTrue(body().contains(img));
			get(path, "PicPage");
			assertTrue(body().contains(img));
		}
	}
}
