/*
 * Static entry point for a book-content service: it wraps HTTP GET endpoints, a chapter-payment
 * flow and a download-service controller. init stores a context, token and optional timeout in
 * static fields, and every later call reads them, so init must run first. Each query method checks
 * its arguments, builds a parameter map in which a null ver becomes an empty string, sends the
 * request through a Client built for that call, and parses the body with Util into a JSONObject or
 * JSONArray. The payment path runs payChapter, then payByAlipay, then pay. A successful charge
 * goes to callbackAfterPay, which merges ads into the chapter text; a failed one starts a deposit
 * through the Alipay wrapper and retries when that succeeds. The nested DownloadManager configures
 * DownloadManagerCore and sends command intents to DownloadService.
 */
package com.caldanex.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.caldanex.open.download.DownloadFileInfo;
import com.caldanex.open.download.DownloadManagerCore;
import com.caldanex.open.download.DownloadModel;
import com.caldanex.open.download.DownloadService;
import com.caldanex.open.download.DownloadTask;
import com.caldanex.open.download.TaskStatus;
import com.caldanex.open.http.Alipay;
import com.caldanex.open.http.Client;
import com.caldanex.open.http.OpenLogin;
import com.caldanex.open.model.CaldanexException;
import com.caldanex.open.util.ResultChecker;
import com.caldanex.open.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Caldanex {
    /**
     * Shared by every request, payment and download call. deposit and payChapter overwrite it with
     * whatever context they receive, so later calls use that newer context.
     */
    private static Context mContext;
    private static String mToken;
    /**
     * Stays 0 when only the two-argument init is used, and getClient then picks the Client
     * constructor without a timeout.
     */
    private static int mConnectionTimeout;

    private static final String URL_BOARD           = "http://api.caldanex.com/board";
    private static final String URL_BOOK            = "http://api.caldanex.com/book";
    private static final String URL_CATEGORY        = "http://api.caldanex.com/category";
    private static final String URL_CMNT            = "http://api.caldanex.com/cmnt";
    private static final String URL_HOTAUTHOR       = "http://api.caldanex.com/hotauthor";
    private static final String URL_HOTBOOK         = "http://api.caldanex.com/hotbook";
    private static final String URL_HOTWORD         = "http://api.caldanex.com/hotword";
    private static final String URL_NEWBOOK         = "http://api.caldanex.com/newbook";
    private static final String URL_REC             = "http://api.caldanex.com/rec";
    private static final String URL_REC_AUTHOR      = "http://api.caldanex.com/rec/author";
    private static final String URL_REC_CATEGORY    = "http://api.caldanex.com/rec/category";
    private static final String URL_SEARCH          = "http://api.caldanex.com/search";
    private static final String URL_TAG             = "http://api.caldanex.com/tag";
    private static final String URL_TOP             = "http://api.caldanex.com/top";

    private static final String URL_AD              = "http://api.caldanex.com/ad";
    private static final String URL_ACCOUNT_INFO    = "http://api.caldanex.com/account/info";
    private static final String URL_ACCOUNT_DEPOSIT = "http://api.caldanex.com/account/deposit";
    private static final String URL_ACCOUNT_PAY     = "http://api.caldanex.com/account/pay";
    private static final String URL_CHAPTER_LIST    = "http://api.caldanex.com/chapter/list";
    private static final String URL_CHAPTER_CONTENT = "http://api.caldanex.com/chapter/content";

    private static final String URL_HOT_NETNOVEL    = "http://api.caldanex.com/netnovel/hot";
    private static final String URL_UPDATE_NETNOVEL = "http://api.caldanex.com/netnovel/update";
    private static final String URL_NETNOVEL_CATEGORY = "http://api.caldanex.com/netnovel/category";

    /**
     * Replaces the context and token but leaves any timeout set by an earlier three-argument call
     * in place.
     */
    public synchronized static void init(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    public synchronized static void init(Context context, String token, int connectionTimeout) {
        mContext = context;
        mToken = token;
        mConnectionTimeout = connectionTimeout;
    }

    /**
     * Builds a new Client on every call, so a changed token or timeout applies to the next
     * request. A timeout of 0 or below selects the two-argument constructor.
     */
    private static Client getClient() throws CaldanexException {
        Client client = null;
        if(mConnectionTimeout>0)
            client = new Client(mContext, mToken, mConnectionTimeout);
        else
            client = new Client(mContext, mToken);

        return client;
    }

    public static final JSONObject getBoardList(int p, int psize, String ver)
            throws CaldanexException {
        // Only negatives are rejected, so p=0 or psize=0 is passed to the server unchanged.
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_BOARD, paramsMap).getResponseAsString());
    }

    /**
     * Uses the same endpoint as getBoardList; the extra boardid parameter is the only difference
     * in the request.
     */
    public static final JSONObject getBoardById(int p, int psize, int boardid, String ver)
             throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("boardid", String.valueOf(boardid));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_BOARD, paramsMap).getResponseAsString());
    }

    public static final JSONObject getBookDetailById(int id, String ver) throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("id", String.valueOf(id));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_BOOK, paramsMap).getResponseAsString());
    }

    public static final JSONArray getCategoryList(String ver) throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_CATEGORY, paramsMap).getResponseAsString());
    }

    /**
     * Uses the same endpoint as getCategoryList, adding cid, and expects an array in reply.
     */
    public static final JSONArray getSecondCategoryList(int cid, String ver) throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("cid", String.valueOf(cid));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_CATEGORY, paramsMap).getResponseAsString());
    }

    /**
     * Also uses the category endpoint; supplying p, psize, cid and scid together gives an object
     * response rather than an array.
     */
    public static final JSONObject getBookListOfSecondCategory(int p, int psize, int cid, int scid, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("cid", String.valueOf(cid));
        paramsMap.put("scid", String.valueOf(scid));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_CATEGORY, paramsMap).getResponseAsString());
    }

    public static final JSONObject getCommentByBookId(int p, int psize, int bookid, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("bookid", String.valueOf(bookid));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_CMNT, paramsMap).getResponseAsString());
    }

    public static final JSONObject getAuthorBookListByName(String name, int p, int psize, String ver)
            throws CaldanexException {
        // Both null and empty names are rejected before any network call.
        if ((name == null) || "".equals(name)){
            throw new CaldanexException("name cannot be empty!");
        }

        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        // Together with the check above, psize must lie in 0..30 inclusive; for example, psize=31
        // throws while psize=30 is sent.
        if (psize > 30) {
            throw new CaldanexException("The value of psize cannot be larger than 30!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("name", name);
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_HOTAUTHOR, paramsMap).getResponseAsString());
    }

    /**
     * Shares the hot-author endpoint with getAuthorBookListByName; a length parameter in place of
     * name and paging gives an array response.
     */
    public static final JSONArray getRandomAuthorByLength(int length, String ver)
            throws CaldanexException {
        // The accepted range is 0..30 inclusive.
        if ((length > 30) || (length < 0)){
            throw new CaldanexException("length cannot be larger than 30 or smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("length", String.valueOf(length));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_HOTAUTHOR, paramsMap).getResponseAsString());
    }

    public static final JSONArray getHotBooks(int p, int psize, String ver) throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_HOTBOOK, paramsMap).getResponseAsString());
    }

    public static final JSONObject getHotWords(int p, int psize, String ver) throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_HOTWORD, paramsMap).getResponseAsString());
    }

    public static final JSONObject getNewBookList(int p, int psize, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_NEWBOOK, paramsMap).getResponseAsString());
    }

    /**
     * Only length is checked; bookid is sent as given.
     */
    public static final JSONArray getRecBooksById(int bookid, int length, String ver)
            throws CaldanexException {
        if (length < 0){
            throw new CaldanexException("length cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("bookid", String.valueOf(bookid));
        paramsMap.put("length", String.valueOf(length));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_REC, paramsMap).getResponseAsString());
    }

    public static final JSONArray getRecAuthorBooksById(int bookid, String ver)
            throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("bookid", String.valueOf(bookid));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_REC_AUTHOR, paramsMap).getResponseAsString());
    }

    public static final JSONArray getRecCategoryBooksById(int bookid, String ver)
            throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("bookid", String.valueOf(bookid));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_REC_CATEGORY, paramsMap).getResponseAsString());
    }

    public static final JSONObject getSearchResult(String q, int p, int psize, String format, int onebox, String ver)
            throws CaldanexException {
        if ((q == null) || "".equals(q)){
            throw new CaldanexException("q cannot be empty!");
        }

        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        // Any format other than txt, pdf or epub (compared ignoring case), including null, becomes
        // "all". A valid value keeps its original case, so "PDF" is sent as "PDF".
        if ((format==null) || "".equals(format) || (!"txt".equalsIgnoreCase(format) && !"pdf".equalsIgnoreCase(format) && !"epub".equalsIgnoreCase(format))) {
            format = "all";
        }

        // Out-of-range onebox values are quietly replaced with 0 rather than rejected, unlike desc
        // in getChapterList.
        if(onebox!=0 && onebox!=1)
            onebox = 0;

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("q", q);
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("format", format);
        paramsMap.put("onebox", String.valueOf(onebox));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_SEARCH, paramsMap).getResponseAsString());
    }

    public static final JSONObject getTagList(int p, int psize, String ver) throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_TAG, paramsMap).getResponseAsString());
    }

    /**
     * Shares the tag endpoint with getTagList; the tagname parameter selects one tag's listing.
     */
    public static final JSONObject getTagByName(int p, int psize, String tagname, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        // Checked after the paging bounds, so a negative p is reported even when tagname is also
        // empty.
        if ((tagname == null) || "".equals(tagname)){
            throw new CaldanexException("tagname cannot be empty!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("tagname", tagname);
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_TAG, paramsMap).getResponseAsString());
    }

    public static final JSONArray getAllTopList(String ver) throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_TOP, paramsMap).getResponseAsString());
    }

    /**
     * Adds topid to the top endpoint; getAllTopList calls it with only ver and gets an array.
     */
    public static final JSONObject getTopInfoById(int topid, int p, int psize, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("topid", String.valueOf(topid));
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_TOP, paramsMap).getResponseAsString());
    }

    public static final JSONObject getChapterList(int bookid, int p, int psize, int desc, String ver) throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        // Only 0 or 1 is accepted here; anything else throws instead of being clamped.
        if (desc!=0 && desc!=1){
            throw new CaldanexException("The value of desc must be 0 or 1!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("bookid", String.valueOf(bookid));
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("desc", String.valueOf(desc));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_CHAPTER_LIST, paramsMap).getResponseAsString());
    }

    public static final JSONObject getHotNetnovel(int p, int psize, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_HOT_NETNOVEL, paramsMap).getResponseAsString());
    }

    public static final JSONObject getUpdateNetnovel(int p, int psize, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_UPDATE_NETNOVEL, paramsMap).getResponseAsString());
    }

    /**
     * Shares the netnovel category endpoint with getNetnovelListByCid; without cid the reply is
     * parsed as an array.
     */
    public static final JSONArray getAllNetnovelCategory(int p, int psize, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_NETNOVEL_CATEGORY, paramsMap).getResponseAsString());
    }

    public static final JSONObject getNetnovelListByCid(int cid, int p, int psize, String ver)
            throws CaldanexException {
        if (p < 0 || psize < 0){
            throw new CaldanexException("The value of p and psize cannot be smaller than 0!");
        }

        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("cid", String.valueOf(cid));
        paramsMap.put("p", String.valueOf(p));
        paramsMap.put("psize", String.valueOf(psize));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONObject(
                getClient().get(URL_NETNOVEL_CATEGORY, paramsMap).getResponseAsString());
    }

    /**
     * Identifies the account by the device IMSI read from the stored context, then reads the
     * integer "balance" field from the reply.
     */
    public static final int getBalance(String ver)
            throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();

        paramsMap.put("imsi", Util.getIMSI(mContext));
        paramsMap.put("ver", (ver==null)? "" : ver);
        try {
            return Util.stringToJSONObject(
                    getClient().get(URL_ACCOUNT_INFO, paramsMap).getResponseAsString()).getInt("balance");
        } catch (JSONException ex) {
            throw new CaldanexException("JSONException occurs in getBalance method!");
        }
    }

    /**
     * Fetches the ad entries that outputByADAndContent splices into chapter text; each entry needs
     * integer "pos" and string "html" fields.
     */
    private static final JSONArray getAD(int bookid, String ver)
            throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("bookid", String.valueOf(bookid));
        paramsMap.put("ver", (ver==null)? "" : ver);
        return Util.stringToJSONArray(
                getClient().get(URL_AD, paramsMap).getResponseAsString());
    }

    public static final JSONObject getChapterContent(long chapterid, String ver)
            throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("chapterid", String.valueOf(chapterid));
        paramsMap.put("ver", (ver==null)? "" : ver);

        // Pre-created so that the status-code-3 branch below can return an object holding an empty
        // "content" field.
        JSONObject json = new JSONObject();
        try {
            json = Util.stringToJSONObject(getClient().get(URL_CHAPTER_CONTENT, paramsMap).
                    getResponseAsString());
        } catch(CaldanexException e) {
            try {
                // Status code 3 is turned into a normal result with empty content. Any other
                // status is rethrown with the same error text and code.
                if(e.getStatusCode() == 3)
                    json.put("content", "");
                else
                    throw new CaldanexException(e.getError(), e.getStatusCode());
            } catch(JSONException el) {
                // Reached only when putting the empty content fails.
                throw new CaldanexException("This chapter content resource isnot exist!");
            }
        }
        return json;
    }

    /**
     * Charges the account identified by IMSI. For type "chapter" the id is sent as chapterid. The
     * reply is then tagged with type, bookid and id, which callbackAfterPay reads back.
     */
    private static final JSONObject pay(String type, int bookid, Long id, String ver)
            throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        String imsi = Util.getIMSI(mContext);
        String field = "";
        if (type.equals("chapter"))
            field = "chapterid";

        paramsMap.put("imsi", imsi);
        paramsMap.put("bookid", String.valueOf(bookid));
        paramsMap.put(field, String.valueOf(id));
        paramsMap.put("ver", (ver==null)? "" : ver);
        // Parsed before the tagging below, so a request or parse failure propagates and nothing is
        // added.
        JSONObject json = Util.stringToJSONObject(
                getClient().get(URL_ACCOUNT_PAY, paramsMap).getResponseAsString());

        try{
            json.put("type", type);
            json.put("bookid", bookid);
            json.put("id", id);
        } catch (JSONException evt) {
            throw new CaldanexException("JSONException occurs in pay method!");
        }

        return json;
    }

    /**
     * Sends the IMSI, phone number, fee and platform to the deposit endpoint and returns the
     * "tradeinfo" string. That string becomes the order passed to the Alipay wrapper.
     */
    private static final String getOrderInfo(int platform, int deposit, String ver) throws CaldanexException {
        Map<String,String> paramsMap = new HashMap<String,String>();
        String imsi = Util.getIMSI(mContext);

        paramsMap.put("imsi", imsi);
        paramsMap.put("phone", Util.getPhoneNumber(mContext));
        paramsMap.put("fee", String.valueOf(deposit));
        paramsMap.put("platform", String.valueOf(platform));
        try {
            return Util.stringToJSONObject(
                    getClient().get(URL_ACCOUNT_DEPOSIT, paramsMap).getResponseAsString()).getString("tradeinfo");
        } catch (JSONException e) {
            throw new CaldanexException("JSONException occurs in getOrderInfo method!");
        }
    }

    /**
     * The Handlers below use the no-argument Android constructor, which binds to the calling
     * thread's Looper, so this must run on a thread that has one.
     */
    public static final void deposit(Context context, int platform, int deposit, final Handler callback, String ver) throws CaldanexException {
        mContext = context;
        Alipay ali = new Alipay(mContext);
        // If the wrapper reports the payment app as unavailable, the method returns without
        // fetching an order or notifying the callback.
        boolean isExist = ali.detectMobileSP();
        if(!isExist)
            return;

        String orderinfo = getOrderInfo(platform, deposit, ver);

        Handler alipayHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 1 matches the code passed to ali.pay below, so this branch handles the
                    // payment result.
                    case 1: {
                        Util.closeProgress();
                        JSONObject obj = (JSONObject) msg.obj;
                        String strRet = "";
                        try {
                            strRet = obj.getString("strRet");
                            String tradeStatus = "resultStatus=";
                            String memoStatus = ";memo=";
                            String resultStatus = ";result=";
                            // Parses a result of the form resultStatus={..};memo={..};result={..}.
                            // For "resultStatus={9000};memo={ok};result={x}" the start index 0
                            // becomes 13 after adding the prefix length. The memo marker is at 19,
                            // giving "{9000}". The memo starts at 25 and the result marker is at
                            // 29, giving "{ok}".
                            int istatusStart = strRet.indexOf(tradeStatus);
                            int imemoStart = strRet.indexOf(memoStatus);
                            int iresultStart = strRet.indexOf(resultStatus);

                            istatusStart += tradeStatus.length();
                            // If a marker is absent, indexOf returns -1 and substring throws; the
                            // catch below then shows the generic failure dialog.
                            tradeStatus = strRet.substring(istatusStart, imemoStart);
                            imemoStart += memoStatus.length();
                            memoStatus = strRet.substring(imemoStart, iresultStart);

                            // The signature is checked before the status is read, so a failed
                            // signature check stops processing even when the status is {9000}.
                            ResultChecker resultChecker = new ResultChecker(strRet);
                            int retVal = resultChecker.checkSign();
                            if (retVal == ResultChecker.RESULT_CHECK_SIGN_FAILED) {
                                Util.showDialog((Activity)mContext, "提示", "您的订单信息已被非法篡改", android.R.drawable.ic_dialog_alert, "确定");
                                return;
                            } else {
                                // The status is compared with its braces included. Only "{9000}"
                                // sends message what=1 to the callback; payByAlipay's inner
                                // handler reacts to that code by retrying the charge.
                                if (tradeStatus.equals("{9000}")) {
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = "充值成功";
                                    callback.sendMessage(message);
                                } else {
                                    // For a non-success status, the memo text is shown with its
                                    // braces removed; for example "{ok}" is displayed as "ok".
                                    Util.showDialog((Activity)mContext, "提示", memoStatus.replaceAll("[{}]", ""), android.R.drawable.ic_menu_report_image, "确定");
                                }
                            }
                        } catch (Exception e) {
                            Util.showDialog((Activity)mContext, "提示", "对不起，支付宝充值失败", android.R.drawable.ic_menu_report_image, "确定");
                        }
                    }break;
                    default:
                        break;
                }
                // Runs for every message code, including after the early return is skipped in the
                // other cases.
                super.handleMessage(msg);
            }
        };

        // The progress dialog is shown only when the wrapper accepts the order. closeProgress runs
        // first so an earlier dialog is replaced rather than stacked.
        boolean bRet = ali.pay(orderinfo, alipayHandler, 1);
        if(bRet){
            Util.closeProgress();
            Util.showProgress(mContext, null, "正在充值", false, true);
        }
    }

    /**
     * Inserts each ad's html at its pos in order, so later positions refer to the text already
     * grown by earlier inserts. For example, "abcdef" with pos 2 and "<i>" becomes "ab<i>cdef". A
     * pos outside the current length makes substring throw StringIndexOutOfBoundsException, which
     * this catch does not handle.
     */
    private static final String outputByADAndContent (JSONArray ads, String content) throws CaldanexException {
        try {
            int length = ads.length();
            for (int i = 0; i < length; i++){
                JSONObject ad = ads.getJSONObject(i);
                int pos = ad.getInt("pos");
                String html = ad.getString("html");
                content = content.substring(0, pos) + html + content.substring(pos);
            }
        } catch (JSONException evt) {
            throw new CaldanexException("JSONException occurs in outputByADAndContent method!");
        }
        // Newlines are converted after all insertions, so ad positions count raw newline
        // characters rather than the longer break tags.
        content = content.replace("\n", "<br/>");
        return content;
    }

    /**
     * Builds the message sent to the caller: content appears only for chapter payments, while
     * paid, status and balance are copied as strings from the pay reply. It is sent as what=1 with
     * the JSONObject as obj.
     */
    private static final void callbackAfterPay(final Handler callback, JSONObject info, final String ver)
            throws CaldanexException {
        try {
            String type = info.getString("type");
            JSONObject json = new JSONObject();
            int bookid = info.getInt("bookid");

            if (type.equals("chapter")) {
                long chapterid = info.getLong("id");
                // Ads and chapter text are fetched only after payment. An unavailable chapter
                // (status 3) yields empty content, which becomes an empty string unless ads are
                // inserted.
                JSONArray tpl = getAD(bookid, ver);
                String content = getChapterContent(chapterid, ver).getString("content");
                json.put("content", outputByADAndContent(tpl, content));
            }

            json.put("paid", info.getString("paid"));
            json.put("status", info.getString("status"));
            json.put("balance", info.getString("balance"));

            Message msg = new Message();
            msg.what = 1;
            msg.obj = json;
            callback.sendMessage(msg);
        } catch (JSONException evt) {
            throw new CaldanexException("JSONException occurs in payCallback method!");
        }
    }

    /**
     * Tries the charge first. Only a non-"success" status starts a deposit, and the inner handler
     * repeats the charge once the deposit reports success.
     */
    private static final void payByAlipay(final String type, final int bookid, final Long id, final int deposit, final Handler callback, final String ver) throws CaldanexException {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // Matches the what=1 success message that deposit's result handler sends through
                // its callback.
                if (msg.what == 1){
                    try {
                        JSONObject info = pay(type, bookid, id, ver);
                        callbackAfterPay(callback, info, ver);
                    } catch (CaldanexException e) {}
                }
            }
        };
        // Called outside the try below, so a request failure here propagates to the caller instead
        // of showing the toast.
        JSONObject info = pay(type, bookid, id, ver);
        try{
            String status = info.getString("status");
            if (status.equals("success")) {
                callbackAfterPay(callback, info, ver);
            } else {
                // Platform 0 is always used for this deposit, and the handler above is passed as
                // its callback.
                deposit(mContext, 0, deposit, handler, ver);
            }
        } catch (Exception evt){
            Toast.makeText(mContext,
                    "Failure calling remote service",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static final void payChapterByAlipay(final int bookid, final long chapterid, final int deposit, final Handler callback, final String ver)
            throws CaldanexException {
        payByAlipay("chapter", bookid, chapterid, deposit, callback, ver);
    }

    /**
     * Replaces the shared context first, because deposit and the dialogs it may show cast mContext
     * to an Activity.
     */
    public static final void payChapter(Context context, int bookid, long chapterid, int deposit, final Handler callback, String ver)
            throws CaldanexException {
        mContext = context;
        payChapterByAlipay(bookid, chapterid, deposit, callback, ver);
    }

    public static final void loginSina(Context context) throws CaldanexException{
        new OpenLogin(context).Sina();
    }

    public static final void loginQQ(Context context) throws CaldanexException{
        new OpenLogin(context).QQ();
    }

    /**
     * Holds no download state of its own. Configuration goes into static fields of
     * DownloadManagerCore, and commands travel as intents to DownloadService, so several instances
     * share one setup.
     */
    public static class DownloadManager {

        /**
         * Key names exposed to callers.
         */
        public final static String TITLE = "title";
        public final static String CONTENT = "content";
        public final static String TICKER_TEXT = "tickerText";
        public final static String STATUS = "status";
        public final static String IS_COMPLETE = "isComplete";
        public final static String URL = "url";
        private DownloadModel mDbService;

        /**
         * Uses the shared mContext, so Caldanex.init must run before construction. activeJob is
         * accepted but not read here. For a root of "books/", temporary files go under
         * "books/temp/" and finished files use "books/" as the path format.
         */
        public DownloadManager(int activeJob, String broadCast, String downloadRootDir) {
            if (mDbService == null) {
                mDbService = new DownloadModel(mContext);
                DownloadManagerCore.setDownloadModel(mDbService);
            }

            // Called before the static paths and action are assigned, so the instance exists
            // before these fields are set.
            DownloadManagerCore.getInstance(mContext);
            DownloadManagerCore.ACTION_DOWNLOAD = broadCast;
            DownloadManagerCore.DOWNLOAD_FILE_PATH_TEMP = downloadRootDir + "temp/";
            DownloadManagerCore.DOWNLOAD_FILE_PATH_FORMAT = downloadRootDir;
        }

        /**
         * Uses the package name plus a slash as the download root, so temporary files go under
         * "<package>/temp/".
         */
        public DownloadManager (int activeJob, String broadCast) {
            this(activeJob, broadCast, mContext.getPackageName() + "/");
        }

        public void startJob(String url, String filename) throws CaldanexException {
            // The empty-string checks run before the null checks, but "".equals(null) is false, so
            // null values still reach the null checks and are rejected.
            if ("".equals(url) || "".equals(filename) || filename==null || url==null) {
                throw new CaldanexException("Please check url and filename is not empty !");
            }

            // Each command is a startService call carrying "uri" and a "flag" taken from a
            // TaskStatus description; DownloadService decides what the flag does.
            Intent intent = new Intent(mContext, DownloadService.class);
            intent.putExtra("uri", url);
            intent.putExtra("flag", TaskStatus.START.getDescription());
            intent.putExtra("filename", filename);
            mContext.startService(intent);
        }

        public void stopJob(String url) throws CaldanexException {
            if (!"".equals(url) && url!=null) {
                Intent intent = new Intent(mContext, DownloadService.class);
                intent.putExtra("uri", url);
                intent.putExtra("flag", TaskStatus.PAUSED.getDescription());
                mContext.startService(intent);
            } else {
                throw new CaldanexException("Please check url is not empty !");
            }
        }

        public void removeJob(String url) throws CaldanexException {
            if (!"".equals(url) && url!=null) {
                Intent intent = new Intent(mContext, DownloadService.class);
                intent.putExtra("uri", url);
                intent.putExtra("flag", TaskStatus.DELETE.getDescription());
                mContext.startService(intent);
            } else {
                throw new CaldanexException("Please check url is not empty !");
            }
        }

        /**
         * Carries no uri, only the DELETE_ALL flag.
         */
        public void removeAllJob() {
            Intent intent = new Intent(mContext, DownloadService.class);
            intent.putExtra("flag", TaskStatus.DELETE_ALL.getDescription());
            mContext.startService(intent);
        }

        /**
         * Copies the file info of every task in DownloadManagerCore's running map into a new list,
         * so later changes to that map do not change the returned list. getPauseJob and
         * getWaitingJob build their lists the same way from their own maps.
         */
        public List<DownloadFileInfo> getRuningJob() {
            Map<String, DownloadTask> map = DownloadManagerCore.getRuningTask();
            List<DownloadFileInfo> fileInfoMap = new ArrayList<DownloadFileInfo>();
            for(String key : map.keySet()){
                DownloadTask  task = map.get(key);
                fileInfoMap.add(task.getDownloadFileInfo());
            }
            return fileInfoMap;
        }

        public List<DownloadFileInfo> getPauseJob()  {
            Map<String, DownloadTask> map = DownloadManagerCore.getPauseTask();
            List<DownloadFileInfo> fileInfoMap = new ArrayList<DownloadFileInfo>();
            for(String key : map.keySet()){
                DownloadTask  task = map.get(key);
                fileInfoMap.add(task.getDownloadFileInfo());
            }
            return fileInfoMap;
        }

        public List<DownloadFileInfo> getWaitingJob() {
            Map<String, DownloadTask> map = DownloadManagerCore.getWaitingTask();
            List<DownloadFileInfo> fileInfoMap = new ArrayList<DownloadFileInfo>();
            for(String key : map.keySet()){
                DownloadTask  task = map.get(key);
                fileInfoMap.add(task.getDownloadFileInfo());
            }
            return fileInfoMap;
        }

        /**
         * Reads completed downloads from a newly created DownloadModel, filtered by the COMPLETED
         * status id, rather than from the in-memory task maps.
         */
        public List<DownloadFileInfo> getCompletedJob() {
            DownloadModel model = new DownloadModel(mContext);
            return model.queryByDownloadStatus(TaskStatus.COMPLETED.getId());
        }

        /**
         * Returns every stored download record, whatever its status.
         */
        public List<DownloadFileInfo> getJob() {
            DownloadModel model = new DownloadModel(mContext);
            return model.query();
        }

        /**
         * Stops the download service but leaves the static configuration in DownloadManagerCore as
         * it was.
         */
        public void destroyService() {
            Intent intent = new Intent(mContext, DownloadService.class);
            mContext.stopService(intent);
        }

    }
}
