/*
 * Lets the user edit a short personal status text and send it to the server. onStart fills the
 * field from the cached Feeling. The save listener checks the text in order: it must not be empty,
 * must not become empty after emoji removal, must not contain contact details, and must not equal
 * either cached text. Only then does it start a FeelingThread, which calls ProfileService off the
 * main thread and posts the result code to handler as message 5002. The handler toasts and
 * finishes when the code is 0, and toasts failure otherwise, leaving the screen open for another
 * try.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Feeling;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.EmojiFilter;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class FeelingActivity extends BaseActivity {
    static final String TAG = "FeelingActivity";
    private EditText etFeeling;
    private Button btnSave;
    private Button btnBack;

    /**
     * Each early return shows a toast and keeps the screen open. The two unchanged-text cases are
     * the exception: they report success and finish without contacting the server.
     */
    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //关闭键盘
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            //保存数据到服务器
            String content = etFeeling.getText().toString();
            if (TextUtils.isEmpty(content)) {
                //为空
                CommonUtils.toast(FeelingActivity.this, getResources().getString(R.string.content_can_not_empty));
                return;
            }

            //去除emoji表情
            String feeling = EmojiFilter.removeAllEmojis(content).trim();
            // Checked again after emoji removal and trim, because input made only of emoji or
            // spaces passes the first check but is empty here.
            if (TextUtils.isEmpty(feeling)) {
                CommonUtils.toast(FeelingActivity.this, getResources().getString(R.string.no_support_emojj));
                return;
            }

            if (CommonUtils.existContact(feeling)) {
                //包含了联系方式
                CommonUtils.toast(FeelingActivity.this, getResources().getString(R.string.can_not_write_contact_way));
                return;
            }


            Feeling obj = MyProfile.getFeeling(FeelingActivity.this);
            String newContent = obj.getNewContent();

            //内容未变化时无需提交
            if (!TextUtils.isEmpty(newContent) && newContent.equals(feeling)) {
                CommonUtils.toast(FeelingActivity.this, getResources().getString(R.string.save_success));
                finish();
                return;
            }
            // Matching either the pending text or the current content counts as unchanged.
            String oldContent = MyProfile.getFeeling(FeelingActivity.this).getContent();
            if (!TextUtils.isEmpty(oldContent) && oldContent.equals(feeling)) {
                CommonUtils.toast(FeelingActivity.this, getResources().getString(R.string.save_success));
                finish();
                return;
            }

            // The network call runs off the main thread, and its outcome comes back through
            // handler.
            new FeelingThread(feeling).start();

        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5002) {
                if ((Integer) msg.obj == 0) {
                    String message = getResources().getString(R.string.save_success);
                    CommonUtils.toast(getApplicationContext(), message);

                    finish();
                } else {
                    String message = getResources().getString(R.string.save_failed);
                    CommonUtils.toast(getApplicationContext(), message);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeling);

        ((RoseApp) getApplicationContext()).init();
        RoseApp.getInstance().addActivity(this);
        etFeeling = (EditText) findViewById(R.id.feeling_et_content);

        btnSave = (Button) findViewById(R.id.feeling_btn_save);
        btnSave.setOnClickListener(saveClick);

        btnBack = (Button) findViewById(R.id.feeling_btn_back);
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
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only on creation, so coming back to this screen replaces
        // whatever was typed with the cached text.
        Feeling obj = MyProfile.getFeeling(this);
        String feeling = obj.getNewContent();
        // A pending newContent takes priority, and the saved content is shown only when it is
        // empty.
        if (TextUtils.isEmpty(feeling)) {
            feeling = obj.getContent();
        }
        etFeeling.setText(feeling);
    }

    class FeelingThread extends Thread {
        private String feeling;

        public FeelingThread(String feeling) {
            this.feeling = feeling;
        }

        @Override
        public void run() {
            // Stays -1 if creating the service or the call throws, so the handler reports failure.
            int ret = -1;
            try {
                ProfileService service = new ProfileService(FeelingActivity.this);
                ret = service.uptFeeling(feeling);
            } catch (Exception e) {
                Logger.e(TAG, "save feeling", e);
            }
            // Posted after the try block both on success and on a caught exception, so the screen
            // gets an answer either way.
            handler.sendMessage(handler.obtainMessage(5002, ret));
        }
    }

}
