/*
 * Holds the signed-in user's state and settings in static fields, backed by the private
 * "prefs_lorsanor" SharedPreferences file and a ProfileMapper. Most getters load lazily: the first
 * call reads stored values, or built-in defaults, into a cached object, and later calls return
 * that same object without rereading storage. The matching setters replace the cache and write
 * each field back with a synchronous commit. Because everything is static, all callers in the
 * process share one copy, and changes made to a returned object alter the cache but reach storage
 * only through its setter.
 */
package com.lorsanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.ApkInfo;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.domain.Feeling;
import com.lorsanor.domain.PushSet;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MyProfile {
    /**
     * user id
     */
    public static int userId;
    /**
     * These id lists live only in memory: they are never written to preferences, and clear()
     * empties and drops them.
     */
    private static List<Integer> sayHies;
    private static List<Integer> toPhotos;
    /**
     * Cached copy of the list stored under "follows"; null means not loaded yet.
     */
    private static List<Integer> follows;
    /**
     * Cached by getSp; other methods open the same file by name directly, which gives the same
     * preferences.
     */
    private static SharedPreferences sp;
    private static UserInfo profile;
    private static ProfileMapper profileMapper;
    private static QueryParams queryParams;
    private static PushSet pushSet;
    private static Feeling feeling;
    public static ChooseMate chooseMate;
    private static ApkInfo apkInfo;
    /**
     * Null until first read from preferences, so each stored time is loaded at most once per
     * process unless a setter replaces it.
     */
    private static Long lastGetMsg;
    private static Long lastOnline;
    /**
     * With this start value the first isAlarm call in a process passes, since the clock is far
     * past 5001 ms.
     */
    private static long lastAlarm = 1;

    public static boolean checkedAvatar = false;

    /**
     * Built on first use from whichever Context is passed; contexts passed later are ignored.
     */
    public static SharedPreferences getSp(final Context c) {
        if(sp==null) {
            sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
        }
        return sp;
    }


    /**
     * Returns a fresh two-element array, username then password, with empty strings when nothing
     * is stored.
     */
    public static String[] getAccount(final Context c) {
        String[] account = new String[2];
        SharedPreferences sp = getSp(c);
        account[0] = sp.getString("username", "");
        account[1] = sp.getString("password", "");
        return account;
    }

    /**
     * Expects values[0] as username and values[1] as password. A null array changes nothing, and a
     * shorter one throws before commit is reached.
     */
    public static void setAccount(final Context c, final String[] values) {
        if(values!=null) {
            SharedPreferences sp = getSp(c);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("username", values[0]);
            editor.putString("password", values[1]);
            editor.commit();
        }
    }

    /**
     * Returns the live cached list, creating an empty one if needed; additions by callers change
     * shared state that clear() later wipes.
     */
    public static List<Integer> getSayHies() {
        if(sayHies==null) {
            sayHies = new ArrayList<Integer>();
        }
        return sayHies;
    }

    public static void setSayHies(List<Integer> sayHies) {
        MyProfile.sayHies = sayHies;
    }

    public static List<Integer> getToPhotos() {
        if(toPhotos==null) {
            toPhotos = new ArrayList<Integer>();
        }
        return toPhotos;
    }

    public static void setToPhotos(List<Integer> toPhotos) {
        MyProfile.toPhotos = toPhotos;
    }

    /**
     * whether user has login
     * @return
     */
    public static boolean exist() {
        // Any positive id counts as logged in; clear() sets it back to 0 and getProfile sets it
        // from a loaded profile.
        return userId>0;
    }

    /**
     * Resets the login and drops the cached profile, mate, push and id-list state. The lists are
     * emptied in place first, so references that callers still hold become empty too. Preferences
     * are untouched, so the next getChooseMate or getPushSet reloads the last saved values.
     * Follows, query params, feeling, apk info and the timestamps keep their caches.
     */
    public static void clear() {
        userId = 0;
        profile = null;
        chooseMate = null;
        pushSet = null;
        if(sayHies!=null) {
            sayHies.clear();
            sayHies = null;
        }
        if(toPhotos!=null) {
            toPhotos.clear();
            toPhotos = null;
        }
    }

    /**
     * Loads once from the "follows" string: a missing or empty value becomes a new empty list,
     * otherwise StringUtils.convertList parses it.
     */
    public static List<Integer> getFollows(final Context c) {
        if(follows==null) {
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            String value = sp.getString("follows", null);
            if(TextUtils.isEmpty(value)) {
                follows = new ArrayList<Integer>();
            }
            else {
                follows = StringUtils.convertList(value);
            }
        }
        return follows;
    }

    /**
     * Replaces the cache and stores StringUtils.listToString of the list, which getFollows in a
     * later process parses back through convertList.
     */
    public static void setFollows(final Context c, List<Integer> follows) {
        MyProfile.follows = follows;
        SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("follows", StringUtils.listToString(follows));
        editor.commit();
    }

    /**
     * Defaults when nothing is stored: ages 0 to 80, heights 0 to 220, and 0 for location,
     * marriage and income.
     */
    public static QueryParams getQueryParams(final Context c) {
        if(queryParams==null) {
            queryParams = new QueryParams();
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            queryParams.ageFrom = sp.getInt("query_age_from", 0);
            queryParams.ageTo = sp.getInt("query_age_to", 80);
            queryParams.location = sp.getInt("query_location", 0);
            queryParams.heightFrom = sp.getInt("query_height_from", 0);
            queryParams.heightTo = sp.getInt("query_height_to", 220);
            queryParams.marriage = sp.getInt("query_marriage", 0);
            queryParams.income = sp.getInt("query_income", 0);
        }
        return queryParams;
    }

    /**
     * params must be non-null, because its fields are read with no check.
     */
    public static void setQueryParams(final Context c, QueryParams params) {
        queryParams = params;
        SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("query_age_from", params.ageFrom);
        editor.putInt("query_age_to", params.ageTo);
        editor.putInt("query_location", params.location);
        editor.putInt("query_height_from", params.heightFrom);
        editor.putInt("query_height_to", params.heightTo);
        editor.putInt("query_marriage", params.marriage);
        editor.putInt("query_income", params.income);
        editor.commit();
    }

    /**
     * Created once from the first Context passed and reused for every later select.
     */
    private static ProfileMapper getProfileMapper(final Context c) {
        if(profileMapper==null) {
            profileMapper = new ProfileMapper(c);
        }
        return profileMapper;
    }

    /**
     * Queries the mapper whenever there is no cached profile or it lacks a user id, so an
     * incomplete profile is refetched on each call. On success it also sets userId and overlays
     * the four integrity values from preferences, each defaulting to 0. A null select leaves
     * profile null and userId unchanged.
     */
    public static UserInfo getProfile(final Context c) {
        if(profile==null||profile.getUserId()==null) {
            profile = getProfileMapper(c).select();
            if(profile!=null&&profile.getUserId()!=null) {
                userId = profile.getUserId();
                SharedPreferences sp = c.getSharedPreferences(
                        "prefs_lorsanor", Context.MODE_PRIVATE);
                profile.setInteProfile(sp.getInt("inte_profile", 0));
                profile.setIntePhoto(sp.getInt("inte_photo", 0));
                profile.setInteMobile(sp.getInt("inte_mobile", 0));
                profile.setInteIdentity(sp.getInt("inte_identity", 0));
            }
        }
        return profile;
    }

    /**
     * Writes the four integrity values only when the identity value is present; otherwise
     * preferences stay as they were.
     */
    public static void setIntegrity(final Context c, UserInfo user) {
        if(user!=null&&user.getInteIdentity()!=null) {
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("inte_profile", user.getInteProfile());
            editor.putInt("inte_photo", user.getIntePhoto());
            editor.putInt("inte_mobile", user.getInteMobile());
            editor.putInt("inte_identity", user.getInteIdentity());
            editor.commit();
        }
    }

    /**
     * Caches the user without touching userId, and persists its integrity values; a null user is
     * ignored.
     */
    public static void setProfile(final Context c, UserInfo user) {
        if(user!=null) {
            profile = user;
            setIntegrity(c, user);
        }
    }

    /**
     * Missing texts default to empty strings.
     */
    public static Feeling getFeeling(final Context c) {
        if(feeling==null) {
            feeling = new Feeling();
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            feeling.setContent(sp.getString("feeling_content", ""));
            feeling.setNewContent(sp.getString("feeling_new_content", ""));
        }
        return feeling;
    }

    /**
     * f must be non-null; both of its texts are stored.
     */
    public static void setFeeling(final Context c, Feeling f) {
        feeling = f;
        SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("feeling_content", f.getContent());
        editor.putString("feeling_new_content", f.getNewContent());
        editor.commit();
    }

    /**
     * Defaults: ages 16 to 80, location 440000, heights 140 to 220, education and income 0.
     */
    public static ChooseMate getChooseMate(final Context c) {
        if(chooseMate==null) {
            chooseMate = new ChooseMate();
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            chooseMate.setAgeFrom(sp.getInt("choose_mate_age_from", 16));
            chooseMate.setAgeTo(sp.getInt("choose_mate_age_to", 80));
            chooseMate.setLocation(sp.getInt("choose_mate_location", 440000));
            chooseMate.setHeightFrom(sp.getInt("choose_mate_height_from", 140));
            chooseMate.setHeightTo(sp.getInt("choose_mate_height_to", 220));
            chooseMate.setEducation(sp.getInt("choose_mate_education", 0));
            chooseMate.setIncome(sp.getInt("choose_mate_income", 0));
        }
        return chooseMate;
    }

    /**
     * A null argument leaves both the cache and preferences unchanged.
     */
    public static void setChooseMate(final Context c, ChooseMate cm) {
        if(cm!=null) {
            chooseMate = cm;
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("choose_mate_age_from", cm.getAgeFrom());
            editor.putInt("choose_mate_age_to", cm.getAgeTo());
            editor.putInt("choose_mate_location", cm.getLocation());
            editor.putInt("choose_mate_height_from", cm.getHeightFrom());
            editor.putInt("choose_mate_height_to", cm.getHeightTo());
            editor.putInt("choose_mate_education", cm.getEducation());
            editor.putInt("choose_mate_income", cm.getIncome());
            editor.commit();
        }
    }

    /**
     * Defaults: time range 7 to 23, open and sound on, vibrate off.
     */
    public static PushSet getPushSet(final Context c) {
        if(pushSet==null) {
            pushSet = new PushSet();
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            pushSet.setTimeFrom(sp.getInt("push_set_time_from", 7));
            pushSet.setTimeTo(sp.getInt("push_set_time_to", 23));
            pushSet.setOpen(sp.getBoolean("push_set_open", true));
            pushSet.setSound(sp.getBoolean("push_set_sound", true));
            pushSet.setVibrate(sp.getBoolean("push_set_vibrate", false));
        }
        return pushSet;
    }

    public static void setPushSet(final Context c, PushSet p) {
        if(p!=null) {
            pushSet = p;
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("push_set_time_from", p.getTimeFrom());
            editor.putInt("push_set_time_to", p.getTimeTo());
            editor.putBoolean("push_set_open", p.isOpen());
            editor.putBoolean("push_set_sound", p.isSound());
            editor.putBoolean("push_set_vibrate", p.isVibrate());
            editor.commit();
        }
    }

    /**
     * With nothing stored, the id is -1 and the name is empty, and CompleteReceiver acts on
     * neither.
     */
    public static ApkInfo getApkInfo(final Context c) {
        if(apkInfo==null) {
            apkInfo = new ApkInfo();
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            apkInfo.setDownId(sp.getLong("upgrade_down_id", -1));
            apkInfo.setName(sp.getString("upgrade_name", ""));
        }
        return apkInfo;
    }

    public static void setApkInfo(final Context c, ApkInfo a) {
        if(a!=null) {
            apkInfo = a;
            SharedPreferences sp = c.getSharedPreferences("prefs_lorsanor",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("upgrade_down_id", a.getDownId());
            editor.putString("upgrade_name", a.getName());
            editor.commit();
        }
    }

    public static long getLastAlarm() {
        return lastAlarm;
    }

    /**
     * Moves the throttle window; setting it to the current time blocks isAlarm for the next five
     * seconds.
     */
    public static void setLastAlarm(long lastAlarm) {
        MyProfile.lastAlarm = lastAlarm;
    }

    /**
     * A rate limit with a side effect: it returns true and records now only when more than 5000 ms
     * have passed since the last true result. With lastAlarm at 10000, a call at 15000 returns
     * false, while one at 15001 returns true and sets lastAlarm to 15001. BootReceiver and
     * RoseApp.init both call it before starting polling.
     */
    public static boolean isAlarm() {//alarm greater than 5s
        long now = System.currentTimeMillis();
        if(now>lastAlarm+5000) {
            lastAlarm = now;
            return true;
        }
        return false;
    }

    /**
     * Reads "last_online" once, falling back to Constant.DEFAULT_LAST_ONLINE, then serves the
     * cached value.
     */
    public static Long getLastOnline(final Context c) {
        if(lastOnline==null) {
            lastOnline = getSp(c).getLong(
                    "last_online", Constant.DEFAULT_LAST_ONLINE);

        }
        return lastOnline;
    }

    /**
     * A null time is ignored, leaving both cache and storage as they were.
     */
    public static void setLastOnline(final Context c, Long online) {
        if(online!=null) {
            lastOnline = online;
            SharedPreferences sp = getSp(c);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("last_online", online);
            editor.commit();
        }
    }

    /**
     * get last action interval millis
     * @param c
     * @return
     */
    public static long getActDuring(final Context c) {
        // Milliseconds since the stored last-online time; for example, a stored 1000 and now at
        // 61000 give 60000.
        long now = System.currentTimeMillis();
        return now-getLastOnline(c);
    }

    /**
     * Same lazy load as getLastOnline, under "last_get_msg" with DEFAULT_LAST_GET_MSG.
     */
    public static Long getLastGetMsg(final Context c) {
        if(lastGetMsg==null) {
            lastGetMsg = getSp(c).getLong(
                    "last_get_msg", Constant.DEFAULT_LAST_GET_MSG);

        }
        return lastGetMsg;
    }

    public static void setLastGetMsg(final Context c, Long msgTime) {
        if(msgTime!=null) {
            lastGetMsg = msgTime;
            SharedPreferences sp = getSp(c);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("last_get_msg", msgTime);
            editor.commit();
        }
    }

    /**
     * get last get msg interval millis
     * @param c
     * @return
     */
    public static long getIntervalGetMsg(final Context c) {
        // Elapsed milliseconds since getLastGetMsg; this is negative if the stored time lies in
        // the future.
        long now = System.currentTimeMillis();
        return now-getLastGetMsg(c);
    }
}
