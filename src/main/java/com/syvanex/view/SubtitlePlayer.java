/*
 * Drives subtitle display and content-rating reports for playback on a worker thread that the
 * constructor starts. Other threads queue commands under lock and notify the worker: stop() jumps
 * to the front, and the rest keep their order. On each pass the worker does its state work, then
 * takes at most one command, and waits up to 100 ms when the queue is empty. While RUNNING, a pass
 * reacts to audio muting, shows subtitle chunks from the native source once the clock's PTS
 * reaches them, and reports the source's advisory string to the host listener as a
 * TvContentRating. Callers end it with stop() and then waitForStop().
 */
package com.syvanex.view;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;

public final class SubtitlePlayer {

    public final SDAVSource source;
    public final PlaybackClock clock;
    /**
     * Every use casts this to PlaybackController to reach its listener, audio fields and
     * markSubtitlesDone, so the instance passed in must be one.
     */
    public final PlaybackStatus playerHost;

    /**
     * Guarded by lock. STOP is added at the head so it overtakes anything already queued; the
     * other commands are appended and handled in arrival order.
     */
    public final Deque<PlayerCommand> commands;
    public final Thread thread;
    /**
     * Guards commands and track writes; the worker waits on it, so notifyAll from a command method
     * wakes it before its timeout.
     */
    public final Object lock = new Object();
    /**
     * Read and changed only by the worker loop in runPlayer.
     */
    public PlayerState state = PlayerState.CONFIGURE;
    /**
     * Reused buffer for the first read of a chunk; pendingChunk is set only to this object or to
     * null, so copying into pendingChunk overwrites this buffer.
     */
    public final SubtitleChunk probeChunk = new SubtitleChunk();
    public SubtitleChunk pendingChunk;
    /**
     * A negative value means subtitles are off; selectTrack writes it under lock, and getTrack
     * reads it under lock for other threads.
     */
    public int track;

    public Context context;      // Our Parent Context
    // Keep track of the last received content advisory reported.
    public String contentAdvisory = "UNKNOWN";
    // This bool is true if the blocked ratings preference has changed since the
    // last advisory was sent.
    public boolean advisoryChanged = false;

    // To handle automatic subtitles
    public SubtitleMode subtitleMode;

    /**
     * CONFIGURE turns into RUNNING at the start of the next pass, and FLUSH2PAUSE lasts one pass
     * before becoming PAUSED.
     */
    private enum PlayerState {
        CONFIGURE,
        RUNNING,
        FLUSH2PAUSE,
        PAUSED,
    }

    // Audio can be UNMUTED or MUTED
    // if unmuted, user can change state
    // if muted, subtitles are switched on automatically
    // if switched by user, disable auto-switching until mute&unmute again
    private enum SubtitleMode {
        SUBTITLE_MODE_UNMUTED_NORMAL,
        SUBTITLE_MODE_MUTED_AUTO_ENABLED,
        SUBTITLE_MODE_MUTED_USER_SET,
    }

    /**
     * All fields are assigned before thread.start(), so the worker sees them, but runPlayer may
     * already be running when the constructor returns.
     */
    public SubtitlePlayer(Context context, SDAVSource source, PlaybackClock clock, PlaybackStatus playerHost, final int track) {
        this.context = context;
        this.source = source;
        this.clock = clock;
        this.playerHost = playerHost;
        this.commands = new LinkedList<>();
        this.track = track;
        this.subtitleMode = SubtitleMode.SUBTITLE_MODE_UNMUTED_NORMAL;

        this.thread = new Thread(this::runPlayer, "SDSubtitlePlayer");
        this.thread.start();
    }

    public void stop() {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", " STOP");
        synchronized (lock) {
            // STOP goes to the front, so FLUSH2PAUSE, RESUME or toggle commands still queued are
            // never processed.
            commands.addFirst(new PlayerCommand(PlayerCommand.CommandType.STOP));
            lock.notifyAll();
        }
    }

    public void flushAndPause() {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", " FLUSH AND PAUSE");

        synchronized (lock) {
            // Takes effect only if the worker is RUNNING when it reaches this command; otherwise
            // it is logged and dropped.
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.FLUSH2PAUSE));
            lock.notifyAll();
        }
    }

    // Signal the player to resume
    public void resume() {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", " RESUME");
        synchronized (lock) {
            // Takes effect only from PAUSED; in any other state it is ignored.
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.RESUME));
            lock.notifyAll();
        }
    }

    // Signal the player to switch to the next subtitle track
    public void toggleSubtitleTrack() {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", " Toggle subtitle track");
        synchronized (lock) {
            // Ignored unless RUNNING when processed; otherwise the worker moves to the next track
            // number.
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.TOGGLE_SUBTITLE_TRACK));
            lock.notifyAll();
        }
    }

    /**
     * Blocks until runPlayer exits, which happens only after a STOP command. An interrupt makes it
     * return early, possibly while the thread is still running.
     */
    public void waitForStop() {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", " WAIT STOPPED..");
        try {
            thread.join();
        } catch (InterruptedException e) {
            // ignored
        }
        SDAVSource.native_debug_msg("SDSubtitlePlayer", " ..STOPPED");
    }

    public int getTrack() {
        synchronized (lock) {
            return track;
        }
    }

    /**
     * Reports the current content advisory of the source as a TV content rating.
     * Calls to reportUnrated() to turn off existing content ratings
     */

    public final void applyContentAdvisory() {
        // Below LOLLIPOP_MR1 no rating is ever reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        final String system[];
        // After a rating-preference change the stored advisory is re-reported as is, without
        // asking the source and without the equality check, so the listener gets it again even
        // though it has not changed.
        if (advisoryChanged) {
            advisoryChanged = false;
            system = contentAdvisory.split(":");
            SDAVSource.native_debug_msg("SDSubtitlePlayer", " content advisory system change");
        } else {
            final String advisory = source.native_content_advisory_get(source.sourceBuffer);
            // An unchanged advisory returns early, so the listener is called only when the string
            // changes or a re-report is requested.
            if (contentAdvisory.compareTo(advisory) == 0) {
                return;
            }

            contentAdvisory = advisory;
            SDAVSource.native_debug_msg("SDSubtitlePlayer", " content advisory: "+contentAdvisory);
            system = contentAdvisory.split(":");
        }

        // Fewer than two fields cannot name a rating. A lone "DETECTING" keeps whatever rating is
        // currently shown; any other short value reports unrated.
        if(system==null || system.length < 2 || system[0] == null || system[1] == null) {

            if(system != null && system.length == 1 && system[0] != null) {
                if(system[0].compareTo("DETECTING") == 0) {
                    return;
                }
            }
            reportUnrated();
            return;
        } else {
            String ratingSystem = null;
            String ratingType = null;
            String ratingFlags = null;
            ratingSystem = system[0];
            ratingType = system[1];
            // Flags are taken only when there are exactly three fields: "USTV:TV-14:LV" gives
            // "LV", while a fourth field, as in "USTV:TV-14:LV:X", leaves the flags empty.
            ratingFlags = (system.length == 3 && system[2] != null) ? system[2] : "";

            // Each known system and type maps to a rating in the com.android.tv domain; an unknown
            // system, or an unknown type inside a known system, reports unrated.
            switch (ratingSystem) {
                //
                // IN CANADA (English TV ratings)
                case "CAEN":
                    switch (ratingType) {
                        case "C":
                            TvContentRating cc0 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_EN", "CA_TV_EN_C");

                            ((PlaybackController) playerHost).listener.setContentRating(cc0);
                            break;
                        case "C8+":
                            TvContentRating cc1 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_EN", "CA_TV_EN_C8");

                            ((PlaybackController) playerHost).listener.setContentRating(cc1);
                            break;
                        case "G":
                            TvContentRating cc2 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_EN", "CA_TV_EN_G");

                            ((PlaybackController) playerHost).listener.setContentRating(cc2);
                            break;
                        case "PG":
                            TvContentRating cc3 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_EN", "CA_TV_EN_PG");

                            ((PlaybackController) playerHost).listener.setContentRating(cc3);
                            break;
                        case "14+":
                            TvContentRating cc4 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_EN", "CA_TV_EN_14");

                            ((PlaybackController) playerHost).listener.setContentRating(cc4);
                            break;
                        case "18+":
                            TvContentRating cc5 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_EN", "CA_TV_EN_18");

                            ((PlaybackController) playerHost).listener.setContentRating(cc5);
                            break;
                        case "E":
                            TvContentRating cc6 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_EN", "CA_TV_EN_EXEMPT");

                            ((PlaybackController) playerHost).listener.setContentRating(cc6);
                            break;
                        default:
                            reportUnrated();
                            break;
                    }
                    break;
                //
                // IN CANADA (French TV ratings)
                case "CAFR":
                    switch (ratingType) {
                        case "E":
                            TvContentRating cf0 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_FR", "CA_TV_FR_E");

                            ((PlaybackController) playerHost).listener.setContentRating(cf0);
                            break;
                        case "G":
                            TvContentRating cf1 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_FR", "CA_TV_FR_G");

                            ((PlaybackController) playerHost).listener.setContentRating(cf1);
                            break;
                        case "8+":
                            TvContentRating cf2 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_FR", "CA_TV_FR_8");

                            ((PlaybackController) playerHost).listener.setContentRating(cf2);
                            break;
                        case "13+":
                            TvContentRating cf3 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_FR", "CA_TV_FR_13");
                            ((PlaybackController) playerHost).listener.setContentRating(cf3);
                            break;
                        case "16+":
                            TvContentRating cf4 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_FR", "CA_TV_FR_16");

                            ((PlaybackController) playerHost).listener.setContentRating(cf4);
                            break;
                        case "18+":
                            TvContentRating cf5 = TvContentRating.createRating(
                                    "com.android.tv", "CA_TV_FR", "CA_TV_FR_18");

                            ((PlaybackController) playerHost).listener.setContentRating(cf5);
                            break;
                        default:
                            reportUnrated();
                            break;
                    }
                    break;
                //
                // IN US (TV)
                case "USTV":
                    String tvRating;
                    switch (ratingType) {
                        case "TV-Y":
                            tvRating = "US_TV_Y";
                            break;
                        case "TV-7":
                            tvRating = "US_TV_Y7";
                            break;
                        case "TV-G":
                            tvRating = "US_TV_G";
                            break;
                        case "TV-PG":
                            tvRating = "US_TV_PG";
                            break;
                        case "TV-14":
                            tvRating = "US_TV_14";
                            break;
                        case "TV-MA":
                            tvRating = "US_TV_MA";
                            break;

                        // "NONE" and unknown US TV types return straight after reporting unrated,
                        // which skips the flag handling below.
                        case "NONE":
                        default:
                            reportUnrated();
                            return;
                    }
                    ArrayList<String> tvFlags = new ArrayList<>();
                    // An exact "FV" gives only the FV subrating. Otherwise each of D, L, S and V
                    // found anywhere in the string adds its subrating, so "LV" gives US_TV_L and
                    // US_TV_V, and an empty string gives none.
                    if (ratingFlags != null) {    // If you get flags
                        if (ratingFlags.compareTo("FV") == 0) {
                            tvFlags.add("US_TV_FV");
                        } else {
                            if (ratingFlags.contains("D")) tvFlags.add("US_TV_D");
                            if (ratingFlags.contains("L")) tvFlags.add("US_TV_L");
                            if (ratingFlags.contains("S")) tvFlags.add("US_TV_S");
                            if (ratingFlags.contains("V")) tvFlags.add("US_TV_V");
                        }
                    }
                    if (tvFlags.size() == 0) {   // If no flags, set no "Subrating"
                        ((PlaybackController) playerHost).listener.setContentRating(
                                TvContentRating.createRating("com.android.tv",
                                        "US_TV", tvRating));
                    } else {                        // else set "subratings"
                        String[] dsv_string = tvFlags.toArray(new String[0]);
                        ((PlaybackController) playerHost).listener.setContentRating(
                                TvContentRating.createRating("com.android.tv",
                                        "US_TV", tvRating, dsv_string));
                    }
                    break;
                //
                // IN US (MPA)
                case "MPA":
                    switch (ratingType) {
                        case "G":
                            ((PlaybackController) playerHost).listener.setContentRating(
                                    TvContentRating.createRating("com.android.tv",
                                            "US_MV", "US_MV_G"));
                            break;
                        case "PG":
                            ((PlaybackController) playerHost).listener.setContentRating(
                                    TvContentRating.createRating("com.android.tv",
                                            "US_MV", "US_MV_PG"));
                            break;
                        case "PG-13":
                            ((PlaybackController) playerHost).listener.setContentRating(
                                    TvContentRating.createRating("com.android.tv",
                                            "US_MV", "US_MV_PG13"));
                            break;
                        case "R":
                            ((PlaybackController) playerHost).listener.setContentRating(
                                    TvContentRating.createRating("com.android.tv",
                                            "US_MV", "US_MV_R"));
                            break;
                        case "NC-17":
                        // NC-17 and the older X both map to the same NC17 rating.
                        case "X":
                            ((PlaybackController) playerHost).listener.setContentRating(
                                    TvContentRating.createRating("com.android.tv",
                                            "US_MV", "US_MV_NC17"));
                            break;

                        case "N/A":
                        case "NR":
                        default:
                            reportUnrated();
                            break;
                    }
                    break;

                default:
                    reportUnrated();
                    break;
            }
        }
    }

    // Set the current content rating to UNRATED
    // (turns off current ratings)

    public final void reportUnrated() {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", " content advisory unrated");

        // From M on, the framework's UNRATED constant is sent; earlier levels get a rating whose
        // domain, system and rating are all the string "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((PlaybackController) playerHost).listener.setContentRating(TvContentRating.UNRATED);
        } else {
            ((PlaybackController) playerHost).listener.setContentRating(TvContentRating.createRating("null","null","null"));
        }
    }

    public final void runPlayer() {

        SDAVSource.native_debug_msg("SDSubtitlePlayer", "-- SDSubtitlePlayer player_run BEGIN --");

        //
        // Listen for parental control changes so the content advisory is reported again

        IntentFilter filter = new IntentFilter();
        filter.addAction(TvInputManager.ACTION_BLOCKED_RATINGS_CHANGED);
        filter.addAction(TvInputManager.ACTION_PARENTAL_CONTROLS_ENABLED_CHANGED);
        RatingChangeReceiver rcReceiver = new RatingChangeReceiver(this);
        // The receiver lives on this thread for as long as the loop runs and is unregistered only
        // after a STOP ends it.
        context.registerReceiver(rcReceiver, filter);

        boolean running = true;
        while (running) {

            // Default wait when there is nothing to time against, such as no track, no data or a
            // non-running state.
            long next_time = 100;

            if(state==PlayerState.CONFIGURE) {
                state = PlayerState.RUNNING;
            }

            try {
                // A flush is completed on the pass after its command: the host is told subtitles
                // are done, and the pending chunk is dropped so a later resume starts from fresh
                // data.
                if(state==PlayerState.FLUSH2PAUSE) {
                    SDAVSource.native_debug_msg("SDSubtitlePlayer", "Process Flush2Pause");
                    state = PlayerState.PAUSED;
                    SDAVSource.native_debug_msg("SDSubtitlePlayer", "Paused");
                    ((PlaybackController) playerHost).markSubtitlesDone();
                    pendingChunk = null;
                }
                // The mute check runs before computeWaitMillis, so a track it selects is read on
                // the same pass. The wait is capped at 100 ms, so mute state and advisory are
                // checked at least that often; a chunk due in 2000 ms still gets a 100 ms wait.
                if (state== PlayerState.RUNNING) {
                    // If audio is muted, we want a subtitle track to show up
                    // Otherwise, we want it to stay as the user set it
                    updateMuteState();
                    next_time = computeWaitMillis(); // milliseconds
                    next_time = Math.min(next_time, 100); // Do checks every max 100ms
                    applyContentAdvisory();
                }
            } catch (Exception e) {
                // Only the state work is inside this try; an exception from command handling below
                // is not caught here.
                SDAVSource.native_debug_msg("SDSubtitlePlayer", "Running trap, state: " + state + ", detail:" + ErrorLogger.stackTrace(e));
                // Any failure restarts in CONFIGURE, which becomes RUNNING on the next pass, even
                // if the player was paused. Commands are still taken, and the pass waits the
                // default time before trying again.
                state = PlayerState.CONFIGURE;
                next_time = 100;
            }


            PlayerCommand cmd;
            synchronized (lock) {
                // At most one command is taken per pass. With none queued, the worker sleeps up to
                // next_time and then repeats the state work; with one queued, it is handled
                // without waiting.
                cmd = commands.pollFirst();
                if (cmd == null) {
                    try {
                        if (next_time > 0) {
                            lock.wait(next_time);
                        }
                    } catch (InterruptedException e) {
                        // ignored
                    }
                    continue;
                }
            }

            SDAVSource.native_debug_msg("SDSubtitlePlayer", "Command: " + cmd.type + ", state: " + state);

            // STOP clears the on-screen text and ends the loop.
            if (cmd.type == PlayerCommand.CommandType.STOP) {
                // Display empty caption and exit
                ((PlaybackController) playerHost).listener.showSubtitle("");
                running = false;
                continue;
            }

            if ( cmd.type == PlayerCommand.CommandType.FLUSH2PAUSE) {
                // Only a RUNNING player can start a flush; the switch to PAUSED happens at the top
                // of the next pass.
                if ( state == PlayerState.RUNNING) {
                    state = PlayerState.FLUSH2PAUSE;
                } else {
                    SDAVSource.native_debug_msg("SDSubtitlePlayer", " Flush 2 Pause ignored");
                }
            }

            if (cmd.type == PlayerCommand.CommandType.RESUME) {
                if ( state == PlayerState.PAUSED) {
                    ((PlaybackController) playerHost).listener.showSubtitle("");
                    state = PlayerState.RUNNING;
                } else {
                    SDAVSource.native_debug_msg("SDSubtitlePlayer", " Resume ignored");
                }
            }

            if (cmd.type == PlayerCommand.CommandType.TOGGLE_SUBTITLE_TRACK) {
                if (state != PlayerState.RUNNING) {
                    SDAVSource.native_debug_msg("SDSubtitlePlayer", " Toggle ignored");
                } else {
                    // If user pressed captions, remove muted automatic switching
                    if(subtitleMode == SubtitleMode.SUBTITLE_MODE_MUTED_AUTO_ENABLED) {
                        subtitleMode = SubtitleMode.SUBTITLE_MODE_MUTED_USER_SET;
                    }
                    // From off (-1) this selects 0. When selectTrack rejects the next number,
                    // track drops back to -1, and the following toggle starts again at 0.
                    selectTrack(track + 1);
                }
            }
        }

        // Turn off rating change broadcast receiver
        context.unregisterReceiver(rcReceiver);

        SDAVSource.native_debug_msg("SDSubtitlePlayer", "-- SDSubtitlePlayer player_run STOPPED --");

    }

    /**
     * Returns how many milliseconds the worker may sleep, and shows text that is due. PTS
     * differences are divided by 90 to get milliseconds, so 9000 ticks are 100 ms. A chunk is due
     * when it is no more than 50 ms in the future or already past.
     */
    public final long computeWaitMillis() {

        if (track < 0) {
            return 100;
        }

        if (pendingChunk == null) {
            final int status = readSubtitleData(probeChunk);
            if (status <= 0) {
                // no data at present, check back shortly
                return 100;
            }
            // pendingChunk now points at probeChunk, and it keeps that chunk across passes until
            // it is shown.
            pendingChunk = probeChunk;
        }

        // PTS values are in 90 kHz units
        final long now = clock.getPts();
        long delay = (pendingChunk.pts - now) / 90L;
        if (delay > 50) {
            // not yet due
            return delay;
        }

        // flush redundant samples.
        SubtitleChunk chunk = new SubtitleChunk();

        // Drains every chunk that is already due, each overwriting the pending one, so only the
        // latest due text is shown. Example: at now=900000 a pending chunk at 895500 (-50 ms) and
        // a read chunk at 904500 (50 ms) are both due; a third at 990000 (1000 ms) stops the loop
        // and becomes pending, and 1000 is returned.
        for (;;) {
            int status = readSubtitleData(chunk);
            if (status <= 0) {
                // no pending chunk - carry on waiting
                chunk = null;
                break;
            }

            delay = (chunk.pts - now) / 90L;
            if (delay > 50) {
                // PTS in future, carry on waiting
                break;
            }

            // PTS in the past - prepare to show.
            pendingChunk.text = chunk.text;
            pendingChunk.pts = chunk.pts;
          }

        ((PlaybackController) playerHost).listener.showSubtitle(pendingChunk.text);
        if (chunk == null) {
            // nothing pending
            // wait for next cycle
            pendingChunk = null;
            // The source ran dry, so nothing is left pending and the next pass reads afresh.
            return 100;
        }

      // not yet time to show new chunk.
      // wait for new chunk to become due
      pendingChunk.text = chunk.text;
      pendingChunk.pts = chunk.pts;
      // The first not-yet-due chunk becomes pending, and its delay, always above 50 ms here, is
      // returned.
      delay = (pendingChunk.pts - now) / 90L;
      return delay;
    }

    /**
     * A status of zero or below leaves the chunk untouched and is passed back; a positive status
     * fills in text and pts from the source.
     */
    public final int readSubtitleData(SubtitleChunk chunk) {
      final int status = source.native_subtitle_data_ready(source.sourceBuffer);
      if (status <= 0) {
          return status;
      }
        chunk.text = source.native_subtitle_get_data(source.sourceBuffer);
        chunk.pts = source.native_subtitle_get_data_pts(source.sourceBuffer);
        return status;
    }

    public void selectTrack(int trackno) {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", "SDSubtitlePlayer set track: " + trackno);
        String trackName;

        final int status = source.native_subtitle_select_track(source.sourceBuffer, trackno);
        // A negative status always means off. A status of 0 also means off when asking for a track
        // above 0, while track 0 with status 0 is kept. In all other cases the source supplies the
        // display name.
        if (status < 0) {
            trackno = -1;
            trackName = "off";
        } else if (status == 0 && trackno > 0) {
            trackno = -1;
            trackName = "off";
        } else {
            trackName = source.native_subtitle_get_display_name(source.sourceBuffer);
        }

        synchronized (lock) {
            track = trackno;
        }

        SDAVSource.native_debug_msg("SDSubtitlePlayer", "SDSubtitlePlayer track selected: " + trackno);

        ((PlaybackController) playerHost).listener.showMessage("Subtitles: " + trackName);
        ((PlaybackController) playerHost).listener.showSubtitle("");

    }

    public final void updateMuteState() {
        final PlaybackController host = (PlaybackController) playerHost;
        double relativeVolume = 1.0;
        // Passthrough output, no audio output or no AudioManager leaves the relative volume at
        // 1.0, so audio never counts as muted in those cases.
        if (host.audioOut != null && !host.audioOut.isPassthrough()) {
            if (host.audioManager != null) {
                final int maxVolume = host.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                final double volume = host.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                relativeVolume = volume / maxVolume;
            }
        }

        // Muted means less than 0.5% of the maximum: with a maximum of 15, volume 0 is muted and
        // volume 1 (about 0.067) is not. A maximum of 0 gives NaN or infinity, which is not below
        // the threshold.
        final boolean audioMuted = (relativeVolume < 0.005);
        if (audioMuted) {
            // subtitles should be muted
            // check current state
            if (subtitleMode != SubtitleMode.SUBTITLE_MODE_UNMUTED_NORMAL) {
                // noop
            } else if (track >= 0) {
                // subtitles are on (i.e. subtitles are on because user switched subtitles on)
                synchronized (lock) {
                    subtitleMode = SubtitleMode.SUBTITLE_MODE_MUTED_USER_SET;
                }
            } else {
                // subtitles are off - force them on
                selectTrack(0);
                synchronized (lock) {
                    subtitleMode = SubtitleMode.SUBTITLE_MODE_MUTED_AUTO_ENABLED;
                }
            }
        } else {
            // subtitles should be unmuted
            // check current state
            if (subtitleMode == SubtitleMode.SUBTITLE_MODE_UNMUTED_NORMAL) {
                // noop
            } else if (subtitleMode == SubtitleMode.SUBTITLE_MODE_MUTED_AUTO_ENABLED) {
                // subtitles were switched on automatically - switch them off
                selectTrack(-1);
            }
            subtitleMode = SubtitleMode.SUBTITLE_MODE_UNMUTED_NORMAL;
        }
    }

}
