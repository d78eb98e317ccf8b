/*
 * Checks the catalogue calls against the local server's data: the token, timeout and IMSI reach
 * the request, paging, search and chapter order give the expected ids, and a cached reply is
 * served until it expires. Invalid arguments are refused with CaldanexException, and an error
 * reply carries its error and status.
 */
package com.caldanex.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.caldanex.open.model.CaldanexException;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest extends ApiServerTestBase {

    /**
     * Joins the id of each book in order, so books with ids 4, 2 and 3 give "4,2,3".
     */
    private static String ids(JSONArray books) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < books.length(); i++) {
            ids.append(i > 0 ? "," : "").append(books.getJSONObject(i).get("id"));
        }
        return ids.toString();
    }

    @Test
    public void tokenGoesWithTheRequest() throws Exception {
        // The two-argument init replaces the token set in the base setup.
        Caldanex.init(app, "abc123");
        Caldanex.getCategoryList(null);
        assertTrue(server.requests().get(0).contains("token=abc123"));
    }

    @Test
    public void timeoutFromInitReachesTheConnection() throws Exception {
        // The socket is bound but nothing ever answers on it, so only the 300 ms timeout can end
        // the request; finishing well under 5 seconds shows that value reached the connection.
        try (ServerSocket silent = new ServerSocket(0)) {
            pointProxyAt(silent.getLocalPort());
            Caldanex.init(app, "test-token", 300);
            long start = System.currentTimeMillis();
            assertThrows(CaldanexException.class, () -> Caldanex.getCategoryList(null));
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void browseGivesThePagedAndTheChosenItems() throws Exception {
        JSONObject page = Caldanex.getNewBookList(1, 3, null);
        assertEquals(8, page.getInt("total"));
        assertEquals("4,2,3", ids(page.getJSONArray("books")));

        assertEquals("烟雨江南", Caldanex.getBookDetailById(3, null).getString("name"));
        assertEquals("5,6", ids(Caldanex.getBookListOfSecondCategory(0, 10, 3, 31, null).getJSONArray("books")));
    }

    @Test
    public void searchFindsByNameAndAuthorAndTakesAnUnknownFormatAsAll() throws Exception {
        JSONObject byName = Caldanex.getSearchResult("星海", 0, 10, "doc", 0, null);
        // The unknown format "doc" comes back as "all", so the name match is not narrowed.
        assertEquals("all", byName.getString("format"));
        assertEquals("5", ids(byName.getJSONArray("books")));
        assertEquals("1,2", ids(Caldanex.getSearchResult("林青川", 0, 10, "", 0, null).getJSONArray("books")));
        // With format TXT, only book 1 of the author's two is left.
        assertEquals("1", ids(Caldanex.getSearchResult("林青川", 0, 10, "TXT", 0, null).getJSONArray("books")));
    }

    @Test
    public void chapterListFollowsDescAndContentIsTheChapters() throws Exception {
        assertEquals("101,102,103", ids(Caldanex.getChapterList(1, 0, 10, 0, null).getJSONArray("chapters")));
        // desc 1 gives the same chapters in reverse.
        assertEquals("103,102,101", ids(Caldanex.getChapterList(1, 0, 10, 1, null).getJSONArray("chapters")));
        assertEquals("黄沙漫天，刀客牵着骆驼走进了落日。", Caldanex.getChapterContent(201, null).getString("content"));
    }

    @Test
    public void balanceIsThatOfThisPhone() throws Exception {
        assertEquals(100, Caldanex.getBalance(null));
        // The balance request carries the IMSI set up in the base class.
        assertTrue(server.requests().get(0).contains("imsi=" + IMSI));
    }

    @Test
    public void freshCacheAnswersWithoutTheServerAndExpiredGoesToIt() throws Exception {
        JSONArray categories = Caldanex.getCategoryList(null);
        // With the server gone, an equal answer can only come from the cache.
        server.stop();
        assertEquals(categories.toString(), Caldanex.getCategoryList(null).toString());

        // Backdating every cached file by 61 seconds makes the entries stale, so the next call
        // goes to the stopped server and fails.
        for (File entry : app.getCacheDir().listFiles()) {
            entry.setLastModified(System.currentTimeMillis() - 61000);
        }
        assertThrows(CaldanexException.class, () -> Caldanex.getCategoryList(null));
    }

    private static void assertRefused(ThrowingRunnable call) {
        assertThrows(CaldanexException.class, call);
    }

    @Test
    public void pageAndPageSizeBelowZeroAreRefused() {
        assertRefused(() -> Caldanex.getBoardList(-1, 10, null));
        assertRefused(() -> Caldanex.getHotBooks(0, -1, null));
    }

    @Test
    public void emptyWordsAreRefused() {
        assertRefused(() -> Caldanex.getSearchResult("", 0, 10, "all", 0, null));
        assertRefused(() -> Caldanex.getAuthorBookListByName(null, 0, 10, null));
        assertRefused(() -> Caldanex.getTagByName(0, 10, "", null));
    }

    @Test
    public void pageSizeOverThirtyIsRefusedForAuthorBooks() {
        // 31 is one past the 30 allowed here.
        assertRefused(() -> Caldanex.getAuthorBookListByName("林青川", 0, 31, null));
    }

    @Test
    public void lengthOutOfRangeIsRefused() {
        assertRefused(() -> Caldanex.getRandomAuthorByLength(31, null));
        assertRefused(() -> Caldanex.getRecBooksById(1, -1, null));
    }

    @Test
    public void descOtherThanZeroOrOneIsRefused() {
        assertRefused(() -> Caldanex.getChapterList(1, 0, 10, 2, null));
    }

    @Test
    public void errorReplyBecomesAnExceptionWithItsErrorAndStatus() {
        // The server's 404 for book 99 must surface as the exception's error text and status code.
        CaldanexException e = assertThrows(CaldanexException.class, () -> Caldanex.getBookDetailById(99, null));
        assertEquals("book 99 not found", e.getError());
        assertEquals(404, e.getStatusCode());
    }
}
