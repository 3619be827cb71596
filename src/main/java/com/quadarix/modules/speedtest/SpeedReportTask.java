/*
 * Timer task that sends a SpeedTester's current average speed to the page through JsBridge.
 */
package com.quadarix.modules.speedtest;

import com.quadarix.tvapp.JsBridge;

import java.util.TimerTask;

class SpeedReportTask extends TimerTask
{
    final SpeedTester tester;

    SpeedReportTask(SpeedTester speedtester)
    {
        super();
        tester = speedtester;
    }

    @Override
    public void run()
    {
        if (tester.elapsedSeconds != 0)
        {
            // Integer KB/s, e.g. 2,048,000 bytes over 4 s gives 500; skipped while elapsedSeconds
            // is 0 to avoid dividing by zero.
            tester.speedKBps = tester.totalBytes / (tester.elapsedSeconds * 1024);
            JsBridge.runScript("javascript:testSpeedSourceSpeed('" + tester.sourceName + "'," + tester.speedKBps + ")");
        }
    }
}
