/*
 * Client calls for the user profile endpoints: fetching profiles for a list of ids, refreshing the
 * signed-in user's own profile into MyProfile and the local ProfileMapper store, and sending
 * account, profile and feeling updates. Each method builds its URL from Constant.URL_API plus an
 * endpoint name and starts from ParamUtils.getParams(ctx). It sends through a new HttpHelper and
 * reads ret_code from the CommonUtils.convertResp result, treating a missing code as 10. The
 * profile and feeling updates first look up stored account data, from the file and then from
 * MyProfile. They pass a salted MD5 of its second element to getHtml, and send nothing without
 * that data.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Account;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;
import com.lorsanor.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 操作用户网络访问
 */
public final class ProfileNet {

	/**
	 * 获取用户列表
	 * @param ctx
	 * @param ids
	 * @return
	 */
	public static List<UserInfo> getProfiles(Context ctx, List<Integer> ids) {
		// A null or empty id list returns null without a request, the same value a failed call
		// gives.
		if (ids == null || ids.size() == 0) { 
			return null;
		}
		List<UserInfo> profiles = null;
		String url = Constant.URL_API + "get_profiles";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(ctx);
		// The ids go as one string built by StringUtils.listToString rather than as repeated
		// parameters.
		params.put("user_ids", StringUtils.listToString(ids));
		String html = ch.getHtml(url, params, null);
		if (!TextUtils.isEmpty(html)) {
			JSONObject resp = CommonUtils.convertResp(html);
			// Only ret_code 0 fills the list; a body without ret_code reads as 10, so it counts as
			// failure and null is returned.
			if (resp.optInt("ret_code", 10) == 0) {
				profiles = UserInfo.convert(
						resp.optJSONObject("data").optJSONArray("items"));
			}
		}
		return profiles;
	}
	/*
	 * 刷新用户资料（缓存）
	 */
	public static void refreshProfile(Context ctx) {
		// Without a positive userId nothing is requested or stored.
		if(MyProfile.userId <= 0) return;
		
		String url = Constant.URL_API + "get_profile";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(ctx);
		params.put("user_id", MyProfile.userId);
		params.put("self", 1);
		String html = ch.getHtml(url, params, null);
		if (!TextUtils.isEmpty(html)) {
			JSONObject resp = CommonUtils.convertResp(html);
			if (resp.optInt("ret_code", 10) == 0) {
				JSONObject user = resp.optJSONObject("data");
				if(user != null) {
					// optInt gives 0 and optString an empty string for a missing key, so the new
					// object holds 0 or "" for any field the server omits.
					UserInfo u = new UserInfo();
					// The id comes from MyProfile, not from the response.
					u.setUserId(MyProfile.userId);
					u.setNickname(user.optString("nickname"));
					u.setNicknameNew(user.optString("nickname_new"));
					u.setSex(user.optInt("sex"));
					u.setAvatar(user.optString("avatar"));
					u.setAvatarNew(user.optInt("avatar_new"));
					u.setFeeling(user.optString("feeling"));
					u.setBirthday(user.optString("birthday"));
					u.setNation(user.optInt("nation"));
					u.setProvince(user.optInt("province"));
					u.setCity(user.optInt("city"));
					u.setNativePlace(user.optInt("native_place"));
					u.setIdentity(user.optInt("identity"));
					u.setHeight(user.optInt("height"));
					u.setWeight(user.optInt("weight"));
					u.setEducation(user.optInt("education"));
					u.setJob(user.optInt("job"));
					u.setIncome(user.optInt("income"));
					u.setBloodType(user.optInt("blood_type"));
					u.setMarriage(user.optInt("marriage"));
					u.setFaith(user.optInt("faith"));
					u.setSmoke(user.optInt("smoke"));
					u.setDrink(user.optInt("drink"));
					u.setHouse(user.optInt("house"));
					u.setChildren(user.optInt("children"));
					u.setRemoteLove(user.optInt("remote_love"));
					u.setWithParent(user.optInt("with_parent"));
					u.setMobile(user.optString("mobile"));
					u.setQq(user.optString("qq"));
					u.setHobby(user.optString("hobby"));
					u.setPersonality(user.optString("personality"));
					u.setInteProfile(user.optInt("inte_profile"));
					u.setIntePhoto(user.optInt("inte_photo"));
					u.setInteMobile(user.optInt("inte_mobile"));
					u.setInteIdentity(user.optInt("inte_identity"));
					
					// The in-memory profile is replaced before the local store is written.
					MyProfile.setProfile(ctx, u);
					
					ProfileMapper profileMapper = new ProfileMapper(ctx);
					// select() takes no id, so this checks the single stored profile; a null
					// userId there means nothing was saved yet, so save inserts, otherwise update
					// overwrites.
					if(profileMapper.select().getUserId() == null) {
						profileMapper.save(u);
					} else {
						profileMapper.update(u);
					}
				}
			}
		}
	}
	/**
	 * 用户账号更新
	 * @param ctx
	 * @param account
	 * 			{
	 * 				"user_id": int,
	 * 				"username": string,
	 * 				"password": string,
	 * 				"new_username": string,
	 * 				"new_password": string
	 * 			}
	 * @return 10:失败，0:成功
	 */
	public static int uptAccount(Context ctx, Account account) {
		// Returns 20 when the response body is empty, 10 when it has no ret_code, and otherwise
		// the server's own code.
		int result = 20;
		String url = Constant.URL_API + "upt_account";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(ctx);
		// All five fields are sent as they are; unlike uptProfile, getHtml gets null as its third
		// argument, so no signing key is passed.
		params.put("user_id", account.getUserId());
		params.put("username", account.getUsername());
		params.put("password", account.getPassword());
		params.put("new_username", account.getNewUsername());
		params.put("new_password", account.getNewPassword());
		String html = ch.getHtml(url, params, null);
		if (!TextUtils.isEmpty(html)) {
			JSONObject resp = CommonUtils.convertResp(html);
			result = resp.optInt("ret_code", 10);
		}
		return result;
	}
	/**
	 * 更新用户资料
	 * @param ctx
	 * @param user
	 * 			{
	 * 				"nickname": string,
	 * 				"birthday": string,
	 * 				"province": int,
	 * 				"city": int,
	 * 				"nation": int,
	 * 				"height": int,
	 * 				"weight": int,
	 * 				"education": int,
	 * 				"job": int,
	 * 				"income": int,
	 * 				"blood_type": int,
	 * 				"marriage": int,
	 * 				"smoke": int,
	 * 				"drink": int,
	 * 				"house": int,
	 * 				"children": int,
	 * 				"remote_love": int,
	 * 				"with_parent": int,
	 * 				"hobby": string,
	 * 				"personality": string
	 * 			}
	 * @return
	 */
	public static int uptProfile(Context ctx, UserInfo user) {
		int result = 20;
		String url = Constant.URL_API + "upt_profile";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(ctx);
		// user_id is always sent; each later field is added only when set. Example: a UserInfo
		// with only city=5 sends user_id and city.
		params.put("user_id", user.getUserId());
		// nickname and birthday are skipped when empty as well as null, while hobby and
		// personality are skipped only when null, so an empty string is still sent for those two.
		if(!TextUtils.isEmpty(user.getNickname())) {
			params.put("nickname", user.getNickname());
		}
		if(!TextUtils.isEmpty(user.getBirthday())) {
			params.put("birthday", user.getBirthday());
		}
		if(user.getProvince() != null) {
			params.put("province", user.getProvince());
		}
		if(user.getCity() != null) {
			params.put("city", user.getCity());
		}
		if(user.getNation() != null) {
			params.put("nation", user.getNation());
		}
		if(user.getHeight() != null) {
			params.put("height", user.getHeight());
		}
		if(user.getWeight() != null) {
			params.put("weight", user.getWeight());
		}
		if(user.getEducation() != null) {
			params.put("education", user.getEducation());
		}
		if(user.getJob() != null) {
			params.put("job", user.getJob());
		}
		if(user.getIncome() != null) {
			params.put("income", user.getIncome());
		}
		if(user.getBloodType() != null) {
			params.put("blood_type", user.getBloodType());
		}
		if(user.getMarriage() != null) {
			params.put("marriage", user.getMarriage());
		}
		if(user.getSmoke() != null) {
			params.put("smoke", user.getSmoke());
		}
		if(user.getDrink() != null) {
			params.put("drink", user.getDrink());
		}
		if(user.getHouse() != null) {
			params.put("house", user.getHouse());
		}
		if(user.getChildren() != null) {
			params.put("children", user.getChildren());
		}
		if(user.getRemoteLove() != null) {
			params.put("remote_love", user.getRemoteLove());
		}
		if(user.getWithParent() != null) {
			params.put("with_parent", user.getWithParent());
		}
		if(user.getHobby() != null) {
			params.put("hobby", user.getHobby());
		}
		if(user.getPersonality() != null) {
			params.put("personality", user.getPersonality());
		}
		// Account data is read from the file first, and from MyProfile only when the file yields
		// null.
		String[] accounts = FileUtils.readAccount(ctx);
		if(accounts == null) {
			accounts = MyProfile.getAccount(ctx);
		}
		// 验证账号密码
		boolean validAccount = false;
		String key = "";
		// The account counts as present when the array exists and its first element is non-empty;
		// the second element is the key that is salted and hashed for the request.
		if (accounts != null && !accounts[0].equals("")) {
			key = accounts[1];
			validAccount = true;
		}

		// With no account the request is never sent and 20 is returned, the same code as an empty
		// response.
		if(validAccount) {
			String html = ch.getHtml(url, params, ParamUtils.md5WithSalt(key));
			if (!TextUtils.isEmpty(html)) {
				JSONObject resp = CommonUtils.convertResp(html);
				result = resp.optInt("ret_code", 10);
			}
		}
		return result;
	}
	/**
	 * 更新用户心情
	 * @param ctx
	 * @param user_id
	 * @param feeling
	 * @return 10:失败，0:成功
	 */
	public static int uptFeeling(Context ctx, int user_id, String feeling) {
		int result = 20;
		String url = Constant.URL_API + "upt_feeling";
		// Same account lookup and check as uptProfile, done before the request is built.
		String[] accounts = FileUtils.readAccount(ctx);
		if(accounts == null) {
			accounts = MyProfile.getAccount(ctx);
		}
		// 验证账号密码
		boolean validAccount = false;
		String key = "";
		if (accounts != null && !accounts[0].equals("")) {
			key = accounts[1];
			validAccount = true;
		}
		
		if(validAccount) {
			HttpHelper ch = new HttpHelper();
			Map<String, Object> params = ParamUtils.getParams(ctx);
			params.put("user_id", user_id);
			params.put("feeling", feeling);
			// Result codes match uptProfile: 20 without account or response, 10 for a missing
			// ret_code.
			String html = ch.getHtml(url, params, ParamUtils.md5WithSalt(key));
			if (!TextUtils.isEmpty(html)) {
				JSONObject resp = CommonUtils.convertResp(html);
				result = resp.optInt("ret_code", 10);
			}
		}
		return result;
	}
}
