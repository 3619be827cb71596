/*
 * Installs bundled Lua scripts from APK assets into the app's files directory as an XML manifest
 * directs, and marks the install in SharedPreferences. installScripts calls copyFromAssets, which
 * calls parseManifest to build the ScriptFileItem list and set the static version; after a
 * successful copy, installScripts passes that version to a LuaConfigStore. deleteRecursive and
 * unzip are shared helpers that the updater also uses. unzip checks every entry path against the
 * target folder before writing.
 */
package com.quadarix.urlAgent.script;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quadarix.urlAgent.LuaConfigStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ScriptFileUtils {
	/**
	 * Holds the <ver> of the last parsed manifest and stays empty until parseManifest runs.
	 */
	private static String version = "";
	private static String getFilesPath(Context c){
		return c.getFilesDir().getPath();
	}
	
	private static void parseManifest(Context context, String manifest, List allItems) throws IOException, ParserConfigurationException, SAXException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		InputStream is = context.getResources().getAssets().open(manifest);
		
		Document dom = db.parse(is);
		Element docEle = dom.getDocumentElement();
		
		NodeList rootPathList = docEle.getElementsByTagName("rootpath");
		
		String root_ = rootPathList.item(0).getTextContent();
		
		String ver = docEle.getElementsByTagName("ver").item(0).getTextContent();
		version = ver;
		NodeList fileList = docEle.getElementsByTagName("file");
		int count = fileList.getLength();
		for(int i=0;i<count;++i){
			Element file = (Element) fileList.item(i);
			ScriptFileItem fit = new ScriptFileItem();
			String src = file.getAttribute("src");
			String des = file.getAttribute("des");
			String content = file.getTextContent();
			
			fit.setSrc(src);
			if(des.equals("")){
				fit.setDest(root_+File.separator+ver);
			}else{
				fit.setDest(root_+File.separator+ver+File.separator+des);
			}
			fit.setContent(content);
			
			allItems.add(fit);
		}
		is.close();
	}
	
	/**
	 * Returns the flag stored under prefsName in the "ScriptFileUtils" preferences, defaulting to
	 * false.
	 */
	public static boolean isInstalled(Context context, String prefsName) {
		SharedPreferences settings_ = context.getSharedPreferences("ScriptFileUtils", 0);
		return (context)!=null ? settings_.getBoolean(prefsName, false):false;
	}
	
	public static boolean installScripts(Context context, String manifest, String prefsName){
		boolean ret = copyFromAssets(context, manifest);
		if(ret&&context!=null){
			SharedPreferences settings_ = context.getSharedPreferences("ScriptFileUtils", 0); 
			// commit writes synchronously, so the installed flag is stored before the method
			// returns.
			settings_.edit().putBoolean(prefsName, true).commit();
			LuaConfigStore config = new LuaConfigStore();
			Log.i("ScriptFileUtils","oriVersion---------->"+version);
			config.setLuaVersion(version);
			
		}
		return ret;
	}
	/**
	 * Children are deleted before their directory, since File.delete removes only empty
	 * directories; the result is true whenever the file existed, whatever the deletes returned.
	 */
	public static boolean deleteRecursive(File file){
		boolean flag = false;
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				File aFiles[] = file.listFiles();
				for(int i=0;i<aFiles.length;++i){
					deleteRecursive(aFiles[i]);
				}
				file.delete();
			}
			flag = true;
		}else{
			System.out.println("del files not exist");
		}
		return flag;
	}
	
	/**
	 * Returns false on any exception, and entries already written before the failure stay on disk.
	 */
	public static boolean unzip(String aFile,String dst){
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(aFile));
			File tDir = new File(dst);
			if(!(tDir.exists())){
				tDir.mkdirs();
			}
			ZipEntry fileEntry = null;
			while((fileEntry = zis.getNextEntry())!=null){
				
				if(fileEntry.isDirectory()){
					String name_ = fileEntry.getName();
					// Drops the trailing slash of a directory entry, e.g. "scripts/" becomes
					// "scripts".
					String dirName = name_.substring(0,name_.length()-1);
					File tmpDir = checkedEntryFile(tDir, new File(dst+File.separator+dirName), name_);
					// mkdir creates only the last level, so its parent must already exist.
					tmpDir.mkdir();
				}else{
					String tmpName = fileEntry.getName();
					File tmpFile = checkedEntryFile(tDir, new File(dst+File.separator+tmpName), tmpName); 
					tmpFile.createNewFile();
					FileOutputStream newFile = new FileOutputStream(tmpFile);
					byte buffer[] = new byte[10*1024];
					int count = 0;
					// read returns -1 at the end of the current entry, not of the whole archive.
					while((count=zis.read(buffer))!=-1){
						newFile.write(buffer,0,count);
					}
					newFile.flush();
					newFile.close();
					
				}
				
			}
			zis.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * Canonical paths resolve ".." and links; a target that is neither dir nor inside it, e.g.
	 * entry "../x", throws and makes unzip return false.
	 */
	private static File checkedEntryFile(File dir, File target, String entryName) throws IOException{
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		if(!path.equals(base) && !path.startsWith(base + File.separator)){
			throw new IOException("zip entry outside target directory: " + entryName);
		}
		return target;
	}
	
	private static boolean copyFromAssets(Context context, String manifest){
		boolean ret = true;
		
		try {
			String filesPath = getFilesPath(context);
			List lists = new ArrayList();
			parseManifest(context, manifest, lists);
			
			for(int i=0;i<lists.size();++i){
				String src = ((ScriptFileItem) lists.get(i)).getSrc();
				String dest = ((ScriptFileItem) lists.get(i)).getDest();
				String content = ((ScriptFileItem) lists.get(i)).getContent();
				
				InputStream is;
				// A src of "root" means the asset sits at the top of the assets folder.
				if(src.equals("root")){
					is = context.getResources().getAssets().open(content);
				}else{
					is = context.getResources().getAssets().open(src+File.separator+content);
				}
				
				OutputStream outStr;
				// The buffer is sized from available() and reused for each read until read returns
				// 0 or less.
				byte[] buf = new byte[is.available()];
				
				if(!dest.equals("root")){
					// Each directory level is created in turn, e.g. "lua/1.0/lib" makes lua,
					// lua/1.0, then lua/1.0/lib.
					String[] dirPath = dest.split("/");
					String name_ = "";
					for(int j=0;j<dirPath.length;++j){
						name_ += dirPath[j]+File.separator;
						File file = new File(filesPath+ File.separator + name_);
						if(!file.exists())file.mkdir();
					}
					outStr = new FileOutputStream(filesPath + File.separator + dest + File.separator + content);
				}else{
					outStr = new FileOutputStream(filesPath + File.separator + content);
				}
				int len;
				while((len = is.read(buf))>0){
					outStr.write(buf, 0, len);
				}
				is.close();
				outStr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Files copied before the failure are left in place.
			ret = false;
		}
		return ret;
	}
}
