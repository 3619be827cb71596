/*
 * Checks a remote endpoint for a newer Lua script package and installs it under the app's files
 * directory. checkAndUpdate fetches upgrade info, downloads luas.zip and verifies its MD5, then
 * extracts it into <filesDir>/<prefsName>/<version>; each stage is tried up to three times.
 * applyVersion switches the recorded version only if the Lua engine accepts the extracted folder,
 * and otherwise deletes it. setConfig must run before any update call, because both methods read
 * the shared config without a null check.
 */
package com.quadarix.urlAgent;

import android.content.Context;
import android.util.Log;

import com.quadarix.tvapp.MyApplication;
import com.quadarix.urlAgent.script.ScriptFileUtils;
import com.quadarix.util.UrlKeyHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionManager {
	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static VersionManager instance = null;
	/**
	 * Supplies the server URL, the folder name and the current version, and receives the new
	 * version once applyVersion accepts it.
	 */
	LuaConfigStore config = null;
	private VersionManager(){
		
	}
	public static VersionManager getInstance(){
		if(instance==null){
			instance = new VersionManager();
		}
		return instance;
	}
	/*
	 * 应用新版本
	 */
	private void applyVersion(String newVersion){
		Context appContext = MyApplication.getInstance().getApplicationContext();
		// The trailing separator lets a version be appended directly, e.g.
		// files/<prefsName>/<newVersion>.
		String root_ = appContext.getFilesDir().getPath()+File.separator+config.prefsName+File.separator;
		Log.i("VersionManager","newVerPath = "+root_+newVersion);
		// Only a folder that this engine check approves becomes the active version.
		boolean check = ScriptEngineFactory.getEngine("lua").CheckConf(root_+newVersion);
		Log.i("VersionManager","CheckConf = "+check);
		if(check){
			// The old path is built before setLuaVersion overwrites the version; an empty previous
			// version (first install) sets hasOldVersion to false.
			String oldPath = root_+config.getLuaVersion();
			config.setOldVerPath(oldPath);
			config.setHasOldVersion(!config.getLuaVersion().equals(""));
			config.setLuaVersion(newVersion);
		}else{
			// A rejected extraction is removed so it cannot be picked up later.
			File file = new File(root_+newVersion);
			if(file.exists()){
				try {
					ScriptFileUtils.deleteRecursive(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Hashes the file and compares the result exactly with checkSum; checkAndUpdate lowercases the
	 * expected value first.
	 */
	private boolean checkFileMd5(String filePath,String checkSum){
		File file = new File(filePath);
		String fileMd5=null;
		try {
			fileMd5 = UrlKeyHasher.md5OfFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return file.exists()&&(fileMd5.equals(checkSum))?true:false;
	}
	/**
	 * Streams the HTTP body into fileDir/name in 10 KB chunks and returns true only if the whole
	 * copy finished without an exception.
	 */
	private boolean downloadFile(String url,String fileDir,String name){
		boolean ret = false;
		URL url_ = null; 
		InputStream input = null;
		FileOutputStream destFile = null;
		HttpURLConnection conn = null;
		try {
			url_ = new URL(url);
			conn =  (HttpURLConnection) url_.openConnection();
			conn.connect();
			input = conn.getInputStream();
			destFile = new FileOutputStream(fileDir+File.separator+name);
			byte buffer[] = new byte[10*1024];
			int len=0;
			while((len=input.read(buffer))!=-1){
				destFile.write(buffer,0,len);
				destFile.flush();
			}
			destFile.close();
			input.close();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	private boolean extractZip(String filePath,String dir){
		return ScriptFileUtils.unzip(filePath, dir);
	}
	//获取配置文件信息
	public void setConfig(LuaConfigStore config){
		this.config = config;
	}
	public void startUpdate(){
		checkAndUpdate();
	}
	
	public void checkAndUpdate(){
		boolean got = false;
		UpgradeInfo upgradInfo = null;
		// A fetch that reports no newer version does not end the loop, so the server can be
		// queried three times; only a negative compareVersion result breaks out.
		for(int i=0;i<3;++i){
			Log.i("VersionManager","config_.serverAddr_--------------->"+config.componentUrl);
			upgradInfo = UpgradeInfo.fetch(config.componentUrl, 5000);
			if(upgradInfo!=null){
				Log.i("VersionManager","localVersion = "+config.getLuaVersion());
				if(upgradInfo.compareVersion(config.getLuaVersion())<0){
					got = true;
					break;
					
				}
			}
		}
		if(got){//need to update
			Context appContext = MyApplication.getInstance().getApplicationContext();
			String root = appContext.getFilesDir().getPath();
			boolean download = false;
			// download ends up true only when a download in the same pass also passed the MD5
			// check.
			for(int i=0;i<3;++i){
			   download =  downloadFile(upgradInfo.downUrl, root, "luas.zip");
				Log.i("VersionManager","download = "+download);
				if(download){
					download =  checkFileMd5(root+File.separator+"luas.zip", upgradInfo.md5.toLowerCase());
					Log.i("VersionManager","checkFileMd5 = "+download);
					if(download){
						break;
					}
				}
			}
			if(!(download)){
				return;
			}
			//download and check status ok
			//now begin to deal with compress files and extract files
			
			for(int i=0;i<3;++i){
				//now extract file 
				if(extractZip(root+File.separator+"luas.zip", root+File.separator+config.prefsName+File.separator+upgradInfo.version)){
					// After a successful extraction the zip is removed, the version is applied
					// once, and the method returns; a failed extraction is tried again, up to
					// three attempts.
					File file  = new File(root+File.separator+"luas.zip");
					if(file.exists()){
						file.delete();
					}
					applyVersion(upgradInfo.version);
					return;
				}
			}
		}
	}
}
