/*
 * Streams a remote HTTP resource into a local server response. open connects, then reads the first
 * bytes to tell an HLS playlist from other content. A playlist is read in full, rewritten by
 * M3u8Processor with the local proxy prefix, and placed in the ChunkBuffer. Other content starts a
 * cache thread that fills the same buffer from the connection while read calls drain it. The
 * active, finished and failed flags, the buffer and the byte counters are shared between that
 * thread and the reader. open must run before any read, and close clears active, joins the threads
 * and then closes the connection.
 */
package com.quadarix.cache;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

import com.quadarix.d.HttpServer;

public class ProxyInputStream extends InputStream{
	/**
	 * Base URL of this app's server with Action=proxy; a URL appended to it is routed by
	 * HttpRequestParser to handleProxy. It is given to M3u8Processor when rewriting playlists.
	 */
	private String proxyPrefix = "";
	
	private HttpURLConnection connection = null;
	private String sourceUrl = null;          //原始的媒体url
	private String locationUrl = null;        //经过重定向的媒体url，用于后续的资源下载
	private String userAgent = null;
	private InputStream responseStream = null;
	DefaultHttpClient httpClient = null;
	
	/**
	 * Holds the HTTP status, or a negative code showing the step at which open failed; -1 until
	 * open gets a status.
	 */
	private int responseCode = -1;
	/**
	 * Holds -1 when a Transfer-Encoding header is present and 0 when the length is unknown. After
	 * a playlist is rewritten it holds the rewritten length.
	 */
	private long contentLength = 0;
	private boolean chunked = false;
	private String contentType = null;
	private Thread timerThread = null;
	private Thread cacheThread = null;
	private ChunkBuffer buffer = null;
	/**
	 * close clears active to stop the cache loop. The cache thread sets finished at end of stream
	 * or after three failed reads, and failed also makes read return -1 at once.
	 */
	private boolean active = false;
	private boolean finished = false;
	private boolean failed = false;
	
	/**
	 * read compares the bytes handed out with the bytes cached to decide when the stream has truly
	 * ended.
	 */
	private long bytesRead = 0;
	private long bytesCached = 0;	
	
	private int playlistMode = -1; //playlist mode : -1,self detect;0,m3u8
	private String firstPart = null;
	
	
	public ProxyInputStream(){
		responseCode = -1;
		contentLength = 0;
		firstPart = null;
		contentType = "";
		active = false;
		finished = false;
		failed = false;
		bytesRead = 0;
		bytesCached = 0;
		playlistMode = -1;
		// Needs the HttpServer instance to exist already, since its URL forms the proxy prefix.
		proxyPrefix = HttpServer.getInstance().getUrl() + "?Action=proxy&url=";
		buffer = new ChunkBuffer();
	    // The threads are only created here; open starts them, and only for non-playlist content,
	    // so each stream can open once.
	    cacheThread = new Thread(new CacheRunnable(this), "thCache_");
		timerThread = new Thread(new TimerRunnable(this), "thTimer_");
	}
	
	public long getContentLength(){
		return contentLength;
	}
	
	public String getHeader(String key){
		// Outside 200 to 300, including every negative local code, this returns "" without
		// touching the connection, which may be null after a failed open.
		if(responseCode < 200 || responseCode > 300) return "";
		return connection.getHeaderField(key);
	}
	
	public void setPlaylistMode(int mode){
		playlistMode = mode;
	}
	
	public boolean open(String strUrl, long start_range, String strUserAgent){
		Log.i("MoreTV_InputStream", "Open strUrl[" + strUrl + "]");
		sourceUrl = strUrl;
	    URL url = null;		
	    try {
	    	url = new URL(sourceUrl);
			if (url != null){
				try {	
					connection = (HttpURLConnection)url.openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					
					// Only a positive start adds a Range header, e.g. start 5000 sends
					// bytes=5000-.
					if(start_range > 0) connection.addRequestProperty("Range", "bytes=" + start_range + "-"); 
					
					// With no user agent given, a fixed browser user-agent string is sent.
					if(strUserAgent == null) userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12";
					else userAgent = strUserAgent;
					connection.addRequestProperty("User-Agent", userAgent);
					
					Log.i("MoreTV_InputStream", "HTTPRequest====>");
					
					Log.i("MoreTV_InputStream", connection.getRequestProperties().toString());
					connection.connect();
				} catch (IOException e) {
					e.printStackTrace();
					responseCode = -102;//Connect failed
					return false;
				}				
			}
		} catch (MalformedURLException e) {
			responseCode = -101;//URL error
			e.printStackTrace();
			return false;
		}
		
		try {
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			responseCode = -103;//获取header failed
			e.printStackTrace();
			return false;
		}	   	

		contentType = connection.getContentType();
		// Any Transfer-Encoding header sets the length to -1, but chunked is true only when its
		// value is chunked.
		String transferEncoding = connection.getHeaderField("Transfer-Encoding");
		if(transferEncoding != null && transferEncoding != ""){
			chunked = transferEncoding.equalsIgnoreCase("chunked");
			contentLength = -1;
		}
		else{
			String contentLengthStr = connection.getHeaderField("Content-Length");
			if(contentLengthStr != null && contentLengthStr != ""){
				contentLength = connection.getContentLength();
				// getContentLength gives -1 for values over Integer.MAX_VALUE, so the header is
				// parsed again as a long, e.g. 3000000000. An unparsable header becomes 0.
				if(contentLength == -1){
					try{contentLength = Long.parseLong(contentLengthStr);}catch(NumberFormatException e){contentLength = 0;};
				}
			}
		}	
	
		// Non-2xx codes skip the body and return false with the HTTP code kept, which handleProxy
		// then sends as the status.
		if(responseCode >= 200 && responseCode <= 300){
			try {
				responseStream = connection.getInputStream();
			} catch (IOException e) {
				responseCode = -104;//获取body failed
				e.printStackTrace();
				return false;
			}
			
			Log.i("MoreTV_InputStream", "HttpResponse====>");
			Log.i("MoreTV_InputStream", connection.getHeaderFields().toString());
			
			//检查内容，生成回应
				
			byte[] buf = new byte["#EXTM3U".length()];
			int count = 0;
			try {
				count = responseStream.read(buf, 0, buf.length);			
				if(count == -1){
					responseCode = -112; //读数据异常
					return false;
				}
				firstPart = new String(buf, 0, count);
				bytesCached += count;
				buffer.pushData(buf, count);
				Log.i("MoreTV_InputStream", "contentPart_[" + firstPart + "],len[" + firstPart.length() + "]");
			} catch (IOException e) {
				firstPart = null;
				responseCode = -111; //读数据异常
				e.printStackTrace();
				return false;
			}
			
			// After redirects this is the final URL; M3u8Processor uses it when rewriting playlist
			// entries.
			locationUrl = connection.getURL().toString(); //更新location URL.如果没有重定向，这个url和拦截的相同
		
			Log.i("MoreTV_InputStream", "--------locationUrl_[" + locationUrl + "]");
			
			if(playlistMode == 0 || firstPart.startsWith("#EXTM3U")){ //m3u8类型		
				Log.i("MoreTV_InputStream", "--------It's m3u8 content!");
				String contentPart = M3u8Processor.readFromStream(firstPart, responseStream);
				
				if(contentPart == null || contentPart == ""){
					responseCode = -105;
				}
				else{
					String content = M3u8Processor.rewriteM3u8(contentPart, proxyPrefix, locationUrl);
					if(content == null || content == ""){
						responseCode = -106;
					}
					else{
						// Once the playlist is in the buffer, bytesCached is set to its length so
						// read reports the end when all of it has been popped.
						int len = M3u8Processor.fillCache(content, buffer);
						if(len > 0){
							playlistMode = 0;
							contentLength = len;
							bytesCached = contentLength;
							chunked = false;
							Log.i("MoreTV_InputStream", "Open()->Change to m3u8: content_length_[" + contentLength + "]");
							active = true;
						}
						else{
							responseCode = -107;
						}
					}
				}
	        }
			else{
				Log.i("MoreTV_InputStream", "--------It's other content!");
				active = true;
			}
		}
		
		Log.i("MoreTV_InputStream","Open(): resCode[" + responseCode + "],content_length_[" + contentLength + "]],content_type_[" + contentType + "],URL[" + connection.getURL().toString() + "]");				

		//启动计时线程和缓存数据的后台线程
		if(active && playlistMode != 0){
			timerThread.start();
			cacheThread.start();
		}
		return active;
	}
	
	@Override
	public int available(){
		Log.i("MoreTV_InputStream", "available()");
		return buffer.getDataSize();
	}
	
	public String getContentType(){
		return contentType;
	}
	
	public boolean isChunked(){
		return chunked;
	}
	
	@Override
	public void close(){
		Log.i("MoreTV_InputStream", "close()");

		active = false;
		
		if(cacheThread != null){
			try {
				cacheThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(timerThread != null){
			try {
				// The timer thread is notified while holding its monitor, in case it is waiting on
				// itself, before it is joined.
				synchronized(timerThread){
					timerThread.notify();
				}
				timerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if(responseStream != null){
			try {
				responseStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(connection != null) connection.disconnect();

		Log.i("MoreTV_InputStream", "close() end");
	}
	
	public int getResponseCode(){
		return responseCode;
	}
	
	/**
	 * Runs on the cache thread and fills the buffer until close clears active or the stream
	 * finishes.
	 */
	public void cacheVideoData(){
		Log.i("MoreTV_InputStream","cacheVideoData()");
		byte[] data = null;
		int nLen = 0;

		while(active && !finished){
			synchronized(cacheThread){
				try {
					// Pauses briefly between fill rounds so a full buffer is not polled in a tight
					// loop.
					cacheThread.sleep(0,10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while(active && !buffer.isFull() && !finished){
				if(data == null) data = new byte[524288];
				nLen = buffer.getFreeSize();
				// Each read asks for at most 524288 bytes, and never more than the buffer can
				// take.
				if(nLen > 524288) nLen = 524288;
				if(nLen == 0) break;
				
				// An IOException is retried up to three times; the third failure sets failed and
				// finished. A read of 0 bytes leaves the retry loop and is tried again in the next
				// round.
				for(int tryCount = 0; tryCount < 3; tryCount++){
					try {
						nLen = responseStream.read(data, 0, nLen);
						if(nLen > 0){
							buffer.pushData(data, nLen);
							bytesCached += nLen;
							break;
						}
						if(nLen < 0){
							// At end of stream an end marker is pushed with length -1, and
							// finished stops the loop.
							buffer.pushData(null, -1);
							finished = true;
						}
						break;
					} catch (IOException e) {
						Log.i("MoreTV_InputStream","cacheVideoData() ====> IOException e[" + tryCount + "]");
						e.printStackTrace();
						if(tryCount >= 2) {
							failed = true;
							finished = true;
						}
					}
				}
			}
		}
		
		Log.i("MoreTV_InputStream","cacheVideoData()   end");	
	}
	
	@Override
	public int read(){
		Log.i("MoreTV_InputStream","read()");
		int ret = -1;
		byte[] data = new byte[2];		
		ret = this.read(data, 0, 1);	
		// Waits in 10 ms steps while the buffer is empty and the stream is still active; for
		// playlists it never waits because the content is all buffered.
		while(ret == 0 && active && playlistMode != 0){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = this.read(data, 0, 1);
		}
		// Masks to an unsigned value so a data byte 0xFF returns 255 and not -1.
		if(ret > 0) ret = data[0] & 0xFF;
		else ret = -1;
		return ret;
	}
	
	@Override
	public int read(byte[] b){
		Log.i("MoreTV_InputStream","read([])");
		// Passes length 1, so each call gives at most one byte, whatever the size of b.
		return this.read(b, 0, 1);
	}	

	@Override
	public int read(byte[] b, int off, int len){
		// popData may return 0 while the cache thread is still filling, and callers get that 0
		// unless the end is reached.
		int ret = buffer.popData(b, off, len);
		bytesRead += ret;
		// Returns -1 on failure, or once finished and every cached byte has been read, e.g. 1000
		// cached and 1000 read.
		if(failed || (ret == 0 && finished && bytesRead == bytesCached)) return -1;
		else return ret;
	}
	
	@Override
	public long skip(long byteCount){
		Log.i("MoreTV_InputStream", "skip(byteCount[" + byteCount + "])");
		// Returns byteCount unchanged without removing anything from the buffer.
		return byteCount;
	}
}
