/*
 * Parses one HTTP request from a socket and writes the reply back on that same socket. read() has
 * to run first: it fills the method, URI, version, headers, path and query parameters that the
 * getters return, and until then they are all empty strings or empty lists. sendResponse writes an
 * HttpResponse2's header text, then either its byte content or its stream. The body uses chunked
 * framing when that response asks for it. A write failure is logged and reported as false, and
 * closing the socket is left to the caller.
 */
package com.quadarix.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * HTTP 请求: 请求行, Header, 查询参数 (保持 URL 编码, 未找到时返回 "")
 * 应答经 respond / sendResponse 写回同一连接
 */
public class HttpRequest
{
    private Socket socket = null;
    private String method = "";
    private String uri = "";
    private String version = "";
    private String path = "";
    /**
     * Headers are kept in the order they arrived, and duplicate names are all kept; lookups take
     * the first match.
     */
    private HeaderList headers = new HeaderList();
    /**
     * Query parameters are kept still URL-encoded, in the order they appear in the URI.
     */
    private NameValueList parameters = new NameValueList();

    public HttpRequest(Socket socket)
    {
        this.socket = socket;
    }

    // 读取请求行与 Header, 连接关闭或格式错误时返回 false
    boolean read() throws IOException
    {
        // Lines are read one byte at a time straight from the socket stream, so nothing past the
        // blank line that ends the headers is consumed.
        InputStream in = socket.getInputStream();
        String line = readLine(in);
        if (line == null || line.length() == 0)
            return false;

        // "GET /a?b=1 HTTP/1.1" gives method GET, URI /a?b=1 and version HTTP/1.1; a line with a
        // single token is rejected, and a missing version stays "".
        StringTokenizer tok = new StringTokenizer(line, " ");
        if (tok.countTokens() < 2)
            return false;
        method = tok.nextToken();
        uri = tok.nextToken();
        if (tok.hasMoreTokens())
            version = tok.nextToken();

        // Stops at the blank line or at end of stream; a line with no colon, or with the colon
        // first, is skipped, and names and values are trimmed.
        for (line = readLine(in); line != null && line.length() > 0; line = readLine(in))
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
        }

        // "/a?x=1&y&z=2=3" gives path /a and parameters x="1", y="" and z="2=3", because each one
        // splits at its first '='; StringTokenizer skips empty pieces such as "&&".
        int query = uri.indexOf('?');
        path = (query < 0) ? uri : uri.substring(0, query);
        if (query >= 0)
        {
            StringTokenizer params = new StringTokenizer(uri.substring(query + 1), "&");
            while (params.hasMoreTokens())
            {
                String param = params.nextToken();
                int eq = param.indexOf('=');
                if (eq < 0)
                    parameters.add(new NameValuePair(param, ""));
                else
                    parameters.add(new NameValuePair(param.substring(0, eq), param.substring(eq + 1)));
            }
        }
        return true;
    }

    /**
     * Returns null only when the stream ends before any byte is read; CR bytes are dropped
     * wherever they occur, LF ends the line, and the bytes are decoded as UTF-8 only at the end so
     * multibyte characters stay whole.
     */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if (c < 0)
            return null;
        while (c >= 0 && c != '\n')
        {
            if (c != '\r')
                line.write(c);
            c = in.read();
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    public String getParam(String name)
    {
        return parameters.getValue(name);
    }

    public String getParameter(String name)
    {
        return parameters.getValue(name);
    }

    public String getParameterValue(String name)
    {
        return parameters.getValue(name);
    }

    public NameValueList getParameterList()
    {
        return parameters;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Name match ignores case, the first match wins, and a missing header gives "".
     */
    private String getHeaderValue(String name)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            Header header = headers.getHeaderAt(i);
            if (header.getName().equalsIgnoreCase(name))
                return header.getValue();
        }
        return "";
    }

    // Range: bytes=a-b, 未给出时为 0
    private long rangeValue(int index)
    {
        // "bytes=100-199" gives 100 for index 0 and 199 for index 1; "bytes=500-" gives 0 for the
        // end; "bytes=0-99,200-299" cuts index 1 at the comma to 99; no header, or a dash before
        // the '=', gives 0.
        String range = getHeaderValue("Range");
        int eq = range.indexOf('=');
        int dash = range.indexOf('-');
        if (eq < 0 || dash < eq)
            return 0;
        String value = (index == 0) ? range.substring(eq + 1, dash) : range.substring(dash + 1);
        int comma = value.indexOf(',');
        if (comma >= 0)
            value = value.substring(0, comma);
        value = value.trim();
        return (value.length() == 0) ? 0 : LongParser.parseLong(value);
    }

    public long getRangeFrom()
    {
        return rangeValue(0);
    }

    public long getRangeTo()
    {
        return rangeValue(1);
    }

    public long getStartPosition()
    {
        return rangeValue(0);
    }

    /**
     * Rebuilds the request line and headers in their stored order, with no closing blank line and
     * no body.
     */
    public String getRequestText()
    {
        StringBuffer text = new StringBuffer();
        text.append(method + " " + uri + " " + version + "\r\n");
        for (int i = 0; i < headers.size(); i++)
        {
            Header header = headers.getHeaderAt(i);
            text.append(header.getName() + ": " + header.getValue() + "\r\n");
        }
        return text.toString();
    }

    public String describe()
    {
        return getRequestText();
    }

    public boolean respond(HttpResponse2 response)
    {
        return sendResponse(response);
    }

    /**
     * 写出状态行, Header 与内容. 数据流总从偏移 0 读取, 读到 0 表示暂无数据, 稍后再读;
     * 读到 -1 或已写满 Content-Length 时结束. Transfer-Encoding 为 chunked 时分块输出.
     */
    public boolean sendResponse(HttpResponse2 response)
    {
        try
        {
            OutputStream out = socket.getOutputStream();
            // The status line and headers always go out first, as UTF-8.
            out.write(response.getHeaderText().getBytes(StandardCharsets.UTF_8));
            InputStream stream = response.getStream();
            boolean chunked = response.isChunked();
            // With no stream, the byte content is written in one piece; empty content writes
            // nothing, so a chunked reply is just the terminator.
            if (stream == null)
            {
                byte[] content = response.getContent();
                writeData(out, content, content.length, chunked);
            }
            else
            {
                // When Content-Length is not positive, the loop runs until the stream returns -1.
                long length = response.getContentLength();
                long written = 0;
                byte[] buf = new byte[64 * 1024];
                while (length <= 0 || written < length)
                {
                    int count = buf.length;
                    // Each read is capped to what remains: with length 100000 and 65536 written,
                    // count becomes 34464.
                    if (length > 0 && length - written < count)
                        count = (int) (length - written);
                    int n = stream.read(buf, 0, count);
                    if (n < 0)
                        break;
                    // A zero-byte read means no data yet, so the loop sleeps 10 ms and tries
                    // again; an interrupt during that sleep ends the body.
                    if (n == 0)
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                        continue;
                    }
                    writeData(out, buf, n, chunked);
                    written += n;
                }
            }
            // The zero-length terminating chunk is written even when the stream ended before
            // Content-Length was reached.
            if (chunked)
                out.write("0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        }
        catch (IOException e)
        {
            Debug.warning(e);
            return false;
        }
    }

    /**
     * In chunked mode 300 bytes go out as "12c\r\n", the data, then "\r\n"; a zero length writes
     * nothing, so it can never look like the final chunk.
     */
    private static void writeData(OutputStream out, byte[] data, int length, boolean chunked) throws IOException
    {
        if (length <= 0)
            return;
        if (chunked)
            out.write((Integer.toHexString(length) + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data, 0, length);
        if (chunked)
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
