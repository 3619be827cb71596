/*
 * Buffers one HTTP download in memory between a download loop and a reader. open() starts the HTTP
 * transfer at a byte offset and builds the first response from the upstream headers. It then
 * splits the buffer budget into 5120-byte ByteBuffers in writeBuffers and starts the timer loop,
 * plus the download loop in mode 0, on a shared cached thread pool. The download loop fills the
 * head of writeBuffers and moves each full chunk, flipped, to readBuffers. read() drains
 * readBuffers in order and returns emptied chunks, cleared, to writeBuffers, so the chunks cycle
 * between the two lists under this object's monitor. Every 300 ms the timer loop posts speeds and
 * fill level to the listener.
 */
package com.quadarix.proxy;

import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpResponse2;
import com.quadarix.proxy.stats.SpeedStats;
import com.quadarix.stream.http.HttpDownload;
import com.quadarix.stream.http.HttpUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleFileBuffer 
{
	/**
	 * Shared by all instances; the first constructor call creates it, with its thread factory
	 * bound to that first buffer.
	 */
	private static ExecutorService executor = null;
	
    /**
     * True from a successful httpReader.open in open() until close(); both loops exit when it
     * turns false, and read() returns -1 while it is false.
     */
    boolean opened = false;
    private Thread dataThread = null;
    private Thread timerThread = null;
    boolean stopping = false;
    
    /**
     * Upper bound on buffered bytes; for non-chunked responses open() lowers it to the content
     * length and caps it at 32 MB.
     */
    long bufferSize = 32 * 1024 * 1024; //32MB
    HttpDownload httpReader = null;

    /**
     * Set when the download loop hits an IOException; it lets read() report end of data (-1) once
     * the buffered bytes are drained.
     */
    private boolean error = false;
    /**
     * Chunks with free space, written at their position() by the download loop; the head chunk is
     * the one being filled.
     */
    private ArrayList writeBuffers = new ArrayList();
    /**
     * Flipped full chunks ready for reading, in download order; the head chunk is the one being
     * read.
     */
    private ArrayList readBuffers = new ArrayList();
    public SpeedStats stats = new SpeedStats();

    
    private BufferListener notifyListener = null;
    
    
    public SingleFileBuffer() {		
        // use the executor share the threads!
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new BufferThreadFactory(this));
        }              
	}
    
    @SuppressWarnings("unchecked")
    private void allocBuffers(int bufSize) {
    	Log.i("SingleFileBuffer","allocBuffer =======>"+bufSize);
        int unit = 5 * 1024;
        int numAlloc = bufSize;
        writeBuffers.clear();
        readBuffers.clear();
        while (numAlloc > 0) {
            int allocPerTime = unit;
            if (numAlloc <= unit)
                allocPerTime = numAlloc;

            numAlloc -= allocPerTime;
            ByteBuffer bf = ByteBuffer.wrap(new byte[allocPerTime],0,allocPerTime);
            writeBuffers.add(bf);
        }
        Log.i("SingleFileBuffer","allocBuffer end =======>"+bufSize);
    }
	
	@SuppressWarnings("unchecked")
    private int readBuffered(byte[] buffer, int offset, int length) {
        int numRead = 0;
        synchronized (this) {
            int numReadable = getReadableSize();

            if (numReadable > 0) {
                if (length <= numReadable)
                    numReadable = length;
                if (numReadable > 0) {
                    stats.readedSize += numReadable;

                    int numLeft = numReadable;
                    // numReadable was summed from readBuffers under the same lock, so the chunks
                    // hold enough bytes to finish this loop.
                    while (numLeft > 0) {
                        if (!readBuffers.isEmpty()) {
                            ByteBuffer bf = (ByteBuffer) readBuffers.get(0);
                            int num = bf.limit() - bf.position();
                            if (num > 0) {
                                if (numLeft <= num)
                                    num = numLeft;
                                // The destination index advances by what has been copied so far.
                                // For example, a 6000-byte read with a full 5120-byte head chunk
                                // copies 5120 bytes to offset, recycles that chunk, then copies
                                // 880 bytes to offset+5120.
                                bf.get(buffer, offset + numReadable - numLeft, num);
                                numLeft -= num;
                            } else if (num == 0) {
                                readBuffers.remove(0);					
                                bf.clear();
                                writeBuffers.add(bf);
                            }

                        }
                    }
                    numRead = numReadable;
                }
            } else {
                if ((numReadable == 0) && (stats.downloadEnd || error))
                    numRead = -1;
            }
        }
        return numRead;
    }
	
    /**
     * Sums capacity minus position over writeBuffers, which is the free space the download loop
     * may still fill; returns 0 when not opened.
     */
    private int getWritableSize() {
        synchronized (this) {
            if (!opened) return 0;
            else {
                int ret = 0;
                int i = 0;
                while (i < writeBuffers.size()) {
                    ByteBuffer bf = (ByteBuffer) writeBuffers.get(i);
                    ret += bf.capacity() - bf.position();
                    i++;
                }
                return ret;
            }
        }
    }

    /**
     * The pool calls this Thread's run() on a pool thread, which runs DataRunnable; the Thread
     * object itself is never started.
     */
    private void startDataThread() {	
        dataThread = new Thread(new DataRunnable(this), "dataThead");
        executor.execute(dataThread);
    }
	
    private void startTimerThread() {
        timerThread = new Thread(new TimerRunnable(this), "timerThead");
        executor.execute(timerThread);
    }

    /**
     * Only drops the references; each loop ends when it next sees opened false.
     */
    private void stopThreads() {
    	Log.i("SingleFileBuffer" , this + "stopThread start");
        if (timerThread != null) { 
            timerThread = null;          
        }
        else
            Log.i("SingleFileBuffer" , "speedTimer_ === null ");
       
        if (dataThread != null) {           
            dataThread = null;
        }else
            Log.i("SingleFileBuffer","dataThead_ === null " );
        Log.i("SingleFileBuffer",this + "stopDataThread end");
    }
	
	/**
	 * Returns -1 when not opened; otherwise returns the readBuffered result: the bytes copied, 0
	 * if none are ready, or -1 at end.
	 */
	public int read(byte[] buffer, int offset, int len) {
		int ret = -1;
		if(opened) {
            synchronized (this) {
                ret = readBuffered(buffer,offset,len);
            }
		}
		return ret;
	}
	
	/**
	 * Mode 0 starts the download loop; any other mode starts only the timer. If httpReader.open
	 * throws, opened stays false, httpReader is cleared and null is returned.
	 */
	public HttpResponse2 open(int mode,String curUrl,long startpos)
	{
		Log.i("SingleFileBuffer","Open =======>");

		// A reader left over from an earlier open() is reused, and curUrl is then ignored.
		if( httpReader == null)
			httpReader = new HttpDownload(curUrl);
		
		HttpResponse2 firstResponse = null;
		try {
			httpReader.open(startpos);
			// Both counters start at startpos, so readedSize and downloadedSize are absolute file
			// offsets rather than counts since open.
			stats.readedSize = startpos;
			stats.downloadedSize = startpos;
            opened = true;
            if (!httpReader.responseInfo.chunked) {
                // Non-chunked replies are answered as 206 with the upstream headers copied over.
                // Only each header's first value is kept, and the null-keyed status-line entry is
                // skipped.
                firstResponse = HttpUtil.createStreamResponse(206, false, null);
                Map<String, List<String>> headers = httpReader.connection.getHeaderFields();
                Iterator<Map.Entry<String, List<String>>> iter = headers.entrySet().iterator();
                int size = headers.size();
                for (int i = 0; i < size; i++) {
                    Map.Entry<String, List<String>> entryMap = iter.next();
                    String key = entryMap.getKey();
                    List<String> vl = entryMap.getValue();
                    if (key != null && !key.equals("") && vl.size() > 0) {
                        firstResponse.setHeader(key, vl.get(0));
                    }
                }

                firstResponse.setContentLength(httpReader.responseInfo.contentLength);
                if (firstResponse.getStatusCode() == 206) {
                    firstResponse.setHeader("Content-Range", httpReader.responseInfo.range);
                }

                // bufferSize becomes min(bufferSize, contentLength, 32 MB); for example, a 10 MB
                // remaining length with the default budget gives a 10 MB buffer.
                bufferSize = (bufferSize > httpReader.responseInfo.contentLength ? httpReader.responseInfo.contentLength : bufferSize);
                bufferSize = (bufferSize > (32 * 1024 * 1024) ? (32 * 1024 * 1024) : bufferSize);                

                allocBuffers((int) bufferSize);

                Log.i("SingleFileBuffer","httpReader_.response_.contentLength_ ======= "+httpReader.responseInfo.contentLength);
            } else {
                // Chunked replies use status 200 with chunked encoding and keep the full
                // bufferSize, since no length is known.
                firstResponse = HttpUtil.createStreamResponse(200, true, null);
                allocBuffers((int) bufferSize);
                Log.i("SingleFileBuffer","httpInfo_.content is Chunk.");
            }

            if (httpReader.responseInfo.contentType != null)
                firstResponse.setContentType(httpReader.responseInfo.contentType);
            
            startTimerThread();
            
            if( mode == 0 ) {
            	startDataThread();
            }
		} catch (IOException e) {
            httpReader = null;
            Log.i("SingleFileBuffer", "Process Error: Connect Fail!");
            e.printStackTrace();
		}
		Log.i("SingleFileBuffer","Open end=======>");
		
		return firstResponse;
	}
	
	/**
	 * Clears opened first so both loops stop at their next check. It then drops the listener and
	 * closes the reader under the lock; the download loop also breaks once it finds httpReader
	 * null.
	 */
	public void close()
	{		
		if(opened) {
            opened = false;
            stopping = false;
            synchronized (this) {
                notifyListener = null;
                if (httpReader != null) {
                    httpReader.close();
                    httpReader = null;
                }
            }
            stopThreads();
		}
	}
	
	/**
	 * A size of 0 restores the 32 MB default; the next open() may still lower the value.
	 */
	public void setBufferSize(long bufSize)
	{
		if(bufSize == 0)
			this.bufferSize = 32*1024*1024;	
		else
			this.bufferSize = bufSize;
	}

	public void setListener(BufferListener listener)
	{
        synchronized (this) {
            this.notifyListener = listener;
        }
	}
	/**
	 * Does the same as setListener plus setBufferSize, but sets the listener without taking the
	 * lock.
	 */
	public void setListenerWithBufferSize(BufferListener listener,long bufSize)
	{    
		this.notifyListener = listener;
		if(bufSize == 0)
			this.bufferSize = (32 * 1024 * 1024);                
		else
			this.bufferSize = bufSize;
	}

	public boolean isError()
	{
		return error;
	}
	
	/**
	 * After an error, reading is finished once every downloaded byte has been read; otherwise the
	 * download must also have ended.
	 */
	public boolean isReadFinished()
	{
        if (error)
            return (stats.downloadedSize == stats.readedSize);
        else
            return (stats.downloadedSize == stats.readedSize) && stats.downloadEnd;
	}

	/**
	 * Sums limit minus position over readBuffers, which is what read() can return right now.
	 */
	public int getReadableSize()
	{
        synchronized (this) {
            if (!opened) return 0;
            else {
                int ret = 0;
                int i = 0;
                while (i < readBuffers.size()) {
                    ByteBuffer bf = (ByteBuffer) readBuffers.get(i);
                    ret += bf.limit() - bf.position();
                    i++;
                }
                return ret;
            }
        }
	}

	@SuppressWarnings("unchecked")
	public void runDownload() {
        Log.i("SingleFileBuffer","run =======>");
        byte[] tempBuffer = new byte[512*1024];
        while (opened) {
            try {
                int numWritable = getWritableSize();
                if (numWritable > 0) {
                    // Limits the request to the free space, so the copy below fits in
                    // writeBuffers; readers only return chunks, so free space cannot shrink
                    // meanwhile.
                    if (tempBuffer.length <= numWritable)
                        numWritable = tempBuffer.length;
                    int numDown = -1;
                    // The HTTP read runs under the monitor, so close() cannot close or null the
                    // reader in the middle of a read.
                    synchronized (this) {
                        if (httpReader == null) {
                            Log.i("SingleFileBuffer" , "run ====> break : httpReader_ = null");
                            break;
                        }

                        numDown = httpReader.read(tempBuffer, 0, numWritable);
                    }
                    if (numDown > 0) {
                        stats.downloadedSize += numDown;
                        synchronized (this) {
                            int numSrc = numDown;
                            int num = 0;
                            while (numSrc > 0) {
                                if (writeBuffers.isEmpty()) {
                                    Log.i("SingleFileBuffer","---------------wBufferList_.isEmpty()");
                                    continue;
                                }
                                ByteBuffer bf = (ByteBuffer) writeBuffers.get(0);
                                int empLen = bf.capacity() - bf.position();

                                if (empLen > 0) {
                                    if (numSrc <= empLen)
                                        num = numSrc;
                                    else
                                        num = empLen;
                                    // The source index numDown - numSrc is how much of the temp
                                    // array has been copied so far. For example, with 7000 bytes
                                    // and 3000 free in the head chunk, 3000 bytes go from index 0,
                                    // then 4000 from index 3000 into the next chunk.
                                    bf.put(tempBuffer, numDown - numSrc, num);
                                    numSrc -= num;

                                    // A chunk is handed to readers only once full, so a reader
                                    // never sees a chunk that is still being written.
                                    if ((bf.capacity() - bf.position()) == 0) {
                                        writeBuffers.remove(0);
                                        bf.flip();
                                        readBuffers.add(bf);
                                    }

                                } else if (empLen == 0) {
                                    writeBuffers.remove(0);
                                    bf.flip();
                                    readBuffers.add(bf);
                                }
                            }
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            Log.i("SingleFileBuffer","we catch a InterruptedException1 in down2End=======>");
                        }
                    } else if (numDown < 0) {
                        // At end of stream, a partly written head chunk is flipped into
                        // readBuffers so its bytes can still be read before read() reports -1.
                        synchronized (this) {
                            if (!writeBuffers.isEmpty()) {
                                ByteBuffer bf = (ByteBuffer) writeBuffers.get(0);
                                if (bf.position() > 0) {
                                    writeBuffers.remove(0);
                                    bf.flip();
                                    readBuffers.add(bf);
                                }
                            }
                            stats.downloadEnd = true;
                        }
                        Log.i("SingleFileBuffer","Download2End ====> break : isDownEnd_ = true");
                        break;

                    }
                } else {
                    // no writable space left
                    synchronized (this) {
                        if (httpReader != null) {
                            if (httpReader.responseInfo.chunked == false) {
                                // With no free space, a non-chunked download counts as complete
                                // once downloadedSize reaches startPos plus contentLength; for
                                // example, starting at 1000 with contentLength 5000, it ends at
                                // 6000.
                                if (stats.downloadedSize == (httpReader.responseInfo.contentLength + httpReader.config.startPos)) {

                                    synchronized (this) {
                                        if (!writeBuffers.isEmpty()) {
                                            ByteBuffer bf = (ByteBuffer) writeBuffers.get(0);
                                            if (bf.position() > 0) {
                                                writeBuffers.remove(0);
                                                bf.flip();
                                                readBuffers.add(bf);
                                            }
                                        }
                                        stats.downloadEnd = true;
                                    }
                                    Log.i("SingleFileBuffer","Download2End ====> break : isDownEnd_ = true");
                                    break;
                                }
                            }
                        }
                    }

                    try {
                        // The buffer is full but the download is not complete; sleep 50 ms and
                        // retry until the reader frees chunks.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.i("SingleFileBuffer","we catch a InterruptedException2 in down2End=======>");
                    }
                }
            } catch (IOException e) {
                error = true;
                Log.i("SingleFileBuffer","we catch a IOException in down2End[Download2End ====> break : isErr_ = true]");
                e.printStackTrace();
                break;
            }
        }
        Log.i("SingleFileBuffer" , this + "down2End end ====> numDown["+ stats.downloadedSize+"],numReaded[" + stats.readedSize+"]");
	}
    /**
     * Every 300 ms, recomputes speeds and buffer fill and notifies the listener. The loop ends
     * when the buffer is closed, or when the download has ended and everything is read; in the
     * second case it first sends one last notice with zero speeds.
     */
    public void runTimer(){
        Log.i("SingleFileBuffer" , this + "timerThread_run start");
        long nowTime = 0;
        long perTimes = 300;
        long startTime = System.currentTimeMillis();

        long oldDownloaded = stats.downloadedSize;
        long oldReaded = stats.readedSize;

        while (opened) {
            if (!isReadFinished() || !stats.downloadEnd) {
                try {
                    Thread.sleep(perTimes);
                    nowTime = System.currentTimeMillis();
                    // speeds are measured from the start of the timer
                    stats.downSpeed = (nowTime - startTime > 0 ? ((stats.downloadedSize - oldDownloaded) * 1000 / (nowTime - startTime) / 1024) : 0);
                    stats.readSpeed = ((stats.readedSize - oldReaded) * 1000 / (nowTime - startTime) / 1024);

                    if (bufferSize > 0) {
                        // The fill percentage is the share of bufferSize that is not free for
                        // writing; for example, 8 MB free of 32 MB gives 75.
                        stats.bufferPercent = (bufferSize - getWritableSize()) * 100 / bufferSize;
                    }

                    notifyListener();
                } catch (InterruptedException e) {
                    Log.i("SingleFileBuffer","we catch a InterruptedException in timerThread_=======>");
                }
            } else {
                stats.downSpeed = 0;
                stats.readSpeed = 0;
                notifyListener();
                break;
            }
        }
        Log.i("SingleFileBuffer" , this + "speedTimer end ====> downSpeed["+stats.downSpeed+"],readSpeed[" + stats.readSpeed+"]");
    }
    
    /**
     * Sends what=1028 with arg1 set to the buffer percent and arg2 to estimatedTime. estimatedTime
     * scales the downloaded offset to 10800 over startPos plus contentLength, so 50 MB of 100 MB
     * gives 5400. It is fixed at 10800 for chunked streams and is -1 when there is no reader.
     */
    public void notifyListener() {
        synchronized (this) {
            if (notifyListener != null) {
                Message msg = new Message();

                msg.what = 1028; // buffer speed/progress event
                msg.arg1 = (int) stats.bufferPercent;
                if (httpReader != null) {
                    if( httpReader.responseInfo.chunked == true) {
                        stats.estimatedTime = 10800;
                    }
                    else {
                        long movieSize = (httpReader.responseInfo.contentLength + httpReader.config.startPos);
                        stats.estimatedTime = (stats.downloadedSize * 10800.0 / movieSize);
                    }
                } else {
                    stats.estimatedTime = -1;
                }
                msg.arg2 = (int) stats.estimatedTime;
                notifyListener.onMessage(msg);
            }
        }
    }
}
