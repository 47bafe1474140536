/*
 * Builds one guide channel from a JSON object read by a JsonReader. It fills scalar fields by key,
 * gathers every URL value into a list, and parses the Guide array into ProgramEntry objects
 * through ProgramEntry's own JSON constructor. Keys that are absent keep their defaults of an
 * empty string, 0 or false. The reader must sit at the start of the object, and it is left just
 * past that object's closing brace.
 */
package com.syvanex.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class GuideChannel {

    public String guideNumber;
    public String guideName;
    public String modulation;
    public String affiliate;
    public String imageUrl;
    /**
     * One entry per URL key, in the order read, so a repeated key adds rather than overwrites.
     */
    public final List<String> urls;
    public int originalNetworkId;
    public int transportStreamId;
    public int programNumber;
    /**
     * Kept as the raw integer from the JSON, unlike demo, which is turned into a boolean.
     */
    public int hd;
    public boolean demo;
    /**
     * Filled from the Guide array in array order, so the order follows the JSON, not start time.
     */
    public final Collection<ProgramEntry> programs;

    public GuideChannel(JsonReader jsonReader) throws IOException {
        guideNumber = "";
        guideName = "";
        modulation = "";
        affiliate = "";
        imageUrl = "";
        urls = new ArrayList<>(10);
        demo = false;
        programs = new ArrayList<>(32);

        jsonReader.beginObject();

        // Each pass consumes one name and its value, so every branch must read or skip exactly one
        // value to keep the reader aligned.
        while (jsonReader.hasNext()) {

            switch (jsonReader.nextName()) {
                case "GuideNumber":
                    guideNumber = jsonReader.nextString();
                    break;
                case "GuideName":
                    guideName = jsonReader.nextString();
                    break;
                case "OriginalNetworkID":
                    originalNetworkId = jsonReader.nextInt();
                    break;
                case "TransportStreamID":
                    transportStreamId = jsonReader.nextInt();
                    break;
                case "Modulation":
                    modulation = jsonReader.nextString();
                    break;
                case "ProgramNumber":
                    programNumber = jsonReader.nextInt();
                    break;
                case "HD":
                    hd = jsonReader.nextInt();
                    break;
                case "URL":
                    urls.add(jsonReader.nextString());
                    break;
                case "Demo":
                    // Any nonzero number counts as true; for example, 2 gives true and 0 gives
                    // false.
                    demo = jsonReader.nextInt() != 0;
                    break;
                case "Affiliate":
                    affiliate = jsonReader.nextString();
                    break;
                case "ImageURL":
                    imageUrl = jsonReader.nextString();
                    break;
                case "Guide":
                    // Each array element is a full program object that ProgramEntry reads up to
                    // and including its closing brace.
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        programs.add(new ProgramEntry(jsonReader));
                    }
                    jsonReader.endArray();
                    break;
                default:
                    // Unknown keys are skipped, along with any nested content, so new fields in
                    // the feed do not break parsing.
                    jsonReader.skipValue();
                    break;
            }
        }

        jsonReader.endObject();
    }
}
