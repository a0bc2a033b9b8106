/*
 * Holds the push credentials and the REST base URL, and builds one GtApiConfiguration from them in
 * the constructor. GeTuiPushServerManager reads both the configuration and the URL getter. The
 * setters change only these fields; the configuration keeps the values copied at construction.
 */
package com.garralin.push.env;

import com.getui.push.v2.sdk.GtApiConfiguration;

import org.apache.commons.lang3.StringUtils;

public class ApiContext {
    private String appId;
    private String appKey;
    private String masterSecret;
    /**
     * Default base URL. Request URLs are built by appending the appId and a path straight onto it,
     * so a replacement should end with a slash.
     */
    private String GETTUI_URL = "https://restapi.getui.com/v2/";

    public GtApiConfiguration configuration;

    /**
     * The constructor never sets this, so it stays null until setCid is called.
     */
    public String cid;

    public ApiContext(String appId, String appKey, String masterSecret, String requestUrl) {

        this.appId = appId;
        this.appKey = appKey;
        this.masterSecret = masterSecret;
        // isEmpty is true for both null and "", so either keeps the default URL.
        if (!StringUtils.isEmpty(requestUrl)) {
            GETTUI_URL = requestUrl;
        }


        /*
         * 初始化配置对象 GtApiConfiguration
         * */
        this.configuration = new GtApiConfiguration();
        configuration.setAppId(appId);
        configuration.setAppKey(appKey);
        configuration.setMasterSecret(masterSecret);
        configuration.setDomain(GETTUI_URL);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getMasterSecret() {
        return masterSecret;
    }

    public void setMasterSecret(String masterSecret) {
        this.masterSecret = masterSecret;
    }

    public String getGETTUI_URL() {
        return GETTUI_URL;
    }

    /**
     * Only the field changes and the configuration's domain keeps the old value, while
     * getAuthToken and bindAlias build their URLs from this getter, so the two can diverge.
     */
    public void setGETTUI_URL(String GETTUI_URL) {
        this.GETTUI_URL = GETTUI_URL;
    }

    public GtApiConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(GtApiConfiguration configuration) {
        this.configuration = configuration;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
