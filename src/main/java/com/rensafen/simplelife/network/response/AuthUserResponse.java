/*
 * User record that fastjson maps to and from JSON through its getters and setters, with the
 * settings kept as a nested JSON string in extField5. getExtFiledClass parses that string into a
 * tree of settings objects: privacy flags, plus the push switch with its interactivity and
 * conversation groups. It fills any missing branch with empty objects, so callers can read nested
 * settings without null checks. To change a setting, a caller edits the parsed tree and writes it
 * back with setExtField5 as JSON text.
 */
package com.rensafen.simplelife.network.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * The logged-in user (GET /api/auth/user). extField5 holds the privacy and push settings as JSON
 * text; getExtFiledClass() parses it, falling back to defaults when it is missing or unreadable.
 */
public class AuthUserResponse implements Serializable {

    private Long id;
    private String nickName;
    private String avatar;
    private String bg;
    private String sign;
    private String gender;
    private String birthday;
    private String region;
    private String industry;
    /**
     * Both counts arrive and are kept as text, not numbers.
     */
    private String followCount;
    private String followerCount;
    /**
     * getExtFiledClass treats an empty string the same as null.
     */
    private String extField5;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getBg() { return bg; }
    public void setBg(String bg) { this.bg = bg; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getIndustry() { return industry; }
    public void setIndustry(String industry) { this.industry = industry; }
    public String getFollowCount() { return followCount; }
    public void setFollowCount(String followCount) { this.followCount = followCount; }
    public String getFollowerCount() { return followerCount; }
    public void setFollowerCount(String followerCount) { this.followerCount = followerCount; }
    public String getExtField5() { return extField5; }
    public void setExtField5(String extField5) { this.extField5 = extField5; }

    /**
     * A new object on every call: changes to it reach the server only when serialized and sent.
     */
    @JSONField(serialize = false, deserialize = false)
    public ExtFiled5 getExtFiledClass() {
        ExtFiled5 ext = null;
        // Null or empty text skips parsing and goes straight to the defaults.
        if (extField5 != null && !extField5.isEmpty()) {
            try {
                ext = JSON.parseObject(extField5, ExtFiled5.class);
            } catch (Exception ignored) {
            }
        }
        // Explicit JSON nulls such as {"privacy":null} override the field initialisers, so each
        // branch is filled again here. Afterwards every branch down to interactivity and
        // conversation is non-null, while the leaf flags may still be null.
        if (ext == null) ext = new ExtFiled5();
        if (ext.privacy == null) ext.privacy = new Privacy();
        if (ext.push == null) ext.push = new Push();
        if (ext.push.interactivity == null) ext.push.interactivity = new Interactivity();
        if (ext.push.conversation == null) ext.push.conversation = new Conversation();
        return ext;
    }

    public static class ExtFiled5 implements Serializable {
        /**
         * Initialised so a directly built object already has both branches; parsing can still
         * replace them with null.
         */
        private Privacy privacy = new Privacy();
        private Push push = new Push();

        public Privacy getPrivacy() { return privacy; }
        public void setPrivacy(Privacy privacy) { this.privacy = privacy; }
        public Push getPush() { return push; }
        public void setPush(Push push) { this.push = push; }
    }

    /** Every flag is "YES" or "NO". */
    public static class Privacy implements Serializable {
        /**
         * The leaf flags have no initialiser and stay null until set or parsed.
         */
        private String notShowCircles;
        private String notShowInSearch;
        private String hideContentNearby;
        private String followerWhisperOnly;

        public String getNotShowCircles() { return notShowCircles; }
        public void setNotShowCircles(String v) { this.notShowCircles = v; }
        public String getNotShowInSearch() { return notShowInSearch; }
        public void setNotShowInSearch(String v) { this.notShowInSearch = v; }
        public String getHideContentNearby() { return hideContentNearby; }
        public void setHideContentNearby(String v) { this.hideContentNearby = v; }
        public String getFollowerWhisperOnly() { return followerWhisperOnly; }
        public void setFollowerWhisperOnly(String v) { this.followerWhisperOnly = v; }
    }

    /** The JSON key is "switch" (from the getter); the field cannot carry that name in Java. */
    public static class Push implements Serializable {
        private String switchValue;
        /**
         * Pre-built so a directly constructed push branch already has both sub-groups.
         */
        private Interactivity interactivity = new Interactivity();
        private Conversation conversation = new Conversation();

        /**
         * Renaming this getter or setter changes the JSON key, so settings already stored under
         * "switch" would read as null.
         */
        public String getSwitch() { return switchValue; }
        public void setSwitch(String v) { this.switchValue = v; }
        public Interactivity getInteractivity() { return interactivity; }
        public void setInteractivity(Interactivity interactivity) { this.interactivity = interactivity; }
        public Conversation getConversation() { return conversation; }
        public void setConversation(Conversation conversation) { this.conversation = conversation; }
    }

    public static class Interactivity implements Serializable {
        /**
         * These stay null until set or read from JSON; getExtFiledClass fills branches, not these
         * leaves.
         */
        private String likeOrFavourite;
        private String follow;
        private String commentOrQ;

        public String getLikeOrFavourite() { return likeOrFavourite; }
        public void setLikeOrFavourite(String v) { this.likeOrFavourite = v; }
        public String getFollow() { return follow; }
        public void setFollow(String v) { this.follow = v; }
        public String getCommentOrQ() { return commentOrQ; }
        public void setCommentOrQ(String v) { this.commentOrQ = v; }
    }

    public static class Conversation implements Serializable {
        /**
         * Stays null unless the stored JSON carries it.
         */
        private String whisper;

        public String getWhisper() { return whisper; }
        public void setWhisper(String v) { this.whisper = v; }
    }
}
