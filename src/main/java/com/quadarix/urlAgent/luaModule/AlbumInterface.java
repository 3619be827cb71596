/*
 * Declares several getAlbum overloads that take different combinations of ids, content and keys,
 * each returning an untyped Object whose shape is left to implementations.
 */
package com.quadarix.urlAgent.luaModule;

public interface AlbumInterface  {
	public Object getAlbum(String appid, String content, int type,
			int advertNum);
	public Object getAlbum(String vid, String content, String cateCode,
			String key);
	public Object getAlbum(String appId, String content, String cateCode,
			String subCode, String mac);
	public Object getAlbum(int aid, String vid, String cid,
			String key);
	public Object getAlbum(int aid, int vid, String cid,
			String key);
	public Object getAlbum(int aid, int vid, String cid,
			String key, String skey);
	
}
