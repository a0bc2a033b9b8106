/*
 * Sends notifications through the Getui push service in two ways: the SDK PushApi, built from
 * ApiContext's configuration, carries the sends, while the token fetch and alias binding are
 * hand-built JSON POSTs through OkHttp. The public constructor must run first, and valid() checks
 * the state it leaves. Alias sends split the list into chunks of 100, and each chunk becomes one
 * batch request with one PushDTO per alias. SDK results are printed to standard output, and only
 * pushNotifyByCid turns an unsuccessful result into an exception.
 */
package com.garralin.push.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.push.env.ApiContext;
import com.garralin.push.util.GeTuiUtils;
import com.getui.push.v2.sdk.ApiHelper;
import com.getui.push.v2.sdk.api.PushApi;
import com.getui.push.v2.sdk.common.ApiResult;
import com.getui.push.v2.sdk.dto.CommonEnum;
import com.getui.push.v2.sdk.dto.req.Audience;
import com.getui.push.v2.sdk.dto.req.Settings;
import com.getui.push.v2.sdk.dto.req.message.PushBatchDTO;
import com.getui.push.v2.sdk.dto.req.message.PushDTO;
import com.getui.push.v2.sdk.dto.req.message.PushMessage;
import com.getui.push.v2.sdk.dto.req.message.android.GTNotification;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeTuiPushServerManager implements PushServerManager {
    private static final Logger log = LoggerFactory.getLogger(GeTuiPushServerManager.class);

    public PushApi pushApi;
    /**
     * Both fields are set only by the public constructor and are checked by valid().
     */
    public ApiContext apiContext;

    /**
     * Keeps callers from creating an instance with no configuration.
     */
    private GeTuiPushServerManager() {
    }

    public GeTuiPushServerManager(String appId, String appKey, String masterSecret, String requestUrl) {
        // This is a process-wide system property, so it also reaches code outside this instance.
        System.setProperty("http.maxConnections", "200");
        apiContext = new ApiContext(appId, appKey, masterSecret, requestUrl);
        // These are set before ApiHelper.build reads the configuration.
        apiContext.configuration.setAnalyseStableDomainInterval(500L);
        apiContext.configuration.setCheckHealthInterval(500L);
        apiContext.configuration.setOpenAnalyseStableDomainSwitch(false);
        ApiHelper apiHelper = ApiHelper.build(apiContext.configuration);
        // This PushApi serves the pushAll, batch-by-alias and single-cid sends.
        this.pushApi = apiHelper.creatApi(PushApi.class);
    }

    @Override
    public String getAuthToken() {
        // Signs the app key, the current timestamp and the master secret through
        // GeTuiUtils.sha256, POSTs them without a token header, and returns data.token.
        valid();
        if (StringUtils.isEmpty(apiContext.configuration.getAppKey())) {
            throw new RuntimeException("appkey为空！请先传入appkey！");
        }
        if (StringUtils.isEmpty(apiContext.configuration.getMasterSecret())) {
            throw new RuntimeException("mastersecret为空！请先传入mastersecret！");
        }
        // Epoch milliseconds as text. The same string goes into the signature and the timestamp
        // field, so the two must match.
        String curTime = new Date().getTime() + "";
        String sign = GeTuiUtils.getInstance().sha256(apiContext.configuration.getAppKey(),
                curTime, apiContext.configuration.getMasterSecret());
        // With appId "abc" this becomes the base URL followed by "abc/auth".
        String url = apiContext.getGETTUI_URL() + apiContext.configuration.getAppId() + "/auth";
        JSONObject param = new JSONObject();
        param.put("sign", sign);
        param.put("timestamp", curTime);
        param.put("appkey", apiContext.configuration.getAppKey());
        Call call = getHttpCall(param, url, null);
        try (Response response = call.execute()) {
            int code = response.code();
            if (code != 200) {
                throw new RuntimeException("获取token失败！");
            }
            ResponseBody responseBody = response.body();
            String content = responseBody.byteString().string(Charset.forName("utf-8"));
            JSONObject result = JSON.parseObject(content);
            // If msg is absent, getString returns null and this throws NullPointerException, which
            // the catch below wraps.
            if (!result.getString("msg").equalsIgnoreCase("success")) {
                throw new RuntimeException("获取token失败！");
            }
            return result.getJSONObject("data").getString("token");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pushNotifyToAll(String title, String body, String messagePayload) {
        valid();
        PushDTO<String> pushDTO = new PushDTO<String>();
        // The first 16 characters of a random UUID string: 8 hex digits, a hyphen, 4 hex digits, a
        // hyphen and 2 hex digits.
        pushDTO.setRequestId(UUID.randomUUID().toString().substring(0, 16));
        pushDTO.setAudience("all"); // 推送给全部用户
        PushMessage pushMessage = new PushMessage();
        GTNotification notification = new GTNotification();
        notification.setTitle(title);
        notification.setBody(body);
        notification.setLogoUrl("https://static.example/public/theme/blue/banner-logo.png");
        // With the payload click type, messagePayload is handed over on tap. The big text repeats
        // the body.
        notification.setClickType(CommonEnum.ClickTypeEnum.TYPE_PAYLOAD.type);
        notification.setBigText(body);
        notification.setPayload(messagePayload);
        pushMessage.setNotification(notification);
        pushDTO.setPushMessage(pushMessage);
        // The result is printed but not checked, so an unsuccessful reply does not raise an
        // exception here.
        System.out.println(pushApi.pushAll(pushDTO));
    }

    @Override
    public void pushUrlNotifyToAll(String title, String body, String url) {
        valid();

        // 设置推送参数
        PushDTO<String> pushDTO = new PushDTO<String>();
        pushDTO.setRequestId(UUID.randomUUID().toString().substring(0, 16));
        // The millisecond suffix gives each call its own group name unless two calls fall in the
        // same millisecond.
        pushDTO.setGroupName("g-name" + System.currentTimeMillis());
        Settings settings = new Settings();
        settings.setTtl(3600000); // 设置离线推送消息1小时的有效期
        pushDTO.setSettings(settings);
        pushDTO.setAudience("all"); // 推送给全部用户

        // 设置推送消息
        PushMessage pushMessage = new PushMessage();
        GTNotification notification = new GTNotification();
        notification.setTitle(title);
        notification.setBody(body);
        notification.setLogoUrl("https://static.example/public/theme/blue/banner-logo.png");
        // A tap opens url.
        notification.setClickType(CommonEnum.ClickTypeEnum.TYPE_URL.type);
        notification.setUrl(url);
        pushMessage.setNotification(notification);
        pushDTO.setPushMessage(pushMessage);
        System.out.println(pushApi.pushAll(pushDTO));
    }

    @Override
    public void bindAlias(String alias, String cid) {
        valid();
        if (StringUtils.isEmpty(cid)) {
            throw new RuntimeException("推送cid为空！请先传入cid！");
        }
        // A fresh token is fetched on every call, which adds one HTTP round trip. The alias itself
        // is not checked for emptiness.
        String token = getAuthToken();
        String url = apiContext.getGETTUI_URL() + apiContext.configuration.getAppId() + "/user/alias";
        JSONObject param = new JSONObject();
        List<JSONObject> dataList = new ArrayList<>();
        JSONObject obj = new JSONObject();
        obj.put("cid", cid);
        obj.put("alias", alias);
        dataList.add(obj);
        // The body takes the form {"data_list":[{"cid":…,"alias":…}]}.
        param.put("data_list", dataList);
        Call call = getHttpCall(param, url, token);
        try (Response response = call.execute()) {
            int code = response.code();
            if (code != 200) {
                throw new RuntimeException("user/alias请求失败");
            }
            ResponseBody responseBody = response.body();
            String content = responseBody.byteString().string(Charset.forName("utf-8"));
            JSONObject result = JSON.parseObject(content);
            if (!result.getString("msg").equalsIgnoreCase("success")) {
                // The server's msg becomes the exception message, which the catch then wraps.
                throw new RuntimeException(result.getString("msg"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void pushNotifyToAlias(List<String> alias, String title, String description, String messagePayload) {
        // Does not call valid(). Trace for 250 aliases: [0,100), then [100,200), then toIndex
        // becomes 50 for [200,250). Exactly 100 gives one batch, and an empty list sends nothing.
        int listSize = alias.size();
        int toIndex = 100;
        int batchSize = 100;
        for (int i = 0; i < alias.size(); i += batchSize) {
            if (i + batchSize > listSize) {     //作用为toIndex最后没有100条数据则剩余几条的字符串
                toIndex = listSize - i;
            }
            // subList is a view of the caller's list, so that list must not be structurally
            // modified during the call.
            List<String> aliasOnce = alias.subList(i, i + toIndex);  //每次截取100个别名
            pushNotifyToAliasOne(aliasOnce, title, description, messagePayload);
        }
    }

    private void pushNotifyToAliasOne(List<String> alias, String title, String description, String messagePayload) {
        PushBatchDTO pushBatchDTO = new PushBatchDTO();
        for (String alia : alias) {
            // Each alias gets its own DTO, and fullAlias then replaces its audience.
            PushDTO<Audience> pushDTO = GeTuiUtils.getInstance().getPushNotifyDTO(title, description, messagePayload);
            fullAlias(pushDTO, alia);
            pushBatchDTO.addPushDTO(pushDTO);
        }
        System.out.println(pushApi.pushBatchByAlias(pushBatchDTO));

    }

    @Override
    public void pushUrlNotifyToAlias(List<String> alias, String title, String body, String url) {
        // Uses the same chunking into batches of 100 as pushNotifyToAlias.
        int listSize = alias.size();
        int toIndex = 100;
        int batchSize = 100;
        for (int i = 0; i < alias.size(); i += batchSize) {
            if (i + batchSize > listSize) {     //作用为toIndex最后没有100条数据则剩余几条的字符串
                toIndex = listSize - i;
            }
            List<String> aliasOnce = alias.subList(i, i + toIndex);  //每次截取100个别名
            pushUrlNotifyToAliasOne(aliasOnce, title, body, url);
        }
    }

    private void pushUrlNotifyToAliasOne(List<String> alias, String title, String body, String url) {
        PushBatchDTO pushBatchDTO = new PushBatchDTO();
        for (String alia : alias) {
            PushDTO<Audience> pushDTO = GeTuiUtils.getInstance().getPushUrlNotifyDTO(title, body, url);
            fullAlias(pushDTO, alia);
            pushBatchDTO.addPushDTO(pushDTO);
        }
        System.out.println(pushApi.pushBatchByAlias(pushBatchDTO));
    }

    @Override
    public void pushNotifyByCid(String title, String body, String url, String cid) {
        // The cid is checked before valid(), so an empty cid is reported first.
        if (StringUtils.isEmpty(cid)) {
            throw new RuntimeException("推送cid为空！请先传入cid！");
        }
        valid();

        PushDTO<Audience> pushDTO = GeTuiUtils.getInstance().getPushUrlNotifyDTO(title, body, url);
        fullCid(pushDTO, cid);
        // A millisecond request id, so two calls in the same millisecond share it.
        pushDTO.setRequestId(System.currentTimeMillis() + "");
        ApiResult<Map<String, Map<String, String>>> apiResult = pushApi.pushToSingleByCid(pushDTO);
        System.out.println(apiResult);
        if (apiResult.isSuccess()) {
            return;
        }
        throw new RuntimeException("推送失败！");
    }

    @Override
    public void pushMessageToAlias(List<String> alias, String messagePayload) {
        // Uses the same chunking into batches of 100 as pushNotifyToAlias. Each DTO carries only
        // the payload, with no title or body.
        int listSize = alias.size();
        int toIndex = 100;
        int batchSize = 100;
        for (int i = 0; i < alias.size(); i += batchSize) {
            if (i + batchSize > listSize) {     //作用为toIndex最后没有100条数据则剩余几条的字符串
                toIndex = listSize - i;
            }
            List<String> aliasOnce = alias.subList(i, i + toIndex);  //每次截取100个别名
            pushMessageToAliasOne(aliasOnce, messagePayload);
        }
    }

    private void pushMessageToAliasOne(List<String> alias, String messagePayload) {
        PushBatchDTO pushBatchDTO = new PushBatchDTO();
        for (String alia : alias) {
            PushDTO<Audience> pushDTO = GeTuiUtils.getInstance().getPushMessageDTO(messagePayload);
            fullAlias(pushDTO, alia);
            pushBatchDTO.addPushDTO(pushDTO);
        }
        System.out.println(pushApi.pushBatchByAlias(pushBatchDTO));
    }

    @Override
    public void pushNotifyToTags(List<String> tags, String title, String description, String messagePayload) {
    }

    @Override
    public void pushMessageToTags(List<String> tags, String messagePayload) {
    }


    /**
     * Replaces any audience already on the DTO with a new one that holds exactly this cid.
     */
    private void fullCid(PushDTO<Audience> pushDTO, String cid) {
        Audience audience = new Audience();
        audience.addCid(cid);
        pushDTO.setAudience(audience);
    }

    /**
     * Replaces any audience already on the DTO with a new one that holds exactly this alias.
     */
    private void fullAlias(PushDTO<Audience> pushDTO, String alias) {
        Audience audience = new Audience();
        audience.addAlias(alias);
        pushDTO.setAudience(audience);
    }

    /**
     * The private constructor leaves both fields null, and both are public, so they can also be
     * nulled from outside.
     */
    private void valid() {
        if (null == apiContext) {
            throw new RuntimeException("推送配置信息为空！请先调用构造方法传参！");
        }

        if (null == pushApi) {
            throw new RuntimeException("推送对象为空！请先调用构造方法传参！");
        }
    }

    private Call getHttpCall(JSONObject param, String url, String token) {
        // Each request gets its own new client.
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
        RequestBody requestBody = RequestBody.create(param.toJSONString(), mediaType);
        Request.Builder builder = new Request.Builder()
                .post(requestBody)  // 使用 HTTP POST 方法
                .url(url);  // 设置 Web 服务 URI

        // getAuthToken passes null because it runs before any token exists. bindAlias passes the
        // token it fetched.
        if (token != null) {
            builder.header("token", token);    // 认证信息
        }
        Request request = builder.build();
        return httpClient.newCall(request);
    }
}
