/*
 * Fixed-size byte chunk that is filled front to back through a write cursor and drained through a
 * separate read cursor, with no wrap-around: space freed by reading is reused only after reset or
 * setLimit rewinds both cursors. Storage is allocated on the first write, and every method is
 * synchronized on the chunk.
 */
package com.quadarix.cache;

public class CacheChunk
{
    private byte[]          data = null;
    private int             writePos;
    private int             readPos;
    private int             limit=0;

    
    /**
     * Largest capacity requested so far; setLimit reallocates only when a new limit exceeds it, so
     * shrinking keeps the bigger array.
     */
    private int             allocated=0;
    

    public CacheChunk()
    {
    	setLimit(512*1024);
    }
    public CacheChunk(int _limit)
    {
    	setLimit(_limit);
    }

    /**
     * Copies no more than the room left and returns the count copied: with limit 32768 and
     * writePos 30000, a 5000-byte request copies 2768.
     */
    public synchronized int writeData(byte[] buf, int offset,int want_write_len)
    {
        // storage is allocated lazily on first write
        if(data==null){
			data=new byte[limit];
		}
        int nAllowWriteLen=limit-writePos;
        if (want_write_len>nAllowWriteLen)
        {
        	want_write_len=nAllowWriteLen;
        }
        if(want_write_len>0){
            System.arraycopy(buf, offset, data, writePos, want_write_len) ;
            writePos += want_write_len;
        }
 

        return want_write_len;
    }

    public synchronized void reset() {
	   	 setLimit(limit);
    }
    
    /**
     * Growing an already allocated chunk replaces its array and drops the old bytes; both cursors
     * are rewound in every case.
     */
    public synchronized void setLimit(int maxCap){
    	if(maxCap>allocated){

    		if(data!=null){
		    	data=null;
		    	data = new byte[maxCap];
    		}
			
			allocated=maxCap;
    	}
    	
    	limit=maxCap;
    	readPos = 0;
        writePos = 0;
    }

    public synchronized int getReadableSize(){
    	return writePos-readPos; 
    }
    
    public synchronized int readData(byte[] buf,int offset, int want_read_len)
    {
        int nActReadSize = 0;
        
        if (data == null)
            return nActReadSize ;
        
        nActReadSize=writePos-readPos;
        if (want_read_len > nActReadSize)
        {
           want_read_len=nActReadSize;
        }

        if (want_read_len > 0) {
        	System.arraycopy( data,readPos, buf,offset, want_read_len) ;
            readPos+=want_read_len;
        }
        
        return want_read_len;
    }

    
    public synchronized int getWritableSize(){
    	return limit-writePos;
    }
    
    public synchronized boolean isFull(){
    	return writePos>0 &&limit==writePos;
    }
    
    public synchronized boolean isEmpty(){
    	return writePos==0;
    }
    
    public synchronized boolean isReadComplete(){
    	return writePos>0 && readPos==writePos;
    }
}
