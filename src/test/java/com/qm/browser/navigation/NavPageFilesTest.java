package com.qm.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.qm.browser.utils.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.zip.DataFormatException;

/** The start page's files: page XML (NavParser), the list page's meta line, the icon mapping and index. */
@RunWith(RobolectricTestRunner.class)
public class NavPageFilesTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = context;
		// The index is a process-wide singleton. Clearing it makes the next getInstance read the
		// files afresh, which the image test uses to simulate a restart.
		Field instance = NavigationImageIndex.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private NavPage parse(String xml) throws Exception {
		// UTF-8 bytes, which are then parsed the same way as a file.
		return NavParser.parseStream(context, new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void pageXmlGivesCardsTilesAndAdBlocks() throws Exception {
		NavPage page = NavParser.parseFile(context, "file:///android_asset/page/page1.xml");
		assertEquals("home", page.getPageId());
		assertEquals(1, page.getPageType());
		assertEquals(2, page.getCards().size());
		assertEquals(1, page.indexOfCard("more"));
		NavTable table = page.getCards().get(0).getItems().get(0);
		assertEquals(2, table.getRows().size());
		// image, text and href land in icon URL, title and url.
		NavigationLink folder = table.getRows().get(1).getImageLinks().get(3);
		assertEquals("file:///android_asset/images/folder.png", folder.getIconUrl());
		assertEquals("More", folder.getTitle());
		assertEquals("#more", folder.getUrl());
		assertEquals(1, page.getTopAdId());

		// An ad block before the cards is the top one, one after them the bottom one; the third
		// attribute is the top ad's show rate.
		page = parse("<page id=\"p\" type=\"2\"><advblock id=\"7\" type=\"3\" rate=\"40\"/>"
				+ "<card title=\"c\"><table id=\"t\"><tablerow/></table></card><advblock id=\"9\" type=\"2\" rate=\"5\"/></page>");
		assertEquals(7, page.getTopAdId());
		assertEquals(3, page.getTopAdType());
		assertEquals(40, page.getTopAdShowRate());
		assertEquals(9, page.getBottomAdId());
		// A further block after the cards takes the bottom place; the top keeps its rate, and with
		// no top block the earlier bottom one moves up with its own.
		String blocks = "<card title=\"c\"/><advblock id=\"9\" type=\"2\" rate=\"5\"/><advblock id=\"8\" type=\"2\" rate=\"6\"/></page>";
		assertEquals(40, parse("<page id=\"p\" type=\"2\"><advblock id=\"7\" type=\"3\" rate=\"40\"/>" + blocks).getTopAdShowRate());
		page = parse("<page id=\"p\" type=\"2\">" + blocks);
		assertEquals(9, page.getTopAdId());
		assertEquals(5, page.getTopAdShowRate());
		// A table inside a group does not join its card.
		page = parse("<page id=\"p\" type=\"2\"><card title=\"c\"><group name=\"g\"><table id=\"t\"/></group></card></page>");
		assertTrue(page.getCards().get(0).getItems().isEmpty());
		// The version must be a number.
		try {
			parse("<page id=\"p\" type=\"new\"/>");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	private String file(String html) throws Exception {
		// PageMetaReader reads a plain file path as well as an asset URL.
		File file = File.createTempFile("list", ".html", context.getCacheDir());
		try (FileWriter out = new FileWriter(file)) {
			out.write(html);
		}
		return file.getPath();
	}

	@Test
	public void listPageMetaLineGivesIdVersionAndContentFlag() throws Exception {
		PageMetaReader bundled = new PageMetaReader(context, "file:///android_asset/html/listpage.html");
		assertEquals("listpage", bundled.getPageId());
		assertEquals("1", bundled.getPageVersion());
		assertTrue(bundled.isContentPage());
		assertFalse(new PageMetaReader(context, file("<html><meta pageid=\"a\" pageversion=\"2\" pagecontent=\"0\"></html>")).isContentPage());
		// No meta line is no error, but no content page either; one past the first 200 characters is not read.
		assertFalse(new PageMetaReader(context, file("<html><body>plain</body></html>")).isContentPage());
		// 210 spaces and a newline put the meta line at character 211, past the 200 that are read.
		assertFalse(new PageMetaReader(context, file(new String(new char[210]).replace('\0', ' ') + "\n"
				+ "<meta pageid=\"a\" pageversion=\"2\" pagecontent=\"1\">")).isContentPage());
		// A meta line without pageversion is an error, not a missing meta line.
		try {
			new PageMetaReader(context, file("<html><meta pageid=\"a\" pagecontent=\"1\"></html>"));
			fail();
		} catch (DataFormatException expected) {
		}
	}

	@Test
	public void imageIndexResolvesCacheThenMappingThenAssetUrls() throws Exception {
		String news = "http://127.0.0.1:18080/icons/news.png";
		// no home dir (a file in its place): the bundled mapping still resolves
		File home = new File(context.getFilesDir(), "maopaobrw");
		// This must succeed. If an earlier run had left a directory there, the no-home-dir case
		// would go untested.
		assertTrue(home.createNewFile());
		assertEquals("file:///android_asset/images/news.png", NavigationImageIndex.getInstance(context).resolvePath(news));
		home.delete();
		// A new index is built after the file is removed, as on a later start.
		setUp();
		NavigationImageIndex index = NavigationImageIndex.getInstance(context);
		assertEquals("file:///android_asset/images/news.png", index.resolvePath(news));
		assertEquals("file:///android_asset/images/folder.png", index.resolvePath("file:///android_asset/images/folder.png"));
		// A URL with no mapping and no cached copy resolves to null.
		assertNull(index.resolvePath("http://127.0.0.1:18080/icons/books.png"));

		// A downloaded copy wins over the mapping and is still known after a restart (index.dat).
		String cached = index.createCacheFile(news, ".png");
		index.putPath(news, cached);
		// The new instance finds the cached path only through the stored index.
		setUp();
		assertEquals(cached, NavigationImageIndex.getInstance(context).resolvePath(news));
	}
}
