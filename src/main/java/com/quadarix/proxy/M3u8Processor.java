/*
 * Serves HLS playlists and segments through the local proxy, keyed by the itemId query parameter.
 * init registers the top-level playlist under id -1 and builds the URL prefix; process looks the
 * id up in the requests map under its lock and either fetches and rewrites a playlist or opens a
 * segment. Rewriting replaces each stream or segment URL with a proxy URL carrying a fresh id and
 * registers a ProcessRequest for it, so the player's next request for that URL comes back to
 * process. Segment entries share one TsSegmentList with the playlist that listed them. stop tears
 * everything down and calls init again; until init has run, every process call finds no entry and
 * returns null.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.proxy.m3u8.M3u8Playlist;
import com.quadarix.proxy.m3u8.SegmentInfo;
import com.quadarix.proxy.m3u8.StreamInfo;
import com.quadarix.net.http.HttpRequester;
import com.quadarix.proxy.net.HttpResult;
import com.quadarix.net.http.HttpUtil;
import com.quadarix.proxy.util.LongParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class M3u8Processor implements MediaProcessor {

    /**
     * Session id from init, reused by stop when it re-registers the top-level entry.
     */
    String sessionId;
    /**
     * Proxy URL up to the url= parameter; the encoded original URL and &itemId= are appended to
     * it.
     */
    String urlPrefix;
    /**
     * Maps Integer request id to ProcessRequest, with -1 for the top-level playlist; process and
     * stop synchronize on this map.
     */
    Map requests;

    public M3u8Processor() {
        this.sessionId = "";
        this.urlPrefix = "";
        this.requests = new HashMap();
    }

    @Override
    public HttpResponse2 process(HttpRequest httpRequest, Handler handler) {
        Log.i("M3u8Processer", "Process =======>");
        HttpResponse2 result = null;

        synchronized (this.requests) {

            // An empty itemId selects -1, the top-level entry registered by init.
            String sItemId = httpRequest.getParameter("itemId");
            int itemId = (sItemId.length() == 0 ? -1 : LongParser.parse(sItemId));
            if (this.requests.containsKey(itemId)) {
                ProcessRequest _request = (ProcessRequest) this.requests.get(itemId);
                // Entries created by rewriting already hold a URL, so only the top-level entry
                // starts empty; the first call fills it from the decoded url parameter and later
                // calls keep it.
                if (_request.url.equals("")) {
                    String sUrl = httpRequest.getParameter("url");
                    _request.url = URLDecoder.decode(sUrl);
                }
                if (ProcessRequest.TYPE_PLAYLIST == _request.type)
                    result = this.processPlaylist(_request);
                else
                    result = this.processSegment(_request, handler);
            } else {
                // An unknown id yields a null response.
                Log.i("M3u8Processer", "bad httpReq=======>" + itemId);
            }
        }

        Log.i("M3u8Processer", "Process end=======>");
        return result;
    }

    @Override
    public void stop() {
        Log.i("M3u8Processer", "Stop =======>");
        synchronized (this.requests) {
            // The top-level segment list is stopped once here; the loop below only drops
            // references to it.
            ProcessRequest pr = (ProcessRequest) this.requests.get(-1);
            if (pr.segmentList != null)
                pr.segmentList.stop();
            // Every entry is removed, including -1, and init then adds a fresh top-level entry
            // with the same session id.
            Iterator iter = this.requests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Object> entry = (Map.Entry<Integer, Object>) iter.next();
                pr = (ProcessRequest) entry.getValue();
                if (pr.type != ProcessRequest.TYPE_PLAYLIST) {
                    if (pr.segmentList != null)
                        pr.segmentList = null;
                }
                iter.remove();
            }
            this.init(this.sessionId);
        }
        Log.i("M3u8Processer", "Stop end=======>");
    }

    @Override
    public void buffer(int ms) {
        // Only the top-level entry's segment list receives the level, and this runs without taking
        // the map lock.
        ProcessRequest pr = (ProcessRequest) this.requests.get(-1);
        if (pr != null && pr.segmentList != null) {
            pr.segmentList.buffer(ms);
        }
    }

    @Override
    public void init(String sessionId) {
        Log.i("M3u8Processer", "Init =======>" + sessionId);
        this.sessionId = sessionId;
        HttpAgent httpAgent = HttpAgent.getInstance();
        // If getUrl() returns P and the session id is 7, the prefix is P&SessionId=7&url=.
        this.urlPrefix = httpAgent.getUrl() + "&SessionId=" + this.sessionId + "&url=";
        // id -1 stands for the top-level playlist request
        ProcessRequest request = new ProcessRequest(this);
        request.type = ProcessRequest.TYPE_PLAYLIST;
        request.requestId = -1;

        this.requests.put(request.requestId, request);
    }

    private HttpResponse2 processPlaylist(ProcessRequest playreq) {
        Log.i("M3u8Processer", "Process_M3u8Content =======>");

        HttpResponse2 retRes = null;

        HttpRequester httpRequester = new HttpRequester();
        // Waits up to 10 * 1000 = 10000 ms; a null result or a status outside 200..299 leaves the
        // response null.
        HttpResult hres = httpRequester.getWithTimeout(playreq.url, 10 * 1000);
        if (hres != null && hres.getStatusCode() >= 200 && hres.getStatusCode() < 300) {
            boolean isNew = false;
            // The playlist is parsed only on the first successful fetch and then cached on the
            // request; a parse count of zero or less, or an IOException, leaves it null. isNew
            // marks that first parse.
            if (playreq.playlist == null) {
                M3u8Playlist playlist = new M3u8Playlist();
                try {
                    if (playlist.parse(hres.getBody(), hres.getFullUrl()) > 0) {
                        playreq.playlist = playlist;
                        isNew = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (playreq.playlist != null) {
                String content;
                // Non-live: rewrite the URLs and return the whole text as a 206 partial response.
                if (!playreq.playlist.isLive()) {
                    this.rewriteUrls(playreq);
                    content = playreq.playlist.toString();
                    retRes = HttpUtil.newTypedResponse(206, content, "application/octet-stream");
                    // The range spans the full text, so 500 characters give 0-499 of 500.
                    retRes.setContentRange(0, content.length() - 1, content.length());
                } else {
                    // Live: every call merges in new segments; when that fails the reply is a 404
                    // text body.
                    if (this.processLive(playreq, isNew)) {
                        content = playreq.playlist.toString();
                        retRes = HttpUtil.newTextResponse(200, content);
                    } else {
                        content = "get new M3u8 TimeOut!";
                        retRes = HttpUtil.newTextResponse(404, content);
                    }
                }
            }
        }

        Log.i("M3u8Processer", "Process_M3u8Content end=======>");

        return retRes;
    }

    private HttpResponse2 processSegment(ProcessRequest req, Handler handler) {
        Log.i("M3u8Processer", "Process_M3u8TS =======>");
        // Only segment entries reach here, and each carries the shared list, which opens the
        // segment whose id equals this request id.
        return req.segmentList.open(req.requestId, handler);
    }

    private boolean processLive(ProcessRequest playreq, boolean isNew) {
        Log.i("M3u8Processer", "ProcessLive =======>");
        M3u8Playlist playlist = null;
        boolean ret = false;
        // On the first parse the playlist already holds every segment, so it is used as it is.
        if (isNew) {
            playlist = playreq.playlist;
            if (playlist.segments.entries.size() > 0)
                playlist.segments.refresh();
            ret = true;
        } else {
            // refetch until the live playlist holds segments that were not seen before
            for (int i = 0; i < 20; ++i) {
                playlist = this.fetchPlaylist(playreq.url);
                if (playlist == null) {
                    continue;
                }
                // Each segment of the fresh copy that the current playlist's segments report
                // containing is removed from the fresh playlist by URL, leaving only new ones.
                M3u8Playlist differentSegments = playlist.copy();
                int differentCount = differentSegments.getCount();

                for (int idx = 0; idx < differentCount; ++idx) {
                    SegmentInfo ds = (SegmentInfo) differentSegments.segments.entries.get(idx);
                    if (playreq.playlist.segments.contains(ds))
                        playlist.segments.remove(ds.url);
                }
                playlist.segments.rebuild();
                // Retrying stops once at least one new segment remains; a failed fetch just moves
                // on to the next of the 20 attempts.
                if (playlist.segments.entries.size() > 0) {
                    playlist.segments.refresh();
                    break;
                }
            }
            // After a break this is the trimmed playlist; after all 20 attempts it is whatever the
            // last attempt returned, possibly null.
            if (playlist != null) {
                playreq.playlist = playlist;
                ret = true;
            }
        }
        // Segments get consecutive ids from LongParser.nextId(): with 100 and three segments the
        // ids are 100, 101 and 102, and the first URL becomes urlPrefix + encoded URL +
        // &itemId=100.
        if (ret) {
            int segmentCount = playreq.playlist.getCount();
            int segmentId = LongParser.nextId();
            for (int j = 0; j < segmentCount; ++j) {
                SegmentInfo tse = (SegmentInfo) playreq.playlist.segments.entries.get(j);

                // A URL already carrying &itemId= was rewritten earlier, so the loop ends instead
                // of wrapping it a second time.
                if (tse.url.contains("&itemId=")) {
                    break;
                }

                // One segment list is created lazily and shared by the playlist request and every
                // segment request it registers.
                if (playreq.segmentList == null) {
                    playreq.segmentList = new TsSegmentList();
                }
                // The list keeps the original URL for fetching; only the playlist text gets the
                // proxy URL.
                playreq.segmentList.addSegment(tse.url, segmentId);

                ProcessRequest _request = new ProcessRequest(this);
                _request.requestId = segmentId;
                _request.type = ProcessRequest.TYPE_SEGMENT;
                _request.url = tse.url;
                tse.url = this.urlPrefix + URLEncoder.encode(tse.url) + "&itemId=" + segmentId;
                _request.segmentList = playreq.segmentList;
                this.requests.put(_request.requestId, _request);
                ++segmentId;
            }
        }

        return ret;
    }

    /**
     * Fetches without the 10000 ms timeout used in processPlaylist; returns null on a non-2xx
     * status, a parse count of zero or less, or an IOException.
     */
    private M3u8Playlist fetchPlaylist(String url) {
        M3u8Playlist playlist = null;
        try {
            HttpRequester httpRequester = new HttpRequester();
            HttpResult hres = httpRequester.get(url);
            if (hres.getStatusCode() >= 200 && hres.getStatusCode() < 300) {
                playlist = new M3u8Playlist();
                if (playlist.parse(hres.getBody(), hres.getFullUrl()) <= 0) {
                    playlist = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return playlist;
    }

    private void rewriteUrls(ProcessRequest playreq) {
        Log.i("M3u8Processer", "ProcessCommon =======>");

        int segmentId = LongParser.nextId();
        int playlistType = playreq.playlist.type;

        // Type 1 entries are read as StreamInfo; each becomes a child playlist request with no
        // segment list, which is fetched and rewritten when the player asks for it.
        if (playlistType == 1) {
            int nStreamCount = playreq.playlist.getCount();
            int sIdx = 0;
            while (sIdx < nStreamCount) {
                StreamInfo s = (StreamInfo) playreq.playlist.streams.entries.get(sIdx);
                // Stops at the first URL that was already rewritten, so a repeated call on a
                // cached playlist registers nothing.
                if (s.url.contains("&itemId=")) {
                    break;
                }

                ProcessRequest _srequest = new ProcessRequest(this);
                _srequest.type = ProcessRequest.TYPE_PLAYLIST;
                _srequest.requestId = segmentId;
                _srequest.url = s.url;
                s.url = this.urlPrefix + URLEncoder.encode(s.url) + "&itemId=" + segmentId;
                this.requests.put(_srequest.requestId, _srequest);
                ++sIdx;
                ++segmentId;
            }
        } else if (playlistType == 2) {
            int nSegmentCount = playreq.playlist.getCount();

            for (int i = 0; i < nSegmentCount; i++) {
                SegmentInfo tse = (SegmentInfo) playreq.playlist.segments.entries.get(i);
                if (tse.url.contains("&itemId=")) {
                    break;
                }

                if (playreq.segmentList == null) {
                    playreq.segmentList = new TsSegmentList();
                }
                playreq.segmentList.addSegment(tse.url, segmentId);

                ProcessRequest _srequest = new ProcessRequest(this);
                _srequest.requestId = segmentId;
                _srequest.type = ProcessRequest.TYPE_SEGMENT;
                _srequest.url = tse.url;

                tse.url = this.urlPrefix + URLEncoder.encode(tse.url) + "&itemId=" + segmentId;
                _srequest.segmentList = playreq.segmentList;
                this.requests.put(_srequest.requestId, _srequest);
                ++segmentId;
            }
        }

        Log.i("M3u8Processer", "ProcessCommon end =======>");
    }
}
