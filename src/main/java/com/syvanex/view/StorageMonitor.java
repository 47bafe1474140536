package com.syvanex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvanex.hdhomerun_record.RecordService;

/**
 * Receives media mount/unmount broadcasts for RecordService and has it re-check its storage. The
 * check may restart the record engine, so it runs on its own thread, not the main thread.
 */
public class StorageMonitor extends BroadcastReceiver {

    public final RecordService service;

    public StorageMonitor(RecordService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SDAVSource.native_debug_msg("StorageMonitor ", "Storage event: " + intent.getAction() + " " + intent.getData());
        new Thread(() -> RecordService.refreshStorage(service)).start();
    }
}
