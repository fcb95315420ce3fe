/*
 * Shows a safety reminder page bundled as an HTML asset in a WebView, with a back button that
 * closes the screen. The application is initialised before this activity is registered with it.
 * onResume and onPause send paired page start and end events to Umeng analytics under the same
 * page name.
 */
package com.lorsanor.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.umeng.analytics.MobclickAgent;

/**
 * 安全提醒
 */
public class SafeActivity extends BaseActivity {
	private WebView webView;
	private Button btnBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe);
		RoseApp application = (RoseApp) getApplicationContext();
		// Initialises the application before addActivity registers this screen with it.
		application.init();
		RoseApp.getInstance().addActivity(this);

		this.webView = (WebView) this.findViewById(R.id.safe_webview);
		this.webView.loadUrl("file:///android_asset/safe_friend.html");

		this.btnBack = (Button) this.findViewById(R.id.safe_btn_back);
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Paired with onPageEnd in onPause under the same page name, so the analytics time covers
		 // the span while the page is visible.
		 MobclickAgent.onPageStart("SafeActivity");
		 MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPageEnd("SafeActivity");
		 MobclickAgent.onPause(this);
	}
}
