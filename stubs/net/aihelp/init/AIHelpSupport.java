/*
 * Stand-in for the AIHelp customer-service SDK (net.aihelp), an outside service that no registry
 * serves. It keeps the configuration it is given and the support replies that arrive for this
 * device: each reply raises the unread count and goes to the push listener; reading the
 * conversation clears the count. Only what the nosdk start-up and its two AIHelp listeners call.
 */
package net.aihelp.init;

import android.content.Context;

import java.util.Map;

public final class AIHelpSupport {

    public interface UnreadCountListener {
        void onUnreadCount(int count);
    }

    public interface PushMessageListener {
        void onPushMessage(int pushType, Map<String, String> data);
    }

    private static String appKey;
    private static int unreadCount;
    private static UnreadCountListener countListener;
    private static PushMessageListener pushListener;

    private AIHelpSupport() {
    }

    public static synchronized void init(Context context, String key, String domain, String appId) {
        appKey = key;
    }

    public static synchronized boolean isInitialized() {
        return appKey != null;
    }

    /** The listener hears the current count at once and every change after that. */
    public static synchronized void setUnreadCountListener(UnreadCountListener listener) {
        countListener = listener;
        if (listener != null) {
            listener.onUnreadCount(unreadCount);
        }
    }

    public static synchronized void setPushMessageListener(PushMessageListener listener) {
        pushListener = listener;
    }

    /** A support reply arrives (as the service's push delivers it). */
    public static synchronized void receiveReply(int pushType, Map<String, String> data) {
        unreadCount++;
        if (pushListener != null) {
            pushListener.onPushMessage(pushType, data);
        }
        if (countListener != null) {
            countListener.onUnreadCount(unreadCount);
        }
    }

    /** The player opened the conversation. */
    public static synchronized void markRead() {
        unreadCount = 0;
        if (countListener != null) {
            countListener.onUnreadCount(0);
        }
    }
}
