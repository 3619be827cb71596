/*
 * Measures download speed for each video source and reports it to the page through JsBridge
 * scripts. run fetches the source list and walks the order from setSourceOrder, or a default of
 * five names. For each source it resolves the first play URL to a stream type and address and
 * calls testSource. testSource reads the stream directly, or for m3u8 reads up to 16 segment URLs
 * through testUrls. Measurement state lives in package-visible fields so a timer task can read it
 * during a test, and the cancelled flag ends the loops early.
 */
package com.quadarix.modules.speedtest;

import android.util.Log;
import android.webkit.WebView;

import com.quadarix.modules.player.SourceInfoParser;
import com.quadarix.modules.player.PlayUrlParser;
import com.quadarix.tvapp.JsBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TreeMap;

public class SpeedTester implements Runnable
{

    /**
     * Source name mapped to its pair of play URLs from SourceFetcher; replaced on each run.
     */
    private TreeMap sourceMap = new TreeMap(); 
    SourceFetcher sourceFetcher=new SourceFetcher();
    PlayUrlParser urlParser = new PlayUrlParser();
    WebView webView=null;
    /**
     * Set by cancel, polled by the read loops, and cleared at the start of run.
     */
    private boolean cancelled=false;
    int speedKBps = 0;
    int maxSeconds = 10;
    int totalBytes = 0;
    int elapsedSeconds = 0;
    ArrayList sourceNames = new ArrayList();
    String sourceName="";
    public SpeedTester(WebView webView)
    {
        this.webView=webView;
        cancelled=false;
    }
    /**
     * Returns the speedKBps field. On a bad URL or I/O error it reports 0 for the source. In the
     * direct branch this method resets speedKBps to 0 and never assigns it again, so the result
     * depends on what other code stores while it runs.
     */
    public int testSource(String sourceName, String url, String urltype)
    { 
        this.sourceName=sourceName;
        speedKBps = 0;
        maxSeconds = 10;
        elapsedSeconds = 0;
        boolean finished=false;
        try
        {
            URL mURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            int size = connection.getContentLength();
            String host=mURL.getAuthority(); 
            InputStream inputStream = connection.getInputStream();
            if (urltype.equals("m3u8"))
            {
                LinkedList uriList = new LinkedList();
                InputStreamReader input = new InputStreamReader(inputStream);
                BufferedReader buffer = new BufferedReader(input);
                String line;
                int urlCount = 0;
                // Collects non-comment playlist lines as absolute URLs. Lines starting with http
                // are kept, lines starting with / get scheme and authority prepended, and others
                // are resolved against the playlist's directory. The loop stops at end of stream
                // or once 16 URLs are held.
                do
                {
                    line = buffer.readLine();
                    System.out.println("line..." + line); 
                    if (line != null && line.startsWith("#") == false)
                    { 
                        if (line.startsWith("http"))
                        {
                            urlCount++;
                            uriList.add(line);
                        }
                        else if (line.startsWith("/"))
                        {
                            urlCount++;
                            uriList.add(mURL.getProtocol() + "://" + host + line);
                        }
                        else
                        {
                            urlCount++;
                            uriList.add(url.substring(0, url.lastIndexOf("/") + 1) + line);
                        }
                    }
                    if (!(line != null && urlCount <= 15))
                        break;    
                }while (true);
                inputStream.close();
                speedKBps = testUrls(uriList);
            }
            else
            { 
                totalBytes = 0;
                int len=0;
                byte[] data = new byte[512];
                elapsedSeconds = 1;
                int startSeconds = (int) (System.currentTimeMillis() / 1000);  
                Timer timer=new Timer();
                // The reporter runs at once and then every 2000 ms. The finally block cancels it
                // and closes the stream even if a read throws.
                timer.schedule(new SpeedReporter(this), 0, 2000);
                try
                {
                    while (true)
                    {
                        len = inputStream.read(data);
                        if (len != -1)
                        {
                            totalBytes += len;
                            elapsedSeconds = (int) (System.currentTimeMillis()/1000 - startSeconds);
                        }
                        else
                        {
                            finished = true;
                        }
                        // Stops once elapsed time exceeds maxSeconds (at 11 s with the default
                        // 10), at end of stream, or on cancel.
                        if (elapsedSeconds > maxSeconds || finished==true ||cancelled)
                        {
                            break;
                        }
                    }
                }
                finally
                {
                    timer.cancel();
                    inputStream.close(); 
                }
            } 
        }
        catch (MalformedURLException e1)
        {
            JsBridge.runScript("javascript:testSpeedSourceSpeed('" +sourceName+"',0)"); 
        }
        catch (IOException e2)
        { 
            JsBridge.runScript("javascript:testSpeedSourceSpeed('" +sourceName+"',0)"); 
        }
        return speedKBps;
    }
    /**
     * Downloads the URLs in order against one shared 10-second budget and skips the rest once it
     * is spent or cancel is called. elapsedSeconds adds earlier URLs' time to the current one: 4 s
     * on the first plus 3 s into the second reads 7. A URL whose read throws is passed over
     * without adding its time. The speedKBps field is reset to 0 here and not set again by this
     * method.
     */
    public int testUrls(LinkedList uriList)
    {
        speedKBps = 0;
        maxSeconds = 10;
        totalBytes = 0;
        elapsedSeconds = 0;
        Timer timer=new Timer(); 
        timer.schedule(new SpeedReporter(this), 0, 1000);
        int totalElapseSeconds=0;
        for (int i = 0; i < uriList.size(); i++)
        {
            if(elapsedSeconds<maxSeconds&&cancelled==false)
            {
                try
                {

                    URL mURL = new URL((String) uriList.get(i));
                    HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    int size = connection.getContentLength();
                    String host=mURL.getHost(); 
                    InputStream inputStream = connection.getInputStream();
                    int len;
                    byte[] data = new byte[512];
                    int startSeconds = (int) (System.currentTimeMillis()/1000);
                    boolean finished=false;
                    while (true)
                    {
                        len = inputStream.read(data); 
                        if (len != -1)
                        {
                            totalBytes += len;
                            elapsedSeconds = (int) (System.currentTimeMillis()/1000 - startSeconds+totalElapseSeconds);
                        }
                        else
                        {
                            finished = true;
                        }
                        if (elapsedSeconds > maxSeconds || finished==true ||cancelled)
                        {
                            // Carries the time spent so far, so the next URL's elapsed count
                            // continues from here.
                            totalElapseSeconds+=(int) (System.currentTimeMillis()/1000 - startSeconds);  
                            inputStream.close(); 
                            break;
                        }
                    }
                }
                catch (MalformedURLException e1)
                {
                    e1.printStackTrace();
                }
                catch (IOException localIOException)
                {
                }
            }
            else
            {
                break;
            }
        } 
        timer.cancel();   
        return speedKBps;
    }

    public void cancel()
    {
        this.cancelled=true;
    }
    /**
     * Replaces the order with the comma-separated names, e.g. "qiyi,sohu" tests qiyi first; an
     * empty string yields one empty name, which then gets speed 0.
     */
    public void setSourceOrder(String sourceOrder)
    { 
       String[] sourceNameList= sourceOrder.split(",");
       sourceNames.clear();
       for(int i=0;i<sourceNameList.length;i++)
       {
           sourceNames.add(i,sourceNameList[i]); 
       }
    }

    /**
     * When the fetched map is empty it calls testSpeedError and tests nothing. Otherwise each name
     * in sourceNames gets start, speed and end calls, with speed 0 when the source is missing,
     * cancelled or has no resolvable stream.
     */
    @Override
    public void run()
    { 
        cancelled=false;
        sourceMap = sourceFetcher.fetchSourceList(); 
        if (sourceMap==null||sourceMap.size()<=0)
        {
            Log.i("testspeed","test speed server err");  
            JsBridge.runScript("javascript:testSpeedError()");
        }
        else
        {
            // Fallback order used when setSourceOrder was never called or produced no names.
            if (sourceNames.size() == 0)
            {
                System.out.println("source is null");
                sourceNames.add(0, "sohu");
                sourceNames.add(1, "qiyi");
                sourceNames.add(2, "leshi");
                sourceNames.add(3, "youku");
                sourceNames.add(4, "pptv");
            }
            for (int i = 0; i < sourceNames.size(); i++)
            {
                String sourceName = (String) sourceNames.get(i); 
                if(cancelled==false&&sourceMap.containsKey(sourceName))
                {
                    LinkedList sourceInfoList =(LinkedList) sourceMap.get(sourceName); 
                    String outPutDetails = urlParser.parsePlayUrl((String) sourceInfoList.get(0), 0, 1); 
                    System.out.println("json:"+outPutDetails); 
                    ArrayList sourceInfoArrayList = SourceInfoParser.parseUrlList(outPutDetails); 
                    System.out.println("sourceinfoArrayList.get(0):"+sourceInfoArrayList.get(0)); 
                    // Precedence reads this as equals("Error") ? 0 : (1 & (cancelled ? 0 : 1)), so
                    // it is 1 only for a non-Error type with no pending cancel. Element 0 is the
                    // stream type and element 1 its URL.
                    int result =((String) sourceInfoArrayList.get(0)).equals("Error")?0:1&(cancelled?0:1);
                    if (1==result)
                    { 
                        JsBridge.runScript("javascript:testSpeedStartSource('" +sourceName+"')");
                        testSource(sourceName, (String) sourceInfoArrayList.get(1), (String)sourceInfoArrayList.get(0));
                        // testSource itself sends a speed only when it fails, so this call
                        // delivers the measured result to the page.
                        JsBridge.runScript("javascript:testSpeedSourceSpeed('" +sourceName+"',"+speedKBps+")");
                        JsBridge.runScript("javascript:testSpeedEndSource('" +sourceName+"')");  
                    }
                    else
                    { 
                        JsBridge.runScript("javascript:testSpeedStartSource('" +sourceName+"')");
                        JsBridge.runScript("javascript:testSpeedSourceSpeed('" +sourceName+"',0)"); 
                        JsBridge.runScript("javascript:testSpeedEndSource('" +sourceName+"')"); 
                    }
                }
                else
                { 
                    JsBridge.runScript("javascript:testSpeedStartSource('" +sourceName+"')");
                    JsBridge.runScript("javascript:testSpeedSourceSpeed('" +sourceName+"',0)"); 
                    JsBridge.runScript("javascript:testSpeedEndSource('" +sourceName+"')"); 
                }
            } 
        } 
    }
    

}
