/*
 * Wraps profile and account operations around network calls and keeps the local copies in step
 * with them. Each update method first calls ProfileNet, and only when that returns 0 does it write
 * the new values to the account file, the ProfileMapper database and the cached MyProfile objects.
 * Reads go the other way, falling back from the account file to MyProfile and then to the
 * database. uptProfile sends only the fields that differ from the cached profile. refreshProfile
 * reloads the profile on a new thread without blocking the caller.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Account;
import com.lorsanor.domain.Feeling;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.utils.FileUtils;

import java.util.List;

public class ProfileService {

    private Context context;
    /**
     * Local database access for the stored UserInfo, built once per service from the same Context.
     */
    private ProfileMapper profileMapper;


    public ProfileService(Context context) {
        this.context = context;
        profileMapper = new ProfileMapper(context);
    }

    /**
     * Passes the call straight to the network layer; nothing is cached or written locally.
     */
    public List<UserInfo> getProfiles(List<Integer> userIds) {
        return ProfileNet.getProfiles(context, userIds);
    }

    /**
     * Returns a two-element array of username then password, or null when none of the three
     * sources has one.
     */
    public String[] getAccount() {
        // The account file is tried first, and only a null result moves on to the next source; a
        // non-null array is returned as it is.
        String[] account = FileUtils.readAccount(context);
        if (account == null) {
            account = MyProfile.getAccount(context);
            if (account == null) {
                // Last resort: the stored profile row, with the pair built from its username and
                // password.
                UserInfo user = profileMapper.select();
                if (user != null) {
                    account = new String[]{user.getUsername(), user.getPassword()};
                }
            }
        }
        return account;
    }

    /**
     * Returns ProfileNet's result code; 0 is the only value that changes local state.
     */
    public int uptAccount(Account account) {
        int result = ProfileNet.uptAccount(context, account);
        if (result == 0) {
            // The new credentials go to every place getAccount reads, so a later getAccount sees
            // them whichever source answers first.
            FileUtils.writeAccount(context, account.getNewUsername(), account.getNewPassword());
            profileMapper.updateAccount(account);

            // The cached profile object is edited in place rather than replaced.
            UserInfo user = MyProfile.getProfile(context);
            user.setUsername(account.getNewUsername());
            user.setPassword(account.getNewPassword());
        }
        return result;
    }

    /**
     * Builds a sparse UserInfo that holds only the changed fields plus the user id, and sends that
     * to the server. A field that is null in updatedCurrent is left out, so it counts as
     * unchanged. For example, if only city differs, the request carries just city and userId.
     */
    public int uptProfile(UserInfo updatedCurrent) {
        UserInfo current = MyProfile.getProfile(context);
        UserInfo newUser = new UserInfo();
        // Birthday is compared with TextUtils.equals, which accepts null on either side, and
        // unlike the fields below it has no null check first.
        if (!TextUtils.equals(updatedCurrent.getBirthday(), current.getBirthday())) {
            newUser.setBirthday(updatedCurrent.getBirthday());
        }
        if (updatedCurrent.getBloodType() != null) {
            if (!updatedCurrent.getBloodType().equals(current.getBloodType())) {
                newUser.setBloodType(updatedCurrent.getBloodType());
            }
        }
        if (updatedCurrent.getChildren() != null) {
            if (!updatedCurrent.getChildren().equals(current.getChildren())) {
                newUser.setChildren(updatedCurrent.getChildren());
            }
        }
        if (updatedCurrent.getCity() != null) {
            if (!updatedCurrent.getCity().equals(current.getCity())) {
                newUser.setCity(updatedCurrent.getCity());
            }
        }
        if (updatedCurrent.getDrink() != null) {
            if (!updatedCurrent.getDrink().equals(current.getDrink())) {
                newUser.setDrink(updatedCurrent.getDrink());
            }
        }
        if (updatedCurrent.getEducation() != null) {
            if (!updatedCurrent.getEducation().equals(current.getEducation())) {
                newUser.setEducation(updatedCurrent.getEducation());
            }
        }
        if (updatedCurrent.getHeight() != null) {
            if (!updatedCurrent.getHeight().equals(current.getHeight())) {
                newUser.setHeight(updatedCurrent.getHeight());
            }
        }
        if (updatedCurrent.getWeight() != null) {
            if (!updatedCurrent.getWeight().equals(current.getWeight())) {
                newUser.setWeight(updatedCurrent.getWeight());
            }
        }
        if (updatedCurrent.getHouse() != null) {
            if (!updatedCurrent.getHouse().equals(current.getHouse())) {
                newUser.setHouse(updatedCurrent.getHouse());
            }
        }
        if (updatedCurrent.getIncome() != null) {
            if (!updatedCurrent.getIncome().equals(current.getIncome())) {
                newUser.setIncome(updatedCurrent.getIncome());
            }
        }
        if (updatedCurrent.getJob() != null) {
            if (!updatedCurrent.getJob().equals(current.getJob())) {
                newUser.setJob(updatedCurrent.getJob());
            }
        }
        if (updatedCurrent.getMarriage() != null) {
            if (!updatedCurrent.getMarriage().equals(current.getMarriage())) {
                newUser.setMarriage(updatedCurrent.getMarriage());
            }
        }
        if (updatedCurrent.getNation() != null) {
            if (!updatedCurrent.getNation().equals(current.getNation())) {
                newUser.setNation(updatedCurrent.getNation());
            }
        }
        // The nickname is sent only when it is non-empty, so an empty string never replaces the
        // existing nickname.
        if (!TextUtils.isEmpty(updatedCurrent.getNickname())) {
            if (!updatedCurrent.getNickname().equals(current.getNickname())) {
                newUser.setNickname(updatedCurrent.getNickname());
            }
        }
        if (updatedCurrent.getProvince() != null) {
            if (!updatedCurrent.getProvince().equals(current.getProvince())) {
                newUser.setProvince(updatedCurrent.getProvince());
            }
        }
        if (updatedCurrent.getRemoteLove() != null) {
            if (!updatedCurrent.getRemoteLove().equals(current.getRemoteLove())) {
                newUser.setRemoteLove(updatedCurrent.getRemoteLove());
            }
        }
        if (updatedCurrent.getSmoke() != null) {
            if (!updatedCurrent.getSmoke().equals(current.getSmoke())) {
                newUser.setSmoke(updatedCurrent.getSmoke());
            }
        }
        if (updatedCurrent.getWithParent() != null) {
            if (!updatedCurrent.getWithParent().equals(current.getWithParent())) {
                newUser.setWithParent(updatedCurrent.getWithParent());
            }
        }
        if (updatedCurrent.getHobby() != null) {
            if (!updatedCurrent.getHobby().equals(current.getHobby())) {
                newUser.setHobby(updatedCurrent.getHobby());
            }
        }
        if (updatedCurrent.getPersonality() != null) {
            if (!updatedCurrent.getPersonality().equals(current.getPersonality())) {
                newUser.setPersonality(updatedCurrent.getPersonality());
            }
        }
        // The id is always set so the server can tell which profile the partial record belongs to.
        newUser.setUserId(updatedCurrent.getUserId());

        int updated = ProfileNet.uptProfile(context, newUser);
        if (updated == 0) {
            // On success the full updatedCurrent, not the diff, is written to both the database
            // and the cache.
            profileMapper.update(updatedCurrent);
            MyProfile.setProfile(context, updatedCurrent);
        }

        return updated;
    }

    /**
     * Sends the text for the static MyProfile.userId; on result 0 the cached Feeling takes the
     * text as its new content and is saved back.
     */
    public int uptFeeling(String feeling) {
        int updated = ProfileNet.uptFeeling(context, MyProfile.userId, feeling);
        if (updated == 0) {
            Feeling myFeeling = MyProfile.getFeeling(context);
            myFeeling.setNewContent(feeling);
            MyProfile.setFeeling(context, myFeeling);
        }

        return updated;
    }

    /**
     * Starts a new thread per call and returns at once, so the caller sees neither the result nor
     * any error.
     */
    public static void refreshProfile(final Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                ProfileNet.refreshProfile(context);
            }
        }.start();
    }

}
