/*
 * Holds one interstitial message parsed from a JSON object, with the HTML to show taken from its
 * nested, URI-encoded content. Every field is set in the constructor and is only read through
 * getters afterward.
 */
package com.pribelix.android.interstitial;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialMessage {

    private String campaignToken;
    private String pushText;
    private String messageContent;
    private String phash;
    private int templateId;
    private int splitId;
    private String trackingId;
    private String appKey;
    private String sourceType;
    private int priority;
    private String htmlContent;

    /**
     * Every key is required: a missing key, or a non-numeric templateid, splitid or priority,
     * throws JSONException and no object is made. messagecontent is URI-decoded, then parsed as
     * JSON whose html field is URI-decoded again; content decoding to
     * {"html":"%3Cb%3Ehi%3C%2Fb%3E"} gives htmlContent <b>hi</b>.
     */
    public InterstitialMessage(JSONObject jsonObject) throws JSONException {
        this.campaignToken = jsonObject.getString("campaigntoken");
        this.pushText = jsonObject.getString("pushtext");
        this.messageContent = Uri.decode(jsonObject.getString("messagecontent"));
        this.htmlContent = Uri.decode(new JSONObject(this.messageContent).getString("html"));
        this.phash = jsonObject.getString("phash");
        this.templateId = jsonObject.getInt("templateid");
        this.splitId = jsonObject.getInt("splitid");
        this.trackingId = jsonObject.getString("trackingid");
        this.appKey = jsonObject.getString("appkey");
        this.sourceType = jsonObject.getString("source_type");
        this.priority = jsonObject.getInt("priority");
    }

    public String getCampaignToken() {
        return campaignToken;
    }

    public String getPushText() {
        return pushText;
    }

    /**
     * Returns the decoded JSON text, not the HTML; getHtmlContent returns the HTML.
     */
    public String getMessageContent() {
        return messageContent;
    }

    public String getPhash() {
        return phash;
    }

    public int getTemplateId() {
        return templateId;
    }

    public int getSplitId() {
        return splitId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSourceType() {
        return sourceType;
    }

    public int getPriority() {
        return priority;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

}
