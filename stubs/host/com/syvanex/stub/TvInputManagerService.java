// Stand-in for the system TV input manager service ("tv_input", ITvInputManager), which belongs to
// the Android TV host and is absent under Robolectric. The platform's own TvInputManager runs over
// it. It answers only what the app reaches through TvInputManager: the TV input list (a TvInputInfo
// for each service the package manager resolves for TvInputService.SERVICE_INTERFACE, built from
// its manifest entry and "android.media.tv.input" meta-data), whether parental controls are enabled
// and whether a rating is blocked. That state is set as the system's settings set it, through
// TvInputManager.setParentalControlsEnabled and addBlockedRating, and each change is broadcast as
// the system does. Every other call answers nothing.
package com.syvanex.stub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TvInputManagerService extends ITvInputManager.Default {
    private final Context context;
    private volatile boolean parentalControlsEnabled;
    private final Set<TvContentRating> blockedRatings = ConcurrentHashMap.newKeySet();

    private TvInputManagerService(Context context) {
        this.context = context;
    }

    /** Publishes a fresh service as "tv_input" in the running Robolectric app. */
    public static void register() {
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
                new TvInputManagerService(RuntimeEnvironment.getApplication()));
    }

    /** Takes "tv_input" out again; Robolectric keeps added services from one test to the next. */
    public static void unregister() {
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .remove(Context.TV_INPUT_SERVICE);
    }

    @Override
    public List<TvInputInfo> getTvInputList(int userId) {
        List<TvInputInfo> inputs = new ArrayList<>();
        for (ResolveInfo resolved : context.getPackageManager().queryIntentServices(
                new Intent(TvInputService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
            ComponentName component = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
            inputs.add(new TvInputInfo.Builder(context, component).build());
        }
        return inputs;
    }

    @Override
    public boolean isParentalControlsEnabled(int userId) {
        return parentalControlsEnabled;
    }

    @Override
    public void setParentalControlsEnabled(boolean enabled, int userId) {
        parentalControlsEnabled = enabled;
        context.sendBroadcast(new Intent(TvInputManager.ACTION_PARENTAL_CONTROLS_ENABLED_CHANGED));
    }

    /** A rating is blocked when it holds a blocked rating: the same main rating and its sub-ratings. */
    @Override
    public boolean isRatingBlocked(String rating, int userId) {
        TvContentRating asked = TvContentRating.unflattenFromString(rating);
        for (TvContentRating blocked : blockedRatings) {
            if (asked.contains(blocked)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addBlockedRating(String rating, int userId) {
        blockedRatings.add(TvContentRating.unflattenFromString(rating));
        context.sendBroadcast(new Intent(TvInputManager.ACTION_BLOCKED_RATINGS_CHANGED));
    }
}
