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
    private ProfileMapper profileMapper;


    public ProfileService(Context context) {
        this.context = context;
        profileMapper = new ProfileMapper(context);
    }

    public List<UserInfo> getProfiles(List<Integer> userIds) {
        return ProfileNet.getProfiles(context, userIds);
    }

    public String[] getAccount() {
        String[] account = FileUtils.readAccount(context);
        if (account == null) {
            account = MyProfile.getAccount(context);
            if (account == null) {
                UserInfo user = profileMapper.select();
                if (user != null) {
                    account = new String[]{user.getUsername(), user.getPassword()};
                }
            }
        }
        return account;
    }

    public int uptAccount(Account account) {
        int result = ProfileNet.uptAccount(context, account);
        if (result == 0) {
            FileUtils.writeAccount(context, account.getNewUsername(), account.getNewPassword());
            profileMapper.updateAccount(account);

            UserInfo user = MyProfile.getProfile(context);
            user.setUsername(account.getNewUsername());
            user.setPassword(account.getNewPassword());
        }
        return result;
    }

    public int uptProfile(UserInfo updatedCurrent) {
        UserInfo current = MyProfile.getProfile(context);
        UserInfo newUser = new UserInfo();
        if (!updatedCurrent.getBirthday().equals(current.getBirthday())) {
            newUser.setBirthday(updatedCurrent.getBirthday());
        }
        if (updatedCurrent.getBloodType() != null) {
            if (updatedCurrent.getBloodType().compareTo(current.getBloodType()) != 0) {
                newUser.setBloodType(updatedCurrent.getBloodType());
            }
        }
        if (updatedCurrent.getChildren() != null) {
            if (updatedCurrent.getChildren().compareTo(current.getChildren()) != 0) {
                newUser.setChildren(updatedCurrent.getChildren());
            }
        }
        if (updatedCurrent.getCity() != null) {
            if (updatedCurrent.getCity().compareTo(current.getCity()) != 0) {
                newUser.setCity(updatedCurrent.getCity());
            }
        }
        if (updatedCurrent.getDrink() != null) {
            if (updatedCurrent.getDrink().compareTo(current.getDrink()) != 0) {
                newUser.setDrink(updatedCurrent.getDrink());
            }
        }
        if (updatedCurrent.getEducation() != null) {
            if (updatedCurrent.getEducation().compareTo(current.getEducation()) != 0) {
                newUser.setEducation(updatedCurrent.getEducation());
            }
        }
        if (updatedCurrent.getHeight() != null) {
            if (updatedCurrent.getHeight().compareTo(current.getHeight()) != 0) {
                newUser.setHeight(updatedCurrent.getHeight());
            }
        }
        if (updatedCurrent.getWeight() != null) {
            if (updatedCurrent.getWeight().compareTo(current.getWeight()) != 0) {
                newUser.setWeight(updatedCurrent.getWeight());
            }
        }
        if (updatedCurrent.getHouse() != null) {
            if (updatedCurrent.getHouse().compareTo(current.getHouse()) != 0) {
                newUser.setHouse(updatedCurrent.getHouse());
            }
        }
        if (updatedCurrent.getIncome() != null) {
            if (updatedCurrent.getIncome().compareTo(current.getIncome()) != 0) {
                newUser.setIncome(updatedCurrent.getIncome());
            }
        }
        if (updatedCurrent.getJob() != null) {
            if (updatedCurrent.getJob().compareTo(current.getJob()) != 0) {
                newUser.setJob(updatedCurrent.getJob());
            }
        }
        if (updatedCurrent.getMarriage() != null) {
            if (updatedCurrent.getMarriage().compareTo(current.getMarriage()) != 0) {
                newUser.setMarriage(updatedCurrent.getMarriage());
            }
        }
        if (updatedCurrent.getNation() != null) {
            if (updatedCurrent.getNation().compareTo(current.getNation()) != 0) {
                newUser.setNation(updatedCurrent.getNation());
            }
        }
        if (!TextUtils.isEmpty(updatedCurrent.getNickname())) {
            if (!updatedCurrent.getNickname().equals(current.getNickname())) {
                newUser.setNickname(updatedCurrent.getNickname());
            }
        }
        if (updatedCurrent.getProvince() != null) {
            if (updatedCurrent.getProvince().compareTo(current.getProvince()) != 0) {
                newUser.setProvince(updatedCurrent.getProvince());
            }
        }
        if (updatedCurrent.getRemoteLove() != null) {
            if (updatedCurrent.getRemoteLove().compareTo(current.getRemoteLove()) != 0) {
                newUser.setRemoteLove(updatedCurrent.getRemoteLove());
            }
        }
        if (updatedCurrent.getSmoke() != null) {
            if (updatedCurrent.getSmoke().compareTo(current.getSmoke()) != 0) {
                newUser.setSmoke(updatedCurrent.getSmoke());
            }
        }
        if (updatedCurrent.getWithParent() != null) {
            if (updatedCurrent.getWithParent().compareTo(current.getWithParent()) != 0) {
                newUser.setWithParent(updatedCurrent.getWithParent());
            }
        }
        if (updatedCurrent.getHobby() != null) {
            if (updatedCurrent.getHobby().compareTo(current.getHobby()) != 0) {
                newUser.setHobby(updatedCurrent.getHobby());
            }
        }
        if (updatedCurrent.getPersonality() != null) {
            if (updatedCurrent.getPersonality().compareTo(current.getPersonality()) != 0) {
                newUser.setPersonality(updatedCurrent.getPersonality());
            }
        }
        newUser.setUserId(updatedCurrent.getUserId());

        int updated = ProfileNet.uptProfile(context, newUser);
        if (updated == 0) {
            profileMapper.update(updatedCurrent);
            MyProfile.setProfile(context, updatedCurrent);
        }

        return updated;
    }

    public int uptFeeling(String feeling) {
        int updated = ProfileNet.uptFeeling(context, MyProfile.userId, feeling);
        if (updated == 0) {
            Feeling myFeeling = MyProfile.getFeeling(context);
            myFeeling.setNewContent(feeling);
            MyProfile.setFeeling(context, myFeeling);
        }

        return updated;
    }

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
