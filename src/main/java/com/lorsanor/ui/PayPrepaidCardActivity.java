/*
 * Collects a prepaid card's type, serial and password, checks them and submits them on a
 * background thread. init wires the views, reads merId from the intent and, for 1010 or 1011,
 * fills the three product text views from format resources. The radio group sets cardType, which
 * submitClick requires before it checks lengths for that type. The worker thread reports the
 * outcome to MyHandler as 5100 or 5102, and MyHandler, on the main thread, either closes the
 * screen or re-enables submit. merId and cardType are kept across instance state.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.service.OrderPrepaidCardService;
import com.lorsanor.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

public class PayPrepaidCardActivity extends BaseActivity {

	/**
	 * Item id taken from the intent in init; it picks the texts shown and is passed unchanged to
	 * the submit call.
	 */
	private int merId;
	/**
	 * Null until a radio button is checked, then "SZX" or "UNICOM"; submitClick refuses to go on
	 * while it is empty.
	 */
	private String cardType;

	/**
	 * Created in init on the main thread, so messages the submit thread sends here are handled
	 * where views may be touched.
	 */
	private Handler handler;

	private Button btnBack;
	private Button btnSubmit;

	private TextView tvProduct;
	private TextView tvPricePer;
	private TextView tvPrice;

	private RadioGroup rgCardType;
	private RadioButton rbYiDong;
	private RadioButton rbLianTong;

	private EditText etSn;
	private EditText etPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pay_prepaid_card);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(PayPrepaidCardActivity.this);
		init();
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("HandlerLeak")
	public final class MyHandler extends Handler {
		private Context context;

		public MyHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 5100: card submitted successfully
			case 5100:
				CommonUtils.toastLong(context, context.getResources().getString(R.string.prepaid_card_submit_success));
				// Hides the soft keyboard, using the submit button's window token, before the
				// activity finishes.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(btnSubmit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				PayPrepaidCardActivity.this.finish();
				break;

			// 5102: card submission failed
			case 5102:
				CommonUtils.toastLong(context, context.getResources().getString(R.string.prepaid_card_submit_fail));
				// Re-enabling here undoes the disable done before the thread started, so the user
				// can correct the card and send again.
				btnSubmit.setEnabled(true);
				break;

			default:
				break;
			}
		}

	}


	void init() {
		handler = new MyHandler(this);
		btnBack = (Button) findViewById(R.id.pay_prepaid_card_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PayPrepaidCardActivity.this.finish();
			}
		});
		btnSubmit = (Button) findViewById(R.id.pay_prepaid_card_btn_submit);
		btnSubmit.setOnClickListener(submitClick);
		tvProduct = (TextView) findViewById(R.id.pay_prepaid_card_tv_product);
		tvPricePer = (TextView) findViewById(R.id.pay_prepaid_card_tv_price_per);
		tvPrice = (TextView) findViewById(R.id.pay_prepaid_card_tv_price);

		rgCardType = (RadioGroup) findViewById(R.id.pay_prepaid_card_rg_type);

		rbYiDong = (RadioButton) findViewById(R.id.payprepaid_card_yidong);
		rbLianTong = (RadioButton) findViewById(R.id.payprepaid_card_liantong);
		rgCardType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Compares view ids rather than text, and a checked button that matches neither
				// leaves cardType as it was.
				RadioButton rb = (RadioButton) rgCardType.findViewById(checkedId);
				if (rb.getId() == rbYiDong.getId()) {
					cardType = "SZX";
				} else if (rb.getId() == rbLianTong.getId()) {
					cardType = "UNICOM";
				}
			}
		});
		etSn = (EditText) findViewById(R.id.pay_prepaid_card_et_sn);
		etPwd = (EditText) findViewById(R.id.pay_prepaid_card_et_pwd);

		// Falls back to 1001 when the extra is absent; 1001 matches neither case below, so the
		// product texts keep their layout values.
		merId = getIntent().getIntExtra("merId", 1001);
		String str = null;
		switch (merId) {
		case 1010:
			// Each format resource takes one value, e.g. for 1010 the three views get 100, 0.5 and
			// 50.
			str = String.format(this.getResources().getString(R.string.prod_detail), 100);
			tvProduct.setText(str);
			str = String.format(this.getResources().getString(R.string.price_per_detail),
					0.5);
			tvPricePer.setText(str);
			str = String.format(this.getResources().getString(R.string.price_detail), 50);
			tvPrice.setText(str);
			break;

		case 1011:
			str = String.format(this.getResources().getString(R.string.prod_detail), 365);
			tvProduct.setText(str);
			str = String.format(this.getResources().getString(R.string.price_per_detail),
					0.27);
			tvPricePer.setText(str);
			str = String.format(this.getResources().getString(R.string.price_detail), 100);
			tvPrice.setText(str);
			break;

		default:
			break;
		}
	}

	View.OnClickListener submitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Trimmed first, so input of only spaces counts as empty below.
			final String fsn = etSn.getText().toString().trim();
			final String fpwd = etPwd.getText().toString().trim();
			// Checks run in order type, serial, password; the first missing one gets focus and a
			// toast, and nothing is sent.
			if (TextUtils.isEmpty(cardType)) {
				rgCardType.requestFocus();
				CommonUtils.toast(PayPrepaidCardActivity.this,
						PayPrepaidCardActivity.this.getResources().getString(R.string.choose_prepaid_card_type));
				return;
			}
			if (TextUtils.isEmpty(fsn)) {
				etSn.requestFocus();
				CommonUtils.toast(PayPrepaidCardActivity.this,
						PayPrepaidCardActivity.this.getResources().getString(R.string.input_prepaid_card_sn));
				return;
			}
			if (TextUtils.isEmpty(fpwd)) {
				etPwd.requestFocus();
				CommonUtils.toast(PayPrepaidCardActivity.this,
						PayPrepaidCardActivity.this.getResources().getString(R.string.input_prepaid_card_pwd));
				return;
			}
			// Lengths must match exactly: SZX needs a 17-char serial and 18-char password, UNICOM
			// 15 and 19. A 16-char SZX serial sets lengchk and stops here.
			int szxSnLength = 17, szxPwdLength = 18, unicomSnLength = 15, unicomPwdLength = 19;
			int snLen = fsn.length();
			int pwdLen = fpwd.length();
			String lengchk = "";

			if (cardType.equals("SZX")) {
				if (snLen != szxSnLength || pwdLen != szxPwdLength) {
					lengchk = PayPrepaidCardActivity.this.getResources()
							.getString(R.string.prepaid_card_sn_or_pwd_incorrect);
				}
			} else if (cardType.equals("UNICOM")) {
				if (snLen != unicomSnLength || pwdLen != unicomPwdLength) {
					lengchk = PayPrepaidCardActivity.this.getResources()
							.getString(R.string.prepaid_card_sn_or_pwd_incorrect);
				}
			}
			// lengchk stays empty when both lengths match, and also for any cardType other than
			// the two checked.
			if (!TextUtils.isEmpty(lengchk)) {
				CommonUtils.toast(PayPrepaidCardActivity.this, lengchk);
				return;
			}
			// The submit call runs off the main thread. A refusal (no order back) or any exception
			// counts as failure (5102), which leaves the screen open so the user can retry. Only 5100
			// closes it. Until then the button is off, so the card goes once.
			btnSubmit.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						// A non-null return from submit sends 5100, a null return sends 5102.
						handler.sendEmptyMessage(new OrderPrepaidCardService(PayPrepaidCardActivity.this)
								.submit(merId, cardType, fsn, fpwd) != null ? 5100 : 5102);
					} catch (Exception e) {
						Log.e("SignupActivity", "prepaid card submit", e);

						handler.sendEmptyMessage(5102);
					}
				}
			}.start();
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so these saved values replace the merId init read from the intent;
		// keys match those in onSaveInstanceState.
		merId = savedInstanceState.getInt("merId");
		cardType = savedInstanceState.getString("cardType");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("merId", merId);
		outState.putString("cardType", cardType);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is paired with onPageEnd under the same name in onPause.
		MobclickAgent.onPageStart("PayPrepaidCardActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PayPrepaidCardActivity");
		MobclickAgent.onPause(this);

	}

}
