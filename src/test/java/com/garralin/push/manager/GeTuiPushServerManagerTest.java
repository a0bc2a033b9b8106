/*
 * Tests GeTuiPushServerManager over real HTTP against one MockWebServer and one manager shared by
 * the whole class. Each test calls the manager, then takes the recorded requests in the order they
 * were sent with next(), and checks path, token header and JSON body. Setting authMsg or answer
 * before a call makes the next auth or other answer report failure, and the test then expects a
 * RuntimeException. setUp puts both back to success and empties the request queue, so each test
 * sees only its own requests.
 */
package com.garralin.push.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * MockWebServer stands for GeTui: auth answers a token, every other path answers {@code answer}.
 */
public class GeTuiPushServerManagerTest {
    /**
     * Default answer for every path but auth: code 0 with a task id.
     */
    private static final String SUCCESS = "{\"code\":0,\"msg\":\"success\",\"data\":{\"taskid\":\"task-1\"}}";

    private static MockWebServer server;
    private static GeTuiPushServerManager manager;
    /**
     * Volatile because the dispatcher reads these on the server's thread while the tests write
     * them on the JUnit thread.
     */
    private static volatile String authMsg;
    private static volatile String answer;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matches any path ending in /auth; the tests expect it to be /v2/app/auth.
                if (request.getPath().endsWith("/auth")) {
                    // The code stays 0 whatever authMsg is, so a failing auth is signalled only by
                    // a msg other than "success".
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"" + authMsg
                            + "\",\"data\":{\"token\":\"tok-1\",\"expire_time\":\"4102444800000\"}}");
                }
                return new MockResponse().setBody(answer);
            }
        });
        server.start();
        // Must be set before the constructor below, because the dispatcher builds the auth answer
        // from it.
        authMsg = "success";
        // The SDK authenticates once, in the constructor, and keeps its token for this app.
        manager = new GeTuiPushServerManager("app", "key", "secret", server.url("/v2/").toString());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void setUp() throws Exception {
        authMsg = "success";
        answer = SUCCESS;
        // A zero timeout returns null as soon as the queue is empty, so this loop ends without
        // waiting.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) {
            // drop what earlier tests and the constructor sent
        }
    }

    private static RecordedRequest next() throws InterruptedException {
        // Waits at most five seconds and returns null if nothing arrives, so the caller's getPath
        // or getBody then throws and the test fails.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private static JSONObject body(RecordedRequest request) {
        return JSON.parseObject(request.getBody().readUtf8());
    }

    @Test
    public void getAuthTokenSignsTheSentTimestampAndReturnsTheToken() throws Exception {
        // Each getAuthToken call sends its own auth request, which is why next() finds it right
        // after.
        assertEquals("tok-1", manager.getAuthToken());
        RecordedRequest request = next();
        assertEquals("/v2/app/auth", request.getPath());
        JSONObject param = body(request);
        assertEquals("key", param.getString("appkey"));
        // The sign is recomputed from the timestamp the manager actually sent, so the test needs
        // no fixed clock.
        assertEquals(DigestUtils.sha256Hex("key" + param.getString("timestamp") + "secret"), param.getString("sign"));

        // Code 0 but another msg: the manager must still treat this as failure.
        authMsg = "appkey error";
        assertThrows(RuntimeException.class, manager::getAuthToken);
    }

    @Test
    public void bindAliasSendsThePairWithTheToken() throws Exception {
        manager.bindAlias("alias-1", "cid-1");
        // The manager is expected to send one request before the alias request; it is taken here
        // and not checked.
        next();
        RecordedRequest request = next();
        assertEquals("/v2/app/user/alias", request.getPath());
        assertEquals("tok-1", request.getHeader("token"));
        JSONObject pair = body(request).getJSONArray("data_list").getJSONObject(0);
        assertEquals("cid-1", pair.getString("cid"));
        assertEquals("alias-1", pair.getString("alias"));

        // A nonzero code with a reason must also surface as a RuntimeException.
        answer = "{\"code\":20001,\"msg\":\"cid not found\"}";
        assertThrows(RuntimeException.class, () -> manager.bindAlias("alias-1", "cid-1"));

        // An empty cid must be refused before anything is sent, so the request count stays the
        // same.
        int before = server.getRequestCount();
        assertThrows(RuntimeException.class, () -> manager.bindAlias("alias-1", ""));
        assertEquals(before, server.getRequestCount());
    }

    /** The notification of the next request, which must go to push/all with audience "all". */
    private static JSONObject notificationToAll() throws InterruptedException {
        RecordedRequest request = next();
        assertEquals("/v2/app/push/all", request.getPath());
        JSONObject param = body(request);
        assertEquals("all", param.getString("audience"));
        return param.getJSONObject("push_message").getJSONObject("notification");
    }

    @Test
    public void pushNotifyToAllSendsThePayloadToAll() throws Exception {
        manager.pushNotifyToAll("title", "body", "payload-1");
        JSONObject notification = notificationToAll();
        assertEquals("payload", notification.getString("click_type"));
        assertEquals("payload-1", notification.getString("payload"));
    }

    @Test
    public void pushUrlNotifyToAllSendsTheUrlToAll() throws Exception {
        manager.pushUrlNotifyToAll("title", "body", "https://example.org/a");
        JSONObject notification = notificationToAll();
        assertEquals("url", notification.getString("click_type"));
        assertEquals("https://example.org/a", notification.getString("url"));
    }

    @Test
    public void pushNotifyToAliasSendsBatchesOfAHundred() throws Exception {
        List<String> aliases = new ArrayList<>();
        // 250 aliases must split into batches of 100, 100 and 50, in list order.
        for (int i = 0; i < 250; i++) {
            aliases.add("alias-" + i);
        }
        manager.pushNotifyToAlias(aliases, "title", "description", "payload-1");
        int sent = 0;
        for (int size : new int[]{100, 100, 50}) {
            RecordedRequest request = next();
            assertEquals("/v2/app/push/single/batch/alias", request.getPath());
            JSONArray messages = body(request).getJSONArray("msg_list");
            assertEquals(size, messages.size());
            for (int i = 0; i < size; i++) {
                JSONObject message = messages.getJSONObject(i);
                // Each message targets exactly one alias, and sent walks all 250 in order across
                // the three batches.
                assertEquals(Collections.singletonList(aliases.get(sent++)),
                        message.getJSONObject("audience").getJSONArray("alias").toJavaList(String.class));
                assertEquals("payload-1", message.getJSONObject("push_message")
                        .getJSONObject("notification").getString("payload"));
            }
        }
        assertEquals(250, sent);
    }

    @Test
    public void pushUrlNotifyToAliasSendsTheUrl() throws Exception {
        manager.pushUrlNotifyToAlias(Arrays.asList("a", "b"), "title", "body", "https://example.org/b");
        // Two aliases fit in one batch, so a single request carries both messages.
        JSONArray messages = body(next()).getJSONArray("msg_list");
        assertEquals(2, messages.size());
        JSONObject notification = messages.getJSONObject(1).getJSONObject("push_message").getJSONObject("notification");
        assertEquals("url", notification.getString("click_type"));
        assertEquals("https://example.org/b", notification.getString("url"));
    }

    @Test
    public void pushMessageToAliasSendsATransmission() throws Exception {
        manager.pushMessageToAlias(Collections.singletonList("a"), "pass-through");
        JSONObject pushMessage = body(next()).getJSONArray("msg_list").getJSONObject(0).getJSONObject("push_message");
        assertEquals("pass-through", pushMessage.getString("transmission"));
        // A transmission carries no notification at all.
        assertNull(pushMessage.get("notification"));
    }

    @Test
    public void pushNotifyByCidThrowsWhenGeTuiReportsFailure() throws Exception {
        manager.pushNotifyByCid("title", "body", "https://example.org/c", "cid-1");
        RecordedRequest request = next();
        assertEquals("/v2/app/push/single/cid", request.getPath());
        JSONObject param = body(request);
        assertEquals(Collections.singletonList("cid-1"),
                param.getJSONObject("audience").getJSONArray("cid").toJavaList(String.class));
        // The request id must have at least 10 characters.
        assertTrue(param.getString("request_id").length() >= 10);

        answer = "{\"code\":20001,\"msg\":\"target not online\"}";
        assertThrows(RuntimeException.class, () -> manager.pushNotifyByCid("title", "body", "https://example.org/c", "cid-1"));
        assertThrows(RuntimeException.class, () -> manager.pushNotifyByCid("title", "body", "https://example.org/c", ""));
    }
}
