/*
 * Builds the SHA-256 auth sign and three kinds of push DTO: a notification whose click hands a
 * payload to the app, a notification whose click opens a URL, and a pass-through transmission.
 * Both notification builders start from getNotification and then set their own click type. Every
 * builder ends in getPushDTO, which wraps the message with a fresh random request id. The single
 * shared instance holds no state, so calls do not affect one another.
 */
package com.garralin.push.util;

import com.getui.push.v2.sdk.dto.CommonEnum;
import com.getui.push.v2.sdk.dto.req.Audience;
import com.getui.push.v2.sdk.dto.req.message.PushDTO;
import com.getui.push.v2.sdk.dto.req.message.PushMessage;
import com.getui.push.v2.sdk.dto.req.message.android.GTNotification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Builds the auth sign and the push DTOs that GeTuiPushServerManager sends. The caller sets the
 * audience of each DTO.
 */
public class GeTuiUtils {
    private static final GeTuiUtils INSTANCE = new GeTuiUtils();

    private GeTuiUtils() {
    }

    public static GeTuiUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The auth sign: the lowercase hex SHA-256 of appKey + timestamp + masterSecret.
     */
    public String sha256(String appKey, String timestamp, String masterSecret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appKey + timestamp + masterSecret).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two lowercase hex digits and prints a negative byte
                // unsigned, so 0x0a gives "0a" and (byte) -1 gives "ff"; the 32-byte digest always
                // becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to run; it only
            // turns the checked exception into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    /**
     * 通知，点击后把 payload 交给应用。
     */
    public PushDTO<Audience> getPushNotifyDTO(String title, String description, String messagePayload) {
        GTNotification notification = getNotification(title, description);
        notification.setClickType(CommonEnum.ClickTypeEnum.TYPE_PAYLOAD.type);
        // The whole description is repeated as the big text; the URL notification below sets none.
        notification.setBigText(description);
        notification.setPayload(messagePayload);
        PushMessage pushMessage = new PushMessage();
        pushMessage.setNotification(notification);
        return getPushDTO(pushMessage);
    }

    /**
     * 通知，点击后打开 url。
     */
    public PushDTO<Audience> getPushUrlNotifyDTO(String title, String body, String url) {
        GTNotification notification = getNotification(title, body);
        notification.setClickType(CommonEnum.ClickTypeEnum.TYPE_URL.type);
        notification.setUrl(url);
        PushMessage pushMessage = new PushMessage();
        pushMessage.setNotification(notification);
        return getPushDTO(pushMessage);
    }

    /**
     * 透传消息。
     */
    public PushDTO<Audience> getPushMessageDTO(String messagePayload) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.setTransmission(messagePayload);
        return getPushDTO(pushMessage);
    }

    private GTNotification getNotification(String title, String body) {
        GTNotification notification = new GTNotification();
        notification.setTitle(title);
        notification.setBody(body);
        // Every notification gets this same fixed logo URL; no argument changes it.
        notification.setLogoUrl("https://static.example/public/theme/blue/banner-logo.png");
        return notification;
    }

    private PushDTO<Audience> getPushDTO(PushMessage pushMessage) {
        PushDTO<Audience> pushDTO = new PushDTO<Audience>();
        // A UUID string has 36 characters, so the first 16 are 8 hex digits, a hyphen, 4 hex
        // digits, a hyphen and 2 hex digits, e.g. "1b4e28ba-2fa1-11".
        pushDTO.setRequestId(UUID.randomUUID().toString().substring(0, 16));
        pushDTO.setPushMessage(pushMessage);
        return pushDTO;
    }
}
