/*
 * Keeps the app's small persistent settings in eleven private SharedPreferences files, grouped by
 * topic: login and session, app config and daily play count, WeChat tokens, location, player,
 * guide, notifications, per-user records, uploads, cached responses and update info. One shared
 * instance is created by init and fetched through getInstance. Each setter edits a single file and
 * hands the editor to EditorCompat to persist it. Each getter reads straight from the file and
 * supplies a fixed default when the key is absent. The guide methods also read a resource through
 * the Context held in the static weak reference.
 */
package yusi.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.v4.content.SharedPreferencesCompat.EditorCompat;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import yusi.R;

public class DataStore {
    private static final String TAG = DataStore.class.getName();
    /**
     * Shared instance, set only by init; getInstance returns null until init has run.
     */
    private static DataStore mDataStore;
    /**
     * Static and replaced by every construction, so the guide methods use the Context of the most
     * recently built DataStore.
     */
    private static WeakReference<Context> mApplication;
    /**
     * Each field below is one preferences file, opened once in the constructor under the same name
     * as the field.
     */
    private SharedPreferences userInfo;
    private SharedPreferences config;
    private SharedPreferences weixin;
    private SharedPreferences location;
    private SharedPreferences player;
    private SharedPreferences guide;
    private SharedPreferences notify;
    private SharedPreferences user_record;
    private SharedPreferences upload;
    private SharedPreferences request_cache;
    private SharedPreferences update;

    public DataStore(Context app){
        userInfo = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        weixin = app.getSharedPreferences("weixin", Context.MODE_PRIVATE);
        location = app.getSharedPreferences("location", Context.MODE_PRIVATE);
        player = app.getSharedPreferences("player", Context.MODE_PRIVATE);
        guide = app.getSharedPreferences("guide", Context.MODE_PRIVATE);
        notify = app.getSharedPreferences("notify", Context.MODE_PRIVATE);
        user_record = app.getSharedPreferences("user_record", Context.MODE_PRIVATE);
        upload = app.getSharedPreferences("upload", Context.MODE_PRIVATE);
        request_cache = app.getSharedPreferences("request_cache", Context.MODE_PRIVATE);
        update = app.getSharedPreferences("update", Context.MODE_PRIVATE);
        mApplication = new WeakReference<>(app);
    }

    /**
     * Only the first call builds the instance; later calls keep the existing one even if given a
     * different Application.
     */
    public static void init(Application app){
        if(mDataStore == null){
            mDataStore = new DataStore(app);
        }
    }

    public static DataStore getInstance(){
        return mDataStore;
    }

    /**
     * 登陆：记录用户名和用户ID到文件系统
     */
    public void putLoginInfo(String userid, String username){
        // Both keys go in one editor, so they are saved together.
        Editor editor = userInfo.edit();
        editor.putString("userid", userid);
        editor.putString("username", username);

        EditorCompat.getInstance().apply(editor);
    }

    /**
     *登陆类型
     */
    public static final int LOGIN_BY_PHONE = 1;
    public static final int LOGIN_BY_WEIXIN = 2;
    /**
     * Stores one of the LOGIN_BY_ constants; getLoginType returns 0 when none has been stored or
     * after clearUserSessionId removed it.
     */
    public void putLoginType(int type) {
        Editor editor = userInfo.edit().putInt("login_type", type);
        EditorCompat.getInstance().apply(editor);
    }

    public int getLoginType() {
        return userInfo.getInt("login_type", 0);
    }
    /**
     * 登出：清空密码
     */
    public void clearLoginInfo() {
        // Removes only the "pwd" key, so getLastUsername and getLastUserid still return the last
        // values saved by putLoginInfo.
        Editor editor = userInfo.edit();
        editor.remove("pwd");
        EditorCompat.getInstance().apply(editor);
    }

    public String getLastUsername(){
        return userInfo.getString("username", null);
    }

    public String getLastUserid(){
        return userInfo.getString("userid", null);
    }

    /**
     * 记录初始sessionid到文件系统
     */
    public void putInitSessionId(String initSessionId){
        Editor editor = userInfo.edit();
        editor.putString("init_sessionid", initSessionId);
        EditorCompat.getInstance().apply(editor);
    }

    /**
     * 记录用户sessionid到文件系统
     */
    public void putUserSessionId(String userSessionId){
        Editor editor = userInfo.edit();
        editor.putString("user_sessionid", userSessionId);
        EditorCompat.getInstance().apply(editor);
    }

    /**
     * 清空用户sessionId和登陆类型
     */
    public void clearUserSessionId(){
        // Session id and login type are dropped in one write, while the init session id stays in
        // place.
        Editor editor = userInfo.edit();
        editor.remove("user_sessionid");
        editor.remove("login_type");
        EditorCompat.getInstance().apply(editor);
    }

    public String getInitSessionId(){
        return userInfo.getString("init_sessionid", null);
    }

    public String getUserSessionId(){
        return userInfo.getString("user_sessionid", null);
    }

    /**
     * Dates are compared as eight-digit yyyyMMdd numbers, which grow from one day to the next, so
     * a later day is always greater than the stored one. The first check on a new day resets the
     * stored date and the count to zero and grants a chance. On the same day a chance remains
     * while fewer than 3 plays have been counted.
     */
    private boolean hasFreePlayChance() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        int date = Integer.valueOf(df.format(new Date()));
        int lastDate = config.getInt("date", 0);
        int times = config.getInt("times", 0);
        if (lastDate < date) {
            Editor editor = config.edit();
            editor.putInt("date", date);
            editor.putInt("times", 0);

            EditorCompat.getInstance().apply(editor);

            return true;
        } else if (times < 3) {
            return true;
        }

        return false;
    }

    /**
     * Increments the stored count without checking the date, so the count only returns to zero
     * when hasFreePlayChance sees a new day. Calling needPopLogin before this method on a new day
     * therefore makes the count start again from 1.
     */
    public void addPlayTimes() {
        int times = config.getInt("times", 0);
        Editor editor = config.edit();
        editor.putInt("times", ++times);

        EditorCompat.getInstance().apply(editor);
    }

    /**
     * Returns true only when hasFreePlayChance denies a chance, which happens on the stored day
     * once the count is 3 or more. Example: with 3 plays counted today it returns true. On the
     * next day the count is reset and it returns false.
     */
    public boolean needPopLogin() {
        if (hasFreePlayChance()) {
            return false;
        } else {
            int times = config.getInt("times", 0);
            return times >= 3;
        }
    }

    public String getMacString(){
        return config.getString("mac", null);
    }

    public void setMacString(String mac){
        Editor editor = config.edit().putString("mac", mac);
        EditorCompat.getInstance().apply(editor);
    }

    /**
     * Returns 0 when no version has been stored.
     */
    public int getVersionCode(){
        return config.getInt("version", 0);
    }

    public void setVersionCode(int version){
        Editor editor = config.edit().putInt("version", version);
        EditorCompat.getInstance().apply(editor);
    }

    public String getChannelString(){
        return config.getString("channel", null);
    }

    public String getChannelCode(){
        return config.getString("channel_code", null);
    }

    public void setChannelString(String channel){
        Editor editor = config.edit().putString("channel", channel);
        EditorCompat.getInstance().apply(editor);
    }

    public void setChannelCode(String code){
        Editor editor = config.edit().putString("channel_code", code);
        EditorCompat.getInstance().apply(editor);
    }

    public void putWeixinInfo(String refresh_token, int expire, String openId){
        Editor editor = weixin.edit().putString("refresh_token", refresh_token);
        // The expiry is an absolute time in seconds. Example: an expire of 7200 saved when the
        // clock reads 1000 s stores 8200.
        editor.putLong("expire_at", System.currentTimeMillis() / 1000 + expire);
        editor.putString("openId", openId);

        EditorCompat.getInstance().apply(editor);
    }

    public String getWeixinRefreshToken(){
        return weixin.getString("refresh_token", null);
    }

    public String getWeixinOpenId(){
        return weixin.getString("openId", null);
    }

    /**
     * Reauthorization is needed once the stored expiry is at or before the current second, or when
     * either the refresh token or the openId is missing. With nothing saved, expire_at defaults to
     * 0 and the result is true.
     */
    public boolean needReauth(){
        long expireAt = weixin.getLong("expire_at", 0);
        return expireAt <= System.currentTimeMillis() / 1000
                || getWeixinRefreshToken() == null
                || getWeixinOpenId() == null;
    }

    public void saveLocation(String province, String city){
        Editor editor = location.edit().putString("province", province).putString("city", city);
        EditorCompat.getInstance().apply(editor);
    }

    /**
     * @return String[0] = province, String[1] = city
     */
    public String[] getLocation(){
        // Either element may be null when no location has been saved.
        String province = location.getString("province", null);
        String city = location.getString("city", null);
        return new String[]{province, city};
    }

    public boolean getBarrageStatus(){
        // The barrage is on by default when no status has been stored.
        return player.getBoolean("status", true);
    }

    public String getPlayerClarity(){
        // Falls back to "sd" when no clarity has been chosen.
        return player.getString("clarity", "sd");
    }

    public void setPlayerClarity(String clarity){
        Editor editor = player.edit().putString("clarity", clarity);
        EditorCompat.getInstance().apply(editor);
    }

    public boolean needGuide(){
        // Compares the resource guide_version with the last version marked as seen, which defaults
        // to 0. The guide is shown again whenever the resource number is raised above the stored
        // one.
        int guide_version = mApplication.get().getResources().getInteger(R.integer.guide_version);
        return guide_version > guide.getInt("guide_version", 0);
    }

    public void setHasGuide(){
        // Records the current resource version, so needGuide returns false until that resource
        // number increases.
        int guide_version = mApplication.get().getResources().getInteger(R.integer.guide_version);
        Editor editor = guide.edit().putInt("guide_version", guide_version);
        EditorCompat.getInstance().apply(editor);
    }

    public void setLatestNotifyId(int id){
        Editor editor = notify.edit().putInt("id", id);
        EditorCompat.getInstance().apply(editor);
    }

    public int getLatestNotifyId(){
        return notify.getInt("id", 0);
    }

    public void setNotifySwidth(boolean on){
        Editor editor = notify.edit().putBoolean("switch",on);
        EditorCompat.getInstance().apply(editor);
    }

    public boolean getNotifySwidth(){
        // Notifications default to on.
        return notify.getBoolean("switch", true);
    }

    public void setNotifyIndex(int index){
        Editor editor = notify.edit().putInt("index",index);
        EditorCompat.getInstance().apply(editor);
    }

    public int getNotifyIndex(){
        return notify.getInt("index", 0);
    }

    public void setCurrentNotifyIds(List<Integer> ids){
        // The id list is stored as a JSON array string, with nulls kept.
        Editor editor = notify.edit().putString("notify_ids",new GsonBuilder().serializeNulls().create().toJson(ids));
        EditorCompat.getInstance().apply(editor);
    }

    public List<Integer> getCurrentNotifyIds(){
        // With no stored value the empty string is parsed, which gives null, so callers always
        // receive a list, empty in that case.
        String ids = notify.getString("notify_ids","");
        Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
        List<Integer> currentNotifyIds = new GsonBuilder().create().fromJson(ids, type);
        if (currentNotifyIds == null) {
            return new ArrayList<>();
        } else {
            return currentNotifyIds;
        }
    }

    public void setLatestDiscovery(int latestDiscovery) {
        Editor editor = user_record.edit().putInt("latest_discovery",latestDiscovery);
        EditorCompat.getInstance().apply(editor);
    }

    public int getLatestDiscovery() {
        return user_record.getInt("latest_discovery", 0);
    }

    public void setLatestCoupon(int latestCoupon) {
        Editor editor = user_record.edit().putInt("latest_coupon",latestCoupon);
        EditorCompat.getInstance().apply(editor);
    }

    public int getLatestCoupon() {
        return user_record.getInt("latest_coupon", 0);
    }

    public void setMineCourseChoice(boolean choice) {
        Editor editor = user_record.edit().putBoolean("mine_course_choice",choice);
        EditorCompat.getInstance().apply(editor);
    }

    public boolean getMineCourseChoice() {
        return user_record.getBoolean("mine_course_choice", false);
    }

    public void setAutoPlaySwidth(boolean on){
        Editor editor = user_record.edit().putBoolean("autoplay",on);
        EditorCompat.getInstance().apply(editor);
    }

    public boolean getAutoPlaySwidth(){
        // Autoplay defaults to on.
        return user_record.getBoolean("autoplay", true);
    }

    /**
     * @return 循环返回 0 到 maxIndex - 1 的序号，每次调用后前进一位
     */
    public int getLastAlarmIndex(int maxIndex){
        // Returns the stored index and saves the next one, wrapping to 0 once the index reaches
        // maxIndex. Example with maxIndex 3: successive calls return 0, 1, 2, 0, 1. When maxIndex
        // is 0 or less, every call returns 0.
        int index = user_record.getInt("alarm_index", 0);
        if(index >= maxIndex){
            index = 0;
        }
        Editor editor = user_record.edit().putInt("alarm_index", index + 1);
        EditorCompat.getInstance().apply(editor);
        return index;
    }

    public void setMasterSignupRecord(long courseid, String ids){
        // One key per course id, such as master_signup_record_42, so each course keeps its own
        // string.
        final String key = "master_signup_record_" + courseid;
        Editor editor = user_record.edit().putString(key, ids);
        EditorCompat.getInstance().apply(editor);
    }

    public String getMasterSignupRecord(long courseid){
        final String key = "master_signup_record_" + courseid;
        return user_record.getString(key, null);
    }

    public void setNotifyConfig(int total, int days){
        // Kept in the config file, not the notify file.
        Editor editor = config.edit()
                .putInt("notify_last_request_count", total)
                .putInt("notify_last_request_days", days);
        EditorCompat.getInstance().apply(editor);
    }

    public int getNotifyRequestTotal(){
        return config.getInt("notify_last_request_count", 0);
    }

    public int getNotifyRequestDays(){
        return config.getInt("notify_last_request_days", 0);
    }

    public void addUploadInfo(String lid, String aid, String ecid, String path){
        // The three ids joined with underscores form the key, so addUploadInfo, delUploadInfo and
        // getUploadInfo must be given the same three values to reach the same entry.
        final String key = lid + "_" + aid + "_" + ecid;
        Editor editor = upload.edit().putString(key, path);
        EditorCompat.getInstance().apply(editor);
    }

    public void delUploadInfo(String lid, String aid, String ecid){
        final String key = lid + "_" + aid + "_" + ecid;
        Editor editor = upload.edit().remove(key);
        EditorCompat.getInstance().apply(editor);
    }

    public String getUploadInfo(String lid, String aid, String ecid){
        final String key = lid + "_" + aid + "_" + ecid;
        return upload.getString(key, null);
    }

    public void setRequestCache(String url, String data){
        // The full url string is the key, so the same url overwrites its earlier cached data.
        Editor editor = request_cache.edit().putString(url, data);
        EditorCompat.getInstance().apply(editor);
    }

    public String getRequestCache(String url){
        return request_cache.getString(url, null);
    }

    public void setUpdateCheckTime(String time){
        Editor editor = update.edit().putString("last_check_time", time);
        EditorCompat.getInstance().apply(editor);
    }

    public String getUpdateCheckTime(){
        // An empty string means no check time has been saved.
        return update.getString("last_check_time", "");
    }

    public void saveUpdateApkInfo(int version, String filename){
        Editor editor = update.edit();
        editor.putInt("version", version);
        editor.putString("filename", filename);

        EditorCompat.getInstance().apply(editor);
    }

    public int getUpdateLastVersion(){
        // Falls back to 1, unlike getVersionCode in the config file, which falls back to 0.
        return update.getInt("version", 1);
    }

    public String getUpdateLastName(){
        return update.getString("filename", null);
    }
}
