package com.syvanex.view;

/**
 * Progress and completion of a ChannelPublishTask. Progress arrives on the UI thread as a
 * percentage; completion arrives on the task's background thread.
 */
public interface ChannelPublishCallback {

    default void onProgress(Integer percent) {
    }

    default void onPublishComplete() {
    }
}
