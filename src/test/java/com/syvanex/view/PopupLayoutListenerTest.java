/*
 * Shows a list popup from a LayoutHost anchored to a view laid out in an activity. It checks that
 * a real item selection shows the list selection again, and that a layout pass dismisses the popup
 * only once the anchor is gone. A second test runs WindowTokenRunnable against a ListMenuPopup
 * whose anchor is first unattached, then attached.
 */
package com.syvanex.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupLayoutListenerTest {

    /**
     * Adds the anchor to a root that becomes the activity's content, then idles the main looper so
     * that the view is attached and laid out before it is returned.
     */
    private static View attachedAnchor(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        root.addView(anchor, 100, 40);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return anchor;
    }

    @Test
    public void popupIsDismissedOnTheLayoutPassAfterItsAnchorIsHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = attachedAnchor(activity);
        LayoutHost host = new LayoutHost(activity, anchor);
        host.popupWindow.adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"});
        host.show();
        assertTrue(host.isShowing());

        // A real selection shows the list's selection again.
        MenuListView list = host.popupWindow.dropDownList;
        list.setListSelectionHidden(true);
        // Calls the list's selection listener directly with position 1, as a real selection would.
        list.getOnItemSelectedListener().onItemSelected(list, null, 1, 1);
        assertFalse(list.listSelectionHidden);

        // A layout pass with the anchor still shown keeps the popup.
        anchor.requestLayout();
        // Idling lets the requested layout pass run, and that pass is when the popup looks at its
        // anchor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(host.isShowing());

        anchor.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(host.isShowing());
    }

    @Test
    public void windowTokenRunnableShowsThePopupOnlyWhileTheAnchorIsAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListMenuPopup popup = new ListMenuPopup(activity);
        // A view never added to a window has no window token, so the runnable must not show the
        // popup.
        popup.anchorView = new View(activity);
        new WindowTokenRunnable(popup).run();
        assertFalse(popup.isShowing());

        popup.anchorView = attachedAnchor(activity);
        new WindowTokenRunnable(popup).run();
        assertTrue(popup.isShowing());
    }
}
