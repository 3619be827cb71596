/*
 * Keeps one LogcatReader that appends this process's logcat lines to a file under the app data
 * directory, and on flush ships that file's contents to a LogPostThread as Base64 text. init must
 * run first so logDir is set. start builds the reader, flushes any leftover content, and then
 * starts it. During flushLog the reader keeps new lines in memory, so none are written while the
 * file is read and emptied.
 */
package com.quadarix.modules.log;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

public class LogCatHelper {
	private static LogCatHelper instance =null;
	private LogcatReader logcatReader = null;
    /**
     * Size limit in bytes (102400); the reader calls flushLog whenever the file grows past it.
     */
    int maxFileSize = 100*1024;
	private int pid = android.os.Process.myPid();
	private static String logDir ;
	private LogCatHelper()
	{

	}
	
	public static LogCatHelper getInstance()
	{
		
		if(instance==null)
		{
			instance =new LogCatHelper();
		}
		return instance;
	}
	
	/**
	 * Left-pads to five characters with spaces, e.g. 812 becomes "  812"; six or more digits come
	 * back unchanged.
	 */
	public static final String formatPid(int pid) {
		StringBuffer sb = new StringBuffer();
		sb.append(pid);
		while (sb.length() < 5) {
			sb.insert(0, " ");
		}
		return sb.toString();
	}
	
	/**
	 * Must run before start, which hands logDir to the reader; creates the directory under the
	 * app's private data.
	 */
	public static void init(Context ctx){
	
		
		StringBuffer sb = new StringBuffer();
		sb.append(ctx.getApplicationInfo().dataDir).append("/");
		sb.append("logs").append("/");
		logDir=sb.toString();
		
		File f = new File(logDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		
	}
	

	public void start()
	{
		if(this.logcatReader==null)
		{
			// Assigned before flushLog runs, because flushLog returns at once while logcatReader
			// is null.
			this.logcatReader=new LogcatReader(this,this.pid,this.logDir);
		    File logFileTmp = new File(logcatReader.getLogFilePath());
			if(logFileTmp.exists()&&logFileTmp.length()>0)
			{
				flushLog() ;
			}
			 this.logcatReader.start();
		}	
	}
	
	public void stop()
	{
		if(this.logcatReader!=null)
		{
			this.logcatReader.stopRunning();
			this.logcatReader=null;
			}	
	}
	
	 public void flushLog()
	 {
		BufferedReader input = null;
		FileOutputStream output =null;
		if(logcatReader==null)
		{
			return ;
		}
		logcatReader.setKeepInMemory(true);
		
		String  tmpLogDir = logcatReader.getLogFilePath();
		
		File logFileTmp = new File(tmpLogDir);
		if(logFileTmp.exists())
		{
			String logContent ="";
			String strLine ="";
			try {
				input = new BufferedReader(new FileReader(tmpLogDir));
				while((strLine=input.readLine())!=null)
				{
					  logContent +=strLine+"\r\n";

				}
	
				// Opened without append, so this truncates the file to zero after its lines were
				// read; the reader's own append-mode stream then writes at the new end.
				output =  new FileOutputStream(logFileTmp);
				output.write("".getBytes());
				String postContent = Base64.encodeToString(logContent.getBytes(), Base64.DEFAULT);
				LogPostThread mLogPostThread = new LogPostThread(this,postContent);
				mLogPostThread.start();

			} catch (Exception e) {
				e.printStackTrace();
			} finally
			{
				try{
					input.close();
					output.close();
					}
				catch(Exception e)
				{
				e.printStackTrace();	
				}
			
			}
		}	
	
		logcatReader.setKeepInMemory(false);
	}
	
}
