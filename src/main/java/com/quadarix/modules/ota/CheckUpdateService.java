/*
 * Background service that polls the OTA server on a timer. onCreate runs UpdateCheckTask at once
 * and then every 1,800,000 ms (30 minutes). checkUpdate builds the query from version, MAC and
 * product fields, reads the JSON reply and reports whether isUpdate is 1. onStartCommand cancels
 * the timer when UpdateManager.donotUpdate is set, and onDestroy always cancels it.
 */
package com.quadarix.modules.ota;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quadarix.modules.ServerConfig;
import com.quadarix.util.ProductInfo;
import com.quadarix.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class CheckUpdateService extends Service
{
    /**
     * Returns true only when the stored update status is 1 after the request. If the reply lacks
     * isUpdate, the status already held in OtaInfo decides. A network, parse or number-format
     * error is printed and yields false.
     */
    final boolean checkUpdate()
    {
        String url = ServerConfig.getOtaUrl() + "version=" + OtaInfo.getVersion() + "&mac=" + OtaInfo.getMac() + "&series="
                + ServerConfig.getSerialNumber() + "&ProductModel=" + ProductInfo.getProductModel() + "&ProductSerial=" + ProductInfo.getProductSerial()
                + "&ProductVersion=" + ProductInfo.getProductVersion() + "&WifiMac=" + DeviceUtils.getWifiMac();
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        // The 5000 ms limit covers only opening the connection, not reading the reply.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
        HttpResponse httpres;
        JSONObject json;
        try
        {
            httpres = httpclient.execute(httpget);
            StringBuilder instr = new StringBuilder();
            BufferedReader bufreader = new BufferedReader(new InputStreamReader(httpres.getEntity().getContent(), "utf-8"));
            String line = bufreader.readLine();
            // Lines are joined without separators; JSON treats newlines between tokens only as
            // whitespace, so parsing is unaffected.
            for (;line != null;line = bufreader.readLine())
            {
                instr.append(line);
            }
            json = new JSONObject(instr.toString());
            if (json.has("isUpdate"))
            {
                OtaInfo.setUpdateStatus(Integer.parseInt(json.getString("isUpdate").trim()));
            }
            if (OtaInfo.getUpdateStatus() == 1)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    Timer updateTimer;
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("updateCheck", "Service onCreate");
        updateTimer = new Timer();
        updateTimer.schedule(new UpdateCheckTask(this), 0L, 1800000L);
    }

    @Override
    public void onDestroy()
    {
        Log.i("updateCheck", "Service onDestory");
        updateTimer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("updateCheck", "Service onStartCommand");
        if ((updateTimer != null) && (UpdateManager.donotUpdate))
        {

            updateTimer.cancel();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }
}
