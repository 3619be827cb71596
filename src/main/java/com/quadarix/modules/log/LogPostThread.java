/*
 * Sends one log batch in a single HTTP POST as a URL-encoded form. The form carries product model,
 * serial and version, the MAC address, a timestamp and the Base64 text under "logcat". Each
 * instance runs once; the response and its entity stay in fields and the body stream is read to
 * its end. Any failure is only printed, so the batch is dropped, and the file it came from has
 * already been emptied by flushLog.
 */
package com.quadarix.modules.log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.quadarix.util.DeviceUtils;
import com.quadarix.util.ProductInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class LogPostThread extends Thread {
	final LogCatHelper owner;  
	HttpResponse response = null;
    HttpEntity entity = null;
    String logContent  = null;
	public LogPostThread(LogCatHelper  owner, String logContent) {
		super();
		this.owner = owner;
		this.logContent = logContent;
	}
 
	 public void run()
	 {
		 HttpClient httpClient = new DefaultHttpClient();  
         // 存储HTTP POST请求参数或其他属性
         
         SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
         Date currentTime = new Date(System.currentTimeMillis());
         // Fourteen digits, from the four-digit year through the seconds, with no separators.
         String  timestamp = formatter.format(currentTime);
         BasicNameValuePair  productModel = new BasicNameValuePair("ProductModel",ProductInfo.getProductModel());
         BasicNameValuePair  productSerial = new BasicNameValuePair("ProductSerial",ProductInfo.getProductSerial());
         BasicNameValuePair  productVersion = new BasicNameValuePair("ProductVersion",ProductInfo.getProductVersion());
         BasicNameValuePair  mac = new BasicNameValuePair("Mac",DeviceUtils.getMacAddress());
         BasicNameValuePair  curTime = new BasicNameValuePair("currentTime",timestamp);
         BasicNameValuePair  logcat = new BasicNameValuePair("logcat",this.logContent);
        
         // The parameters go into the body in this order, with logcat last.
         List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
         params.add(productModel);
         params.add(productSerial);
         params.add(productVersion);
         params.add(mac);
         params.add(curTime);
         params.add(logcat);
         InputStream inputStream = null;
         
         try {
        	 // Base64.DEFAULT output contains line breaks, and form encoding escapes those along
        	 // with '+', '/' and '='.
        	 HttpEntity  httpEntity = new UrlEncodedFormEntity(params);

 
        	 //httppost连接对象
              HttpPost httpPost = new HttpPost("http://api.videoportal.example/Service/upload");
      
              httpPost.setEntity(httpEntity);
              this.response = httpClient.execute(httpPost);
         
              this.entity = this.response.getEntity();
      
              inputStream = this.entity.getContent();
              BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
              String line = "";
              String result = "";
              while ((line = reader.readLine()) != null) {
            	  result += line;
              }
              
         } catch (Exception e) {
        	 e.printStackTrace();
         }finally{

				 try {
					 
					// If execute failed, inputStream is still null; the exception from this call
					// is caught and printed below.
					inputStream.close();
				} catch (Exception e) {
			
				e.printStackTrace();
				}

			
		}
		  
	 }
	
}
