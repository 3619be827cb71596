/*
 * Holds the version, status code and reason text of an HTTP status line, either set field by field
 * or parsed from a string such as HTTP/1.1 200 OK. reasonPhrase maps the status constants defined
 * here to their standard text, and parse uses it for its fallback when given null.
 */
package com.quadarix.http;

import java.util.StringTokenizer;

/**
 * HTTP 状态行
 *
 */
public class StatusLine
{
    private String version = "";
    private int statusCode = 0;
    private String statusText = "";

    public StatusLine()
    {
        setVersion("");
        setStatusCode(0);
        setStatusText("");
    }

    public StatusLine(String statuslineStr)
    {
        parse(statuslineStr);
    }

    // Status Codes    

    // Informational 1xx
    public static final int CONTINUE = 100;

    // Client Request Successful 2xx
    public static final int OK = 200;
    public static final int PARTIAL_CONTENT = 206;

    // Client Request Error 4xx
    public static final int BAD_REQUEST = 400;
    public static final int NOT_FOUND = 404;
    public static final int PRECONDITION_FAILED = 412;
    public static final int INVALID_RANGE = 416;

    // Server Error 5xx
    public static final int INTERNAL_ERROR = 500;

    /**
     * Returns the standard phrase for the codes defined above and an empty string for any other
     * code; 302, for example, gives an empty string.
     */
    public static final String reasonPhrase(int resCode)
    {
        String phrase = "";

        switch (resCode)
        {
            // Status Codes

        // Informational 1xx
        case CONTINUE:
            phrase = "Continue";
            break;

        // Client Request Successful 2xx
        case OK:
            phrase = "OK";
            break;
        case PARTIAL_CONTENT:
            phrase = "Partial Content";
            break;

        // Client Request Error 4xx
        case BAD_REQUEST:
            phrase = "Bad Request";
            break;
        case NOT_FOUND:
            phrase = "Not Found";
            break;
        case PRECONDITION_FAILED:
            phrase = "Precondition Failed";
            break;
        case INVALID_RANGE:
            phrase = "Invalid Range";
            break;

        // Server Error 5xx
        case INTERNAL_ERROR:
            phrase = "Internal Server Error";
            break;
        }

        return phrase;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    public void parse(String statuslineStr)
    {
        // A null line becomes version 1.1 with status 500 and the phrase Internal Server Error.
        if (statuslineStr == null)
        {
            setVersion("1.1");
            setStatusCode(INTERNAL_ERROR);
            setStatusText(reasonPhrase(INTERNAL_ERROR));
        }
        else
        {
            try
            {

                String version = "";
                String statusCodeStr = "";
                String statusText = "";

                // Splits on spaces, and runs of spaces yield no empty tokens; HTTP/1.1 206 Partial
                // Content gives version HTTP/1.1, code 206 and text Partial Content.
                StringTokenizer tok = new StringTokenizer(statuslineStr, " ");
                if (tok.hasMoreTokens())
                {
                    version = tok.nextToken().trim();
                    setVersion(version);
                    // With only one token, the code and text keep their previous values, which are
                    // 0 and empty for a line parsed by the constructor.
                    if (tok.hasMoreTokens())
                    {
                        statusCodeStr = tok.nextToken();

                        int _statusCode = 0;

                        try
                        {
                            // A non-numeric code such as abc leaves 0.
                            _statusCode = Integer.parseInt(statusCodeStr);
                        }
                        catch (Exception e)
                        {
                            // parse error
                            // use 0 for default
                        }

                        setStatusCode(_statusCode);

                        // get all the tokens remaining
                        while (tok.hasMoreTokens())
                        {
                            // A space goes before every remaining token and the trim below removes
                            // the leading one, so Not  Found with two spaces becomes Not Found.
                            if (statusText.length() >= 0)
                                statusText += " ";

                            statusText += tok.nextToken();
                        }

                        setStatusText(statusText.trim());
                    }
                }
            }
            catch (Exception e)
            {
            	// Any other failure is logged, and the fields set before it are kept.
            	ErrorLog.log(e);
                // parse error
            }
        }
    }
}
