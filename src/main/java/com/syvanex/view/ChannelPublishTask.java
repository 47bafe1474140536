/*
 * Publishes the guide's channel list into the Android TV provider in the background. Each channel
 * becomes a row built from its name, number, modulation-derived type and identifiers, which
 * updates the matching existing row or is inserted as a new one, with percent progress reported
 * after each. Rows that already existed for this input but matched no guide number are then
 * deleted. Finally the input id is stored in preferences, all of this app's scheduled jobs are
 * cancelled, ChannelInputs.scheduleSync is called, and the callback is told of completion from the
 * background thread.
 */
package com.syvanex.view;

import android.annotation.TargetApi;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ChannelPublishTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Modulation strings must match whole, and the first match in the order 8vsb, ATSC cable,
     * DVB-C, DVB-T, DVB-T2 decides the type; a string matching none keeps TYPE_ATSC_C.
     */
    public static final Pattern atscCPattern =  Pattern.compile("^(qam256|qam64)$");
    public static final Pattern atsc8VsbPattern =  Pattern.compile("^8vsb$");
    public static final Pattern dvbCPattern =  Pattern.compile("^a[678]qam.*$");
    public static final Pattern dvbTPattern =  Pattern.compile("^t[678]qam.*$");
    public static final Pattern dvbT2Pattern =  Pattern.compile("^tt[678]qam.*$");
    public ChannelPublishCallback callback;
    public Context context;
    public String inputId;

    public ChannelPublishTask(Context context, String inputId, ChannelPublishCallback callback) {
        this.context = context;
        this.inputId = inputId;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // get list of channels
        Map<String, GuideChannel> channels = ChannelMap.loadChannels(null);

        // get ContentResolver
        ContentResolver contentResolver = this.context.getContentResolver();

        // get all existing Channels with content resolver
        Map<String, Uri> existingUris = ChannelMap.queryChannelUris(contentResolver, this.inputId);
        // Holds the guide numbers already written in this run, so a repeated guide number updates
        // the same row instead of inserting a second one.
        Map<String, Uri> publishedUris = new HashMap<String, Uri>(400);
        SDAVSource.native_debug_msg("SDTIFChannelPublishTask ", "populating channel list");

        ContentValues contentValues = new ContentValues();
        Integer count = 0;
        Integer total = channels.size();

        // iterate list of channels
        Iterator<GuideChannel> iterator = channels.values().iterator();
        while(iterator.hasNext()) {
            GuideChannel guideChannel = iterator.next();
            String type = "TYPE_ATSC_C";

            // The single ContentValues is reused, so it must be cleared or columns from the
            // previous channel would carry into this row.
            contentValues.clear();
            contentValues.put(TvContract.Channels.COLUMN_INPUT_ID, this.inputId);
            contentValues.put(TvContract.Channels.COLUMN_DISPLAY_NAME, guideChannel.guideName);
            contentValues.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, guideChannel.guideNumber);
            contentValues.put(TvContract.Channels.COLUMN_SERVICE_TYPE, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO);

            // 8vsb rows get transport stream and service ids, the qam ATSC types get neither, and
            // the three DVB types also add the original network id.
            if (atsc8VsbPattern.matcher(guideChannel.modulation).matches()) {
                contentValues.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID, guideChannel.transportStreamId);
                contentValues.put(TvContract.Channels.COLUMN_SERVICE_ID, guideChannel.programNumber);
                type = "TYPE_ATSC_T";
            }
            else if (atscCPattern.matcher(guideChannel.modulation).matches()) {
                type = "TYPE_ATSC_C";
            }
            else if (dvbCPattern.matcher(guideChannel.modulation).matches()) {
                contentValues.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, guideChannel.originalNetworkId);
                contentValues.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID, guideChannel.transportStreamId);
                contentValues.put(TvContract.Channels.COLUMN_SERVICE_ID, guideChannel.programNumber);
                type = "TYPE_DVB_C";
            }
            else if (dvbTPattern.matcher(guideChannel.modulation).matches()) {
                contentValues.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, guideChannel.originalNetworkId);
                contentValues.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID, guideChannel.transportStreamId);
                contentValues.put(TvContract.Channels.COLUMN_SERVICE_ID, guideChannel.programNumber);
                type = "TYPE_DVB_T";
            }
            else if (dvbT2Pattern.matcher(guideChannel.modulation).matches()) {
                contentValues.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, guideChannel.originalNetworkId);
                contentValues.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID, guideChannel.transportStreamId);
                contentValues.put(TvContract.Channels.COLUMN_SERVICE_ID, guideChannel.programNumber);
                type = "TYPE_DVB_T2";
            }
            contentValues.put(TvContract.Channels.COLUMN_TYPE, type);

            String videoFormat = "VIDEO_FORMAT_480I";
            // hd equal to 1 selects 720p; any other value, including 0, gives 480i.
            if (guideChannel.hd == 1) {
                videoFormat = "VIDEO_FORMAT_720P";
            }
            contentValues.put(TvContract.Channels.COLUMN_VIDEO_FORMAT, videoFormat);

            String affiliate = guideChannel.affiliate;
            // An empty affiliate leaves the column out of the row; affiliate must be non-null.
            if (!affiliate.isEmpty()) {
                contentValues.put(TvContract.Channels.COLUMN_NETWORK_AFFILIATION, affiliate);
            }

            // A row published earlier in this run is tried first, then a row that existed before
            // the run; removing it from existingUris keeps it out of the deletion pass below.
            Uri channelUri = publishedUris.get(guideChannel.guideNumber);
            if(channelUri == null) {
                channelUri = existingUris.get(guideChannel.guideNumber);
                existingUris.remove(guideChannel.guideNumber);
            }

            // push the update to the content resolver
            if (channelUri == null) {
                // insert returns the new row's Uri, which is recorded so a later channel with the
                // same number updates that row.
                channelUri = contentResolver.insert(TvContract.Channels.CONTENT_URI, contentValues);
            } else {
                contentResolver.update(channelUri, contentValues, null, null);
            }

            // update progress
            Integer next = count + 1;
            count = next;
            // Integer division rounds down: with 3 channels the reported values are 33, 66 and
            // 100. total is at least 1 here because the loop runs only for a non-empty map.
            Integer percent = 100 * next / total;
            this.publishProgress(percent);
            publishedUris.put(guideChannel.guideNumber, channelUri);
        }

        // clean up any existing channels that were not in the list
        SDAVSource.native_debug_msg("SDTIFChannelPublishTask ", "channel list cleanup");
        // Whatever is left in existingUris matched no guide number, so those rows are deleted.
        Iterator<Uri> staleIterator = existingUris.values().iterator();
        while(staleIterator.hasNext()) {
            Uri staleUri = staleIterator.next();
            contentResolver.delete(staleUri, null, null);
        }
        SDAVSource.native_debug_msg("SDTIFChannelPublishTask ", "channel list complete");

        // write the input id to shared preferences
        SharedPreferences preferences = this.context.getSharedPreferences("preference_epg_sync", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("bundle_key_input_id", this.inputId);
        editor.apply();

        // cancel all scheduled jobs
        JobScheduler jobScheduler = (JobScheduler)this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancelAll();
        }

        ChannelInputs.scheduleSync(this.context, this.inputId);

        // Runs on the background thread, unlike onProgress, which AsyncTask delivers through
        // onProgressUpdate on the UI thread.
        this.callback.onPublishComplete();

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onProgress(values[0]);
    }
}
