/*
 * Lets the user edit the stored push notification settings: an on/off switch, sound and vibrate
 * toggles, and an hour range. Each handler fetches the PushSet through MyProfile, changes one part
 * and writes it back, so nothing is cached in the activity between changes. onCreate attaches the
 * checkbox listeners first and then loads the stored values into the views through refreshTime and
 * refreshCheckBox. Turning the switch off goes through a confirmation dialog. updateCheckBox keeps
 * the sound and vibrate boxes enabled only while the switch is checked.
 */
package com.lorsanor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.PushSet;

/**
 * 设置推送信息
 *
 */
public class PushSetActivity extends BaseActivity {
	static final String TAG = "PushSetActivity";

	private Button btnBack;
	private RelativeLayout rlSet;
	private TextView tvTime;
	/**
	 * cbOpen is the master switch, and cbSound and cbVibrate are usable only while it is checked.
	 */
	private CheckBox cbOpen,cbVibrate,cbSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_set);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		btnBack = (Button) findViewById(R.id.push_set_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rlSet = (RelativeLayout) findViewById(R.id.push_set_rlyt_time);
		rlSet.setOnClickListener(setClick);

		tvTime = (TextView) findViewById(R.id.push_set_tv_time);

		cbOpen = (CheckBox) findViewById(R.id.push_set_cb_switch);
		// The listeners are attached before refreshCheckBox runs below, so any state change it
		// makes on these boxes also runs their handlers.
		cbOpen.setOnCheckedChangeListener(openCheckedChange);

		cbSound = (CheckBox) findViewById(R.id.push_set_cb_sound);
		cbSound.setOnCheckedChangeListener(soundCheckedChange);

		cbVibrate = (CheckBox) findViewById(R.id.push_set_cb_vibrate);
		cbVibrate.setOnCheckedChangeListener(vibrateCheckedChange);

		refreshTime();
		refreshCheckBox();
	}

	View.OnClickListener setClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showDlgTime();
		}
	};

	CompoundButton.OnCheckedChangeListener openCheckedChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Switching notifications off needs confirmation first. Switching them on stores that
			// and re-enables the sound and vibrate boxes.
			if (!isChecked){
				showDlgOpen();
			} else{
				updateCheckBox();
			}
		}
	};
	CompoundButton.OnCheckedChangeListener soundCheckedChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Changes only the sound flag and writes the PushSet back, so the other settings stay
			// as stored. This also runs when updateCheckBox clears the box, which stores sound as
			// off.
			PushSet pushSet = MyProfile.getPushSet(PushSetActivity.this);
			pushSet.setSound(isChecked);
			MyProfile.setPushSet(PushSetActivity.this, pushSet);
		}
	};
	CompoundButton.OnCheckedChangeListener vibrateCheckedChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Uses the same read-modify-write as the sound box. Clearing this box from
			// updateCheckBox stores vibrate as off too.
			PushSet pushSet = MyProfile.getPushSet(PushSetActivity.this);
			pushSet.setVibrate(isChecked);
			MyProfile.setPushSet(PushSetActivity.this, pushSet);
		}
	};

	/**
	 * 显示时间设置对话框
	 */
	private void showDlgTime() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_push_set_time, null);
		final Spinner spTimeFrom = (Spinner) view.findViewById(R.id.push_set_sp_time_from);
		final Spinner spTimeTo = (Spinner) view.findViewById(R.id.push_set_sp_time_to);

		// 设置当前值
		PushSet pushSet = MyProfile.getPushSet(this);
		int timeFrom = pushSet.getTimeFrom();
		int timeTo = pushSet.getTimeTo();

		// The stored values are used directly as spinner positions, so the dialog opens on the
		// saved range.
		spTimeFrom.setSelection(timeFrom);
		spTimeTo.setSelection(timeTo);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_push_set_time_range);
		builder.setView(view);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int timeFrom = spTimeFrom.getSelectedItemPosition();
				int timeTo = spTimeTo.getSelectedItemPosition();

				// Normalises the picked range so that start is below end. Picking 20 and 8 stores
				// 8 to 20, and picking 5 and 5 stores 5 to 6. Picking 23 and 23 stores 22 to 23,
				// because the end is never pushed past 23.
				if (timeFrom > timeTo) {// 后 < 前, 交换
					int temp = timeFrom;
					timeFrom = timeTo;
					timeTo = temp;
				} else if (timeFrom == timeTo) { // 相等，设置开始小一个或结束大一个
					if (timeFrom < 23) {
						timeTo = timeFrom + 1;
					} else {
						timeFrom = timeTo - 1;
					}
				}

				PushSet pushSet = MyProfile.getPushSet(PushSetActivity.this);
				pushSet.setTimeFrom(timeFrom);
				pushSet.setTimeTo(timeTo);
				MyProfile.setPushSet(PushSetActivity.this, pushSet);

				// Redraws the label from the values that were just stored.
				refreshTime();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * 刷新时间段显示
	 */
	private void refreshTime() {
		PushSet pushSet = MyProfile.getPushSet(this);
		int timeFrom = pushSet.getTimeFrom();
		int timeTo = pushSet.getTimeTo();

		String[] hours = getResources().getStringArray(R.array.hours);
		// timeFrom and timeTo index the hours string array, so the stored values must be valid
		// positions in it.
		tvTime.setText(hours[timeFrom] + " - " + hours[timeTo]);
	}

	/**
	 * 刷新选框状态
	 */
	private void refreshCheckBox() {
		PushSet pushSet = MyProfile.getPushSet(this);
		if (pushSet.isOpen()) {// 已开放
			cbOpen.setChecked(true);
			cbSound.setChecked(pushSet.isSound());
			cbVibrate.setChecked(pushSet.isVibrate());
			cbSound.setEnabled(true);
			cbVibrate.setEnabled(true);
		} else {// 已关闭
			// When the switch is off, sound and vibrate are shown unchecked and disabled, whatever
			// their stored values.
			cbOpen.setChecked(false);
			cbSound.setChecked(false);
			cbVibrate.setChecked(false);
			cbSound.setEnabled(false);
			cbVibrate.setEnabled(false);
		}
	}

	private void showDlgOpen() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_prompt_warm);
		builder.setMessage(R.string.msg_close_msg_notify);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On confirm, cbOpen is already unchecked. This stores open as false and clears
				// and disables the sound and vibrate boxes.
				updateCheckBox();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-checking the switch fires openCheckedChange, which itself calls
				// updateCheckBox, so the stored open flag goes back to true.
				cbOpen.setChecked(true);
				updateCheckBox();
			}
		});
		// Dismissed with back or a tap outside: kept on, as with cancel.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// setChecked(true) fires openCheckedChange, which calls updateCheckBox and stores
				// open as true.
				cbOpen.setChecked(true);
			}
		});
		builder.show();
	}
	
	/**
	 * 依选框状态更新当前UI显示
	 */
	private void updateCheckBox() {
		// Only the open flag is taken from cbOpen here. The sound and vibrate flags change through
		// their own listeners.
		PushSet pushSet = MyProfile.getPushSet(this);
		pushSet.setOpen(cbOpen.isChecked());
		MyProfile.setPushSet(this, pushSet);
		if (cbOpen.isChecked()) {
			cbSound.setEnabled(true);
			cbVibrate.setEnabled(true);
		} else {
			// When these boxes were checked, clearing them fires soundCheckedChange and
			// vibrateCheckedChange, which store both flags as off. Turning the switch back on then
			// leaves them unchecked.
			cbSound.setChecked(false);
			cbVibrate.setChecked(false);
			cbSound.setEnabled(false);
			cbVibrate.setEnabled(false);
		}
	}
}
