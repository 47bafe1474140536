/*
 * Checks three pieces of glue: request objects that hand their ids, a kind, a name and a key to a
 * four-argument callback; a client builder that falls back to SignInOptions.DEFAULT when given
 * null options; and a dialog click handler that starts an activity for result and then dismisses
 * the dialog.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.internal.safetynet.zzk;
import com.google.android.gms.internal.safetynet.zzx;
import com.google.android.gms.signin.SignInOptions;
import com.google.android.gms.signin.internal.SignInClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetRequestTest {

    /**
     * The callback joins its four arguments with "|", so each expected string below reads
     * ids|kind|name|key.
     */
    final zzx service = new zzx((types, kind, name, key) -> types + "|" + kind + "|" + name + "|" + key);

    @Test
    public void requestHandsItsIdsTypesAndNamesToTheClient() {
        // The repeated 4 survives into the expected string, so ids are passed on as given,
        // duplicates included.
        ListRequest list = new ListRequest(null, new int[]{4, 4, 5}, 2, "https://x", "k");
        list.a(service);
        assertEquals("[4, 4, 5]|2|https://x|k", list.s.get());

        // This request gets no kind argument, yet the expected string shows kind 1, so this
        // request type supplies that value itself.
        SafetyNetListRequest safetyNet = new SafetyNetListRequest(new zzk(), null, Arrays.asList(4), "pkg", "token");
        safetyNet.a(service);
        assertEquals("[4]|1|pkg|token", safetyNet.s.get());
    }

    @Test
    public void builderDefaultsNullOptions() {
        SignInOptions options = new SignInOptions();
        SignInClientBuilder builder = new SignInClientBuilder();
        // Every argument but context, looper and (in the second build) options is null, and the
        // casts require the builder to return a SignInClientImpl.
        SignInClientImpl byDefault = (SignInClientImpl) builder.buildClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), null, null, null, null);
        SignInClientImpl given = (SignInClientImpl) builder.buildClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), null, options, null, null);
        // assertSame checks identity: null options become the shared DEFAULT instance, while
        // passed options are kept as the same object.
        assertSame(SignInOptions.DEFAULT, byDefault.options);
        assertSame(options, given.options);
    }

    @Test
    public void redirectStartsTheActivityForItsRequestCodeAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Counts dismiss calls so the test can show that both clicks dismiss, including the one
        // with no intent.
        AtomicInteger dismissed = new AtomicInteger();
        DialogInterface dialog = new DialogInterface() {
            @Override
            public void cancel() {
            }

            @Override
            public void dismiss() {
                dismissed.incrementAndGet();
            }
        };
        Intent intent = new Intent("com.example.RESOLVE");

        new ActivityStarter(intent, activity, 7).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        // A null intent must still dismiss the dialog but start nothing.
        new ActivityStarter(null, activity, 8).onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        // Robolectric queues each startActivityForResult and each read consumes one, so the second
        // read returning null shows request code 8 started nothing.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(intent, started.intent);
        assertEquals(7, started.requestCode);
        assertTrue("a null intent starts nothing", shadowOf(activity).getNextStartedActivityForResult() == null);
        // One dismissal per click, whether or not an intent was present.
        assertEquals(2, dismissed.get());
    }
}
