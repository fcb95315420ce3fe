/*
 * Shows the signed-in account's username and password in read-only fields and lets the user edit
 * and save a new pair on the server. onStart loads the current pair into account. updateClick
 * unlocks the fields and shows the save/cancel row. saveClick builds an Account holding both the
 * new pair and the old pair, then starts UptAccountThread. The thread posts its result code to
 * handler as message 5000; handler shows a toast and, on success, refreshes account and returns
 * the screen to read-only.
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
import android.widget.LinearLayout;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Account;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改登陆用户名密码
 */
@SuppressLint("HandlerLeak")
public class LoginInfoActivity extends BaseActivity {

    static final String TAG = "LoginInfoActivity";
    private Button btnBack, btnUpdate, btnSave, btnCancel;
    private EditText etUsername, etPassword;
    private LinearLayout llytSave;
    /**
     * Filled in onStart and refreshed after a successful update; saveClick sends it as the old
     * pair, and cancelClick restores the fields from it.
     */
    private String[] account;// 0 户名 1密码
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String tips = "";
            if (msg.what == 5000) {
                // The boxed code from UptAccountThread; -1 after an exception falls through to the
                // general failure toast.
                int retCode = (Integer) msg.obj;
                if (retCode == 0) {
                    tips = "账号更新成功";
                    // Copies the stored profile values back, so the next save or cancel uses them
                    // as the old pair.
                    account[0] = MyProfile.getProfile(LoginInfoActivity.this).getUsername();
                    account[1] = MyProfile.getProfile(LoginInfoActivity.this).getPassword();

                    // Returns to the read-only state but keeps the text as entered, unlike cancel,
                    // which restores it.
                    btnUpdate.setVisibility(View.VISIBLE);
                    llytSave.setVisibility(View.GONE);
                    etUsername.setEnabled(false);
                    etPassword.setEnabled(false);
                } else if (retCode == 1) {
                    tips = "旧的用户名密码错误，请联系客服修改";
                } else if (retCode == 2) {
                    tips = "用户名已存在,请更换一个试试";
                } else {
                    tips = "修改失败，请联系客服修改";
                }
                CommonUtils.toast(LoginInfoActivity.this, tips);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_info);

        // 添加Activity到堆栈
        ((RoseApp) getApplicationContext()).init();
        RoseApp.getInstance().addActivity(this);

        etUsername = (EditText) findViewById(R.id.login_info_et_username);
        etPassword = (EditText) findViewById(R.id.login_info_et_passwd);
        btnUpdate = (Button) findViewById(R.id.login_info_btn_update);
        btnUpdate.setOnClickListener(updateClick);

        btnSave = (Button) findViewById(R.id.login_info_btn_save);
        btnSave.setOnClickListener(saveClick);

        btnCancel = (Button) findViewById(R.id.login_info_btn_cancel);
        btnCancel.setOnClickListener(cancelClick);

        btnBack = (Button) findViewById(R.id.login_info_btn_back);
        btnBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        llytSave = (LinearLayout) findViewById(R.id.login_info_llyt_save);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, so unsaved edits are overwritten by the stored pair;
        // a null result leaves the fields unchanged.
        ProfileService service = new ProfileService(LoginInfoActivity.this);
        account = service.getAccount();
        if (account != null) {
            etUsername.setText(account[0]);
            etPassword.setText(account[1]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking under TAG pairs with onPageEnd in onPause.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    /**
     * 修改事件监听
     */
    View.OnClickListener updateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            btnUpdate.setVisibility(View.GONE);
            llytSave.setVisibility(View.VISIBLE);
            etUsername.setEnabled(true);
            etPassword.setEnabled(true);
        }
    };
    /**
     * 保存事件监听
     */
    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before validating, so it closes even when the input is rejected.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            String username = etUsername.getText().toString();
            String password = etPassword.getText().toString();
            // Only null or zero-length text is rejected, so a value of spaces is still sent.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // 存在服务器上
                Account account = new Account();
                account.setNewUsername(username);
                account.setNewPassword(password);
                account.setUserId(MyProfile.userId);
                // The old pair comes from account, not from the fields, because the fields now
                // hold the new values.
                account.setUsername(LoginInfoActivity.this.account[0]);
                account.setPassword(LoginInfoActivity.this.account[1]);

                // The network call runs off the UI thread; its result returns through handler.
                UptAccountThread uatThread = new UptAccountThread(account);
                uatThread.start();
            } else {
                CommonUtils.toast(LoginInfoActivity.this,
                        getResources().getString(R.string.username_and_password_can_not_empty));
            }
        }
    };
    /**
     * 取消事件监听
     */
    View.OnClickListener cancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            btnUpdate.setVisibility(View.VISIBLE);
            llytSave.setVisibility(View.GONE);
            // Puts back the last loaded pair, discarding edits, before the fields are locked
            // again.
            if (account != null) {
                etUsername.setText(account[0]);
                etPassword.setText(account[1]);
            }
            etUsername.setEnabled(false);
            etPassword.setEnabled(false);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    };

    /**
     * 更新帐号和密码
     */
    class UptAccountThread extends Thread {
        private Account account;

        public UptAccountThread(Account account) {
            this.account = account;
        }

        public void run() {
            // 出错时不能报告为成功(0)
            int retCode = -1;
            try {
                ProfileService service = new ProfileService(LoginInfoActivity.this);
                retCode = service.uptAccount(account);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // obtainMessage boxes retCode as an Integer, matching the cast in handleMessage.
            handler.sendMessage(handler.obtainMessage(5000, retCode));
        }
    }
}
