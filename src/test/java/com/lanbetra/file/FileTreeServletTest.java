/*
 * Starts one embedded Jetty server for the whole class, using the project's web.xml and a
 * temporary folder as the web app directory, then sends real HTTP requests to /filetree and to a
 * bare servlet mapping. The folder holds a files tree plus a secret.txt outside it, so
 * path-climbing requests have a real target. Expected JSON is built by entry from the same files
 * on disk, so sizes and timestamps match what the file system reports. Every test goes through
 * request, which sends a GET when the body is null and a form POST otherwise.
 */
package com.lanbetra.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 以项目的web.xml启动内嵌Jetty,临时目录作为web应用目录,通过HTTP请求/filetree
 */
public class FileTreeServletTest
{
	/**
	 * As a class rule the folder exists before start runs and is removed after stop, so all tests
	 * share one tree.
	 */
	@ClassRule
	public static TemporaryFolder webapp = new TemporaryFolder();

	private static Server server;
	private static String base;
	private static File files;

	@BeforeClass
	public static void start() throws Exception
	{
		files = webapp.newFolder("files");
		new File(files, "sub").mkdir();
		Files.write(new File(files, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		new File(files, "sub/b.txt").createNewFile();
		new File(files, "文件.txt").createNewFile();
		// The double quotes and backslash in this name check that the listing escapes them inside
		// JSON strings.
		new File(files, "say \"hi\"\\.txt").createNewFile();
		// Placed beside files rather than inside it, so it is reachable only by climbing with
		// "..".
		webapp.newFile("secret.txt");

		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setResourceBase(webapp.getRoot().getAbsolutePath());
		// 部署者也可以不配置root参数
		context.addServlet(FileTreeServlet.class, "/bare");
		// Port 0 lets the operating system pick a free port; the real port is read from the
		// connector after start.
		server = new Server(0);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void listsRootWithNamesRelativeToRoot() throws IOException
	{
		String body = request("/filetree", null);
		assertTrue(body, body.startsWith("[") && body.endsWith("]"));
		assertTrue(body, body.contains(entry("/sub", new File(files, "sub"))));
		assertTrue(body, body.contains(entry("/a.txt", new File(files, "a.txt"))));
		assertTrue(body, body.contains(entry("/文件.txt", new File(files, "文件.txt"))));
		// In Java source "\\\"" is the two characters \" in the body, so each quote and backslash
		// must arrive escaped.
		assertTrue(body, body.contains(entry("/say \\\"hi\\\"\\\\.txt", new File(files, "say \"hi\"\\.txt"))));
	}

	@Test
	public void listsFolderAndSingleFile() throws IOException
	{
		// A dir naming a single file yields a one-element array holding just that file.
		assertEquals("[" + entry("/sub/b.txt", new File(files, "sub/b.txt")) + "]", request("/filetree?dir=sub", null));
		assertEquals("[" + entry("/a.txt", new File(files, "a.txt")) + "]", request("/filetree?dir=a.txt", null));
	}

	@Test
	public void wrapsAnswerInCallbackWithIdentifierCharactersOnly() throws IOException
	{
		// The callback c<b> is expected back as cb, so the characters < and > are dropped before
		// wrapping.
		assertEquals("cb(eval([" + entry("/a.txt", new File(files, "a.txt")) + "]));",
				request("/filetree?dir=a.txt&callback=" + encode("c<b>"), null));
	}

	@Test
	public void dirClimbingOutOfRootGetsEmptyArray() throws IOException
	{
		for (String dir : Arrays.asList("../secret.txt", "sub/../../secret.txt"))
		{
			assertEquals(dir, "[]", request("/filetree?dir=" + encode(dir), null));
		}
	}

	@Test
	public void postAnswersLikeGetUnlessBodyIsOver16k() throws IOException
	{
		assertEquals(request("/filetree?dir=sub", null), request("/filetree", "dir=sub"));
		// 16385 characters is one more than 16 * 1024, and with "dir=" the body is well past the
		// limit.
		char[] big = new char[16385];
		Arrays.fill(big, 'x');
		assertTrue(request("/filetree", "dir=" + new String(big)).contains("Too big"));
	}

	@Test
	public void withoutRootListsRelativeDirUnderWebappAndRefusesAbsolute() throws IOException
	{
		assertTrue(request("/bare?dir=files", null).contains(entry("files/a.txt", new File(files, "a.txt"))));
		// The same folder given as an absolute path gets an empty array instead of a listing.
		assertEquals("[]", request("/bare?dir=" + encode(files.getAbsolutePath()), null));
	}

	private static String entry(String name, File file)
	{
		// Directories report size 0, and every value, booleans and numbers included, is written as
		// a quoted string.
		return "{\"isDir\":\"" + file.isDirectory() + "\",\"name\":\"" + name + "\","
				+ "\"size\":\"" + (file.isFile() ? file.length() : 0) + "\","
				+ "\"lastModified\":\"" + file.lastModified() + "\"}";
	}

	private static String encode(String value) throws IOException
	{
		return URLEncoder.encode(value, "UTF-8");
	}

	/** 发送GET请求,或者body不为空时以表单POST发送,返回去掉末尾换行的应答 */
	private static String request(String path, String body) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (body != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8"))
		{
			// The \A delimiter matches only at input start, so next() returns the whole stream,
			// and trim drops the trailing newline.
			return scanner.useDelimiter("\\A").next().trim();
		}
	}
}
