/*
 * Collects a reply's status code, headers and body for HttpRequest.sendResponse to write. The body
 * is either a byte array made from a string or an input stream, and the stream wins whenever one
 * is set. Content-Length and Transfer-Encoding are kept only as header text, which
 * getContentLength and isChunked read back. init and reset return everything to a 200-status reply
 * with no headers and an empty body.
 */
package com.quadarix.http;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 应答: 状态码, Header 集合, 文本或数据流内容
 * 由 HttpRequest.respond / sendResponse 写到连接上
 */
public class HttpResponse2
{
    private int statusCode = StatusLine.OK;
    private HeaderList headers = new HeaderList();
    private byte[] content = new byte[0];
    /**
     * Null means the byte content is sent instead.
     */
    private InputStream contentStream = null;

    public HttpResponse2()
    {
    }

    public void init()
    {
        statusCode = StatusLine.OK;
        headers.clear();
        content = new byte[0];
        contentStream = null;
    }

    public void reset()
    {
        init();
    }

    public void setStatusCode(int code)
    {
        statusCode = code;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public int getStatus()
    {
        return statusCode;
    }

    // 同名 Header (不分大小写) 被替换
    public void setHeader(String name, String value)
    {
        Header header = findHeader(name);
        if (header == null)
            headers.add(new Header(name, value));
        else
        {
            header.setName(name);
            header.setValue(value);
        }
    }

    /**
     * Adds a header without checking for the same name, so duplicates are all written out.
     */
    public void addHeader(String name, String value)
    {
        headers.add(new Header(name, value));
    }

    /**
     * Case-insensitive, first match; "" when absent.
     */
    String getHeaderValue(String name)
    {
        Header header = findHeader(name);
        return (header == null) ? "" : header.getValue();
    }

    private Header findHeader(String name)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            Header header = headers.getHeaderAt(i);
            if (header.getName().equalsIgnoreCase(name))
                return header;
        }
        return null;
    }

    public void setServer(String server)
    {
        setHeader("Server", server);
    }

    public void setContentType(String type)
    {
        if (type != null)
            setHeader("Content-Type", type);
    }

    public void setConnection(String connection)
    {
        setHeader("Connection", connection);
    }

    public void setTransferEncoding(String encoding)
    {
        setHeader("Transfer-Encoding", encoding);
    }

    public void setContentLength(long length)
    {
        setHeader("Content-Length", Long.toString(length));
    }

    /**
     * Reads the header text back through LongParser, so the number is whatever setContentLength or
     * setHeader last stored.
     */
    long getContentLength()
    {
        return LongParser.parseLong(getHeaderValue("Content-Length"));
    }

    /**
     * True only when the first Transfer-Encoding header equals "chunked", ignoring case.
     */
    boolean isChunked()
    {
        return getHeaderValue("Transfer-Encoding").equalsIgnoreCase("chunked");
    }

    /**
     * With updateLength false, any earlier Content-Length header is left as it was.
     */
    public void setBody(String body, boolean updateLength)
    {
        content = body.getBytes(StandardCharsets.UTF_8);
        if (updateLength)
            setContentLength(content.length);
    }

    public void setContent(String body)
    {
        setBody(body, true);
    }

    public void setContent(String body, boolean updateLength)
    {
        setBody(body, updateLength);
    }

    byte[] getContent()
    {
        return content;
    }

    public void setBodyStream(InputStream stream)
    {
        contentStream = stream;
    }

    public void setStream(InputStream stream)
    {
        contentStream = stream;
    }

    public void setContentInputStream(InputStream stream)
    {
        contentStream = stream;
    }

    public InputStream getStream()
    {
        return contentStream;
    }

    public InputStream getContentInputStream()
    {
        return contentStream;
    }

    /**
     * The status line always says HTTP/1.1, headers follow in insertion order, and a blank line
     * ends the block.
     */
    String getHeaderText()
    {
        StringBuffer text = new StringBuffer();
        text.append("HTTP/1.1 " + statusCode + " " + StatusLine.reasonPhrase(statusCode) + "\r\n");
        for (int i = 0; i < headers.size(); i++)
        {
            Header header = headers.getHeaderAt(i);
            text.append(header.getName() + ": " + header.getValue() + "\r\n");
        }
        text.append("\r\n");
        return text.toString();
    }

    public String describe()
    {
        return getHeaderText();
    }

    public String getResponseText()
    {
        return getHeaderText();
    }
}
