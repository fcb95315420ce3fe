/*
 * Shows a screen with two tappable rows and a back button. Each row opens PaymentActivity with a
 * different integer under the "merId" extra, and the back button just finishes. The activity
 * registers itself with RoseApp on creation and reports its page start and end to the Umeng
 * analytics agent on resume and pause.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.umeng.analytics.MobclickAgent;

public class BuyServiceActivity extends BaseActivity
{
	static final String TAG = "BuyServiceActivity";
	private RelativeLayout rlBuy100;
	private RelativeLayout rlBuy50;
	private Button btnBack;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_service);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		this.rlBuy100 = ((RelativeLayout) findViewById(R.id.buy_service_btn_100));
		this.rlBuy50 = ((RelativeLayout) findViewById(R.id.buy_service_btn_50));
		this.btnBack = ((Button) findViewById(R.id.buy_service_btn_back));
		this.btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				BuyServiceActivity.this.finish();
			}
		});
		// buy100Click and buy50Click are field initializers, so they are already set when onCreate
		// runs and can be attached here.
		this.rlBuy100.setOnClickListener(this.buy100Click);
		this.rlBuy50.setOnClickListener(this.buy50Click);
	}

	View.OnClickListener buy100Click = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			BuyServiceActivity.this.payment(1011);

		}
	};
	View.OnClickListener buy50Click = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			BuyServiceActivity.this.payment(1010);

		}
	};

	/**
	 * Passes merId to PaymentActivity as an int extra under the key "merId"; the receiving side
	 * must read that same key.
	 */
	void payment(int merId)
	{
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("merId", merId);
		startActivity(intent);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("BuyServiceActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("BuyServiceActivity");
		MobclickAgent.onPause(this);
	}
}
