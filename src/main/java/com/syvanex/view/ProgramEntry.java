/*
 * A TV program record that can be built from a guide JSON object or from a TvContract programs
 * cursor, and written back as ContentValues. Times are held in seconds: cursor values are divided
 * by 1000 on read and multiplied by 1000 on write. Defaults of -1 for ids and times, and empty
 * strings for text, mark absent values, and toContentValues turns them into SQL NULL. Ordering
 * uses start time only, while equality compares content fields and leaves out the ids and
 * episodeNumber.
 */
package com.syvanex.view;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ProgramEntry implements Comparable {

    /**
     * -1 means no row id. This value is read from a cursor but never written by toContentValues.
     */
    public long rowId;
    public long channelId;
    /**
     * Boxed, in seconds. JSON values are stored as read, and cursor values are converted from
     * milliseconds.
     */
    public Long startTime;
    public Long endTime;
    public String title;
    public String episodeNumber;
    public String episodeTitle;
    public String synopsis;
    public String imageUrl;
    /**
     * Stays null unless a Filter array or a canonical_genre column is present.
     */
    public String[] genres;

    @Override
    public int compareTo(Object o) {
        ProgramEntry other = (ProgramEntry) o;
        return Long.compare(this.startTime, other.startTime);
    }

    public ProgramEntry() {
        rowId = -1L;
        channelId = -1L;
        startTime = -1L;
        endTime = -1L;
        title = "";
        episodeNumber = "";
        episodeTitle = "";
        synopsis = "";
        imageUrl = "";
    }

    public ProgramEntry(JsonReader jsonReader) throws IOException {
        rowId = -1L;
        channelId = -1L;
        startTime = -1L;
        endTime = -1L;
        title = "";
        episodeNumber = "";
        episodeTitle = "";
        synopsis = "";
        imageUrl = "";

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {

            switch (jsonReader.nextName()) {
                case "StartTime":
                    startTime = jsonReader.nextLong();
                    break;
                case "EndTime":
                    endTime = jsonReader.nextLong();
                    break;
                case "Title":
                    title = jsonReader.nextString();
                    break;
                case "EpisodeNumber":
                    episodeNumber = jsonReader.nextString();
                    break;
                case "EpisodeTitle":
                    episodeTitle = jsonReader.nextString();
                    break;
                case "Synopsis":
                    synopsis = jsonReader.nextString();
                    break;
                case "ImageURL":
                    imageUrl = jsonReader.nextString();
                    break;
                case "Filter":

                    List<String> genreList = new ArrayList<>(4);
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        // Genres are upper-cased, so "news" and "News" both become "NEWS".
                        genreList.add(jsonReader.nextString().toUpperCase());
                    }
                    jsonReader.endArray();
                    // An empty Filter array gives an empty array, not null.
                    genres = genreList.toArray(new String[genreList.size()]);
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }

        jsonReader.endObject();
    }

    /**
     * Builds an entry from the cursor's current row. A column that is missing (index -1) or null
     * keeps the constructor default. episodeNumber is not read here.
     */
    public static ProgramEntry fromCursor(Cursor cursor) {

        ProgramEntry entry = new ProgramEntry();

        int index;

        index = cursor.getColumnIndex("_id");
        if (index >= 0 && !cursor.isNull(index)) {
            entry.rowId = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("channel_id");
        if (index >= 0 && !cursor.isNull(index)) {
            entry.channelId = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("title");
        if (index >= 0 && !cursor.isNull(index)) {
            entry.title = cursor.getString(index);
        }

        index = cursor.getColumnIndex("episode_title");
        if (index >= 0 && !cursor.isNull(index)) {
            entry.episodeTitle = cursor.getString(index);
        }

        index = cursor.getColumnIndex("short_description");
        if (index >= 0 && !cursor.isNull(index)) {
            entry.synopsis = cursor.getString(index);
        }

        index = cursor.getColumnIndex("poster_art_uri");
        if (index >= 0 && !cursor.isNull(index)) {
            entry.imageUrl = cursor.getString(index);
        }

        index = cursor.getColumnIndex("start_time_utc_millis");
        if (index >= 0 && !cursor.isNull(index)) {
            // Integer division truncates: 1500999 ms becomes 1500 s, so any sub-second part is
            // lost on a round trip.
            entry.startTime = cursor.getLong(index) / 1000L;
        }

        index = cursor.getColumnIndex("end_time_utc_millis");
        if (index >= 0 && !cursor.isNull(index)) {
            entry.endTime = cursor.getLong(index) / 1000L;
        }

        index = cursor.getColumnIndex("canonical_genre");
        if (index >= 0 && !cursor.isNull(index)) {
            // Genres are decoded from the single encoded string that toContentValues produces with
            // Genres.encode.
            entry.genres = TvContract.Programs.Genres.decode(cursor.getString(index));
        }

        return entry;
    }

    /**
     * Builds the row for a programs insert or update. Only channel_id, the four text columns, the
     * two times and canonical_genre are written.
     */
    public ContentValues toContentValues() {

        ContentValues values = new ContentValues();

        // The -1 and empty-string defaults go out as explicit NULLs, so an update also clears
        // columns this entry lacks.
        if (this.channelId != -1L) {
            values.put("channel_id", this.channelId);
        } else {
            values.putNull("channel_id");
        }

        if (!this.title.isEmpty()) {
            values.put("title", this.title);
        } else {
            values.putNull("title");
        }

        if (!this.episodeTitle.isEmpty()) {
            values.put("episode_title", this.episodeTitle);
        } else {
            values.putNull("episode_title");
        }

        if (!this.synopsis.isEmpty()) {
            values.put("short_description", this.synopsis);
        } else {
            values.putNull("short_description");
        }

        if (!this.imageUrl.isEmpty()) {
            values.put("poster_art_uri", this.imageUrl);
        } else {
            values.putNull("poster_art_uri");
        }

        if (this.startTime != -1L) {
            // Converts seconds back to milliseconds, so 1500 becomes 1500000.
            values.put("start_time_utc_millis", this.startTime * 1000L);
        } else {
            values.putNull("start_time_utc_millis");
        }

        if (this.endTime != -1L) {
            values.put("end_time_utc_millis", this.endTime * 1000L);
        } else {
            values.putNull("end_time_utc_millis");
        }

        String[] genreArray = this.genres;
        // Unlike the other columns, canonical_genre is left out rather than set to NULL when there
        // are no genres.
        if (genreArray != null && genreArray.length > 0) {
            values.put("canonical_genre", TvContract.Programs.Genres.encode(genreArray));
        }

        return values;
    }

    @Override
    public boolean equals(Object obj) {
        // rowId, channelId and episodeNumber are not compared, so the same program read from JSON
        // and from the database can be equal.
        if (!(obj instanceof ProgramEntry)) {
            return false;
        } else {
            ProgramEntry other = (ProgramEntry) obj;
            // Genres are compared by content with Arrays.equals, not by array identity.
            return Objects.equals(startTime, other.startTime)
                    && Objects.equals(this.endTime, other.endTime)
                    && Objects.equals(title, other.title)
                    && Arrays.equals(genres, other.genres)
                    && Objects.equals(episodeTitle, other.episodeTitle)
                    && Objects.equals(synopsis, other.synopsis)
                    && Objects.equals(imageUrl, other.imageUrl);
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, with genres hashed by content, so equal
        // entries share a hash.
        return Objects.hash(startTime, endTime, title, episodeTitle, synopsis, imageUrl, Arrays.hashCode(genres));
    }
}
