/*
 * Holds the settings for one HttpDownload. configure checks the URL and fills the defaults that
 * open then reads. startPos is written by open, not by configure.
 */
package com.quadarix.stream.http;

public class RequestConfig
{
    public String url;
    public long startPos;
    public String userAgent;
    public String referer;
    public int connectTimeout;
    public int readTimeout;
    
    public RequestConfig()
    {
        this.url = null;
        this.startPos = 0;
        this.userAgent = "";
        this.referer = "";
        this.connectTimeout = 0;
        this.readTimeout = 0;
    }
    
    public void configure(String url_, int connectTimeout_,
                          int readTimeout_, String userAgent_, String referer_)
    {
        if ( url_ == null )
        {
            throw new NullPointerException("url param null");
        }
        
        this.url = url_;
        this.connectTimeout = connectTimeout_;
        // Only exactly 0 selects the 5000 ms default. Negative values are stored unchanged.
        if ( this.connectTimeout == 0 )
        {
            this.connectTimeout = 5000;
        }
        
        this.readTimeout = readTimeout_;
        
        if ( this.readTimeout == 0 )
        {
            this.readTimeout = 5000;
        }
        
        // A null user agent keeps the current value, and an empty one selects the fixed
        // browser-style default string.
        if ( userAgent_ != null )
        {
            this.userAgent = userAgent_;
            if ( this.userAgent.equals("") )
            this.userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/28.0.1500.95 Safari/537.36";
        }
        
        // A null referer keeps the current value, which starts out empty.
        if( referer_ != null )
        {
            this.referer = referer_;
        }
    }
}
