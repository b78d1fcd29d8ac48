/*
 * Collects the lines that the UnityPlayer stub logged under its tag and keeps those addressed to
 * one object. For each match it returns the text after "object.", which leaves "method(message)".
 * await polls this for replies sent from other threads.
 */
package com.unity3d.player;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads the messages that the plug-ins sent to Unity, as the stand-in UnityPlayer logs them. */
public final class UnityMessages {
    private UnityMessages() {
    }

    /** The messages sent to one Unity object so far, in order, each as "method(message)". */
    public static List<String> sentTo(String gameObject) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // The dot in the prefix stops "Canvas" from also matching lines for "CanvasContext".
            if (item.msg.startsWith(gameObject + ".")) messages.add(item.msg.substring(gameObject.length() + 1));
        }
        return messages;
    }

    /** Waits up to five seconds for a message that another thread sends. */
    public static void await(String gameObject, String message) throws InterruptedException {
        // Polls 500 times at 10 ms each, giving the five-second limit.
        for (int i = 0; i < 500 && !sentTo(gameObject).contains(message); i++) Thread.sleep(10);
        if (!sentTo(gameObject).contains(message)) throw new AssertionError("not sent: " + message + " in " + sentTo(gameObject));
    }
}
