/*
 * Binds a server socket, then accepts connections on its own thread and serves each one on a new
 * thread. Serving reads one request, passes it to each registered listener in turn, and then
 * closes the socket. A listener therefore has to write its reply through the request before it
 * returns. open must succeed before start can launch the accept thread. stop ends accepting by
 * clearing that thread and closing the socket.
 */
package com.quadarix.http;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP 服务器: 监听端口 (所有网卡), 每个连接一个线程,
 * 解析请求后交给 RequestListener, 应答写完后关闭连接
 */
public class HttpServer implements Runnable
{
    private String name = "";
    private ServerSocket serverSocket = null;
    private Thread acceptThread = null;
    private UniqueVector listeners = new UniqueVector();

    public HttpServer(String name)
    {
        this.name = name;
    }

    public void addRequestListener(RequestListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Drops every earlier listener and keeps only this one.
     */
    public void setListener(RequestListener listener)
    {
        listeners.clear();
        listeners.add(listener);
    }

    public boolean open(int port)
    {
        try
        {
            serverSocket = new ServerSocket();
            // InetSocketAddress with only a port binds every local interface; a port of 0 lets the
            // system pick one, which getPort then reports.
            serverSocket.bind(new InetSocketAddress(port));
            return true;
        }
        catch (IOException e)
        {
            Log.i(name, "open port " + port + " failed: " + e);
            serverSocket = null;
            return false;
        }
    }

    /**
     * Only binds the port; start() must still be called before any connection is accepted.
     */
    public boolean start(int port)
    {
        return open(port);
    }

    public boolean start()
    {
        if (serverSocket == null)
            return false;
        // The thread is named after the server and the bound port.
        acceptThread = new Thread(this, name + "_" + getPort());
        acceptThread.start();
        return true;
    }

    public boolean startThreads()
    {
        return start();
    }

    public int getPort()
    {
        return (serverSocket == null) ? 0 : serverSocket.getLocalPort();
    }

    public void stop()
    {
        // Clearing the thread first makes the accept loop's identity check fail, and closing the
        // socket wakes a blocked accept with an exception.
        acceptThread = null;
        if (serverSocket != null)
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException e)
            {
                Debug.warning(e);
            }
            serverSocket = null;
        }
    }

    public void run()
    {
        // Works on a local copy, because stop sets the field to null while accept may still be
        // running.
        ServerSocket server = serverSocket;
        while (acceptThread == Thread.currentThread())
        {
            final Socket socket;
            try
            {
                socket = server.accept();
            }
            catch (IOException e)
            {
                break;
            }
            new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }, name + "_request").start();
        }
    }

    private void serve(Socket socket)
    {
        try
        {
            HttpRequest request = new HttpRequest(socket);
            // A request that fails to parse reaches no listener, and its socket is still closed.
            if (request.read())
            {
                for (int i = 0; i < listeners.size(); i++)
                    ((RequestListener) listeners.get(i)).handleRequest(request);
            }
        }
        catch (IOException e)
        {
            Debug.warning(e);
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Debug.warning(e);
            }
        }
    }
}
