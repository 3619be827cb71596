/*
 * Proxies one HLS playback session. It rewrites every playlist and segment URL so the player
 * fetches them back through the local HttpAgent, then serves those requests. The requests map
 * links each item id to an M3u8Request; id -1 is the root playlist, which setSessionId registers
 * and which must exist before process or stop is called. A type 0 entry fetches and rewrites a
 * playlist. A master playlist yields child type 0 entries, a live media playlist yields segment
 * entries served by M3u8TSList, and a VOD media playlist yields segment entries served by
 * M3u8StreamList from tasks prefetched in the WorkScheduler. stop tears all of this down and
 * registers a fresh root, so the processor can be reused.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.stream.http.HttpRequester;
import com.quadarix.stream.http.HttpUtil;
import com.quadarix.proxy.util.IdGenerator;
import com.quadarix.m3u8.M3u8Info;
import com.quadarix.m3u8.PlaylistEntry;
import com.quadarix.m3u8.PlaylistSegment;
import com.quadarix.task.HttpTask;
import com.quadarix.task.WorkScheduler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class M3u8Processer implements SessionProcessor {
    /**
     * Raw map from Integer item id to M3u8Request. process and stop hold its monitor while they
     * read or change it.
     */
    Map requests;
    /**
     * Holds one HttpTask per VOD segment; process finds and activates these tasks by segment URL,
     * and stop releases them.
     */
    WorkScheduler taskManager;
    String sessionId;
    /**
     * Set by setSessionId. Each rewritten URL is this prefix, then the URL-encoded original, then
     * "&itemId=" and the item's id.
     */
    String proxyPrefix;

    public M3u8Processer() {
        sessionId = "";
        proxyPrefix = "";
        requests = new HashMap();
        taskManager = new WorkScheduler();
    }

    /**
     * The playlist is fetched only while req.playlist is null, that is, on the first request for
     * this entry; later requests reuse the cached, already rewritten playlist. isFetch tells
     * processLive whether that copy is fresh. A failed fetch, or a parse that finds no entries,
     * leaves ret null, and HttpAgent then answers with a 404 page.
     */
    private HttpResponse2 processContent(M3u8Request req) {
        HttpResponse2 ret = null;
        Log.i("M3u8Processer1", "Process_M3u8Content =======>");
        try {
            boolean isFetch = false;
            if (req.playlist == null) {
                HttpRequester request = new HttpRequester();
                com.quadarix.stream.http.HttpResponse2 response = request.get(req.url, 10000);
                if (response != null && response.getStatusCode() >= 200 && response.getStatusCode() < 300 && req.playlist == null) {
                    isFetch = true;
                    M3u8Info playlist = new M3u8Info();
                    int count = 0;
                    try {
                        // The final URL after the request, not req.url, is passed to the parser.
                        count = playlist.parse(response.getBody(), response.getFullUrl());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (count > 0) {
                        req.playlist = playlist;
                        // The original content type is kept, so every later response for this
                        // playlist reuses it.
                        req.playlist.mimeType = response.getContentType();
                        // Live re-polls use this final URL first, and fall back to req.url once a
                        // poll fails.
                        req.redirectUrl = response.getFullUrl();
                    }
                }
            }

            if (req.playlist != null) {
                if (req.playlist.isLive()) {
                    boolean ok = processLive(req, isFetch);
                    if (ok)
                        ret = HttpUtil.createResponse(200, req.playlist.toString(),
                                req.playlist.mimeType);
                    else
                        ret = HttpUtil
                                .createHtmlResponse(404, "get new M3u8 TimeOut!");
                } else {
                    // A non-live playlist is rewritten once. On later requests processCommon stops
                    // at the first entry already carrying "&itemId=", so no duplicate entries are
                    // registered.
                    processCommon(req);
                    ret = HttpUtil.createResponse(200, req.playlist.toString(),
                            req.playlist.mimeType);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("M3u8Processer1", "Process_M3u8Content end=======>");
        return ret;
    }

    /**
     * Mode 0 entries are looked up by their id in the shared M3u8TSList. Mode 1 entries are served
     * by URL, with their start offset and duration, from the shared M3u8StreamList.
     */
    private HttpResponse2 processTs(M3u8Request req, Handler handler) {

        HttpResponse2 res = null;
        Log.i("M3u8Processer1", "Process_M3u8TS =======>");
        if (req.mode == 0)
            res = req.tsList.process(req.id, handler);
        else
            res = req.streamList.process(taskManager, req.url, req.startOffset, req.duration, handler);
        return res;
    }

    /**
     * When the playlist is cached (isFetch false), it polls up to 20 times, sleeping 10 ms between
     * tries, for a version that has at least one segment the old one lacks. A freshly fetched
     * playlist skips polling and only has its duration recalculated.
     */
    private boolean processLive(M3u8Request req, boolean isFetch) {
        Log.i("M3u8Processer1", "ProcessLive =======>");
        boolean ok = true;
        if (!isFetch) {
            // poll the live playlist until it holds segments not seen before
            M3u8Info newM3u8 = null;
            for (int i = 0; i < 20; ++i) {
                String url = req.url;
                if (!req.redirectUrl.equals(""))
                    url = req.redirectUrl;
                newM3u8 = fetchPlaylist(url);
                boolean bUpdate = newM3u8 != null && isDifferentSegment(req.playlist, newM3u8);
                if (bUpdate && newM3u8.mediaPlaylist.segments.size() > 0) {
                    Log.i("M3u8Processer1", "ProcessLive =======>newM3u8 done : ");
                    newM3u8.mediaPlaylist.recalcDuration();
                    break;
                } else if (newM3u8 == null)
                    req.redirectUrl = "";
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Only the last attempt decides the outcome. A fetched playlist replaces the cached
            // one even if it has no new segments, while a null last fetch returns false, which
            // leads to the 404 "get new M3u8 TimeOut!".
            if (newM3u8 != null)
                req.playlist = newM3u8;
            else {
                Log.i("M3u8Processer1", "ProcessLive =======>newM3u8 null : ");
                ok = false;
            }
        } else if (req.playlist.mediaPlaylist.segments.size() > 0)
            req.playlist.mediaPlaylist.recalcDuration();

        if (ok) {
            req.mode = 0;
            // Ids run on from one IdGenerator value. If next() returns 100, three segments get ids
            // 100, 101 and 102.
            int tsId = IdGenerator.next();
            int count = req.playlist.count();
            for (int i = 0; i < count; ++i) {
                PlaylistSegment segment = (PlaylistSegment) req.playlist.mediaPlaylist.segments.get(i);
                // A newly fetched playlist has no rewritten URLs, so all of its segments are
                // registered. The loop stops at the first URL that was already rewritten.
                if (segment.url.contains("&itemId="))
                    break;
                if (req.tsList == null) {
                    req.tsList = new M3u8TSList();
                }

                // The list stores the original segment URL, registered before the segment's own
                // URL is replaced with the proxy form.
                req.tsList.addItem(segment.url, tsId);
                M3u8Request tsRequest = new M3u8Request(this);
                tsRequest.id = tsId;
                tsRequest.type = 2;
                tsRequest.url = segment.url;
                segment.url = proxyPrefix + URLEncoder.encode(segment.url) + "&itemId=" + tsId;
                tsRequest.tsList = req.tsList;
                requests.put(tsRequest.id, tsRequest);
                tsId++;
            }
        }
        return ok;
    }

    private M3u8Info fetchPlaylist(String url) {
        M3u8Info newM3u8 = null;
        try {
            HttpRequester request = new HttpRequester();
            com.quadarix.stream.http.HttpResponse2 response = request.get(url, 10000);
            if (response != null && response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                newM3u8 = new M3u8Info();
                int count = newM3u8.parse(response.getBody(), response.getFullUrl());
                if (count <= 0)
                    newM3u8 = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newM3u8;
    }

    /**
     * For a master playlist (type 1), each stream becomes a type 0 child that is later fetched and
     * rewritten through processContent. For a media playlist (type 2), the root switches to mode
     * 1, each segment becomes a type 2 mode 1 entry sharing one M3u8StreamList, and an HttpTask is
     * queued per segment.
     */
    private void processCommon(M3u8Request req) {
        Log.i("M3u8Processer1", "ProcessCommon =======>");
        int id = IdGenerator.next();
        if (req.playlist.type == 1) {
            int count = req.playlist.count();
            for (int i = 0; i < count; ++i) {
                PlaylistEntry entry = (PlaylistEntry) req.playlist.masterPlaylist.streams.get(i);
                if (entry.url.contains("&itemId="))
                    break;
                M3u8Request childRequest = new M3u8Request(this);
                childRequest.type = 0;
                childRequest.id = id;
                childRequest.url = entry.url;
                entry.url = proxyPrefix + URLEncoder.encode(entry.url) + "&itemId=" + id;
                requests.put(childRequest.id, childRequest);
                id++;
            }
        } else if (req.playlist.type == 2) {
            req.mode = 1;
            ArrayList tasks = new ArrayList();
            int count = req.playlist.count();
            double pos = 0.0f;
            for (int i = 0; i < count; ++i) {
                PlaylistSegment seg = (PlaylistSegment) req.playlist.mediaPlaylist.segments.get(i);
                if (seg.url.contains("&itemId="))
                    break;
                if (req.streamList == null) {
                    req.streamList = new M3u8StreamList();
                    // The list is created on the first segment that is not yet rewritten, and gets
                    // the playlist's total duration for its position messages.
                    req.streamList.setTotalDuration(req.playlist.mediaPlaylist.totalDuration);
                }

                HttpTask task = new HttpTask();
                task.setSource(seg.url, 0L);
                tasks.add(task);
                M3u8Request streamReq = new M3u8Request(this);
                streamReq.mode = 1;
                // Offsets are running sums of segment durations. Durations of 10, 10 and 6 give
                // start offsets 0, 10 and 20.
                streamReq.startOffset = pos;
                pos += seg.duration;
                streamReq.duration = seg.duration;
                streamReq.id = id;
                streamReq.type = 2;
                streamReq.url = seg.url;
                seg.url = proxyPrefix + URLEncoder.encode(seg.url) + "&itemId=" + id;
                streamReq.streamList = req.streamList;
                requests.put(streamReq.id, streamReq);
                id++;
            }
            // The task manager is initialised only when at least one segment was newly registered.
            if (tasks.size() > 0) {
                taskManager.initTasks(tasks);
            }
        }
        Log.i("M3u8Processer1", "ProcessCommon end =======>");
    }

    @Override
    public HttpResponse2 process(HttpRequest req, Handler handler) {
        Log.i("M3u8Processer1", "Process =======>");
        HttpResponse2 ret = null;
        synchronized (requests) {
            String strItemId = req.getParam("itemId");
            int itemId = 0;
            // A request with no itemId addresses the root playlist, id -1.
            if (strItemId.length() == 0)
                itemId = -1;
            else
                itemId = IdGenerator.parse(strItemId);

            if (requests.containsKey(itemId)) {
                M3u8Request curRequest = (M3u8Request) requests.get(itemId);
                // Only the root starts with an empty url. Its first request supplies the playlist
                // address in the URL-decoded "url" parameter, and later ones keep that address.
                if (curRequest.url.equals(""))
                    curRequest.url = URLDecoder.decode(req.getParam("url"));
                if (curRequest.type == 0)
                    ret = processContent(curRequest);
                else
                    ret = processTs(curRequest, handler);
            } else {
                Log.i("M3u8Processer1", "bad httpReq=======>" + itemId);
            }
        }
        Log.i("M3u8Processer1", "Process end=======>");
        return ret;
    }

    @Override
    public void stop() {
        Log.i("M3u8Processer1", "Stop =======>");
        synchronized (requests) {
            M3u8Request request = (M3u8Request) requests.get(-1);
            if (request.mode == 0) {
                if (request.tsList != null) {
                    request.tsList.stop();
                    request.tsList.setBuffering(2);
                }
            } else if (request.streamList != null) {
                request.streamList.stop();
                request.streamList.setBuffering(2);
            }

            taskManager.release();
            Iterator iterator = requests.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, M3u8Request> entry = (Map.Entry<Integer, M3u8Request>) iterator.next();
                M3u8Request curReq = entry.getValue();
                if (curReq.type != 0 && curReq.tsList != null)
                    curReq.tsList = null;
                iterator.remove();
            }
            setSessionId(sessionId);
        }
        Log.i("M3u8Processer1", "Stop end=======>");
    }

    @Override
    public void updateBuffering(int state, int rate) {
        M3u8Request request = (M3u8Request) requests.get(-1);
        if (request != null) {
            if (request.mode == 0) {
                if (request.tsList != null)
                    request.tsList.setBuffering(state);
            } else if (request.streamList != null)
                request.streamList.setBuffering(state);
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        Log.i("M3u8Processer1", "Init =======>" + sessionId);
        this.sessionId = sessionId;
        proxyPrefix = HttpAgent.getInstance().getUrl() + "&SessionId=" + sessionId + "&url=";
        // id -1 stands for the request of the playlist itself
        M3u8Request request = new M3u8Request(this);
        request.type = 0;
        request.id = -1;
        requests.put(request.id, request);
    }

    /**
     * Returns true at the first segment of the new playlist that the old one does not contain by
     * sequence. It returns false when every segment is known, and also when the new playlist is
     * empty.
     */
    private boolean isDifferentSegment(M3u8Info playlistInfo, M3u8Info newPlaylistInfo) {
        int count = newPlaylistInfo.count();
        for (int i = 0; i < count; ++i) {
            PlaylistSegment newSegment = (PlaylistSegment) newPlaylistInfo.mediaPlaylist.segments.get(i);
            if (!playlistInfo.mediaPlaylist.containsSequence(newSegment))
                return true;
        }
        return false;
    }
}
