/*
 * Text helpers for HLS playlists: readFromStream gathers a playlist into a string, rewriteM3u8
 * points its media and variant URIs at a proxy, and fillCache loads a playlist into a ChunkBuffer
 * for reading.
 */
package com.quadarix.cache;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class M3u8Processor {

	/**
	 * Resets the cache, pushes the bytes in the platform default charset, then flushes the partial
	 * chunk with a negative count. Returns the accepted count when it equals the readable size,
	 * else 0, and 0 for a null cache.
	 */
	public static int 	fillCache(String m3u8, ChunkBuffer cache){
		int ret=0;

		if(cache!=null){

			byte[] buffer=m3u8.getBytes();
			Log.i("M3u8Util","buffer.length :"+buffer.length);

			cache.reset();
			int nCanPush=cache.pushData(buffer, buffer.length);
			cache.pushData(null, -1);
			Log.i("M3u8Util" , " vCache.PushData :" + nCanPush +" ;vCache.GetDataSize(): " + cache.getDataSize()) ;

			ret=(nCanPush==cache.getDataSize()?nCanPush:0);
		}else{
			ret=0;
		}
		Log.i("M3u8Util","FillM3u8ToCache()  end : "+ret);

		return ret;
	}
	/**
	 * Appends each read of up to 512 KiB, decoded with the default charset, after first until the
	 * stream reports -1; any IOException yields null.
	 */
	public static String 	readFromStream(String first, InputStream tempStream){
		int len=0;

		Log.i("M3u8Util" , "getM3u8FromStream() ");

		StringBuffer buffer = new StringBuffer() ;
		buffer.append("");
		if(first!=null)
			buffer.append(first);

		byte[] temp=new byte[512*1024];

		while(len!=-1){
			try {

				len=tempStream.read(temp,0,512*1024);
				if(len!=-1){
					buffer.append(new String(temp,0,len));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		}

		return buffer.toString();

	}

	public static String 	rewriteM3u8(String m3u8, String m3u8proxy, String m3u8url){
		boolean	bM3u8=false;

		Log.i("M3u8Util" , "changeM3u8ToMyServer() :"+m3u8.length());

		String ret="";
		if (m3u8.startsWith("#EXTM3U")){
			bM3u8=true;
		}

        if (bM3u8)
        {
            if (!m3u8.endsWith("\n"))
                m3u8 = m3u8 + "\n";
            StringBuffer sb = new StringBuffer();
            int nLastPos;
            int nPos = 0;
            int nLen = m3u8.length();
            // set when the previous line announced a media or stream URL
            boolean expectUri=false;

            nLastPos = m3u8.indexOf('\n',nPos);

            while (nLastPos != -1)
            {
                String temp = m3u8.substring(nPos, nLastPos);
                // Empty lines pass through without clearing the flag, so the next non-empty line
                // after a tag line is rewritten whatever it starts with.
                if(!expectUri || temp.length()==0){
	                if(temp.startsWith("#EXTINF")||
	                   temp.startsWith("#EXT-X-STREAM-INF")){
	                	expectUri=true;
	                }
	                sb.append(temp);
                }else
                {
                    if (temp != "")
                    {
                        if (temp.startsWith("http://") || temp.startsWith("https://"))
                        {
                            sb.append(m3u8proxy);
                            sb.append(URLEncoder.encode(temp));
                        }
                        else if(temp.startsWith("/")){
                        	// rootpos is the first slash after the double slash, so a
                        	// root-relative path is joined to the scheme and host of m3u8url.
                        	int rootpos=m3u8url.indexOf("/",m3u8url.indexOf("//")+2);
                        	String root=m3u8url.substring(0,rootpos+1);
                        	sb.append(m3u8proxy);
                            sb.append(URLEncoder.encode(root+temp.substring(1)));
                        }else{
                        	// Other paths resolve against m3u8url up to and including its last
                        	// slash; with m3u8url ending in /a/list.m3u8, s.ts becomes .../a/s.ts.
                        	String path=m3u8url.substring(0,m3u8url.lastIndexOf("/")+1) ;
                        	sb.append(m3u8proxy);
                        	sb.append(URLEncoder.encode(path+temp));
                        }
                    }
                    expectUri=false;
                }

                // A newline is written only if text follows, so the one added for a missing
                // trailing newline is not copied out.
                nPos = nLastPos + 1;
                if (nPos < nLen){
                    sb.append("\n");
                }else
                	break;
                nLastPos = m3u8.indexOf('\n',nPos);
            }

            if (nPos < nLen)
            {
                sb.append(m3u8.substring(nPos, nLen));
            }

            ret=sb.toString();
        }

		return ret;
	}
}
