/*
 * Holds two unrelated checks: that the nested scroll helper keeps a separate parent per scroll
 * type, and, in standaloneRules, a version comparator and a buffer size rule.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollHelperTest {

    @Test
    public void touchAndNonTouchScrollsKeepTheirOwnParent() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        NestedScrollHelper helper = new NestedScrollHelper(new FrameLayout(RuntimeEnvironment.getApplication()));
        helper.setParent(1, parent);
        // Both types are given the same parent, yet only type 1 is expected to report one, and
        // type 0 was never set.
        helper.setParent(2, parent);
        assertTrue(helper.hasNestedScrollingParent(1));
        assertFalse(helper.hasNestedScrollingParent(0));
        assertFalse(helper.hasNestedScrollingParent(2));
    }

    @Test
    public void standaloneRules() {
        VersionComparator versions = new VersionComparator();
        // Parts compare as numbers rather than text, so 1.10 sorts after 1.2, and the comparison
        // still holds at six parts.
        assertTrue(versions.compare("1.2", "1.10") < 0);
        assertTrue(versions.compare("2.0", "1.99") > 0);
        assertTrue(versions.compare("1.10.1", "1.9.10") > 0);
        assertTrue(versions.compare("1.2.3.4.5.6", "1.2.3.4.5.7") < 0);
        // computeBufferSize is expected to double these inputs: 4 gives 8 and 5 gives 10.
        assertEquals(8, BufferSizing.computeBufferSize(4));
        assertEquals(10, BufferSizing.computeBufferSize(5));
    }
}
