/*
 * Lists the verification steps still open for the user (mobile number, life photo and profile) and
 * opens the matching screen for each. initUI reads the cached profile once at creation and hides
 * each row whose status is 1, together with its separator for photo and profile. Each row starts
 * its screen and then finishes this one, so the list is built again from the cache the next time
 * it is opened.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;

public class IdentityConditionActivity extends BaseActivity {

    private Button btnBack;

    private View profileSeparator;
    private View photoSeparator;

    private RelativeLayout rlMobile;
    private RelativeLayout rlPhoto;
    private RelativeLayout rlProfile;

    View.OnClickListener openMobile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IdentityConditionActivity.this, MobileAuthActivity.class);
            startActivity(intent);

            // Finishing right after starting the next screen removes this one from the back stack.
            back();
        }
    };

    View.OnClickListener openPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IdentityConditionActivity.this, MyLifePhotoActivity.class);
            startActivity(intent);
            back();
        }
    };

    View.OnClickListener openProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IdentityConditionActivity.this, ProfileUpdateActivity.class);
            startActivity(intent);
            back();
        }
    };

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            back();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_identity_condition);
        RoseApp.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);

        btnBack = (Button) findViewById(R.id.identity_condition_btn_back);
        btnBack.setOnClickListener(backClick);

        rlMobile = (RelativeLayout) findViewById(R.id.identity_rlyt_mobile);
        rlPhoto = (RelativeLayout) findViewById(R.id.identity_rlyt_photo);
        rlProfile = (RelativeLayout) findViewById(R.id.identity_rlyt_profile);

        rlMobile.setOnClickListener(openMobile);
        rlPhoto.setOnClickListener(openPhoto);
        rlProfile.setOnClickListener(openProfile);

        profileSeparator = findViewById(R.id.identity_view_profile);
        photoSeparator = findViewById(R.id.identity_view_photo);

        initUI();
    }

    /**
     * 读取缓存状态显示
     */
    void initUI() {
        // Read once at creation; changes made in the opened screens show up only when this
        // activity is created again.
        UserInfo obj = MyProfile.getProfile(getApplicationContext());

        if (null != obj) {
            // Each status is a boxed Integer that is checked for null before unboxing, because
            // unboxing null would throw. Null, or any value other than 1, leaves the row visible.
            if (null != obj.getInteMobile()) {
                int mobileStatus = obj.getInteMobile();
                if (mobileStatus == 1) {
                    // The mobile row has no separator to hide; only the photo and profile rows
                    // have one.
                    rlMobile.setVisibility(View.GONE);
                }
            }
            if (null != obj.getIntePhoto()) {
                int photoStatus = obj.getIntePhoto();
                if (photoStatus == 1) {
                    rlPhoto.setVisibility(View.GONE);
                    photoSeparator.setVisibility(View.GONE);
                }
            }
            if (null != obj.getInteProfile()) {
                int profileStatus = obj.getInteProfile();
                if (profileStatus == 1) {
                    rlProfile.setVisibility(View.GONE);
                    profileSeparator.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Finishes without setting a result.
     */
    void back() {
        finish();
    }
}
