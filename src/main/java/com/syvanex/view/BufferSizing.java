/*
 * Picks a buffer capacity. Sizes up to 4 get the fixed 8, and larger sizes double, so 3 gives 8
 * and 5 gives 10.
 */
package com.syvanex.view;

public final class BufferSizing {

    public static int computeBufferSize(int initialSize) {

        if (initialSize <= SMALL_BUFFER_SIZE_LIMIT) {
            return SMALL_BUFFER_SIZE;
        }

        return initialSize * 2;
    }

    private static final int SMALL_BUFFER_SIZE = 8;
    private static final int SMALL_BUFFER_SIZE_LIMIT = SMALL_BUFFER_SIZE / 2;
}
