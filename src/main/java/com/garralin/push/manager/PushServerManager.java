/*
 * Defines the push back end used by callers: fetching an auth token, broadcasting to all users,
 * binding an alias to a client id, and sending to aliases, one cid or tags. GeTuiPushServerManager
 * implements it.
 */
package com.garralin.push.manager;

import java.io.IOException;
import java.util.List;

public interface PushServerManager {
    /**
     * GeTuiPushServerManager wraps its failures in RuntimeException instead of throwing
     * IOException.
     */
    String getAuthToken() throws IOException;
    void pushNotifyToAll(String title, String body, String messagePayload);

    void pushUrlNotifyToAll(String title, String body, String url);

    void bindAlias(String alias, String cid);

    void pushNotifyToAlias(List<String> alias, String title, String description, String messagePayload);

    void pushUrlNotifyToAlias(List<String> alias, String title, String body, String url);

    void pushNotifyByCid(String title, String body, String url, String cid);

    void pushMessageToAlias(List<String> alias, String messagePayload);

    /**
     * The tag sends are deprecated.
     */
    @Deprecated
    void pushNotifyToTags(List<String> tags, String title, String description, String messagePayload);

    @Deprecated
    void pushMessageToTags(List<String> tags, String messagePayload);
}
