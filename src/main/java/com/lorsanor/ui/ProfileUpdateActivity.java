/*
 * Lets the signed-in user edit their profile on a copy of it, then sends that copy to the server.
 * onCreate clones the stored profile, fills each value row from it and wires each row to one
 * editor: a spinner, a date picker, a nickname dialog, a province and city dialog, or a
 * multi-choice dialog. Every editor writes into the shared copy and then calls calcComplete, which
 * refreshes the completion percentage and a flag set at 90 percent. Saving hands a second clone to
 * UptProfileThread. Its status code comes back through handler message 5001 on the main thread,
 * which shows the outcome and closes the screen.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.Place;
import com.lorsanor.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 个人档案修改页面
 */
@SuppressLint("HandlerLeak")
public class ProfileUpdateActivity extends BaseActivity {
	
	/**
	 * Tag passed to Logger when the background save throws.
	 */
	final static String TAG = "ProfileUpdateActivity";
	
	private Button btnBack;
	private Button btnSave;
	
	/**
	 * tvComplete shows the percentage from calcComplete as "N%", and tvUid shows MyProfile.userId.
	 */
	private TextView tvComplete, tvUid;
	//昵称, 生日, 民族, 身高, 体重, 血型, 所在地, 学历, 月收入, 婚恋史, 购房情况, 吸烟, 喝酒, 异地恋, 想要孩子, 与父母同住, 
	private TextView tvNickname, tvBirthday, tvNation, tvHeight, tvWeight, tvBloodType, tvPlace, tvEducation, tvJob, tvIncome, tvMarriage,
		tvHouse, tvSmoke, tvDrink, tvRemoteLove, tvChild, tvWithParent, tvHobby, tvPersonality;
	/**
	 * Each spinner holds the option list for one field. For most fields the picked list position
	 * is stored as the field's code; height and weight convert the position to a measurement
	 * instead.
	 */
	private Spinner spinnerNation, spinnerHeight, spinnerWeight, spinnerBloodType, spinnerEducation, spinnerJob, spinnerIncome,
		spinnerMarriage, spinnerHouse, spinnerSmoke, spinnerDrink, spinnerRemoteLove, spinnerChild, spinnerWithParent;
	
	
	/**
	 * Working copy cloned from MyProfile in onCreate. Every editor writes here, and nothing
	 * reaches the server until clickSave sends a clone of it.
	 */
	private UserInfo profile;
	/**
	 * Ids handled by onCreateDialog. The two personality ids choose between the female and male
	 * option lists.
	 */
	final int MUTI_CHOICE_DIALOG_HOBBY = 1;
	final int MUTI_CHOICE_DIALOG_PERSONALITY_FEMALE = 2;
	final int MUTI_CHOICE_DIALOG_PERSONALITY_MALE = 3;
	/**
	 * One flag per entry of hobby_value. The multi-choice dialog reads and writes this array
	 * directly, so it reopens with the last states.
	 */
	boolean[] selectedHobby;
	/**
	 * Sized from the personality list that onCreate chose by the copy's sex. Both personality
	 * dialogs share it.
	 */
	boolean[] selectedPersonality;
	/**
	 * Rebuilt each time a province is chosen in the location dialog.
	 */
	ArrayAdapter<String> adapterCity;
	
	/**
	 * Tappable rows. Most of them only open their hidden spinner; the nickname row gets a listener
	 * only when no new nickname is pending.
	 */
	private RelativeLayout rlytNickname, rlytBirthday, rlytNation, rlytHeight, rlytWeight, rlytBloodType, rlytPlace, 
		rlytEducation, rlytJob, rlytIncome, rlytMarriage,
		rlytHouse, rlytSmoke, rlytDrink, rlytRemoteLove, rlytChild, rlytWithParent,
		rlytHobby, rlytPersonality;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById call below, or the lookups return
		// nothing.
		setContentView(R.layout.activity_profile_update);
		
		((RoseApp)getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		
		btnBack = (Button) findViewById(R.id.profile_update_btn_back);
		// Back closes the screen without saving, so the edited copy is dropped.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileUpdateActivity.this.finish();
			}
		});
		
		
		// Every row except the nickname row gets its listener here, because the nickname row
		// depends on profile state checked further down.
		rlytNickname = (RelativeLayout) findViewById(R.id.profile_update_rlyt_nickname);
		rlytBirthday = (RelativeLayout) findViewById(R.id.profile_update_rlyt_birthday);
		rlytBirthday.setOnClickListener(clickBirthday);
		rlytNation = (RelativeLayout) findViewById(R.id.profile_update_rlyt_nation);
		rlytNation.setOnClickListener(clickNation);
		rlytHeight = (RelativeLayout) findViewById(R.id.profile_update_rlyt_height);
		rlytHeight.setOnClickListener(clickHeight);
		rlytWeight = (RelativeLayout) findViewById(R.id.profile_update_rlyt_weight);
		rlytWeight.setOnClickListener(clickWeight);
		rlytBloodType = (RelativeLayout) findViewById(R.id.profile_update_rlyt_blood_type);
		rlytBloodType.setOnClickListener(clickBloodType);
		rlytPlace = (RelativeLayout) findViewById(R.id.profile_update_rlyt_place);
		rlytPlace.setOnClickListener(clickPlace);
		rlytEducation = (RelativeLayout) findViewById(R.id.profile_update_rlyt_edu);
		rlytEducation.setOnClickListener(clickEducation);
		rlytJob = (RelativeLayout) findViewById(R.id.profile_update_rlyt_job);
		rlytJob.setOnClickListener(clickJob);
		rlytIncome = (RelativeLayout) findViewById(R.id.profile_update_rlyt_income);
		rlytIncome.setOnClickListener(clickIncome);
		rlytMarriage = (RelativeLayout) findViewById(R.id.profile_update_rlyt_marriage);
		rlytMarriage.setOnClickListener(clickMarriage);
		rlytHouse = (RelativeLayout) findViewById(R.id.profile_update_rlyt_house);
		rlytHouse.setOnClickListener(clickHouse);
		rlytSmoke = (RelativeLayout) findViewById(R.id.profile_update_rlyt_smoke);
		rlytSmoke.setOnClickListener(clickSmoke);
		rlytDrink = (RelativeLayout) findViewById(R.id.profile_update_rlyt_drink);
		rlytDrink.setOnClickListener(clickDrink);
		rlytRemoteLove = (RelativeLayout) findViewById(R.id.profile_update_rlyt_remote_love);
		rlytRemoteLove.setOnClickListener(clickRemoteLove);
		rlytChild = (RelativeLayout) findViewById(R.id.profile_update_rlyt_want_child);
		rlytChild.setOnClickListener(clickChild);
		rlytWithParent = (RelativeLayout) findViewById(R.id.profile_update_rlyt_with_parent);
		rlytWithParent.setOnClickListener(clickWithParent);
		rlytHobby = (RelativeLayout) findViewById(R.id.profile_update_rlyt_hobby);
		rlytHobby.setOnClickListener(clickHobby);
		rlytPersonality = (RelativeLayout) findViewById(R.id.profile_update_rlyt_personality);
		rlytPersonality.setOnClickListener(clickPersonality);
		
		tvComplete = (TextView) findViewById(R.id.profile_tv_complete_rate);
		tvUid = (TextView) findViewById(R.id.profile_tv_id_value);
		
		tvNickname = (TextView) findViewById(R.id.profile_update_tv_nickname_value);
		tvBirthday = (TextView) findViewById(R.id.profile_update_tv_birthday_value);
		tvNation = (TextView) findViewById(R.id.profile_update_tv_nation_value);
		tvHeight = (TextView) findViewById(R.id.profile_update_tv_height_value);
		tvWeight = (TextView) findViewById(R.id.profile_update_tv_weight_value);
		tvBloodType = (TextView) findViewById(R.id.profile_update_tv_blood_type_value);
		tvPlace = (TextView) findViewById(R.id.profile_update_tv_place_value);
		tvEducation = (TextView) findViewById(R.id.profile_update_tv_edu_value);
		tvJob = (TextView) findViewById(R.id.profile_update_tv_job_value);
		tvIncome = (TextView) findViewById(R.id.profile_update_tv_income_value);
		tvMarriage = (TextView) findViewById(R.id.profile_update_tv_marriage_value);
		tvHouse = (TextView) findViewById(R.id.profile_update_tv_house_value);
		tvSmoke = (TextView) findViewById(R.id.profile_update_tv_smoke_value);
		tvDrink = (TextView) findViewById(R.id.profile_update_tv_drink_value);
		tvRemoteLove = (TextView) findViewById(R.id.profile_update_tv_remote_love_value);
		tvChild = (TextView) findViewById(R.id.profile_update_tv_want_child_value);
		tvWithParent = (TextView) findViewById(R.id.profile_update_tv_with_parent_value);
		tvHobby = (TextView) findViewById(R.id.profile_update_tv_hobby_value);
		tvPersonality = (TextView) findViewById(R.id.profile_update_tv_personality_value);
		
		
		btnSave = (Button) findViewById(R.id.profile_update_btn_save);
		// Saving is the only path that sends the copy anywhere.
		btnSave.setOnClickListener(clickSave);
		
		// 获取当前登录的用户信息
		profile = MyProfile.getProfile(getBaseContext()).clone();
		
		// 计算 完整度
		calcComplete();
		
		// The id comes from MyProfile rather than from the copy.
		tvUid.setText(String.valueOf(MyProfile.userId));
		
		// An empty new nickname means none is pending, so the current nickname is shown and the
		// row becomes editable. Otherwise the pending name is shown with the auth label, and no
		// click listener is set, so it cannot be changed here.
		if (TextUtils.isEmpty(profile.getNicknameNew())) {
			tvNickname.setText(profile.getNickname());
			rlytNickname.setOnClickListener(clickNickname);
		}else {
			tvNickname.setText(profile.getNicknameNew());
			((TextView)findViewById(R.id.profile_update_tv_nickname_auth)).setVisibility(View.VISIBLE);
		}
		
		// 生日
		tvBirthday.setText(profile.getBirthday());
		
		// 爱好
		Integer []hobbyArray = StringUtils.convertIntArray(profile.getHobby());
		// Stored hobbies are indexes into hobby_value. Indexes at or past its length are skipped
		// when the label is built.
		String []hobbyArr = getResources().getStringArray(R.array.hobby_value);
		int hobbyLen = hobbyArr.length;
		StringBuffer hobbyNameBuff = new StringBuffer();
		String hobbyName = "";
		if (hobbyArray!= null) {
			for (int val : hobbyArray) {
				if ( val < hobbyLen ) {
					hobbyNameBuff.append(hobbyArr[val]);
					hobbyNameBuff.append(",");
				}
			}
			String n = hobbyNameBuff.toString();
			// This drops the trailing comma left by the loop. For example, "a,b," becomes "a,b";
			// with no listed hobby it stays empty.
			hobbyName = n.substring(0, Math.max(0, n.length()-1));
			// 文字太长，截取
			if (hobbyName.length() > 12) {
				// A longer label is cut: a 15-character list shows its first 12 characters
				// followed by "...".
				hobbyName = hobbyName.substring(0, 12) + "...";
			}
		}
		tvHobby.setText(hobbyName);
		// The flags start false and are set only for indexes inside the list. For stored "0,3",
		// flags 0 and 3 are true, so the dialog opens with those entries checked.
		selectedHobby = new boolean[hobbyLen];
		for (int i = 0; i < hobbyLen; i++) {
			selectedHobby[i] = false;
		}
		if (hobbyArray != null) {
			for (int val : hobbyArray) {
				if ( val >= 0 && val < hobbyLen ) {
					selectedHobby[val] = true;
				}
			}
		}
		
		// 性格
		Integer []personalityArray = StringUtils.convertIntArray(profile.getPersonality());
		// Sex 0 selects the female list and any other value selects the male list.
		// clickPersonality has to make the same choice, since selectedPersonality is sized from
		// this list.
		Integer sex = profile.getSex();
		String []personalityArr;
		if (sex == 0) {
			personalityArr = getResources().getStringArray(R.array.personality_female_value); 
		}else {
			personalityArr = getResources().getStringArray(R.array.personality_male_value); 
		}
		int personalityLen = personalityArr.length;
		StringBuffer personalityNameBuff = new StringBuffer();
		String personalityName = "";
		if (personalityArray!= null) {
			for (int val : personalityArray) {
				if ( val < personalityLen ) {
					personalityNameBuff.append(personalityArr[val]);
					personalityNameBuff.append(",");
				}
			}
			String n = personalityNameBuff.toString();
			// Drops the trailing comma, in the same way as for hobbies.
			personalityName = n.substring(0, Math.max(0, n.length()-1));
			// 文字太长，截取
			if (personalityName.length() > 12) {
				personalityName = personalityName.substring(0, 12) + "...";
			}
		}
		tvPersonality.setText(personalityName);
		// Flags are filled the same way as selectedHobby, but indexed into whichever personality
		// list was chosen above.
		selectedPersonality = new boolean[personalityLen];
		for (int i = 0; i < personalityLen; i++) {
			selectedPersonality[i] = false;
		}
		if (personalityArray != null) {
			for (int val : personalityArray) {
				if ( val >= 0 && val < personalityLen ) {
					selectedPersonality[val] = true;
				}
			}
		}
		
		// 民族
		spinnerNation = (Spinner) findViewById(R.id.profile_update_sp_nation);
		// -1 marks an unfilled field: the row shows the unwrite text and the spinner sits on
		// position 0. A stored index at or past the list length leaves both the text and the
		// selection at their defaults.
		if (profile.getNation() == -1) {
			tvNation.setText(getString(R.string.unwrite));
			spinnerNation.setSelection(0, true);
		}else {
			String []val = getResources().getStringArray(R.array.nations);
			if(profile.getNation() < val.length) {
				spinnerNation.setSelection(profile.getNation(), true);
				tvNation.setText(val[profile.getNation()]);
			}
		}
		// The initial selection is set before this listener is attached. A pick copies the row's
		// text to the value label and stores the position unchanged as the nation code.
		spinnerNation.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvNation.setText(tv.getText());
				profile.setNation(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// 身高集合
		spinnerHeight = (Spinner) findViewById(R.id.profile_update_sp_height);
		if (profile.getHeight() == -1) {
			tvHeight.setText(getString(R.string.unwrite));
			spinnerHeight.setSelection(0, true);
		}else {
			String []val = getResources().getStringArray(R.array.height_value);
			// The spinner position is the height minus 139, so 170 gives 31. It is clamped into
			// the list: a height of 139 or less shows the first entry, and an oversized height
			// shows the last.
			int pos = profile.getHeight() - 140 + 1;
			if ( pos < 0) {
				pos = 0;
			}else if (pos >= val.length) {
				pos = val.length - 1;
			}
			spinnerHeight.setSelection(pos, true);
			tvHeight.setText(val[pos]);
		}
		spinnerHeight.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvHeight.setText(tv.getText());
				// The stored height is read from Constant.HEIGHT_ARRAY at the picked position, so
				// that array must line up with height_value entry for entry.
				profile.setHeight(Constant.HEIGHT_ARRAY[position]);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// 体重
		spinnerWeight = (Spinner) findViewById(R.id.profile_update_sp_weight);
		if (profile.getWeight() == -1) {
			tvWeight.setText(getString(R.string.unwrite));
			spinnerWeight.setSelection(0, true);
		}else {
			String []val = getResources().getStringArray(R.array.weight_value);
			// Weights step by 5 from 35 at position 1, so 60 gives 25/5+1 = 6. Integer division
			// truncates toward zero, so 62 also lands on 6, 34 lands on 1 and 30 lands on position
			// 0.
			int pos = (profile.getWeight() - 35) / 5 + 1;
			if (pos < 0) {
				pos = 0;
			}else if (pos >= val.length) {
				pos = val.length - 1;
			}
			spinnerWeight.setSelection(pos, true);
			tvWeight.setText(val[pos]);
		}
		spinnerWeight.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvWeight.setText(tv.getText());
				
				// Inverse of the mapping above: position 6 gives 6*5+30 = 60, and position 0
				// stores -1, the unfilled marker.
				int val = -1;
				if (position > 0) {
					val = position * 5 + 30;
				}
				profile.setWeight(val);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// 血型
		spinnerBloodType = (Spinner) findViewById(R.id.profile_update_sp_blood_type);
		// Blood type and the fields below follow the nation pattern: -1 shows unwrite, an in-range
		// code selects that row, and a pick stores the position as the code.
		if (profile.getBloodType() == -1) {
			tvBloodType.setText(getString(R.string.unwrite));
			spinnerBloodType.setSelection(0, true);
		}else {
			int index = profile.getBloodType();
			String []val = getResources().getStringArray(R.array.blood_type_value);
			if(index < val.length) {
				spinnerBloodType.setSelection(profile.getBloodType(), true);
				tvBloodType.setText(val[index]);
			}
		}
		spinnerBloodType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvBloodType.setText(tv.getText());
				profile.setBloodType(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// 学历
		spinnerEducation = (Spinner) findViewById(R.id.profile_update_sp_education);
		// The code doubles as the index into education_value, both for the label and for the
		// spinner position.
		if (profile.getEducation() == -1) {
			tvEducation.setText(getString(R.string.unwrite));
			spinnerEducation.setSelection(0, true);
		}else {
			int index = profile.getEducation();
			String []val = getResources().getStringArray(R.array.education_value);
			if(index < val.length) {
				spinnerEducation.setSelection(index, true);
				tvEducation.setText(val[index]);
			}
		}
		spinnerEducation.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvEducation.setText(tv.getText());
				profile.setEducation(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// 职业
		spinnerJob = (Spinner) findViewById(R.id.profile_update_sp_job);
		// Job codes index job_value directly, so a code outside it leaves the row at its defaults.
		if (profile.getJob() == -1) {
			tvJob.setText(getString(R.string.unwrite));
			spinnerJob.setSelection(0, true);
		}else {
			int index = profile.getJob();
			String []val = getResources().getStringArray(R.array.job_value);
			if(index < val.length) {
				spinnerJob.setSelection(index, true);
				tvJob.setText(val[index]);
			}
		}
		spinnerJob.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvJob.setText(tv.getText());
				profile.setJob(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// 月收入
		spinnerIncome = (Spinner) findViewById(R.id.profile_update_sp_income);
		// As with education, the income code is the spinner position, so the order of income_value
		// defines the stored codes.
		if (profile.getIncome() == -1) {
			tvIncome.setText(getString(R.string.unwrite));
			spinnerIncome.setSelection(0, true);
		}else {
			int index = profile.getIncome();
			String []val = getResources().getStringArray(R.array.income_value);
			if(index < val.length) {
				spinnerIncome.setSelection(index, true);
				tvIncome.setText(val[index]);
			}
		}
		spinnerIncome.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvIncome.setText(tv.getText());
				profile.setIncome(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// 婚恋史
		spinnerMarriage = (Spinner) findViewById(R.id.profile_update_sp_marriage);
		// The marriage code indexes marriage_value, and the listener writes the picked position
		// straight back.
		if (profile.getMarriage() == -1) {
			tvMarriage.setText(getString(R.string.unwrite));
			spinnerMarriage.setSelection(0, true);
		}else {
			int index = profile.getMarriage();
			String []val = getResources().getStringArray(R.array.marriage_value);
			if(index < val.length) {
				spinnerMarriage.setSelection(index, true);
				tvMarriage.setText(val[index]);
			}
		}
		spinnerMarriage.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvMarriage.setText(tv.getText());
				profile.setMarriage(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// 购房情况
		spinnerHouse = (Spinner) findViewById(R.id.profile_update_sp_house);
		// The house code is the position in house_value.
		if (profile.getHouse() == -1) {
			tvHouse.setText(getString(R.string.unwrite));
			spinnerHouse.setSelection(0, true);
		}else {
			int index = profile.getHouse();
			String []val = getResources().getStringArray(R.array.house_value);
			if(index < val.length) {
				spinnerHouse.setSelection(index, true);
				tvHouse.setText(val[index]);
			}
		}
		spinnerHouse.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvHouse.setText(tv.getText());
				profile.setHouse(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// 吸烟
		spinnerSmoke = (Spinner) findViewById(R.id.profile_update_sp_smoke);
		// The smoke code indexes smoke_value and is written back as the picked position.
		if (profile.getSmoke() == -1) {
			tvSmoke.setText(getString(R.string.unwrite));
			spinnerSmoke.setSelection(0, true);
		}else {
			int index = profile.getSmoke();
			String []val = getResources().getStringArray(R.array.smoke_value);
			if(index < val.length) {
				spinnerSmoke.setSelection(index, true);
				tvSmoke.setText(val[index]);
			}
		}
		spinnerSmoke.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvSmoke.setText(tv.getText());
				profile.setSmoke(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// 饮酒
		spinnerDrink = (Spinner) findViewById(R.id.profile_update_sp_drink);
		// The drink code indexes drink_value in the same way.
		if (profile.getDrink() == -1) {
			tvDrink.setText(getString(R.string.unwrite));
			spinnerDrink.setSelection(0, true);
		}else {
			int index = profile.getDrink();
			String []val = getResources().getStringArray(R.array.drink_value);
			if(index < val.length) {
				spinnerDrink.setSelection(index, true);
				tvDrink.setText(val[index]);
			}
		}
		spinnerDrink.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvDrink.setText(tv.getText());
				profile.setDrink(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// 异地恋
		spinnerRemoteLove = (Spinner) findViewById(R.id.profile_update_sp_remote_love);
		// The remote-love code is the position in remote_love_value.
		if (profile.getRemoteLove() == -1) {
			tvRemoteLove.setText(getString(R.string.unwrite));
			spinnerRemoteLove.setSelection(0, true);
		}else {
			int index = profile.getRemoteLove();
			String []val = getResources().getStringArray(R.array.remote_love_value);
			if(index < val.length) {
				spinnerRemoteLove.setSelection(index, true);
				tvRemoteLove.setText(val[index]);
			}
		}
		spinnerRemoteLove.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvRemoteLove.setText(tv.getText());
				profile.setRemoteLove(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// 想要孩子
		spinnerChild = (Spinner) findViewById(R.id.profile_update_sp_child);
		// Stored through getChildren and setChildren, and indexed into child_value.
		if (profile.getChildren() == -1) {
			tvChild.setText(getString(R.string.unwrite));
			spinnerChild.setSelection(0, true);
		}else {
			int index = profile.getChildren();
			String []val = getResources().getStringArray(R.array.child_value);
			if(index < val.length) {
				spinnerChild.setSelection(index, true);
				tvChild.setText(val[index]);
			}
		}
		spinnerChild.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvChild.setText(tv.getText());
				profile.setChildren(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// 与父母同住
		spinnerWithParent = (Spinner) findViewById(R.id.profile_update_sp_with_parent);
		if (profile.getWithParent() == -1) {
			// setText with the resource id shows the same unwrite string that the other rows fetch
			// with getString.
			tvWithParent.setText(R.string.unwrite);
			spinnerWithParent.setSelection(0, true);
		}else {
			int index = profile.getWithParent();
			String []val = getResources().getStringArray(R.array.with_parent_value);
			if(index < val.length) {
				spinnerWithParent.setSelection(index, true);
				tvWithParent.setText(val[index]);
			}
		}
		spinnerWithParent.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tvWithParent.setText(tv.getText());
				profile.setWithParent(position);
				calcComplete();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
				
		// A province of 0 or less leaves the place empty. The city name from cityMap is added only
		// when a city is set and its code differs from the province code, so equal codes show just
		// the province name.
		int province = profile.getProvince();
		int city = profile.getCity();
		String name = "";
		if(province > 0) {
			name = Place.locationMap.get(province);
			if (city > 0 && !(province == city)) {
				name += " " + Place.cityMap.get(province).get(city);
			}
		}
		tvPlace.setText(name);
	}
	
	@SuppressWarnings("unchecked")
	protected void calcComplete() {
		// The percentage is computed by CommonUtils over the whole copy. At 90 or above the copy's
		// setInteProfile flag becomes 1, otherwise 0: 89 gives 0 and 90 gives 1. It runs after
		// every edit, so the label and the flag follow the copy.
		int complete = CommonUtils.calcComplete(profile);
		tvComplete.setText(complete + "%");
		if(profile != null) {
			if(complete >= 90) {
				profile.setInteProfile(1);
			}else {
				profile.setInteProfile(0);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	View.OnClickListener clickNickname = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// Only reachable when onCreate found no pending new nickname.
			showDialogNickname(ProfileUpdateActivity.this);
		}
	};
	OnClickListener clickBirthday = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker starts from today, or from the stored birthday when DateFormatUtils can
			// parse it. A null result keeps today as the start.
			Calendar now = Calendar.getInstance(Locale.CHINA);
			Date date = DateFormatUtils.convertDate(profile.getBirthday());
			if(date != null) {
				now.setTime(date);
			}
			
			DatePickerDialog save = new DatePickerDialog(ProfileUpdateActivity.this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker datePicker, int year, int month,
						int dayOfMonth) {
					Calendar cal = Calendar.getInstance(Locale.CHINA);
					// DatePicker months are zero-based like Calendar.MONTH, so month is set
					// without adjustment. Only the date fields change; the time of day stays at
					// the current time before formatDate turns it into the stored text.
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, month);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					profile.setBirthday(DateFormatUtils.formatDate(cal.getTime()));
					tvBirthday.setText(profile.getBirthday());
					calcComplete();
				}
			}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			save.show();
		}
	};
	/**
	 * Saving starts one thread, on a copy of the profile as it stands; the screen closes on its
	 * reply.
	 */
	View.OnClickListener clickSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabling the button keeps a second tap from starting another save thread. It is
			// never re-enabled, because the reply always closes the screen.
			btnSave.setEnabled(false);
			(new UptProfileThread(profile.clone())).start();
		}
	};
	OnClickListener clickNation = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row is the visible control. performClick opens the spinner's list, and the
			// spinner's listener then updates the copy and the label.
			spinnerNation.performClick();
		}
	};
	OnClickListener clickHeight = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerHeight.performClick();
		}
	};
	OnClickListener clickWeight = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerWeight.performClick();
		}
	};
	OnClickListener clickBloodType = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerBloodType.performClick();
		}
	};
	OnClickListener clickPlace = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the province and city dialog, which writes both codes on confirm.
			showDialogLocation(ProfileUpdateActivity.this);
		}
	};
	OnClickListener clickEducation = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerEducation.performClick();
		}
	};
	OnClickListener clickJob = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerJob.performClick();
		}
	};
	OnClickListener clickIncome = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerIncome.performClick();
		}
	};
	OnClickListener clickMarriage = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerMarriage.performClick();
		}
	};
	OnClickListener clickHouse = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerHouse.performClick();
		}
	};
	OnClickListener clickSmoke = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerSmoke.performClick();
		}
	};
	OnClickListener clickDrink = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerDrink.performClick();
		}
	};
	OnClickListener clickRemoteLove = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerRemoteLove.performClick();
		}
	};
	OnClickListener clickChild = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerChild.performClick();
		}
	};
	OnClickListener clickWithParent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerWithParent.performClick();
		}
	};
	OnClickListener clickHobby = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// onCreateDialog is called directly here, so a new dialog is built on every tap
			// instead of the cached one showDialog would reuse. The shared flag array keeps the
			// check states anyway.
			onCreateDialog(MUTI_CHOICE_DIALOG_HOBBY).show();
		}
	};
	OnClickListener clickPersonality = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog dialog;
			// Sex is read from MyProfile's stored profile here, while onCreate chose the list from
			// the working copy. This screen never changes sex, so both give the same list.
			UserInfo userInfo = MyProfile.getProfile(ProfileUpdateActivity.this);
			if (userInfo.getSex() == 0) {
				dialog = onCreateDialog(MUTI_CHOICE_DIALOG_PERSONALITY_FEMALE);
			}else {
				dialog = onCreateDialog(MUTI_CHOICE_DIALOG_PERSONALITY_MALE);
			}
			dialog.show();
		}
	};

	/**
	 * Runs the update call off the main thread and reports only the status code back through
	 * handler.
	 */
	class UptProfileThread extends Thread {
		private UserInfo profile;
		public UptProfileThread(UserInfo profile){
			// The caller hands a copy, so edits made meanwhile do not change what is sent.
			this.profile = profile;
		}

		@Override
		public void run() {
			// 非0即为失败
			int statCode = -1;
			try {
				// An exception is logged and leaves the code at -1, so the user sees the failure
				// message.
				statCode = (new ProfileService(ProfileUpdateActivity.this)).uptProfile(profile);
			} catch (Exception e) {
				Logger.e(TAG, "update profile fail.", e);
			}
			// Message 5001 carries the code boxed as an Integer, which handleMessage unboxes with
			// the same type.
			handler.sendMessage(handler.obtainMessage(5001, Integer.valueOf(statCode)));
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed on the main thread,
	 * so messages are handled on that thread, where views may be touched and finish called.
	 */
	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5001://处理结果
				String msgstr = "";
				// Only 0 counts as success. Either way the result is RESULT_OK with the launching
				// intent and the screen closes, so the caller learns the outcome only from the
				// message shown to the user.
				if (((Integer)msg.obj).intValue() == 0) {
					msgstr = getResources().getString(R.string.profile_update_success);
				} else {
					msgstr = getResources().getString(R.string.profile_update_fail);
				}
				
				CommonUtils.toast(getApplicationContext(), msgstr);
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Closes without saving, and the working copy goes with the activity.
		finish();
	}
	/* 爱好、个性的多选对话框*/
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the three dialog ids returns null.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case MUTI_CHOICE_DIALOG_HOBBY:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_hobby);
			builder.setIcon(null);
			OnMultiChoiceClickListener hobbyListener = new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selectedHobby[which] = isChecked;
				}
			};
			// The shared selectedHobby array is both the initial check state and the target of
			// every toggle.
			builder.setMultiChoiceItems(R.array.hobby_value, selectedHobby, hobbyListener);
			DialogInterface.OnClickListener hobbyClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = "";
					StringBuffer sBuff = new StringBuffer();
					// With entries 1 and 4 checked, the label becomes those two names, each
					// preceded by a space, and the stored string becomes "1,4".
					for (int i = 0, j= selectedHobby.length; i < j; i++ ) {
						if (selectedHobby[i]) {
							val += " " + getResources().getStringArray(R.array.hobby_value)[i];
							sBuff.append(i);
							sBuff.append(",");
						}
					}
					// The cut counts the leading space, so at most 11 characters of names appear
					// before "...".
					if (val.length() > 12) {
						val = val.substring(0, 12) + "...";
					}
					tvHobby.setText(val);
					
					// With nothing checked the profile's hobby string becomes empty.
					if (sBuff.length() > 0) {
						String v = sBuff.toString();
						// Drops the trailing comma left by the loop.
						v = v.substring(0, v.length() - 1);
						profile.setHobby(v);
					} else {
						profile.setHobby("");
					}
					calcComplete();
				}
			};
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setPositiveButton(getString(R.string.confirm), hobbyClick);
			dialog = builder.create();
			break;
			
		case MUTI_CHOICE_DIALOG_PERSONALITY_FEMALE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_personality);
			builder.setIcon(null);
			OnMultiChoiceClickListener personalityListener = new OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selectedPersonality[which] = isChecked;
				}
			};
			// Same flow as the hobby dialog, over personality_female_value.
			builder.setMultiChoiceItems(R.array.personality_female_value, selectedPersonality, personalityListener);
			DialogInterface.OnClickListener personalityClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = "";
					StringBuffer sBuff = new StringBuffer();
					for (int i = 0, j= selectedPersonality.length; i < j; i++ ) {
						if (selectedPersonality[i]) {
							val += " " + getResources().getStringArray(R.array.personality_female_value)[i];
							sBuff.append(i);
							sBuff.append(",");
						}
					}
					if (val.length() > 12) {
						val = val.substring(0, 12) + "...";
					}
					tvPersonality.setText(val);
					
					// The stored form is comma-separated indexes into personality_female_value, empty
					// when nothing is checked.
					if (sBuff.length() > 0) {
						String v = sBuff.toString();
						v = v.substring(0, v.length() - 1);
						profile.setPersonality(v);
					} else {
						profile.setPersonality("");
					}
					calcComplete();
				}
			};
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setPositiveButton(getString(R.string.confirm), personalityClick);
			dialog = builder.create();
			break;
		case MUTI_CHOICE_DIALOG_PERSONALITY_MALE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_personality);
			builder.setIcon(null);
			OnMultiChoiceClickListener malePersonalityListener = new OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selectedPersonality[which] = isChecked;
				}
			};
			// Same flow as the female dialog, with the same selectedPersonality array, whose
			// length follows the list chosen in onCreate.
			builder.setMultiChoiceItems(R.array.personality_male_value, selectedPersonality, malePersonalityListener);
			DialogInterface.OnClickListener malePersonalityClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = "";
					StringBuffer sBuff = new StringBuffer();
					for (int i = 0, j= selectedPersonality.length; i < j; i++ ) {
						if (selectedPersonality[i]) {
							val += " " + getResources().getStringArray(R.array.personality_male_value)[i];
							sBuff.append(i);
							sBuff.append(",");
						}
					}
					if (val.length() > 12) {
						val = val.substring(0, 12) + "...";
					}
					tvPersonality.setText(val);
					
					// The stored form is comma-separated indexes into personality_male_value, empty
					// when nothing is checked.
					if (sBuff.length() > 0) {
						String v = sBuff.toString();
						v = v.substring(0, v.length() - 1);
						profile.setPersonality(v);
					} else {
						profile.setPersonality("");
					}
					calcComplete();
				}
			};
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setPositiveButton(getString(R.string.confirm), malePersonalityClick);
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	private void showDialogNickname(Context context) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View form = inflater.inflate(R.layout.dialog_profile_nickname, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		EditText ev = (EditText) form.findViewById(R.id.profile_update_ev_nickname);
		// The field is prefilled with the current nickname. Confirm copies the text to the copy as
		// it is, with no trimming and no emptiness check, and cancel changes nothing.
		ev.setText(profile.getNickname());
		builder.setCancelable(true);
		builder.setIcon(null);
		builder.setTitle(R.string.update_nickname);
		builder.setView(form);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText ev = (EditText) form.findViewById(R.id.profile_update_ev_nickname);
				profile.setNickname(ev.getText().toString());
				tvNickname.setText(profile.getNickname());
				calcComplete();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * Set false after the first province selection in the location dialog and never reset. Only
	 * that first selection preselects the stored city; later selections, in this opening or a
	 * later one, do not.
	 */
	boolean isFirst = true;
	@SuppressWarnings("unchecked")
	private void showDialogLocation(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.dialog_profile_update_location, null);
		final Spinner spProvince = (Spinner) view.findViewById(R.id.profile_update_sp_province);
		final Spinner spCity = (Spinner) view.findViewById(R.id.profile_update_sp_city);
		
		int provinceId = profile.getProvince();
		// The stored province code is looked up in Place.locationCodes, whose positions match the
		// province spinner's rows. If no code matches, the spinner keeps its default selection.
		if(provinceId > 0) {
			int []locationCodes = Place.locationCodes;
			for (int idx = 0, len = locationCodes.length; idx < len; idx++) {
				if(provinceId == locationCodes[idx]) {
					spProvince.setSelection(idx);
					break;
				}
			}
		}
		spProvince.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("unused")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int provinceId = Place.locationCodes[position];
				// 省-市映射表
				String[] arr = null;
				// City names come from the values of the province's map, in that map's iteration
				// order. The confirm handler reads city codes from keySet at the same position, so
				// it relies on both views iterating in matching order.
				Object []objs = Place.cityMap.get(provinceId).values().toArray();
				if (objs != null) {
					arr = new String[objs.length];
					for(int i=0, len=arr.length; i<len; i++) {
						arr[i] = objs[i].toString();
					}
				}
				// A new adapter replaces the city list on every province pick, so the city choice
				// always belongs to the current province.
				adapterCity = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
						arr);
				adapterCity.setDropDownViewResource(R.layout.spinner_item_age);
				spCity.setAdapter(adapterCity);
				
				if (isFirst) {
					int cityId = profile.getCity();
					if(cityId > 0) {
						if(objs != null) {
							Object []cityKeys = Place.cityMap.get(provinceId).keySet().toArray();
							for (int idx = 0, len = cityKeys.length; idx < len; idx++) {
								// Map keys are boxed Integers, so each key is unboxed before it is
								// compared with the stored code.
								if(cityId == (Integer)cityKeys[idx]) {
									spCity.setSelection(idx);
									break;
								}
							}
						}
					}
					isFirst = false;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(null);
		builder.setTitle(R.string.choose_place);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Equal names show one name, matching the rule onCreate applies to equal codes.
				String provinceName = spProvince.getSelectedItem().toString();
				String cityName = spCity.getSelectedItem().toString();
				String place = "";
				if(provinceName.equals(cityName)) {
					place = provinceName;
				} else {
					place = provinceName + " " + cityName;
				}
				tvPlace.setText(place);

				int provincePos = spProvince.getSelectedItemPosition();
				int cityPos = spCity.getSelectedItemPosition();
				// Positions are turned back into codes: the province by index into locationCodes,
				// the city by the same index into that province's map keys.
				int provinceId = Place.locationCodes[provincePos];
				int cityId = (Integer)Place.cityMap.get(provinceId).keySet().toArray()[cityPos];
				profile.setProvince(provinceId);
				profile.setCity(cityId);
				calcComplete();
			}
		});
		builder.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts Umeng page and session tracking under this screen's name; onPause ends the same
		// page.
		MobclickAgent.onPageStart("ProfileUpdateActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the page begun in onResume, so each visit is reported as a matched start and end.
		MobclickAgent.onPageEnd("ProfileUpdateActivity");
		MobclickAgent.onPause(this);
	}
}
