/*
 * Task record for an HttpAgent; the numeric fields start at -1 and the payload at null until they
 * are assigned.
 */
package com.quadarix.proxy;

public class AgentTask{
	
	final HttpAgent agent;
	public int sessionId;
	public int segmentIndex;
	public int startOffset;
	public int endOffset;
	public Object payload;
	
	public AgentTask(HttpAgent agent){
		this.agent = agent;
		this.sessionId = -1;
		this.segmentIndex = -1;
		this.startOffset = -1;
		this.endOffset = -1;
		this.payload = null;
	}
	
}
