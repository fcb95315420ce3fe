/*
 * Edits the stored search filters: age, location, height, marriage and monthly income. Each filter
 * is a spinner opened by tapping its row and echoed into a TextView. onCreate finds every view,
 * then init turns the stored QueryParams back into spinner positions. Save turns the positions
 * into ranges and codes, writes them with MyProfile.setQueryParams and calls query. The back
 * button, save and the system back key all finish through query with result code 2101, so the
 * caller gets the same code whether or not anything was saved.
 */
package com.lorsanor.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.utils.Place;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 搜索条件
 */
public class SearchConditionActivity extends BaseActivity {
	static final String TAG = "SearchConditionActivity";
	private TextView tvAge;
	private TextView tvLocation;
	private TextView tvHeight;
	private TextView tvMarriage;
	private TextView tvIncome;
	private Spinner spinnerAge;
	private Spinner spinnerLocation;
	private Spinner spinnerHeight;
	private Spinner spinnerMarriage;
	private Spinner spinnerIncome;
	private RelativeLayout rllytAge;
	private RelativeLayout rllytLocation;
	private RelativeLayout rllytHeight;
	private RelativeLayout rllytMarriage;
	private RelativeLayout rllytMonthIncome;
	private Button btnBack;
	private Button btnSave;

	/**
	 * Reverses the save mapping, matching only on ageFrom and heightFrom. For example, a stored
	 * ageFrom of 26 selects position 3, which save maps back to 26–35. Any value not listed falls
	 * to position 0, meaning any.
	 */
	void init() {
		QueryParams params = MyProfile.getQueryParams(this);

		// 年龄
		switch (params.ageFrom) {
		case 3:
			spinnerAge.setSelection(1);
			break;
		case 18:
			spinnerAge.setSelection(2);
			break;
		case 26:
			spinnerAge.setSelection(3);
			break;
		case 36:
			spinnerAge.setSelection(4);
			break;
		case 46:
			spinnerAge.setSelection(5);
			break;
		case 56:
			spinnerAge.setSelection(6);
			break;
		// 任意
		case 0:
		default:
			spinnerAge.setSelection(0);
			break;
		}

		// 当前所在地
		int length = Place.locationCodes.length;
		for (int i = 0; i < length; i++) {
			if (Place.locationCodes[i] == params.location) {
				spinnerLocation.setSelection(i);
				break;
			}
		}

		//	身高
		switch (params.heightFrom) {
		case 50:
			spinnerHeight.setSelection(1);
			break;
		case 160:
			spinnerHeight.setSelection(2);
			break;
		case 166:
			spinnerHeight.setSelection(3);
			break;
		case 171:
			spinnerHeight.setSelection(4);
			break;
		case 176:
			spinnerHeight.setSelection(5);
			break;
		case 181:
			spinnerHeight.setSelection(6);
			break;
		// 任意
		case 0:
		default:
			spinnerHeight.setSelection(0);
			break;
		}

		// 婚姻
		spinnerMarriage.setSelection(params.marriage);

		// 月收入
		spinnerIncome.setSelection(params.income);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_condition);
		RoseApp application = (RoseApp) getApplicationContext();
		application.init();
		RoseApp.getInstance().addActivity(this);
		// app中也存在着 顶部的 statu bar颜色设置
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.status_bar_color));
		
		// 容器(触发事件)
		this.rllytAge = (RelativeLayout) this
				.findViewById(R.id.search_condition_rlyt_age);
		this.rllytAge.setOnClickListener(ageClick);
		this.rllytHeight = (RelativeLayout) this
				.findViewById(R.id.search_condition_rlyt_height);
		this.rllytHeight.setOnClickListener(heightClick);
		this.rllytLocation = (RelativeLayout) this
				.findViewById(R.id.search_condition_rlyt_location);
		this.rllytLocation.setOnClickListener(locationClick);
		this.rllytMarriage = (RelativeLayout) this
				.findViewById(R.id.search_condition_rlyt_marriage);
		this.rllytMarriage.setOnClickListener(marriageClick);
		this.rllytMonthIncome = (RelativeLayout) this
				.findViewById(R.id.search_condition_rlyt_month_income);
		this.rllytMonthIncome.setOnClickListener(monthIncomeClick);
		
		// 输出文字
		this.tvAge = (TextView) this.findViewById(R.id.search_condition_tv_age);
		this.tvLocation = (TextView) this
				.findViewById(R.id.search_condition_tv_location);
		this.tvHeight = (TextView) this
				.findViewById(R.id.search_condition_tv_height);
		this.tvMarriage = (TextView) this
				.findViewById(R.id.search_condition_tv_marriage);
		this.tvIncome = (TextView) this
				.findViewById(R.id.search_condition_tv_income);

		this.btnBack = (Button) this.findViewById(R.id.search_condition_btn_back);
		// The back button calls query without saving, so edits are dropped but the caller still
		// gets result 2101.
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query();
			}
		});
		this.btnSave = (Button) this.findViewById(R.id.search_condition_btn_save);
		this.btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts from the stored params, so fields not set here keep their stored values.
				QueryParams params = MyProfile.getQueryParams(SearchConditionActivity.this);

				int age = spinnerAge.getSelectedItemPosition();
				int location = spinnerLocation.getSelectedItemPosition();
				int height = spinnerHeight.getSelectedItemPosition();
				int marriage = spinnerMarriage.getSelectedItemPosition();
				int income = spinnerIncome.getSelectedItemPosition();

				// 年龄
				switch (age) {
				case 0:
					params.ageFrom = 0;
					params.ageTo = 80;
					break;
				case 1:
					params.ageFrom = 3;
					params.ageTo = 17;
					break;
				case 2:
					params.ageFrom = 18;
					params.ageTo = 25;
					break;
				case 3:
					params.ageFrom = 26;
					params.ageTo = 35;
					break;
				case 4:
					params.ageFrom = 36;
					params.ageTo = 45;
					break;
				case 5:
					params.ageFrom = 46;
					params.ageTo = 55;
					break;
				case 6:
					params.ageFrom = 56;
					params.ageTo = 65;
					break;
				default:
					params.ageFrom = 0;
					params.ageTo = 100;
					break;
				}

				// 当前所在地
				params.location = Place.locationCodes[location];
				
				// 身高
				switch (height) {
				case 0:
					params.heightFrom = 0;
					params.heightTo = 220;
					break;
				case 1:
					params.heightFrom = 50;
					params.heightTo = 159;
					break;
				case 2:
					params.heightFrom = 160;
					params.heightTo = 165;
					break;
				case 3:
					params.heightFrom = 166;
					params.heightTo = 170;
					break;
				case 4:
					params.heightFrom = 171;
					params.heightTo = 175;
					break;
				case 5:
					params.heightFrom = 176;
					params.heightTo = 180;
					break;
				case 6:
					params.heightFrom = 181;
					params.heightTo = 220;
					break;
				default:
					params.heightFrom = 0;
					params.heightTo = 240;
					break;
				}

				// 婚姻
				params.marriage = marriage;

				// 月收入
				params.income = income;

				// Saved before query, so the caller sees the new filters once it gets result 2101.
				MyProfile.setQueryParams(SearchConditionActivity.this, params);

				// 查找并返回页面
				query();
			}
		});

		// 选择项
		// 年龄
		this.spinnerAge = (Spinner) this
				.findViewById(R.id.search_condition_age);
		this.spinnerAge
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						// Casts the selected item view to TextView, so the adapter's item layout
						// must be a TextView. The setSelection calls in init also trigger this,
						// which fills the labels with the restored choices.
						TextView textView = (TextView) view;
						tvAge.setText(textView.getText());
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});

		// 当前所在地
		this.spinnerLocation = (Spinner) this
				.findViewById(R.id.search_condition_sp_location);
		this.spinnerLocation
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						TextView textView = (TextView) view;
						tvLocation.setText(textView.getText());
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});
		
		// 身高
		this.spinnerHeight = (Spinner) this
				.findViewById(R.id.search_condition_sp_height);
		this.spinnerHeight
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						TextView textView = (TextView) view;
						tvHeight.setText(textView.getText());
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});

		// 婚姻
		this.spinnerMarriage = (Spinner) this
				.findViewById(R.id.search_condition_sp_marriage);
		this.spinnerMarriage
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						TextView textView = (TextView) view;
						tvMarriage.setText(textView.getText());
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});

		// 月收入
		this.spinnerIncome = (Spinner) this
				.findViewById(R.id.search_condition_sp_income);
		this.spinnerIncome
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						TextView textView = (TextView) view;
						tvIncome.setText(textView.getText());
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});

		// 初始化
		this.init();
	}

	// 年龄触发
	View.OnClickListener ageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening the spinner from its row click makes the whole row act as the picker.
			spinnerAge.performClick();
		}
	};

	// 当前所在地触发
	View.OnClickListener locationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerLocation.performClick();
		}
	};
		
	// 身高触发
	View.OnClickListener heightClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerHeight.performClick();
		}
	};
	
	// 婚姻触发
	View.OnClickListener marriageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerMarriage.performClick();
		}
	};

	// 月收入触发
	View.OnClickListener monthIncomeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinnerIncome.performClick();
		}
	};

	/**
	 * Returns result code 2101 with the launching intent as data, then closes the screen.
	 */
	protected void query() {
		setResult(2101, getIntent());

		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Does not call super, so the system back key ends the same way as the back button, with
		// result 2101.
		this.query();
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Opens the analytics page span that onPause closes under the same name.
		 MobclickAgent.onPageStart("SearchConditionActivity");
		 MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		 MobclickAgent.onPageEnd("SearchConditionActivity");
		 MobclickAgent.onPause(this);
	}
	
	// 将看起来是 status 的部分 为改为对应的颜色
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private void setTranslucentStatus(boolean on) {
			// Sets or clears FLAG_TRANSLUCENT_STATUS on a copy of the window attributes.
			// setAttributes must be called again for the change to apply. Only true is passed,
			// from onCreate.
			Window win = getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	        if (on) {
	            winParams.flags |= bits;
	        } else {
	            winParams.flags &= ~bits;
	        }
	        win.setAttributes(winParams);
		}
}
