/*
 * Plain holder for the four version document strings; every field has a setter, but only download
 * has a getter.
 */
package com.quadarix.update;

public class VersionInfo {
	private String comment;
	private String download;
	private String version;
	private String name;
	public String getDownload() {
		return download;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public void setDownload(String download) {
		this.download = download;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
