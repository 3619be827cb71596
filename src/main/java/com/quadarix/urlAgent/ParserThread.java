/*
 * Runs one page parse on a worker thread and lets the calling thread wait for it with a timeout,
 * using this object's monitor. start launches run, and waitForResult waits up to timeoutMs. run
 * stores the result and notifies. stop marks the task finished, which discards any result and
 * wakes the waiter. Before parsing, run validates a pending script update under a class-wide lock
 * and initialises the parser from a versioned script directory.
 */
package com.quadarix.urlAgent;

import android.util.Log;

import com.quadarix.tvapp.MyApplication;
import com.quadarix.urlAgent.script.ScriptValidator;

import java.io.File;

/**
 * 解析线程类
 */
public class ParserThread implements Runnable {
    private String url = "";
    private int timeoutMs = 7000;
    private boolean resultReady = false;
    private boolean finished = false;
    private String result = "";

    /**
     * 解析线程构造
     * url: 网页url网址
     * timeoutMs: 解析超时毫秒值
     */
    public ParserThread(String url, int timeoutMs) {
        this.url = url;
        // Zero or negative timeouts keep the 7000 ms default.
        if (timeoutMs > 0) {
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * 开始解析
     * 在独立工作线程中完成,线程退出标识的控制
     */
    public void start() {
        Log.i("Parser", "Start -------->");
        synchronized (this) {
            // A stopped parser is never restarted; otherwise each start call spawns a new thread.
            if (finished) {
                return;
            }
            new Thread(this).start();
        }
    }

    /**
     * 停止解析
     */
    public void stop() {
        Log.i("Parser", "Stop -------->");
        synchronized (this) {
            // Once finished is set, getResult returns "" and a woken waiter returns false.
            finished = true;
            notify();
        }
    }

    /**
     * 等待解析的结果，超过超时时间不再等待
     */
    public boolean waitForResult() {
        Log.i("Parser", "WaitForResult -------->");
        synchronized (this) {
            try {
                if (finished) {
                    return false;
                }
                // Wakes on the notify from run or stop, or after timeoutMs; if run has not stored
                // a result by then, resultReady is still false.
                wait(timeoutMs);
                if (!finished) {
                    return resultReady;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                Log.i("Parser", "WaitForResult end -------->");
            }

        }

        return false;
    }

    /**
     * 读取解析结果
     */
    public String getResult() {
        synchronized (this) {
            if (!finished && resultReady) {
                return this.result;
            }
        }
        return "";
    }

    @Override
    public void run() {
        Log.i("Parser", "run -------->");
        String parserResult = "";
        PageParser pageParser = ParserFactory.getParser("lua");
        if (pageParser != null) {
        	String initPath = "";
        	// Class-level lock: only one parser thread at a time checks the pending script update
        	// and calls Init.
        	synchronized (ParserThread.class){
        		if(ParserConfig.getInstance().scriptCache.isUpdatePending()){
        			String zipFileName = ParserConfig.getInstance().scriptCache.getCachePath();
        			File file = new File(zipFileName);
        			boolean result = false;
        			if (file.exists()) {
        				try {
        					result = ScriptValidator.validate(file);
        				} catch (Exception e1) {
        					e1.printStackTrace();
        				}
        			}
        			// If the archive is missing, or validation fails or throws, the flag stays set
        			// and the next run checks again.
        			if(result){
        				ParserConfig.getInstance().scriptCache.setUpdatePending(false);
        			}
        			
        		}
        		
        		// E.g. files dir /f, dirName s and version 3 give /f/s/3.
        		initPath = MyApplication.getInstance()
        			.getApplicationContext().getFilesDir().getPath() + File.separator + ParserConfig.getInstance().scriptCache.dirName
        			+ File.separator + ParserConfig.getInstance().scriptCache.getVersion();
        		pageParser.Init(initPath);
        	}
            parserResult = pageParser.PaserPage(url, timeoutMs);
            Log.i("Parser", "initPath---------->" + initPath);
            Log.i("Parser", "parserResult---------->" + parserResult);
        }
        synchronized (this) {
            // A result that arrives after stop is dropped; notify still wakes a waiter before its
            // timeout.
            if (!finished) {
                resultReady = true;
                result = parserResult;
            }
            notify();
        }
        Log.i("Parser", "run end -------->");
    }
}
