/*
 * Runs a native record engine in the background and keeps it matched to the storage that is
 * currently mounted. onStartCommand posts the foreground notification and passes the intent to a
 * worker thread. On that thread onStartRecord sets the native debug mode, loads or creates the
 * storage GUID, registers a storage receiver, then calls handleStorageChange. handleStorageChange
 * restarts the engine only when the ordered list of record paths has changed. The recording flag,
 * the wake lock and nativeService carry the engine state between a successful start and
 * stopRecording, and each status change is written to shared preferences.
 */
package com.syvanex.hdhomerun_record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.syvanex.view.DeviceInfo;
import com.syvanex.view.R;
import com.syvanex.view.RecordPathFinder;
import com.syvanex.view.SDAVSource;
import com.syvanex.view.StorageMonitor;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class RecordService extends Service
{

    /**
     * Replaced with a new instance before each engine start; stopRecording sends its stop command
     * through whichever instance started the engine.
     */
    public SDNativeService nativeService = new SDNativeService();

    public PowerManager.WakeLock wakeLock;

    public RecordPathFinder storagePaths;
    public BroadcastReceiver storageReceiver;
    /**
     * True only from an engine start that returned 0 until the service stops it again.
     */
    public boolean recording;
    public Thread recordThread;
    /**
     * Sent to the engine as StorageID; it is set in onStartRecord before handleStorageChange first
     * runs.
     */
    public String guid;

    @Override
    public final IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        // Remove foreground service notification
        stopForeground(true);

        SDAVSource.native_debug_msg("RecordService ","onDestroy: "+System.currentTimeMillis());

        // The stop command and the wake lock release happen only if an engine start had succeeded.
        if (recording) {
            stopRecording();
        }

        if (storageReceiver == null) {
            SDAVSource.native_debug_msg("RecordService ","Storage monitor stopped already");
        }
        else {
            SDAVSource.native_debug_msg("RecordService ","Storage monitor stop");
            unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }

        SDAVSource.native_debug_msg("RecordService ","onDestroy : "+System.currentTimeMillis());

        // Terminate the process.
        System.exit(0);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        // A repeated start command is ignored while the engine runs or the worker is still
        // starting. START_STICKY asks the system to recreate the service after it is killed, and
        // the intent may then be null.
        if (recording) {
            return START_STICKY;
        }

        if (recordThread != null && recordThread.isAlive()) {
            return START_STICKY;
        }

        // From Android O a channel must exist before posting to it. Both branches use notification
        // id 1337.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "HDHomeRun_Record_NCID";
            String channelName = "HDHomeRun Record";
            String channelDescription = "HDHomeRun Record Service Noticiations";

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            channel.setDescription(channelDescription);
            channel.setLightColor(Color.GREEN);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("HDHomeRun DVR")
                    .setContentText("Record Engine is running");

            startForeground(1337, builder.build());
        }
        else
        {
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("HDHomeRun DVR")
                    .setContentText("Record Engine is running");

            startForeground(1337, builder.build());
        }

        // The worker thread keeps device discovery and the native start call off the main thread.
        recordThread = new Thread(() -> onStartRecord(intent));
        recordThread.start();
        return START_STICKY;
    }

    private void onStartRecord(Intent intent)
    {


        Bundle bundle=null;
        if (null!=intent) {
            bundle = intent.getExtras();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String debug_ms_key=getString(R.string.preferences_record_debug_timeout_ms_key);
        long debugDurationMs;
        // A value in the intent wins and is saved; a restart with a null intent falls back to the
        // saved value.
        if (bundle!=null)
        {
            debugDurationMs = bundle.getLong("debug_timeout_ms",-1);
            String message="bundle debug_timeout_ms: " + debugDurationMs;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(debug_ms_key, debugDurationMs);
            editor.apply();
        }else{
            debugDurationMs = prefs.getLong(debug_ms_key, -1);
            String message="saved debug_timeout_ms: " + debugDurationMs;
        }


        // The value is a wall-clock deadline in ms, so debug stays on only while it lies in the
        // future. Example: the default -1 is never after the current time, so debug is turned off.
        if (debugDurationMs<=System.currentTimeMillis())
        {
            SDAVSource.native_set_debug(false);
        }else{
            SDAVSource.native_set_debug(true);

            // Discovered device ids become the debug message prefix; with no devices found the
            // prefix is left unset.
            List<DeviceInfo> detectedDevices = SDAVSource.discoverDevices();

            if(!detectedDevices.isEmpty())
            {
                String debugPrefix="";
                debugPrefix=SDAVSource.formatDeviceIds(detectedDevices);

                SDAVSource.native_set_debug_prefix(debugPrefix);
                SDAVSource.native_debug_msg("RecordService ", " Record service debug init");
            }
        }
        SDAVSource.native_debug_msg("VERSION", "HDHomeRun RECORD 20190801 (Android)");

        setStatusCode(0);

        /* Open preferences and get/set our UUID. */
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A fresh UUID is the fallback. Getting that same value back means nothing was stored,
            // so it is saved and later starts reuse it.
            String defaultValue = UUID.randomUUID().toString();
            String key = getString(R.string.preferences_dvr_guid_key);
            guid = prefs.getString(key, defaultValue);

            SDAVSource.native_debug_msg("RecordService ", " Record guid: " + guid);

            if (guid.compareTo(defaultValue) == 0)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, guid);
                editor.apply();
            }
        }

        /* Monitor storage mount/unmount. */
        SDAVSource.native_debug_msg("RecordService ", "Storage monitor start");
        // The field is set before registration so onDestroy can unregister it. A receiver left
        // from an earlier start is unregistered first.
        if (storageReceiver != null) {
            unregisterReceiver(storageReceiver);
        }
        storageReceiver = new StorageMonitor(this);

        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        storageFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        storageFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        // Media broadcasts carry file: URIs, and a filter with no matching data scheme would match
        // none of them.
        storageFilter.addDataScheme("file");

        registerReceiver(storageReceiver, storageFilter);

        /* Handle present storage state. */
        handleStorageChange();

        SDAVSource.native_debug_msg("RecordService ","Record service started : " + System.currentTimeMillis());
    }

    /**
     * Called at startup and through refreshStorage. It rebuilds the path list and leaves the
     * engine alone if the list equals the previous one in order. Otherwise it stops the engine and
     * starts it again with the new paths.
     */
    public final void handleStorageChange()
    {
        SDAVSource.native_debug_msg("RecordService ", "Storage state changed");

        /* Build storage path list based on current state. */
        RecordPathFinder newStoragePaths = new RecordPathFinder(this);

        /* Check if we have a change. If the state is identical, no change needed. */
        boolean identical = false;
        // On the first call there is no previous list, so identical stays false and the engine is
        // started.
        if (storagePaths != null) {
            String msg = "not identical: size diff";

            // Compare record paths in order
            if (newStoragePaths.recordPaths.size() == storagePaths.recordPaths.size())
            {
                int i=0;
                while (true)
                {
                    if (i >= newStoragePaths.recordPaths.size())
                    {
                        msg="identical";
                        identical = true;
                        break;
                    }
                    String newPath,oldPath;
                    newPath=newStoragePaths.recordPaths.get(i).file.getAbsolutePath();
                    oldPath=storagePaths.recordPaths.get(i).file.getAbsolutePath();
                    SDAVSource.native_debug_msg("SDRecordPath ", "compare: "+newPath+", with: "+oldPath);

                    if (newPath.compareTo(oldPath)!=0) {
                        msg="compare mismatch";
                        break;
                    }
                    i++;
                }
            }
            SDAVSource.native_debug_msg("SDRecordPath ", msg);
        }
        if (identical) {
            SDAVSource.native_debug_msg("RecordService ", "Storage state unchanged");
            return;
        }

        // The new list is kept even if the start below fails, so the next comparison is made
        // against it.
        storagePaths = newStoragePaths;

        if (recording) {
            SDAVSource.native_debug_msg("RecordService ", "Stop record service");
            stopRecording();
            recording = false;
        }

        String recordPathArg = storagePaths.joinRecordPaths();
        // The status screen shows -2 as no suitable storage. The engine stays stopped, but the
        // service keeps running and waits for the next storage event.
        if (recordPathArg == null) {
            SDAVSource.native_debug_msg("RecordService ", "Storage state has no record paths");
            setStatusCode(-2);
            return;
        }

        /* Build args for native library. */
        String[] args;

        // RecordPathMigrate is added only when the finder reports a record directory.
        File migrateDir = storagePaths.recordDir;
        String migratePath = (migrateDir == null) ? null : migrateDir.getAbsolutePath();

        if (migratePath == null) {
            args = new String[]{
                    "record",
                    "start",
                    "Port=53123",
                    "StorageID=" + guid,
                    "RecordPath=" + recordPathArg
            };
        } else {
            args = new String[]{
                    "record",
                    "start",
                    "Port=53123",
                    "StorageID=" + guid,
                    "RecordPath=" + recordPathArg,
                    "RecordPathMigrate=" + migratePath
            };
        }

        int r;
        boolean ok = false;

        nativeService=new SDNativeService();
        r = nativeService.runRecordMain(args);

        SDAVSource.native_debug_msg("RecordService ", "record_main() returned: " + r);

        // A nonzero engine result is stored offset by -100, which keeps it apart from the
        // service's own codes. Example: r = -3 is stored as -103, and the status screen shows it
        // as engine failure -3.
        if (r != 0){
            setStatusCode(r-100);
        } else {
            /* Acquire partial wake lock while the record engine runs. */
            PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the engine records; stopRecording
            // releases it.
            if (powerMgr != null) {
                wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HDHomeRun:RECORD service");
                wakeLock.acquire();
            }

            setStatusCode(1);
            ok = true;
        }

        // stopSelf leads to onDestroy, which ends the process. recording is still false there, so
        // no stop command is sent.
        if (!ok) {
            SDAVSource.native_debug_msg("RecordService ", "Record service failed to start, stopping...");
            stopSelf();
            return;
        }

        recording = true;
        SDAVSource.native_debug_msg("RecordService ", "Record service started");
    }

    /**
     * Sends the stop command, writes status 0 and drops the wake lock. It leaves the recording
     * flag for callers to clear.
     */
    public final void stopRecording()
    {
        SDAVSource.native_debug_msg("RecordService ", "Record service main to stop");
        String[] args = {"record", "stop"};
        int r = nativeService.native_record_main(args);
        SDAVSource.native_debug_msg("RecordService ", "record_main() returned: " + r);

        setStatusCode(0);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public final void setStatusCode(int statusCode)
    {
        SDAVSource.native_debug_msg("RecordService ", " Record service status code update: " + statusCode);

        // commit writes synchronously. With MODE_MULTI_PROCESS, a reader that opens the same file
        // with the same flags reloads it, which is how RecordStatus sees the update.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_record), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.preferences_record_status_code_key), statusCode);
        editor.commit();
    }

    /**
     * Runs the storage check on the given instance, in the caller's thread.
     */
    public static void refreshStorage(RecordService instance)
    {
        instance.handleStorageChange();
    }
}
