/*
 * Lets the user edit partner preferences: age range, height range, location, education and monthly
 * income. onCreate starts GetChooseMateThread, which fetches the record through ChooseMateService,
 * stores it in MyProfile and posts message 8040. The handler then fills the views through init()
 * and clears isFirst. Rows either open an age or height dialog or forward the tap to a Spinner,
 * and every edit goes into cm through getCm(). Save hands cm to SetChooseMateThread, which sends
 * it through ChooseMateService and, on success, stores it back in MyProfile.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.service.ChooseMateService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Place;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class ChooseMateActivity extends BaseActivity {
	static final String TAG = "ChooseMateActivity";
	private RelativeLayout rllytAge;
	private RelativeLayout rllytHeight;
	private RelativeLayout rllytLocation;
	private RelativeLayout rllytEducation;
	private RelativeLayout rllytMonthIncome;
	private TextView tvAge;
	private TextView tvLocation;
	private TextView tvHeight;
	private TextView tvEducation;
	private TextView tvMonthIncome;

	private Spinner spLocation;
	private Spinner spEducation;
	private Spinner spMonthIncome;

	private Button btnBack;
	private Button btnSave;

	/**
	 * Stays true until the first load message is handled, so onStart skips init() before any data
	 * is fetched and refreshes the views on later returns to this screen.
	 */
	private boolean isFirst = true;
	/**
	 * Working object edited by the dialogs and spinner listeners; null until first use or after
	 * onBackPressed.
	 */
	private ChooseMate cm;

	/**
	 * Lazily fills cm from clone() of the ChooseMate held by MyProfile, so edits made before the
	 * server load finishes still have an object to go into.
	 */
	private ChooseMate getCm() {
		if (this.cm == null)
			this.cm = MyProfile.getChooseMate(this).clone();
		return this.cm;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_mate);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		
		this.btnBack = ((Button) findViewById(R.id.choose_mate_btn_back));
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChooseMateActivity.this.finish();
			}
		});

		rllytAge = ((RelativeLayout) findViewById(R.id.choose_mate_rlyt_age));
		rllytAge.setOnClickListener(ageClick);

		rllytHeight = ((RelativeLayout) findViewById(R.id.choose_mate_rlyt_height));
		rllytHeight.setOnClickListener(heightClick);

		rllytLocation = ((RelativeLayout) findViewById(R.id.choose_mate_rlyt_location));
		rllytLocation.setOnClickListener(locationClick);

		rllytEducation = ((RelativeLayout) findViewById(R.id.choose_mate_rlyt_education));
		rllytEducation.setOnClickListener(educationClick);

		rllytMonthIncome = ((RelativeLayout) findViewById(R.id.choose_mate_rlyt_month_income));
		rllytMonthIncome.setOnClickListener(monthIncomeClick);

		spLocation = ((Spinner) findViewById(R.id.choose_mate_sp_location));
		spEducation = ((Spinner) findViewById(R.id.choose_mate_sp_education));
		spMonthIncome = ((Spinner) findViewById(R.id.choose_mate_sp_income));

		tvAge = ((TextView) findViewById(R.id.choose_mate_tv_age));
		tvLocation = ((TextView) findViewById(R.id.choose_mate_tv_location));
		tvHeight = ((TextView) findViewById(R.id.choose_mate_tv_height));
		tvEducation = ((TextView) findViewById(R.id.choose_mate_tv_education));
		tvMonthIncome = ((TextView) findViewById(R.id.choose_mate_tv_month_income));
		btnSave = ((Button) findViewById(R.id.choose_mate_btn_save));
		btnSave.setOnClickListener(saveClick);
		
		// The load runs off the main thread, and its result reaches the views only through
		// handler.
		new GetChooseMateThread().start();
	}

	View.OnClickListener ageClick = new View.OnClickListener() {
		public void onClick(View v) {
			showDialogAge(ChooseMateActivity.this);
		}
	};
	View.OnClickListener heightClick = new View.OnClickListener() {
		public void onClick(View v) {
			showDialogHeight(ChooseMateActivity.this);
		}
	};
	View.OnClickListener locationClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Row taps open the spinner's drop-down; the selection listener set in initLocation,
			// initEducation or initMonthIncome then updates both the text and cm.
			ChooseMateActivity.this.spLocation.performClick();
		}
	};
	View.OnClickListener educationClick = new View.OnClickListener() {
		public void onClick(View v) {
			spEducation.performClick();
		}
	};
	View.OnClickListener monthIncomeClick = new View.OnClickListener() {
		public void onClick(View v) {
			spMonthIncome.performClick();
		}
	};
	View.OnClickListener saveClick = new View.OnClickListener() {
		public void onClick(View v) {
			// cm is still null if nothing has touched it, in which case nothing is sent; the
			// screen finishes at once without waiting for the save thread.
			if (ChooseMateActivity.this.cm != null) {
				new SetChooseMateThread(ChooseMateActivity.this.cm).start();
			}
			ChooseMateActivity.this.finish();
		};
	};

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views after
	 * GetChooseMateThread posts to it.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 8040) {
				// Replaces the working object with the one now held by MyProfile, so edits made
				// while loading do not survive.
				ChooseMateActivity.this.cm = MyProfile.getChooseMate(ChooseMateActivity.this);
				ChooseMateActivity.this.init();
				ChooseMateActivity.this.isFirst = false;
			}

		}
	};

	protected void onStart() {
		super.onStart();
		if (!this.isFirst)
			init();
	}

	void init() {
		refreshAge();
		initLocation();
		refreshHeight();
		initEducation();
		initMonthIncome();
	}

	private void showDialogAge(Context context) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_choose_mate_age, null);
		final Spinner spAgeFrom = (Spinner) view.findViewById(R.id.choose_mate_sp_age_from);
		final Spinner spAgeTo = (Spinner) view.findViewById(R.id.choose_mate_sp_age_to);
		// Arrays.binarySearch needs ages2_val sorted ascending; a value not found gives a negative
		// index, which is mapped to position 0.
		final int[] ages = getResources().getIntArray(R.array.ages2_val);
		int ageFrom = getCm().getAgeFrom();
		int ageTo = getCm().getAgeTo();

		int i = Arrays.binarySearch(ages, ageFrom);
		int j = Arrays.binarySearch(ages, ageTo);
		if (j < 0)
			j = 0;

		spAgeFrom.setSelection(i < 0 ? 0 : i);
		spAgeTo.setSelection(j);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.choose_age_range);
		builder.setView(view);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int i = spAgeFrom.getSelectedItemPosition();
				int j = spAgeTo.getSelectedItemPosition();
				// Normalises the pick: a From at position 0 forces To to position 0 too; otherwise
				// a reversed pair is swapped unless To is at position 0. E.g. From 5 and To 3
				// become From 3 and To 5, while From 5 with To 0 stays as is.
				if (i == 0)
					j = 0;
				else if ((i > j) && (j != 0)) {
					int k = i;
					i = j;
					j = k;
				}

				ChooseMateActivity.this.getCm().setAgeFrom(ages[i]);
				ChooseMateActivity.this.getCm().setAgeTo(ages[j]);
				ChooseMateActivity.this.refreshAge();

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}

		});
		builder.show();
	}

	private void showDialogHeight(Context context) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_choose_mate_height, null);
		final Spinner spHeightFrom = (Spinner) view.findViewById(R.id.choose_mate_sp_height_from);
		final Spinner spHeightTo = (Spinner) view.findViewById(R.id.choose_mate_sp_height_to);
		final int[] heights = getResources().getIntArray(R.array.heights2_val);
		int heightFrom = getCm().getHeightFrom();
		int heightTo = getCm().getHeightTo();

		// Same lookup and fallback as the age dialog, over heights2_val, which must also be sorted
		// ascending.
		int i = Arrays.binarySearch(heights, heightFrom);
		int j = Arrays.binarySearch(heights, heightTo);
		if (j < 0)
			j = 0;

		spHeightFrom.setSelection(i < 0 ? 0 : i);
		spHeightTo.setSelection(j);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.choose_height_range);
		builder.setView(view);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int i = spHeightFrom.getSelectedItemPosition();
				int j = spHeightTo.getSelectedItemPosition();
				// Same normalisation as the age dialog: From at position 0 clears both ends, and a
				// reversed pair is swapped unless To is at position 0.
				if (i == 0)
					j = 0;
				else if ((i > j) && (j != 0)) {
					int k = i;
					i = j;
					j = k;
				}

				ChooseMateActivity.this.getCm().setHeightFrom(heights[i]);
				ChooseMateActivity.this.getCm().setHeightTo(heights[j]);
				ChooseMateActivity.this.refreshHeight();

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}

		});

		builder.show();
	}

	@Override
	public void onBackPressed() {
		// Dropping cm here means pending edits are neither saved nor kept.
		this.cm = null;
		finish();
	}

	private void refreshAge() {
		int ageFrom = getCm().getAgeFrom();
		int ageTo = getCm().getAgeTo();
		String str = "";
		// A From of 0 shows "不限" for the whole range; a To of 0 keeps the lower bound and shows
		// "不限" as the upper end. E.g. 25 and 0 give "25 - 不限", 25 and 30 give "25 - 30岁".
		if (ageFrom == 0)
			str = "不限";
		else if (ageTo == 0)
			str = ageFrom + " - 不限";
		else {
			str = ageFrom + " - " + ageTo + "岁";
		}
		tvAge.setText(str);
	}

	void initLocation() {
		int i = getCm().getLocation();
		String str = "";
		// A code of 0 or less leaves the text empty and the spinner unchanged. Otherwise the name
		// comes from Place.locationMap and the spinner position is the index of the code in
		// Place.locationCodes, falling back to 0 if the code is absent.
		if (i > 0) {
			str = Place.locationMap.get(i);
			int j = 0;
			int length = Place.locationCodes.length;
			for (int k = 0; k < length; k++)
				if (i == Place.locationCodes[k]) {
					j = k;
					break;
				}
			spLocation.setSelection(j);
		}
		tvLocation.setText(str);
		// Maps the spinner position back to a code through the same Place.locationCodes array, so
		// spinner entries and that array must stay in the same order.
		spLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView textView = (TextView) view;
				ChooseMateActivity.this.tvLocation.setText(textView.getText());
				ChooseMateActivity.this.getCm().setLocation(Place.locationCodes[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	void refreshHeight() {
		int heightFrom = getCm().getHeightFrom();
		int heightTo = getCm().getHeightTo();
		String str = "";
		// Same rules as refreshAge with "cm" as the unit: 160 and 0 give "160 - 不限".
		if (heightFrom == 0)
			str = "不限";
		else if (heightTo == 0)
			str = heightFrom + " - 不限";
		else {
			str = heightFrom + " - " + heightTo + "cm";
		}
		tvHeight.setText(str);
	}

	void initEducation() {
		int j = getCm().getEducation();
		String[] educations = getResources().getStringArray(R.array.educations2);
		// Education is stored as a position in educations2, so the index is range-checked; an
		// out-of-range value leaves the text and spinner untouched.
		if ((j >= 0) && (j < educations.length)) {
			String str = educations[j];
			tvEducation.setText(str);
			spEducation.setSelection(j);
		}
		spEducation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView textView = (TextView) view;
				ChooseMateActivity.this.tvEducation.setText(textView.getText());
				// Stores the spinner position itself, so the order of educations2 defines the
				// saved values.
				ChooseMateActivity.this.getCm().setEducation(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	void initMonthIncome() {
		int i = getCm().getIncome();
		String[] incomes = getResources().getStringArray(R.array.incomes);
		if ((i >= 0) && (i < incomes.length)) {
			String str = incomes[i];
			tvMonthIncome.setText(str);
			spMonthIncome.setSelection(i);
		}
		spMonthIncome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView textView = (TextView) view;
				ChooseMateActivity.this.tvMonthIncome.setText(textView.getText());
				ChooseMateActivity.this.getCm().setIncome(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ChooseMateActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChooseMateActivity");
		MobclickAgent.onPause(this);
	}

	class GetChooseMateThread extends Thread {
		GetChooseMateThread() {
		}

		public void run() {
			super.run();
			// A null result leaves MyProfile unchanged, but 8040 is sent either way, so the screen
			// still fills from whatever MyProfile already holds.
			ChooseMate cm = new ChooseMateService(ChooseMateActivity.this).get(MyProfile.userId);
			if (cm != null)
				MyProfile.setChooseMate(ChooseMateActivity.this, cm);
			
			ChooseMateActivity.this.handler.sendEmptyMessage(8040);
		}
	}

	class SetChooseMateThread extends Thread {
		private ChooseMate cm;

		public SetChooseMateThread(ChooseMate cm) {
			this.cm = cm;
		}

		public void run() {
			super.run();
			// MyProfile is updated only when set returns true; otherwise a failure toast is shown.
			if (new ChooseMateService(ChooseMateActivity.this).set(cm))
				MyProfile.setChooseMate(ChooseMateActivity.this, cm);
			else
				CommonUtils.toast(ChooseMateActivity.this.getApplicationContext(), ChooseMateActivity.this.getString(R.string.update_choose_mate_fail));
		}
	}

}
