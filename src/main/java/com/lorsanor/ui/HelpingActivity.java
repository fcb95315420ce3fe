/*
 * Shows a help page bundled in the app's assets in a WebView, with a back button that just
 * finishes the activity, and reports page start and end to the analytics agent on resume and
 * pause.
 */
package com.lorsanor.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.umeng.analytics.MobclickAgent;

public class HelpingActivity extends BaseActivity {
    private WebView webView;
    private Button btnBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helping);

        ((RoseApp) getApplicationContext()).init();
        RoseApp.getInstance().addActivity(this);

        webView = (WebView) findViewById(R.id.help_webview);
        webView.loadUrl("file:///android_asset/help.html");

        btnBack = (Button) findViewById(R.id.helping_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HelpingActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HelpingActivity");
        MobclickAgent.onPause(this);
    }
}
