/*
 * Carries one user's profile, account and contact values, most coded as Integer, with a getter and
 * setter for each. convert builds a list of users from a JSON array through the full constructor,
 * clone makes a field-by-field copy, and getAge derives an age from the stored birthday string on
 * each call. Fields start null; users from convert get 0 or an empty string instead wherever a key
 * is absent.
 */
package com.lorsanor.domain;

import com.lorsanor.utils.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基本信息对象
 */
public class UserInfo implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 3358935035354480453L;
	
	/**
	 * Boxed Integer fields let null mean not set, distinct from 0; objects built by convert never
	 * hold null in them because optInt always returns an int.
	 */
	private Integer userId = null;					// 用户id
	private String username;	// 用户名
	private String password;	// 密码
	private String nickname;	// 昵称(旧)
	private String nicknameNew;	// 昵称(新)
	/**
	 * From convert, a missing sex key gives 0, not null.
	 */
	private Integer sex = null;	// 性别
	private String avatar;		// 头像
	private Integer avatarNew = null;	// 头像是否有新版本
	private String feeling;		// 个性签名
	private String birthday;	// 生日
	private Integer nation = null;			// 民族
	private Integer province = null;			// 省份
	private Integer city = null;				// 城市
	private Integer nativePlace = null;		// 籍贯
	private Integer identity = null;			// 身份
	private Integer height = null;				// 身高
	private Integer weight = null;				// 体重
	private Integer education = null;			// 教育 
	private Integer job = null;				// 行业分类
	private Integer income = null;				// 月收入
	private Integer bloodType = null;				// 血型
	private Integer marriage = null;				// 婚姻
	private Integer faith = null;					// 信仰
	private Integer smoke = null;					// 吸烟
	private Integer drink = null;					// 饮酒
	private Integer house = null;					// 住房
	private Integer children = null;				// 孩子
	private Integer remoteLove = null;			// 异地恋
	private Integer withParent = null;			// 与父母同住
	private String mobile;		// 手机
	private String qq;				// QQ
	/**
	 * deadline is kept as raw text and, unlike birthday, is never parsed in this class.
	 */
	private String deadline;	// 有效期
	private Integer mobilePublish = null;		// 手机号码是否公开
	private Integer qqPublish = null;			// Q Q 是否公开
	private String hobby;		// 兴趣爱好
	private String personality; // 个人性格
	/**
	 * convert fills the four completeness values with 0 when their keys are absent.
	 */
	private Integer inteProfile = null; //资料完整度
	private Integer intePhoto = null; //照片完整度
	private Integer inteMobile = null; //手机完整度
	private Integer inteIdentity = null; //身份完整度

	/**
	 * Leaves every field null, so getters return null until set.
	 */
	public UserInfo() {}
	
	/**
	 * Sets only the five account fields; all others stay null.
	 */
	public UserInfo(Integer userId, String username, String password,
			Integer sex, String birthday) {
		super();
		this.userId = userId;
		this.username = username;
		this.password = password;
		this.sex = sex;
		this.birthday = birthday;
	}

	/**
	 * Parameters follow field declaration order and convert passes JSON values by position, so
	 * adding or reordering a field means changing both; many neighbours share a type, so swapped
	 * arguments still compile.
	 */
	public UserInfo(Integer userId, String username, String password,
			String nickname, String nicknameNew, Integer sex, String avatar,
			Integer avatarNew, String feeling, String birthday, Integer nation,
			Integer province, Integer city, Integer nativePlace,
			Integer identity, Integer height, Integer weight,
			Integer education, Integer job, Integer income, Integer bloodType,
			Integer marriage, Integer faith, Integer smoke, Integer drink,
			Integer house, Integer children, Integer remoteLove,
			Integer withParent, String mobile, String qq, String deadline,
			Integer mobilePublish, Integer qqPublish, String hobby,
			String personality, Integer inteProfile, Integer intePhoto, 
			Integer inteMobile, Integer inteIdentity) {
		super();
		this.userId = userId;
		this.username = username;
		this.password = password;
		this.nickname = nickname;
		this.nicknameNew = nicknameNew;
		this.sex = sex;
		this.avatar = avatar;
		this.avatarNew = avatarNew;
		this.feeling = feeling;
		this.birthday = birthday;
		this.nation = nation;
		this.province = province;
		this.city = city;
		this.nativePlace = nativePlace;
		this.identity = identity;
		this.height = height;
		this.weight = weight;
		this.education = education;
		this.job = job;
		this.income = income;
		this.bloodType = bloodType;
		this.marriage = marriage;
		this.faith = faith;
		this.smoke = smoke;
		this.drink = drink;
		this.house = house;
		this.children = children;
		this.remoteLove = remoteLove;
		this.withParent = withParent;
		this.mobile = mobile;
		this.qq = qq;
		this.deadline = deadline;
		this.mobilePublish = mobilePublish;
		this.qqPublish = qqPublish;
		this.hobby = hobby;
		this.personality = personality;
		this.inteProfile = inteProfile;
		this.intePhoto = intePhoto;
		this.inteMobile = inteMobile;
		this.inteIdentity = inteIdentity;
	}
	
	/**
	 * super.clone copies every field reference; since all fields are String or Integer, which are
	 * immutable, the copy shares no mutable state with the original.
	 */
	@Override
	public UserInfo clone() {
		UserInfo cloneObj = null;
		try {
			cloneObj = (UserInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be reached because the class implements Cloneable, so clone does not return
			// null in practice.
			e.printStackTrace();
		}
		return cloneObj;
	}

	/**
	 * avatarNew comes from the avatar_new key in convert and is 0 when that key is absent.
	 */
	public Integer getAvatarNew() {
		return avatarNew;
	}
	public void setAvatarNew(Integer avatarNew) {
		this.avatarNew = avatarNew;
	}

	public Integer getNation() {
		return nation;
	}
	public void setNation(Integer nation) {
		this.nation = nation;
	}
	/**
	 * Parses birthday on every call, so the age follows the current birthday and date; the result
	 * for an empty or unparsable birthday is whatever DateFormatUtils gives.
	 */
	public Integer getAge() {
		Date birthdayDate = DateFormatUtils.convertDate(birthday);
		return DateFormatUtils.getAge(birthdayDate);
	}
	
	/**
	 * userId is null until set, unless the object came from convert, where a missing user_id
	 * becomes 0.
	 */
	public Integer getUserId() {
		return userId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getNicknameNew() {
		return nicknameNew;
	}
	public void setNicknameNew(String nicknameNew) {
		this.nicknameNew = nicknameNew;
	}
	public Integer getSex() {
		return sex;
	}
	public void setSex(Integer sex) {
		this.sex = sex;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getFeeling() {
		return feeling;
	}
	public void setFeeling(String feeling) {
		this.feeling = feeling;
	}
	/**
	 * The string returned here is the same text getAge hands to DateFormatUtils.convertDate.
	 */
	public String getBirthday() {
		return birthday;
	}
	/**
	 * Setting birthday changes what getAge returns on its next call, as no age is cached.
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public Integer getProvince() {
		return province;
	}
	public void setProvince(Integer province) {
		this.province = province;
	}
	public Integer getCity() {
		return city;
	}
	public void setCity(Integer city) {
		this.city = city;
	}
	public Integer getNativePlace() {
		return nativePlace;
	}
	public void setNativePlace(Integer nativePlace) {
		this.nativePlace = nativePlace;
	}
	public Integer getIdentity() {
		return identity;
	}
	public void setIdentity(Integer identity) {
		this.identity = identity;
	}
	public Integer getHeight() {
		return height;
	}
	public void setHeight(Integer height) {
		this.height = height;
	}
	public Integer getWeight() {
		return weight;
	}
	public void setWeight(Integer weight) {
		this.weight = weight;
	}
	public Integer getEducation() {
		return education;
	}
	public void setEducation(Integer education) {
		this.education = education;
	}
	public Integer getJob() {
		return job;
	}
	public void setJob(Integer job) {
		this.job = job;
	}
	public Integer getIncome() {
		return income;
	}
	public void setIncome(Integer income) {
		this.income = income;
	}
	public Integer getBloodType() {
		return bloodType;
	}
	public void setBloodType(Integer bloodType) {
		this.bloodType = bloodType;
	}
	public Integer getMarriage() {
		return marriage;
	}
	public void setMarriage(Integer marriage) {
		this.marriage = marriage;
	}
	public Integer getFaith() {
		return faith;
	}
	public void setFaith(Integer faith) {
		this.faith = faith;
	}
	public Integer getSmoke() {
		return smoke;
	}
	public void setSmoke(Integer smoke) {
		this.smoke = smoke;
	}
	public Integer getDrink() {
		return drink;
	}
	public void setDrink(Integer drink) {
		this.drink = drink;
	}
	public Integer getHouse() {
		return house;
	}
	public void setHouse(Integer house) {
		this.house = house;
	}
	public Integer getChildren() {
		return children;
	}
	public void setChildren(Integer children) {
		this.children = children;
	}
	public Integer getRemoteLove() {
		return remoteLove;
	}
	public void setRemoteLove(Integer remoteLove) {
		this.remoteLove = remoteLove;
	}
	public Integer getWithParent() {
		return withParent;
	}
	public void setWithParent(Integer withParent) {
		this.withParent = withParent;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	/**
	 * Returned exactly as stored, with no date conversion.
	 */
	public String getDeadline() {
		return deadline;
	}
	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}
	/**
	 * Returns the flag exactly as stored; null means it was never set and the object did not come
	 * from convert.
	 */
	public Integer getMobilePublish() {
		return mobilePublish;
	}
	public void setMobilePublish(Integer mobilePublish) {
		this.mobilePublish = mobilePublish;
	}
	public Integer getQqPublish() {
		return qqPublish;
	}
	public void setQqPublish(Integer qqPublish) {
		this.qqPublish = qqPublish;
	}
	public String getHobby() {
		return hobby;
	}
	public void setHobby(String hobby) {
		this.hobby = hobby;
	}
	public String getPersonality() {
		return personality;
	}
	public void setPersonality(String personality) {
		this.personality = personality;
	}
	public Integer getInteProfile() {
		return inteProfile;
	}
	public void setInteProfile(Integer inteProfile) {
		this.inteProfile = inteProfile;
	}
	public Integer getIntePhoto() {
		return intePhoto;
	}
	public void setIntePhoto(Integer intePhoto) {
		this.intePhoto = intePhoto;
	}
	public Integer getInteMobile() {
		return inteMobile;
	}
	public void setInteMobile(Integer inteMobile) {
		this.inteMobile = inteMobile;
	}
	/**
	 * Like the other completeness getters, returns 0 for a user from convert whose inte_identity
	 * key is absent.
	 */
	public Integer getInteIdentity() {
		return inteIdentity;
	}
	public void setInteIdentity(Integer inteIdentity) {
		this.inteIdentity = inteIdentity;
	}
	
	/**
	 * Builds users through the full constructor, reading snake_case keys, e.g. native_place into
	 * nativePlace and blood_type into bloodType.
	 */
	public static List<UserInfo> convert(JSONArray jsonArray) {
		List<UserInfo> list = null;
		if(jsonArray != null && jsonArray.length()>0) {
			list = new ArrayList<UserInfo>();
			int size = jsonArray.length();
			for (int i=0; i<size; i++) {
				try {
					// getJSONObject throws JSONException for an element that is not an object; the
					// catch below ignores it without logging, unlike Photo.convert, so the list
					// can be shorter than the array.
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					// optInt yields 0 for a missing or non-numeric key and optString an empty
					// string for a missing one, so absent data never becomes null; the explicit 0
					// fallbacks for the inte_ keys match optInt's own default.
					UserInfo userInfo = new UserInfo(
							jsonObj.optInt("user_id"),
							jsonObj.optString("username"), 
							jsonObj.optString("password"), 
							jsonObj.optString("nickname"), 
							jsonObj.optString("nickname_new"), 
							jsonObj.optInt("sex"),
							jsonObj.optString("avatar"), 
							jsonObj.optInt("avatar_new"), 
							jsonObj.optString("feeling"), 
							jsonObj.optString("birthday"), 
							jsonObj.optInt("nation"), 
							jsonObj.optInt("province"),
							jsonObj.optInt("city"), 
							jsonObj.optInt("native_place"), 
							jsonObj.optInt("identity"), 
							jsonObj.optInt("height"),
							jsonObj.optInt("weight"), 
							jsonObj.optInt("education"), 
							jsonObj.optInt("job"), 
							jsonObj.optInt("income"), 
							jsonObj.optInt("blood_type"), 
							jsonObj.optInt("marriage"),
							jsonObj.optInt("faith"), 
							jsonObj.optInt("smoke"), 
							jsonObj.optInt("drink"), 
							jsonObj.optInt("house"), 
							jsonObj.optInt("children"), 
							jsonObj.optInt("remote_love"),
							jsonObj.optInt("with_parent"), 
							jsonObj.optString("mobile"), 
							jsonObj.optString("qq"), 
							jsonObj.optString("deadline"), 
							jsonObj.optInt("mobile_publish"),
							jsonObj.optInt("qq_publish"), 
							jsonObj.optString("hobby"), 
							jsonObj.optString("personality"),
							jsonObj.optInt("inte_profile", 0),
							jsonObj.optInt("inte_photo", 0),
							jsonObj.optInt("inte_mobile", 0),
							jsonObj.optInt("inte_identity", 0)
					);
					list.add(userInfo);
				} catch (JSONException e) {
					// 跳过无法解析的项
				}
			}
			// A non-empty array always yields a list here, empty if no element parsed; only a null
			// or empty array reaches the final return, which gives null.
			return list;
		}
		return list;
	}
	
}
