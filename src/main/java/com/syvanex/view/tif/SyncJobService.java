/*
 * Runs Android TV program-guide sync jobs by downloading the guide channels and matching them to
 * the channels stored for the job's input id. For each matched channel it merges the upcoming
 * programs into the TV provider with batched insert, update and delete operations, then writes the
 * channel logo. The jobs map, keyed by job id, is shared by onStartJob, onStopJob and the task's
 * finish step, which lets a stop cancel the running task. When the task ends or is cancelled it
 * reports the job finished without rescheduling. For ChannelInputs.SYNC_JOB_ID it also broadcasts
 * a sync-finished status locally.
 */
package com.syvanex.view.tif;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.SparseArray;

import com.syvanex.view.ChannelInputs;
import com.syvanex.view.ChannelMap;
import com.syvanex.view.GuideChannel;
import com.syvanex.view.LocalBroadcaster;
import com.syvanex.view.LogBuilder;
import com.syvanex.view.ProgramEntry;
import com.syvanex.view.ProgramQuery;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class SyncJobService
extends JobService
{

	/**
	 * Running tasks keyed by job id; onStartJob and onStopJob lock on this map itself while
	 * reading or changing it.
	 */
	public final SparseArray<ProgramSyncTask> jobs = new SparseArray<ProgramSyncTask>();
	public final Context context = this;


	// ========================================
	// JobService
	// ========================================

	@Override
	@SuppressWarnings("deprecation")
	public final boolean onStartJob(JobParameters params)
	{
		ProgramSyncTask task = new ProgramSyncTask(params);
		synchronized (jobs) {
			jobs.put(params.getJobId(), task);
		}
		task.execute();
		// Returning true tells the scheduler the work goes on in the background task, so the job
		// stays active until jobFinished is called in finishJob.
		return true;
	}

	@Override
	public final boolean onStopJob(JobParameters params)
	{
		synchronized (jobs) {
			ProgramSyncTask task = jobs.get(params.getJobId());
			if (task != null) {
				// Passing true allows the worker thread to be interrupted; doInBackground also
				// polls isCancelled between steps to stop early.
				task.cancel(true);
				jobs.delete(params.getJobId());
			}
		}
		// Returning false asks the scheduler not to reschedule the stopped job.
		return false;
	}


	// ========================================
	// ProgramSyncTask
	// ========================================

	@SuppressLint("StaticFieldLeak")
	private final class ProgramSyncTask
	extends AsyncTask<Void, Void, Void>
	{

		public final JobParameters params;


		public ProgramSyncTask(JobParameters jobParameters)
		{
			this.params = jobParameters;
		}

		@Override
		public Void doInBackground(Void... voids)
		{
			if (isCancelled()) {
				return null;
			}

			PersistableBundle extras = params.getExtras();
			String inputId = extras.getString("bundle_key_input_id");
			// Without an input id there are no stored channels to match, so the task ends;
			// onPostExecute still finishes the job.
			if (inputId == null) {
				return null;
			}

			// download channel list
			Map<String, GuideChannel> guideChannels = null;
			try {
				// Download errors are swallowed here, and the null or empty check below then ends
				// the task with nothing written.
				guideChannels = ChannelMap.downloadGuideChannels();
			} catch (Exception ex) {
			}
			if (guideChannels == null || guideChannels.isEmpty()) {
				return null;
			}

			// load channel list
			Map<String, Uri> channelUris = ChannelMap.queryChannelUris(context.getContentResolver(), inputId);

			// calculate interval to query
			boolean liveUpdate = extras.getBoolean("bundle_key_current_program_only", false);
			long startTime = System.currentTimeMillis();
			// The window is one hour for a live update, otherwise 14 days: 14*24*3,600,000 =
			// 1,209,600,000 ms past now.
			long endTime = startTime + (liveUpdate ? 1 : 14*24) * (60*60*1000);

			// for each channel in map
			for (GuideChannel guideChannel : guideChannels.values()) {
				// Guide channels are matched to stored channels by guide number; a channel with no
				// stored row is skipped entirely.
				Uri channelUri = channelUris.get(guideChannel.guideNumber);
				if (channelUri == null) {
					continue;
				}

				if (isCancelled()) {
					return null;
				}

				// filter program list to time interval
				Iterable<ProgramEntry> channelPrograms = guideChannel.programs;
				if (startTime > endTime) {
					throw new IllegalArgumentException("Program has invalid EndTime");
				}
				List<ProgramEntry> programs = new ArrayList<>(30);
				for (ProgramEntry program : channelPrograms) {
					// program times are in seconds
					if (program.startTime * 1000L <= endTime && program.endTime * 1000L >= startTime) {
						// The channel id is written onto the downloaded entry itself so
						// toContentValues ties the row to this channel.
						program.channelId = ContentUris.parseId(channelUri);
						programs.add(program);
					}
				}

				// the merge below walks both lists in start time order
				programs.sort(null);
				if (isCancelled()) {
					return null;
				}

				LogBuilder.log("update channel ", guideChannel.guideNumber);

				// list current program and following programs
				int programCount = programs.size();
				if (programCount != 0) {
					List<ProgramEntry> programListCurrent = ProgramQuery.queryPrograms(context.getContentResolver(), channelUri);
					ProgramEntry programNew = programs.get(0);
					int i = 0;
					// Stored programs that end at or before the first new program's start are
					// skipped and left in the provider untouched.
					for (; i < programListCurrent.size(); i++) {
						if (programListCurrent.get(i).endTime > programNew.startTime) {
							break;
						}
					}

					// compare existing programs to new programs
					ArrayList<ContentProviderOperation> operations = new ArrayList<>(100);
					if (!isCancelled()) {
						int j = 0;
						// Two-pointer merge over stored (i) and new (j) lists: an equal pair is
						// kept; same title with overlapping times updates the stored row; a stored
						// program ending earlier is deleted; otherwise the new program is inserted
						// before it.
						while (j < programCount) {
							ProgramEntry programCurrent = (i < programListCurrent.size() ? programListCurrent.get(i) : null);
							programNew = programs.get(j);

							boolean addProgram = true;
							if (programCurrent != null) {
								if (Objects.equals(programCurrent, programNew)) {
									// same program: keep all
									i++;
									j++;
									addProgram = false;
								} else {
									// does the new program overlap with the current program?
									boolean overlap = (Objects.equals(programCurrent.title, programNew.title) &&
													   programCurrent.startTime <= programNew.endTime &&
													   programNew.startTime <= programCurrent.endTime);
									if (overlap) {
										// programmes overlap & title is the same: update
										operations.add(ContentProviderOperation.newUpdate(TvContract.buildProgramUri(programCurrent.rowId))
												.withValues(programNew.toContentValues())
												.build());
										i++;
										j++;
										addProgram = false;
									} else if (programCurrent.endTime < programNew.endTime) {
										// delete current: does not overlap any new program
										operations.add(ContentProviderOperation.newDelete(TvContract.buildProgramUri(programCurrent.rowId))
												.build());
										i++;
										addProgram = false;
									} else {
										// keep current: overlaps another new program to include
										j++;
									}
								}
							} else {
								// no current: add new program
								j++;
							}

							if (addProgram) {
								operations.add(ContentProviderOperation.newInsert(TvContract.Programs.CONTENT_URI)
										.withValues(programNew.toContentValues())
										.build());
							}
							// Operations are flushed once more than 100 accumulate or every new
							// program has been placed; after that, stored programs from index i
							// onward are not visited.
							if (operations.size() > 100 || j >= programCount) {
								// apply database operations in batch
								try {
									context.getContentResolver().applyBatch(TvContract.AUTHORITY, operations);
								} catch (RemoteException | OperationApplicationException ex) {
									// A failed batch stops the merge for this channel; the logo
									// step still runs.
									break;
								}
								operations.clear();
							}
						}
					}

				}

				// download the channel logo
				if (guideChannel.imageUrl != null && !guideChannel.imageUrl.isEmpty()) {
					try {
						// Any failure fetching or writing the logo is only printed, so the loop
						// moves on to the next channel.
						byte[] logoData = downloadBytes(guideChannel.imageUrl);
						Uri channelLogoUri = TvContract.buildChannelLogoUri(channelUri);
						try (AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(channelLogoUri, "rw");
							 FileOutputStream fostream = Objects.requireNonNull(fd).createOutputStream()) {
							fostream.write(logoData);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPostExecute(Void aVoid)
		{
			// Both the normal and the cancelled path go through finishJob, so the scheduler is
			// told the job ended either way.
			finishJob(params);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCancelled(Void aVoid)
		{
			finishJob(params);
		}

		public final void finishJob(JobParameters params)
		{
			jobs.delete(params.getJobId());
			// false means the job is not rescheduled, even when the task was cancelled.
			jobFinished(params, false);

			if (params.getJobId() == ChannelInputs.SYNC_JOB_ID) {
				Intent intent = new Intent("action_sync_status_changed");
				intent.putExtra("bundle_key_input_id", params.getExtras().getString("bundle_key_input_id"));
				intent.putExtra("sync_status", "sync_finished");
				// Listeners get the same input id the job was started with, together with the
				// finished status.
				LocalBroadcaster.getInstance(context).sendBroadcast(intent);
			}
		}

		public final byte[] downloadBytes(String url)
		throws IOException
		{
			URLConnection conn = new URL(url).openConnection();
			// The system http.agent property is appended to a fixed prefix; only the connect step
			// is bounded, to 5000 ms.
			conn.setRequestProperty("User-agent", "TIF/20190801 " + System.getProperty("http.agent"));
			conn.setConnectTimeout(5000);

			try (InputStream istream = conn.getInputStream()) {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				byte[] buf = new byte[16384];
				// Reads 16 KB chunks until end of stream, so the whole response is held in memory
				// before it is returned.
				for ( ; ; ) {
					int len;
					len = istream.read(buf, 0, buf.length);
					if (len == -1) {
						break;
					}
					ostream.write(buf, 0, len);
				}
				ostream.flush();
				return ostream.toByteArray();
			}
		}

	}

}
