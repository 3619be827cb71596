/*
 * Holds an HTTP status line split into version, numeric code and reason phrase, filled by
 * parseStatusLine or the setters; of these, only the code has a getter. A static table maps eight
 * codes to fixed phrases.
 */
package com.quadarix.http;

import java.util.StringTokenizer;

public class HttpStatusLine{

	private String version = "";

	private int statusCode = 0;

	private String reasonPhrase = "";

    public HttpStatusLine()
    {
        setVersion("");
        setStatusCode(0);
        setReasonPhrase("");
    }
	/**
	 * Fields start from their initializers, so a line with one token leaves the code at 0 and the
	 * phrase empty.
	 */
	public HttpStatusLine(String status_line){
		super();
		parseStatusLine(status_line);
	}
	/**
	 * Codes outside the table return an empty string.
	 */
	public static final String getReasonPhrase(int statusCode)
    {
        String ret = "";

        switch (statusCode)
        {
        case 200:
            ret = "OK";
            break;

        case 100:
            ret = "Continue";
            break;

        case 206:
            ret = "Partial Content";
            break;

        case 404:
            ret = "Not Found";
            break;

        case 416:
            ret = "Invalid Range";
            break;

        case 500:
            ret = "Internal Server Error";
            break;

        case 400:
            ret = "Bad Request";
            break;

        case 412:
            ret = "Precondition Failed";
            break;

        default:
            break;
        }

        return ret;
    }
	public int	getStatusCode(){
		return this.statusCode;
	}
    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setReasonPhrase(String reasonPhrase)
    {
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Null input is treated as a server failure: version 1.1, code 500 and its phrase.
     */
    public void parseStatusLine(String line)
    {
        if (null == line)
        {
            setVersion("1.1");
            setStatusCode(500);
            setReasonPhrase(getReasonPhrase(500));
            return;
        }

        try
        {
            // Splitting on spaces skips empty tokens, so "HTTP/1.1 404 Not  Found" gives version
            // HTTP/1.1, code 404 and phrase "Not Found".
            StringTokenizer st = new StringTokenizer(line, " ");

            if (st.hasMoreTokens())
            {
                String version = st.nextToken().trim();
                setVersion(version);

                if (st.hasMoreTokens())
                {
                    String status = st.nextToken();

                    int statusValue = 0;

                    try
                    {
                        // A code that is not a decimal integer becomes 0 rather than an error.
                        statusValue = Integer.parseInt(status);
                    }
                    catch (Exception e)
                    {
                        statusValue = 0;
                    }

                    setStatusCode(statusValue);

                    String reasonPhrase = "";

                    // Each remaining token is joined with a single space; the leading space this
                    // adds is removed by trim.
                    while (st.hasMoreTokens())
                    {
                        if (reasonPhrase.length() >= 0)
                        {
                            reasonPhrase += " ";
                        }

                        reasonPhrase += st.nextToken();
                    }

                    setReasonPhrase(reasonPhrase.trim());
                }
            }
        }
        catch (Exception e)
        {
            // Any other exception is passed to Debug.warning, and fields already set keep their
            // new values.
            Debug.warning(e);
        }
    }
}
