/*
 * Queues bytes through a pool of CacheChunk objects moved between two lists. pushData fills the
 * head of emptyChunks and moves each full chunk to the tail of filledChunks. popData drains the
 * head of filledChunks and returns each fully read chunk, reset, to the tail of emptyChunks. A
 * partly written chunk cannot be read until pushData is called with a non-positive count. All
 * public methods are synchronized on the buffer.
 */
package com.quadarix.cache;

import android.util.Log;

import java.util.LinkedList;

public class ChunkBuffer
{
    LinkedList              emptyChunks = new LinkedList();
    LinkedList              filledChunks = new LinkedList();

    private int capacity=0;
    private int chunkCount=0;
    
    public ChunkBuffer(){
    	setCapacity(8*1024*1024);
    }
    
    
	/**
	 * With the default 8 MiB this gives 17 chunks: one of 32 KiB, fifteen of 512 KiB and a final
	 * 480 KiB remainder; recycled chunks keep their own size.
	 */
	private void allocateChunks(){
		emptyChunks.clear();
		filledChunks.clear();
		int cap=capacity;
		while(cap>0){
			// the first chunk is small, the rest are full sized
			int alcCap=(cap==capacity?32*1024:512*1024);
			if(alcCap>cap)
				alcCap=cap;
			CacheChunk chunk=new CacheChunk(alcCap);
			emptyChunks.add(chunk);
			cap-=alcCap;
		}
		
		chunkCount=emptyChunks.size();
	}
	/**
	 * Returns the bytes accepted; the source offset grows from 0 as chunks fill, and writing stops
	 * early once no empty chunk remains.
	 */
	public synchronized int pushData(byte[] buf, int nBytes){
		
		
		int writen=nBytes;
		if(nBytes>0){
			while(writen>0){
				if(emptyChunks.isEmpty())
					break;
				
				CacheChunk chunk=(CacheChunk)emptyChunks.getFirst();
				int len=chunk.writeData(buf, nBytes-writen, writen);
				writen-=len;
				if(chunk.isFull()){
					Log.i("StreamApp_Cache","PushData [write end one item]");
					filledChunks.add(chunk);
					emptyChunks.removeFirst();
				}
			}
		}else{
			// end of data: hand over the partly written chunk
			CacheChunk chunk=(CacheChunk)emptyChunks.getFirst();
			if(!chunk.isEmpty()){
				Log.i("StreamApp_Cache","PushData [write a empty item]");
				filledChunks.add(chunk);
				emptyChunks.removeFirst();
			}
		}
		
		
		return nBytes-writen;
	}
	
	public synchronized void reset() {
		setCapacity(capacity);
	}
	/**
	 * Values under 32 KiB leave the capacity unchanged, but the chunks are rebuilt either way and
	 * any queued data is dropped.
	 */
	public synchronized void setCapacity(int cap) {
		if (cap >= 32 * 1024) {
			this.capacity = cap;
		}
		
		allocateChunks();
	}

	public synchronized int getDataSize(){
		int ret=0;
		int count=filledChunks.size();
		for(int i=0;i<count;i++){
			CacheChunk chunk=(CacheChunk)filledChunks.get(i);
			ret+=chunk.getReadableSize();
		}
		
		return ret;
	}
	
	public synchronized int popData(byte[] buf,int offset,int buf_capacity){
		int getLen=0;
		
		int left=buf_capacity;
		while(left>0){
			if(filledChunks.isEmpty()){
				break;
			}
			CacheChunk chunk=(CacheChunk)filledChunks.getFirst();
			getLen=chunk.readData(buf, offset+buf_capacity-left,left);
			left-=getLen;
			if(chunk.isReadComplete()){
				Log.i("StreamApp_Cache","PopData [read end one item]");
				chunk.reset();
				emptyChunks.add(chunk);
				filledChunks.removeFirst();
			}
			
		}
		return buf_capacity-left;
	}
	
	public synchronized int getFreeSize(){
		int total=0;
		int count=emptyChunks.size();
		for(int i=0;i<count;i++){
			CacheChunk chunk=(CacheChunk)emptyChunks.get(i);
			total+=chunk.getWritableSize();
		}
		return total;
	}
	
	public synchronized boolean isFull(){
		return chunkCount>0 && emptyChunks.size()==0;
	}
}
