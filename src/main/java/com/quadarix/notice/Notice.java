/*
 * Data holder for one notice, built by NoticeUtils.fetchNotices from one JSON object; NoticeToast
 * reads its type, content and creation time to fill the toast.
 */
package com.quadarix.notice;

public class Notice {
	/**
	 * Stays 0 when the JSON has no "type" key; the values 2 and 3 make the toast show the system
	 * icon.
	 */
	private int type;
	private String content;
	private String url ;
	private String sid;
	private String createTime;
	private String title;
	private String icon;
	

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public String getCreateTime() {
		return createTime;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(String icon) {
		this.icon = icon;		
	}

}
