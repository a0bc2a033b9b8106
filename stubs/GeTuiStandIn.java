/*
 * Stand-in for the GeTui push server (REST API v2), for trying the library on this machine. It serves
 * only the endpoints the library calls, under /v2/{appId}/, keeps its bindings in memory and
 * "delivers" a push by printing one line a cid. Not GeTui: no devices, no real delivery.
 *
 * Run: java -cp "target/dependency/*" stubs/GeTuiStandIn.java PORT APP_ID APP_KEY MASTER_SECRET
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class GeTuiStandIn {
    private final String appId;
    private final String appKey;
    private final String masterSecret;
    /**
     * Tokens stay valid for the life of the process and the expire_time sent by auth is never
     * checked, unlike GeTui, whose tokens stop working when they expire.
     */
    private final Set<String> tokens = new HashSet<>();
    /** cid -> alias; a cid has one alias, an alias may have several cids. */
    private final Map<String, String> aliasOfCid = new HashMap<>();
    /** every cid seen bound or pushed to: the audience of push/all. */
    private final Set<String> knownCids = new LinkedHashSet<>();

    GeTuiStandIn(String appId, String appKey, String masterSecret) {
        this.appId = appId;
        this.appKey = appKey;
        this.masterSecret = masterSecret;
    }

    public static void main(String[] args) throws Exception {
        GeTuiStandIn standIn = new GeTuiStandIn(args[1], args[2], args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v2/", standIn::handle);
        server.start();
        System.out.println("GeTui stand-in on http://127.0.0.1:" + args[0] + "/v2/ for app " + args[1]);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/v2/".length());
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!path.startsWith(appId + "/")) {
                answer = fail(20001, "appId不存在: " + path);
            } else {
                answer = route(path.substring(appId.length() + 1), body, exchange.getRequestHeaders().getFirst("token"));
            }
        } catch (RuntimeException e) {
            answer = fail(20001, "请求体无效: " + e.getMessage());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject route(String endpoint, JSONObject body, String token) {
        if (endpoint.equals("auth")) {
            return auth(body);
        }
        if (token == null || !tokens.contains(token)) {
            // 10001 makes the SDK authenticate again
            return fail(10001, "token无效");
        }
        switch (endpoint) {
            case "user/alias":
                return bindAlias(body);
            case "push/single/cid":
                return pushSingleCid(body);
            case "push/single/batch/alias":
                return pushBatchAlias(body);
            case "push/all":
                return pushAll(body);
            default:
                return fail(20001, "不支持的接口: " + endpoint);
        }
    }

    private JSONObject auth(JSONObject body) {
        // the SDK sends the timestamp as a number, the library as a string
        String timestamp = body.getString("timestamp");
        if (!appKey.equals(body.getString("appkey"))) {
            return fail(20001, "appkey错误");
        }
        if (timestamp == null || !DigestUtils.sha256Hex(appKey + timestamp + masterSecret).equals(body.getString("sign"))) {
            return fail(20001, "sign错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JSONObject data = new JSONObject();
        data.put("expire_time", String.valueOf(System.currentTimeMillis() + 24 * 3600 * 1000L));
        data.put("token", token);
        return success(data);
    }

    private JSONObject bindAlias(JSONObject body) {
        JSONArray dataList = body.getJSONArray("data_list");
        if (dataList == null || dataList.isEmpty()) {
            return fail(20001, "data_list为空");
        }
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject pair = dataList.getJSONObject(i);
            String cid = pair.getString("cid");
            String alias = pair.getString("alias");
            if (StringUtils.isEmpty(cid) || StringUtils.isEmpty(alias)) {
                return fail(20001, "data_list[" + i + "]缺少cid或alias");
            }
            aliasOfCid.put(cid, alias);
            knownCids.add(cid);
            System.out.println("bound alias " + alias + " to cid " + cid);
        }
        return success(null);
    }

    private JSONObject pushSingleCid(JSONObject body) {
        String error = checkMessage(body);
        JSONArray cids = audience(body, "cid");
        if (error == null && (cids == null || cids.size() != 1)) {
            error = "audience.cid须为一个cid";
        }
        if (error != null) {
            return fail(20001, error);
        }
        knownCids.add(cids.getString(0));
        JSONObject data = new JSONObject();
        data.put(newTaskId(), deliver(cids.toJavaList(String.class), body.getJSONObject("push_message")));
        return success(data);
    }

    private JSONObject pushBatchAlias(JSONObject body) {
        JSONArray msgList = body.getJSONArray("msg_list");
        if (msgList == null || msgList.isEmpty()) {
            return fail(20001, "msg_list为空");
        }
        JSONObject data = new JSONObject();
        for (int i = 0; i < msgList.size(); i++) {
            JSONObject message = msgList.getJSONObject(i);
            String error = checkMessage(message);
            JSONArray alias = audience(message, "alias");
            if (error == null && (alias == null || alias.size() != 1)) {
                error = "audience.alias须为一个别名";
            }
            if (error != null) {
                return fail(20001, "msg_list[" + i + "]: " + error);
            }
            Set<String> cids = new LinkedHashSet<>();
            for (Map.Entry<String, String> binding : aliasOfCid.entrySet()) {
                if (binding.getValue().equals(alias.getString(0))) {
                    cids.add(binding.getKey());
                }
            }
            if (cids.isEmpty()) {
                System.out.println("alias " + alias.getString(0) + " has no cid bound: nothing delivered");
            }
            data.put(newTaskId(), deliver(cids, message.getJSONObject("push_message")));
        }
        return success(data);
    }

    /**
     * Delivers only to cids this process has seen bound or pushed to, unlike GeTui, whose push to
     * all targets every device of the app.
     */
    private JSONObject pushAll(JSONObject body) {
        String error = checkMessage(body);
        if (error == null && !"all".equals(body.getString("audience"))) {
            error = "audience须为all";
        }
        if (error != null) {
            return fail(20001, error);
        }
        String taskId = newTaskId();
        deliver(knownCids, body.getJSONObject("push_message"));
        JSONObject data = new JSONObject();
        data.put("taskid", taskId);
        return success(data);
    }

    /** Checks the request id and the push message; returns what is wrong, or null. */
    private String checkMessage(JSONObject message) {
        String requestId = message.getString("request_id");
        if (requestId == null || requestId.length() < 10 || requestId.length() > 32) {
            return "request_id须为10到32个字符";
        }
        JSONObject pushMessage = message.getJSONObject("push_message");
        if (pushMessage == null) {
            return "push_message为空";
        }
        JSONObject notification = pushMessage.getJSONObject("notification");
        if (notification != null) {
            if (StringUtils.isEmpty(notification.getString("title")) || StringUtils.isEmpty(notification.getString("body"))
                    || StringUtils.isEmpty(notification.getString("click_type"))) {
                return "notification缺少title、body或click_type";
            }
        } else if (StringUtils.isEmpty(pushMessage.getString("transmission"))) {
            return "push_message须有notification或transmission";
        }
        return null;
    }

    private static JSONArray audience(JSONObject message, String key) {
        JSONObject audience = message.getJSONObject("audience");
        return audience == null ? null : audience.getJSONArray(key);
    }

    /**
     * Reports every cid as successed_online without any device or online check, unlike GeTui,
     * where the status depends on the real device.
     */
    private Map<String, String> deliver(Iterable<String> cids, JSONObject pushMessage) {
        Map<String, String> status = new LinkedHashMap<>();
        for (String cid : cids) {
            System.out.println("delivered to cid " + cid + ": " + pushMessage.toJSONString());
            status.put(cid, "successed_online");
        }
        return status;
    }

    private static String newTaskId() {
        return "task-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    private static JSONObject success(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("msg", "success");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }
}
