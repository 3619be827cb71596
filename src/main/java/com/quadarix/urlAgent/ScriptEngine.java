package com.quadarix.urlAgent;

public interface ScriptEngine {
	/**
	 * Receives the version directory, filesDir/luas/<version>, as built in ParseTask.
	 */
	public boolean Init(String luaPath);
	
	/**
	 * @access public
	 * @param url 要分析的网页链接地址
	 * @param timeout 超时时间
     * @return 解析后的返回结果
     */
	public String PaserPage(String url, int timeout);
	
	/**
	 * @access public
	 * @param confPath lua配置所在路径
     * @return true 通过 false失败
     */
	public boolean CheckConf(String confPath) ;
}
