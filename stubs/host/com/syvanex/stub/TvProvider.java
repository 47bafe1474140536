// Stand-in for the system TV provider (authority "android.media.tv", TvContract), which belongs
// to the Android TV host and is absent under Robolectric. A small ContentProvider over an
// in-memory SQLite database with the channel and program columns the app writes and reads:
// channels (all, one by id, or one input's through the "input" query parameter), programs (all,
// one by id, or one channel's through the "channel" query parameter) and channel logos as files.
package com.syvanex.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * No read or write permission is checked and no package name is filled in, unlike the system
 * provider, so every caller sees and changes all rows.
 */
public class TvProvider extends ContentProvider {

    private static final int CHANNELS = 1, CHANNEL = 2, CHANNEL_LOGO = 3, PROGRAMS = 4, PROGRAM = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only these five URI shapes are served; other TvContract tables, such as recorded or
        // preview programs, throw IllegalArgumentException here.
        MATCHER.addURI(TvContract.AUTHORITY, "channel", CHANNELS);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", CHANNEL);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#/logo", CHANNEL_LOGO);
        MATCHER.addURI(TvContract.AUTHORITY, "program", PROGRAMS);
        MATCHER.addURI(TvContract.AUTHORITY, "program/#", PROGRAM);
    }

    private SQLiteOpenHelper helper;

    /** Registers a fresh provider under TvContract.AUTHORITY in the running Robolectric app. */
    public static TvProvider register() {
        return Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null name makes an in-memory database, so rows last only as long as this instance; the
        // system provider keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so writing any other TvContract column fails with an
                // SQLite error, whereas the system provider accepts every contract column.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " input_id TEXT NOT NULL, type TEXT, service_type TEXT,"
                        + " original_network_id INTEGER, transport_stream_id INTEGER, service_id INTEGER,"
                        + " display_number TEXT, display_name TEXT, network_affiliation TEXT, video_format TEXT)");
                db.execSQL("CREATE TABLE programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " channel_id INTEGER NOT NULL, title TEXT, episode_title TEXT, short_description TEXT,"
                        + " poster_art_uri TEXT, start_time_utc_millis INTEGER, end_time_utc_millis INTEGER,"
                        + " canonical_genre TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table, and the selection and arguments that narrow it to what uri names. */
    private static final class Target {
        String table;
        String selection;
        final List<String> args = new ArrayList<>();

        Target(Uri uri, String selection, String[] selectionArgs) {
            this.selection = selection;
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            switch (MATCHER.match(uri)) {
                case CHANNELS:
                    table = "channels";
                    and("input_id", uri.getQueryParameter("input"));
                    break;
                case CHANNEL:
                    table = "channels";
                    and("_id", uri.getLastPathSegment());
                    break;
                case PROGRAMS:
                    table = "programs";
                    // The start_time and end_time parameters of a ranged program URI are ignored
                    // here, so all of the channel's programs come back, unlike the system
                    // provider.
                    and("channel_id", uri.getQueryParameter("channel"));
                    break;
                case PROGRAM:
                    table = "programs";
                    and("_id", uri.getLastPathSegment());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        void and(String column, String value) {
            if (value == null) {
                return;
            }
            selection = (selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ") + column + " = ?";
            args.add(value);
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = new Target(uri, selection, selectionArgs);
        return helper.getReadableDatabase().query(t.table, projection, t.selection, t.args(), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
                return TvContract.buildChannelUri(helper.getWritableDatabase().insertOrThrow("channels", null, values));
            case PROGRAMS:
                return TvContract.buildProgramUri(helper.getWritableDatabase().insertOrThrow("programs", null, values));
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs);
        return helper.getWritableDatabase().update(t.table, values, t.selection, t.args());
    }

    /** Deleting a channel also deletes its programs and its logo, as the system provider does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (t.table.equals("channels")) {
            try (Cursor c = db.query("channels", new String[] {"_id"}, t.selection, t.args(), null, null, null)) {
                while (c.moveToNext()) {
                    db.delete("programs", "channel_id = ?", new String[] {c.getString(0)});
                    logoFile(c.getLong(0)).delete();
                }
            }
        }
        return db.delete(t.table, t.selection, t.args());
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS: return TvContract.Channels.CONTENT_TYPE;
            case CHANNEL: return TvContract.Channels.CONTENT_ITEM_TYPE;
            case PROGRAMS: return TvContract.Programs.CONTENT_TYPE;
            case PROGRAM: return TvContract.Programs.CONTENT_ITEM_TYPE;
            default: return null;
        }
    }

    /** A channel's logo ("channel/<id>/logo") is a file, opened in the mode asked for. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CHANNEL_LOGO) {
            throw new FileNotFoundException(uri.toString());
        }
        long channelId = Long.parseLong(uri.getPathSegments().get(1));
        try (Cursor c = helper.getReadableDatabase().query("channels", new String[] {"_id"}, "_id = ?",
                new String[] {Long.toString(channelId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No channel " + channelId);
            }
        }
        return ParcelFileDescriptor.open(logoFile(channelId), ParcelFileDescriptor.parseMode(mode));
    }

    /** Where a channel's logo is kept. */
    public File logoFile(long channelId) {
        Context context = getContext();
        return new File(context.getFilesDir(), "tv-channel-logo-" + channelId);
    }
}
