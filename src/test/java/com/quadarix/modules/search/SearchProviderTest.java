/*
 * Queries the search-suggestion content provider through the application's ContentResolver. It
 * checks both the request the provider sends to the keyword service and the cursor rows it
 * returns. setUp starts a RemoteStandIn on port 80, rooted at a temp folder, and writes two canned
 * JSON replies, keyword and fullSearch, under openApi/Service. The tests tell which reply was used
 * from the recorded request path. The last test reads the main activity's searchable metadata to
 * confirm that it points at this provider's authority, selection and intent action.
 */
package com.quadarix.modules.search;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.MoreTVWebActivity;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search suggestions at the manifest's authority; the keyword service is the stand-in on port 80. */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	RemoteStandIn server;

	@Before
	public void setUp() throws Exception {
		// The server answers from files under the temp root, so the request path selects which
		// JSON file is returned.
		server = new RemoteStandIn(tmp.getRoot(), 80);
		File dir = new File(tmp.getRoot(), "openApi/Service");
		dir.mkdirs();
		// Three items of three content types; the mv item is expected to be left out of the cursor
		// in the first test.
		Files.write(new File(dir, "keyword").toPath(), ("{\"items\":["
				+ "{\"item_contentType\":\"movie\",\"item_title\":\"Abc Film\",\"link_data\":\"page=detail,sid=1\"},"
				+ "{\"item_contentType\":\"mv\",\"item_title\":\"Abc Song\",\"link_data\":\"page=mv,sid=2\"},"
				+ "{\"item_contentType\":\"zongyi\",\"item_title\":\"Abc Show\",\"link_data\":\"page=detail,sid=3\"}]}").getBytes("UTF-8"));
		Files.write(new File(dir, "fullSearch").toPath(), ("{\"items\":["
				+ "{\"item_contentType\":\"tv\",\"item_title\":\"\u6c34\u6d52\",\"link_data\":\"page=detail,sid=4\"}]}").getBytes("UTF-8"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The key is passed as the only selection argument with the selection " ?", matching the
	 * suggest selection the last test reads from the metadata.
	 */
	Cursor query(String key) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.quadarix.tvapp.search/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?",
				new String[] { key }, null);
	}

	/**
	 * Joins every column of the current row with '|', so a whole row compares as one string; no
	 * separator goes before column 0.
	 */
	static String row(Cursor c) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < c.getColumnCount(); i++)
			b.append(i == 0 ? "" : "|").append(c.getString(i));
		return b.toString();
	}

	@Test
	public void plainKeyAsksKeywordServiceAndSkipsMusic() throws Exception {
		Cursor c = query("abc d");
		assertEquals("/openApi/Service/keyword", server.requests.get(0).path);
		// The space in "abc d" reaches the service form-encoded as '+'.
		assertEquals("key=abc+d", server.requests.get(0).query);
		// Three items were served but only two rows come back; the second row carries sid=3, so
		// row numbers count kept items, not positions in the reply.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The commas in link_data become '&', ReturnMode=0 is appended, and the content type is
		// replaced by a display label.
		assertEquals("0|Abc Film|电影|page=detail&sid=1&ReturnMode=0|com.quadarix.tvapp", row(c));
		c.moveToNext();
		assertEquals("1|Abc Show|综艺|page=detail&sid=3&ReturnMode=0|com.quadarix.tvapp", row(c));
	}

	@Test
	public void serviceErrorGivesNoSuggestions() throws Exception {
		// With the reply file gone the service request fails, and the provider still returns a
		// cursor, just an empty one.
		new File(tmp.getRoot(), "openApi/Service/keyword").delete();
		assertEquals(0, query("abc").getCount());
	}

	@Test
	public void chineseKeyAsksFullSearchWithBase64Key() throws Exception {
		// A key in Chinese characters is sent to fullSearch instead of keyword.
		Cursor c = query("水浒");
		RemoteStandIn.Request r = server.requests.get(0);
		assertEquals("/openApi/Service/fullSearch", r.path);
		// The query is key= followed by the URL-encoded Base64 of the key, so undoing both layers
		// must give back the typed characters.
		String key = URLDecoder.decode(r.query.substring("key=".length()), "UTF-8");
		assertEquals("水浒", new String(Base64.decode(key, Base64.DEFAULT)));
		c.moveToFirst();
		assertEquals("0|水浒|电视剧|page=detail&sid=4&ReturnMode=0|com.quadarix.tvapp", row(c));
	}

	@Test
	public void mainActivityIsSearchableThroughThisProvider() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo main = app.getPackageManager().getActivityInfo(new ComponentName(app, MoreTVWebActivity.class),
				PackageManager.GET_META_DATA);
		SearchableInfo info = SearchableInfo.getActivityMetaData(app, main, 0);
		assertEquals("com.quadarix.tvapp.search", info.getSuggestAuthority());
		assertEquals(" ?", info.getSuggestSelection());
		assertEquals("android.intent.action.VIEW", info.getSuggestIntentAction());
	}
}
