/*
 * Runs "logcat -v time" and appends only lines containing this process's "(pid)" tag to error1.txt
 * in the log directory. While keepInMemory is set, matching lines collect in buffer instead. The
 * first line read after it clears writes the buffer out ahead of itself, keeping order. Before
 * each line the file size is checked, and past maxFileSize the owner's flushLog runs on this
 * thread.
 */
package com.quadarix.modules.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LogcatReader extends Thread {
	final LogCatHelper owner;
	private Process process;
	private BufferedReader reader = null;
	private boolean running = false;
	String[] command = null;
	private FileOutputStream output = null;
	private List buffer = new ArrayList();
	private final String pidTag;
	private boolean keepInMemory = false;
	String  logDir = null;
	private String logFilePath ;

	public LogcatReader(LogCatHelper owner,int pid,String logDir) {
		this.owner = owner;
		// For pid 812 the tag is "(  812)", matching the padded pid that formatPid produces.
		this.pidTag = "(" + LogCatHelper.formatPid(pid) + ")";
		this.logDir = logDir;
		File f =  new File(this.logDir , "error1.txt");
		
		if(!f.exists())
		{
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

      try {
    	    this.logFilePath=f.toString();
			// Append mode keeps content left from earlier runs, which start then flushes.
			this.output = new FileOutputStream(f,true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// run keeps only lines containing the padded "(pid)" tag.
		this.command = new String[] {"logcat", "-v", "time"};
	}
	
	private boolean isFileTooLarge(String file) {
		File f = new File(file);
		return f.exists() && f.length() > this.owner.maxFileSize;
	}
	
	public void setKeepInMemory(boolean keepInMemory) {
		this.keepInMemory = keepInMemory;
	}

	public boolean isKeepInMemory() {
		return this.keepInMemory;
	}
	
	public String getLogFilePath()
	{
	
		return this.logFilePath;
		
	}

	public void stopRunning() {
		this.running = false;
	}

	public void run() {
		System.out.println("LogCatHelper");
		this.running = true;
		try {
			this.process = Runtime.getRuntime().exec(this.command);
			this.reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()), 1024);

			String line;
			// readLine blocks, so after stopRunning the loop ends only when the next line arrives
			// or the stream ends.
			while (this.running && (line = this.reader.readLine()) != null) {
        
				if (!this.running)
					break;
				if (line.length() == 0)
					continue; 
				

				synchronized(this.output){
					if(this.output==null)
					{
					   continue;								
					}
					
					// flushLog reads and truncates the file while this thread holds the output
					// lock, then clears keepInMemory, so this line goes straight to the file.
					if(isFileTooLarge(this.getLogFilePath()))
					{
						owner.flushLog() ;
					}
					
					
					if (this.isKeepInMemory()) {
					    if (line.contains(this.pidTag)) {
							// Buffered lines carry their own newline, so draining writes them as
							// they are.
							this.buffer.add(line + "\n");
					    }
					} else {
							 if (this.buffer.size() > 0) {
					                Iterator i = this.buffer.iterator();
					          while (i.hasNext()) {
					                 output.write(((String) i.next()).getBytes());
					     	          }
						      	 this.buffer.clear();
						 	 }
							if (line.contains(this.pidTag)) {
						     	   output.write(line.getBytes());
						    	   output.write("\n".getBytes());
						         }

						}
					
				   }
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (this.process != null) {
				this.process.destroy();
				this.process = null;
			}
			if(this.reader!= null)
			{
				try {
					this.reader.close();
					this.reader = null;
					} catch (IOException e) {
					e.printStackTrace();
					} 
			}


			if(this.output!=null)
			{
				try {
	
					output.close();
					} catch (IOException e) {
					e.printStackTrace();
					}

					this.output=null;
				}

			}

    }

}
