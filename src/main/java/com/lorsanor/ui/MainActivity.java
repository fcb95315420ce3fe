/*
 * Main screen with four bottom tabs, each a fragment from the layout, of which only
 * mFragments[curentlay] is shown. onCreate runs init, which registers the activity, restores
 * MyProfile.userId, clears notifications, stores the screen size, picks the starting tab and fires
 * two signed POST requests whose replies arrive on MyHandler as 8003 (feeling) and 8005 (follow
 * list). The message-tab badge is refreshed in onStart, after the 8003 reply and on message 8006.
 * handler, badge, llMsg, mFragments and curentlay are static, so they hold the values of the most
 * recently created instance. Leaving needs two back presses within waitTime.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Feeling;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.view.BadgeView;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;
import com.lorsanor.utils.StringUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class MainActivity extends FragmentActivity {

    /**
     * Index into mFragments; because it is static it keeps its value across instances.
     */
    public static int curentlay = 0; // 0运气，1搜索，2消息，3更多
    /**
     * Replaced by a new MyHandler each time init runs.
     */
    public static Handler handler;
    public static Fragment[] mFragments;
    private static String TAG = "MainActivity";
    /**
     * Starts at 0, so the first back press always shows the prompt.
     */
    private static long touchTime = 0; // 上一次按钮的按下时间

    /**
     * Anchored to llMsg and recreated in init; updateUnreadMsgCount drives its text and
     * visibility.
     */
    private static BadgeView badge;
    private static long waitTime = 2000; // 双击最大间隔
    private static LinearLayout llMsg;
    private ProfileMapper profileMapper;

    /**
     * Creates the mapper on first use and reuses it for the life of this activity.
     */
    public ProfileMapper getProfileMapper() {
        if (profileMapper == null) {
            profileMapper = new ProfileMapper(this);
        }
        return profileMapper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init calls requestWindowFeature before setContentView, an order Android requires, so it
        // must stay first.
        init();
        uploadAvatar();

        // FLAG_TRANSLUCENT_STATUS exists from API 19, matching the @TargetApi on
        // setTranslucentStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        // The tint draws the status_bar_color resource behind the status bar made translucent
        // above.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // 使用颜色资源
        tintManager.setTintColor(getResources().getColor(R.color.status_bar_color));
    }

    @Override
    protected void onStart() {
        // Refreshes the badge every time the screen becomes visible.
        updateUnreadMsgCount(this);
        super.onStart();
    }

    /**
     * Static so MyHandler can call it with its stored Context. A count above zero updates the text
     * if the badge is visible, otherwise it sets position, size 10 and margin 36 before showing
     * it; a count of zero hides a visible badge.
     */
    public static void updateUnreadMsgCount(Context context) {
        MsgService msgService = new MsgService(context);
        int unreadMsgCount = msgService.getUnreadCount();
        if (unreadMsgCount > 0) {
            // show the unread msg count
            if (badge != null && badge.isShown()) {
                badge.setText(String.valueOf(unreadMsgCount));
            } else {
                badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                badge.setTextSize(10);
                badge.setBadgeMargin(36, 0);
                badge.setText(String.valueOf(unreadMsgCount));
                // Reached only while the badge is not shown, so the toggle makes it visible.
                badge.toggle();
            }
        } else {
            // hidden the unread msg count
            if (badge != null && badge.isShown()) {
                badge.hide();
            }
        }
    }

    void init() {
        handler = new MyHandler(this);
        // 添加Activity到堆栈
        RoseApp.getInstance().addActivity(this);

        // A userId of 0 means not yet loaded; it is restored from the stored profile, and a null
        // id stays 0.
        if (MyProfile.userId == 0) {
            UserInfo user = MyProfile.getProfile(this);
            if (user != null) {
                MyProfile.userId = user.getUserId() == null ? 0 : user.getUserId();
            }
        }
        // 没有标题,自定义
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 更新最后在线时间
        MyProfile.setLastOnline(this, System.currentTimeMillis());
        // 清除通知栏
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // 主页面布局
        setContentView(R.layout.activity_main);

        // 取得屏幕大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Constant.setDispWidthHeight(getBaseContext(), dm.widthPixels, dm.heightPixels);

        // mFragments must be filled before ChangeLayout or LayoutOnclickMethod index into it.
        setFragmentIndicator();

        llMsg = (LinearLayout) findViewById(R.id.msglayout);
        // A notification action opens the message tab through the click path, which also
        // highlights its menu item; any other or empty action shows tab 0 without restyling the
        // menu.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("action_notify_msg")) {
                    // 通知来的, 去消息列表
                    LayoutOnclickMethod(llMsg);
                } else {
                    // 默认第一项
                    curentlay = 0;
                    ChangeLayout();
                }
            } else {
                // 默认第一项
                curentlay = 0;
                ChangeLayout();
            }
        }

        badge = new BadgeView(this, llMsg);

        // 获取心情
        Map<String, Object> params = ParamUtils.getParams(this);
        params.put("user_id", String.valueOf(MyProfile.userId));
        params.put("self", "1");
        HttpHelper hh = new HttpHelper();
        // The reply is dispatched in MyHandler by the what code 8003; the follow list below uses
        // 8005.
        hh.getHtmlByPostThread(Constant.URL_API + "get_feeling", params, handler, 8003,
                ParamUtils.buildSign(params));

        // 关注用户列表
        hh.getHtmlByPostThread(Constant.URL_API + "follow/get", params, handler, 8005,
                ParamUtils.buildSign(params));

    }

    private void setFragmentIndicator() {
        // Slot order 0 to 3 matches the tab indices that curentlay takes.
        mFragments = new Fragment[4];
        mFragments[0] = getSupportFragmentManager().findFragmentById(R.id.fragmentlucky);
        mFragments[1] = getSupportFragmentManager().findFragmentById(R.id.fragmentsearch);
        mFragments[2] = getSupportFragmentManager().findFragmentById(R.id.fragmentmsg);
        mFragments[3] = getSupportFragmentManager().findFragmentById(R.id.fragmentmore);
    }

    /**
     * 切换更新Fragment
     */
    private void ChangeLayout() {
        // Hides all four fragments and shows the current one in a single transaction, so exactly
        // one stays visible.
        getSupportFragmentManager().beginTransaction()
                .hide(mFragments[0]).hide(mFragments[1])
                .hide(mFragments[2]).hide(mFragments[3])
                .show(mFragments[curentlay]).commit();
    }

    /**
     * Resets every label and icon to the normal colour and image before the caller highlights one
     * tab.
     */
    private void clearMenuStyle() {
        int iNormalColor = Color.parseColor("#848484");
        // 四个TextView
        TextView textLayout = (TextView) findViewById(R.id.menu_tv_lucky);
        textLayout.setTextColor(iNormalColor);
        textLayout = (TextView) findViewById(R.id.menu_tv_search);
        textLayout.setTextColor(iNormalColor);
        textLayout = (TextView) findViewById(R.id.menu_tv_msg);
        textLayout.setTextColor(iNormalColor);
        textLayout = (TextView) findViewById(R.id.menu_tv_more);
        textLayout.setTextColor(iNormalColor);

        // 四个图标
        ImageView img = (ImageView) findViewById(R.id.menu_img_lucky);
        img.setImageResource(R.drawable.lucky);
        img = (ImageView) findViewById(R.id.menu_img_search);
        img.setImageResource(R.drawable.search);
        img = (ImageView) findViewById(R.id.menu_img_msg);
        img.setImageResource(R.drawable.msg);
        img = (ImageView) findViewById(R.id.menu_img_more);
        img.setImageResource(R.drawable.more);
    }

    /**
     * 菜单切换事件处理
     */
    public void LayoutOnclickMethod(View viewLayout) {
        TextView textLayout;
        ImageView img;
        int iClickColor = Color.parseColor("#ae28e5");

        int nLayout = viewLayout.getId();
        switch (nLayout) {
            case R.id.luckylayout:
                curentlay = 0;
                ChangeLayout();
                // 文字变成选中颜色
                clearMenuStyle();
                textLayout = (TextView) viewLayout.findViewById(R.id.menu_tv_lucky);
                textLayout.setTextColor(iClickColor);
                img = (ImageView) viewLayout.findViewById(R.id.menu_img_lucky);
                img.setImageResource(R.drawable.lucky_act);
                break;
            case R.id.searchlayout:
                curentlay = 1;
                ChangeLayout();
                // 文字变成选中颜色
                clearMenuStyle();
                textLayout = (TextView) viewLayout.findViewById(R.id.menu_tv_search);
                textLayout.setTextColor(iClickColor);
                img = (ImageView) viewLayout.findViewById(R.id.menu_img_search);
                img.setImageResource(R.drawable.search_act);
                break;
            case R.id.msglayout:
                curentlay = 2;
                ChangeLayout();
                clearMenuStyle();
                textLayout = (TextView) viewLayout.findViewById(R.id.menu_tv_msg);
                textLayout.setTextColor(iClickColor);
                img = (ImageView) viewLayout.findViewById(R.id.menu_img_msg);
                img.setImageResource(R.drawable.msg_act);
                break;
            case R.id.morelayout:
                curentlay = 3;
                ChangeLayout();
                clearMenuStyle();
                textLayout = (TextView) viewLayout.findViewById(R.id.menu_tv_more);
                textLayout.setTextColor(iClickColor);
                img = (ImageView) viewLayout.findViewById(R.id.menu_img_more);
                img.setImageResource(R.drawable.more_act);
				break;
        }
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();

        // With waitTime 2000: a press at t shows the prompt and sets touchTime to t; a press at
        // t+1500 gives 1500 < 2000 and exits, while one at t+2500 prompts again.
        if ((currentTime - touchTime) >= waitTime) {
            String prompt = getResources().getString(R.string.press_once_again_exit_program);
            CommonUtils.toast(this, prompt);
            touchTime = currentTime;
        } else {
            RoseApp.getInstance().exit(this);
        }
    }

    /**
     * 是否需要上传头像
     */
    void uploadAvatar() {
        // The flag is set before the check below, so the prompt is considered at most once while
        // it stays true, whatever the user picks.
        if (MyProfile.checkedAvatar) {
            return;
        }
        MyProfile.checkedAvatar = true;

        UserInfo user = MyProfile.getProfile(this);
        // Prompts only when a stored profile exists and its avatar is null or empty.
        if (user != null && TextUtils.isEmpty(user.getAvatar())) {
            AlertDialog dialog = new AlertDialog
                    .Builder(this)
                    .setTitle("上传照片")
                    .setMessage("上传头像可以大大增加您的曝光率和受关注度，赶紧上传吧！")
                    .setPositiveButton("立即上传", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, MyLifePhotoActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 设置透明的状态栏
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only the translucent-status bit, leaving the other window flags as
            // they are.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Static, so it keeps no hidden reference to the activity, only the Context passed in; it
     * handles what codes 8006, 8003 and 8005.
     */
    private static final class MyHandler extends Handler {

        private Context context;

        public MyHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8006:
                    updateUnreadMsgCount(context);
                    break;
                // 获取用户心情
                case 8003:
                    // A null parse result means no usable reply: toast and return without
                    // refreshing the badge.
                    JSONObject jdata = CommonUtils.convertResp(msg.obj.toString());
                    if (jdata == null) {
                        CommonUtils.toast(context, context.getResources().getString(R.string.network_connection_exception));
                        return;
                    }

                    // A missing ret_code defaults to 10, so it counts as a failure.
                    int ret_code = jdata.optInt("ret_code", 10);
                    if (ret_code != 0) {
                        CommonUtils.toast(context, context.getResources().getString(R.string.network_connection_exception));
                        Logger.e(TAG, "get feeling fail,retCode:" + ret_code);
                        // Unlike the null case, a failed code still refreshes the badge.
                        updateUnreadMsgCount(context);
                        break;
                    }

                    jdata = jdata.optJSONObject("data");
                    if (null != jdata) {
                        // Merges into the stored feeling; optString yields an empty string for a
                        // missing key.
                        Feeling feeling = MyProfile.getFeeling(context);

                        feeling.setContent(jdata.optString("content"));
                        feeling.setNewContent(jdata.optString("new_content"));

                        // 保存心情
                        MyProfile.setFeeling(context, feeling);
                    }
                    updateUnreadMsgCount(context);
                    break;

                // 更新喜欢的帐号列表
                case 8005:
                    jdata = CommonUtils.convertResp(msg.obj.toString());
                    if (null == jdata) {
                        CommonUtils.toast(context, context.getResources().getString(R.string.network_connection_exception));
                        return;
                    }

                    ret_code = jdata.optInt("ret_code", 10);
                    if (ret_code != 0) {
                        CommonUtils.toast(context, context.getResources().getString(R.string.network_connection_exception));
                        Logger.e(TAG, "get follow fail,retCode:" + ret_code);
                        // A failed follow request leaves the stored follow list unchanged and does
                        // not refresh the badge.
                        return;
                    }

                    jdata = jdata.optJSONObject("data");
                    if (jdata != null) {
                        JSONArray jarr = jdata.optJSONArray("items");

                        try {
                            // join quotes string items, so the quotes are stripped: ["3","7"]
                            // joins to "3","7" and becomes 3,7, while numeric items [3,7] already
                            // give 3,7.
                            // A reply without items follows no one.
                            String ids = jarr == null ? "" : jarr.join(",").replaceAll("\"", "");
                            // The comma-separated ids become integers; a JSONException from join
                            // skips setFollows and only logs.
                            List<Integer> objs = StringUtils.convertList(ids);
                            MyProfile.setFollows(context, objs);
                        } catch (JSONException e) {
                            Logger.e(TAG, "main activity, get follow", e);
                        }
                    }
                    break;
            }
        }
    }
}
