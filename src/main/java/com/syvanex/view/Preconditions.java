package com.syvanex.view;

public final class Preconditions {

    /**
     * Returns the reference; a null one throws NullPointerException with the message.
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
