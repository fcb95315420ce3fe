/*
 * Shows product details chosen by merId and starts an Alipay or WeChat payment when the matching
 * row is tapped. Each tap fetches order data from a service on a new thread, which posts the JSON
 * to mHandler. mHandler, on the main thread, passes it to submitAlipay or submitWeiXin. Alipay's
 * payV2 runs on another thread, and its result comes back as RQF_PAY, which shows the message and
 * reports the status using the stored orderId. WeChat requests go through the IWXAPI registered in
 * init. orderId and merId are static, so they are shared by every instance.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.open.PayResult;
import com.alipay.sdk.app.PayTask;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.service.OrderAlipayService;
import com.lorsanor.service.OrderWeiXinService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

	static final String TAG = "BuyServiceActivity";
	/**
	 * Message codes for mHandler: RQF_PAY carries the Alipay result map, RQF_TRANS_DATA the Alipay
	 * order JSON, RQF_WEIXIN the WeChat order JSON.
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_TRANS_DATA = 3;
	private static final int RQF_WEIXIN = 5;

	/**
	 * Set in submitAlipay and read later in the RQF_PAY branch when the result is reported.
	 */
	private static String orderId;
	private static int merId;
	private Button btnBack;

	private TextView tvProduct;
	private TextView tvPricePer;
	private TextView tvPrice;

	private RelativeLayout rlAlipay;
	private RelativeLayout rlWeiXin;

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(PaymentActivity.this);

		btnBack = (Button) findViewById(R.id.payment_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PaymentActivity.this.finish();
			}
		});

		init();
	}

	void init() {
		tvProduct = (TextView) findViewById(R.id.payment_tv_product);
		tvPricePer = (TextView) findViewById(R.id.payment_tv_price_per);
		tvPrice = (TextView) findViewById(R.id.payment_tv_price);
		rlAlipay = (RelativeLayout) findViewById(R.id.payment_rl_alipay);
		rlAlipay.setOnClickListener(this);
		rlWeiXin = (RelativeLayout) findViewById(R.id.payment_rl_weixin);
		rlWeiXin.setOnClickListener(this);

		// The API must be created and registered with Constant.APP_ID here before submitWeiXin can
		// call sendReq on it.
		api = WXAPIFactory.createWXAPI(PaymentActivity.this, Constant.APP_ID, true);
		api.registerApp(Constant.APP_ID);

		// Defaults to 1001 when the extra is absent, which matches neither case, so the texts stay
		// as in the layout.
		merId = getIntent().getIntExtra("merId", 1001);
		String str = null;
		switch (merId) {
		case 1010:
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

	@Override
	public void onClick(View v) {
		// Taps on any other view with this listener fall through and do nothing.
		switch (v.getId()) {
		case R.id.payment_rl_alipay: {
			getTransData();

			break;

		}

		case R.id.payment_rl_weixin: {
			getWeiXin();
			break;
		}
		}
	}

	private void getWeiXin() {
		// Copies merId at tap time, so the thread sends the id that was current when the row was
		// tapped.
		final int MER = merId;
		new Thread() {
			public void run() {
				// The result is posted even when null; mHandler then drops it without telling the
				// user.
				JSONObject json = new OrderWeiXinService(PaymentActivity.this).unifiedOrder(MER);

				Message message = new Message();
				message.what = RQF_WEIXIN;
				message.obj = json;
				mHandler.sendMessage(message);
			}
		}.start();
	}

	private void getTransData() {
		final int MER = merId;
		new Thread() {
			public void run() {
				JSONObject json = new OrderAlipayService(PaymentActivity.this).getTransData(MER);

				Message message = new Message();
				message.what = RQF_TRANS_DATA;
				message.obj = json;
				mHandler.sendMessage(message);
			}
		}.start();
	}

	private void submitAlipay(JSONObject json) {
		try {
			Log.i("BuyServiceActivity", "alipay onItemClick");
			// A missing trans_data or order_id throws into the catch below, which tells the user, and
			// no payment starts. orderId is set before payV2 so the result report can use it.
			final String orderInfo = json.getString("trans_data");

			orderId = json.getString("order_id");
			new Thread() {
				public void run() {
					PayTask alipay = new PayTask(PaymentActivity.this);
					// payV2 is called off the main thread; its result map returns through RQF_PAY
					// to be shown and reported.
					Map<String, String> result = alipay.payV2(orderInfo, true);

					Message message = new Message();
					message.what = RQF_PAY;
					message.obj = result;
					mHandler.sendMessage(message);

				}
			}.start();

		} catch (Exception e) {
			Toast.makeText(PaymentActivity.this, "获取订单失败，请重试...", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_WEIXIN: {
				JSONObject json = (JSONObject) msg.obj;
				if (null != json) {
					submitWeiXin(json);
				}
				break;
			}

			case RQF_TRANS_DATA: {
				JSONObject json = (JSONObject) msg.obj;
				if (null != json) {
					submitAlipay(json);
				}
				break;
			}
			case RQF_PAY:

				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();
				final String resultStatus = payResult.getResultStatus();

				final String memo = payResult.getMemo();
				String msgStr = payResult.getMsg();
				Toast.makeText(PaymentActivity.this, msgStr, Toast.LENGTH_SHORT).show();
				// With no orderId the result is only shown, not reported.
				if (!TextUtils.isEmpty(orderId)) {
					new Thread() {
						public void run() {
							String resultSuccess = "";
							// Only status "9000" sets resultSuccess to "true"; any other status,
							// e.g. "6001", is reported with an empty string.
							if (TextUtils.equals(resultStatus, "9000")) {
								resultSuccess = "true";
							}
							OrderAlipayService svc = new OrderAlipayService(PaymentActivity.this);
							svc.result(orderId, resultStatus, resultSuccess, memo);
						}
					}.start();

				}

				break;
			default:
				break;
			}
		};

		private void submitWeiXin(JSONObject json) {
			try {
				// All seven keys must be present; a missing one throws into the catch, which shows
				// a toast and sends nothing.
				if (null != json) {
					PayReq reqWeiXin = new PayReq();

					reqWeiXin.appId = json.getString("appid");
					reqWeiXin.partnerId = json.getString("partnerid");
					reqWeiXin.prepayId = json.getString("prepayid");
					reqWeiXin.nonceStr = json.getString("noncestr");
					reqWeiXin.timeStamp = json.getString("timestamp");
					reqWeiXin.packageValue = json.getString("package");
					reqWeiXin.sign = json.getString("sign");

					// The checkArgs result is only logged; the request is sent whatever it
					// returns.
					Log.d("PayActivity", "req params check: " + reqWeiXin.checkArgs());
					api.sendReq(reqWeiXin);
				} else {
					Log.e("PAY_GET", "获取微信订单失败,返回信息为空");
					Toast.makeText(PaymentActivity.this, "获取订单失败，请重试...", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				Toast.makeText(PaymentActivity.this, "调用微信支付失败，请重试...", Toast.LENGTH_SHORT).show();

				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no data nothing is shown.
		if (data == null) {
			return;
		}
		// Only "success", "fail" and "cancel" (any case) give a toast; other values show nothing.
		String str = data.getExtras().getString("pay_result");
		if (str.equalsIgnoreCase("success")) {
			CommonUtils.toast(PaymentActivity.this, "操作成功！ ");
		} else if (str.equalsIgnoreCase("fail")) {
			CommonUtils.toast(PaymentActivity.this, "操作失败！ ");
		} else if (str.equalsIgnoreCase("cancel")) {
			CommonUtils.toast(PaymentActivity.this, "你已取消了本次订单的支付！ ");
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Page tracking uses the same name as TAG and is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("BuyServiceActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BuyServiceActivity");
		MobclickAgent.onPause(this);

	}

}
