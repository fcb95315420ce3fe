/*
 * Lets the user choose a photo of an identity document from the gallery or the camera, shows a
 * downscaled preview and uploads it for the current user. Tapping the preview moves the spinner to
 * its third item and opens it. Choosing gallery or camera starts that source, and onActivityResult
 * resamples the result into a fixed temp file whose path is kept in destPath. Submit passes
 * destPath to UploadIdentityThread, which posts a multipart request and sends a Boolean to
 * handler; on success handler updates the cached profile, then toasts and closes the screen either
 * way. The camera choice may first ask for storage and camera permissions and re-runs itself once
 * they are granted.
 */
package com.lorsanor.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.PhotoUtils;
import com.lorsanor.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提交身份证件
 */
public class IdentityActivity extends BaseActivity {
    /**
     * Message code shared by UploadIdentityThread and handler.
     */
    public static final int HANDLER_UPLOAD = 1000;

    private Button btnBack;
    private Button btnSubmit;
    private ImageView ivUpload;
    private Spinner spUpload;
    private ArrayAdapter<String> adapterUpload;
    /**
     * Path of the resampled image ready to upload; empty means nothing is chosen, which blocks
     * submit. It is reset to empty whenever a picker or the camera returns without RESULT_OK.
     */
    private String destPath = "";
    /**
     * 处理图片上传结果
     */
    final Handler handler = new Handler() {
        // On success the cached profile's identity status is set to 2 so later reads of the cache
        // see the submission. On either outcome the activity closes through back().
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_UPLOAD) {
                String message = "";
                boolean flag = (Boolean) msg.obj;
                if (flag) {
                    message = "身份证提交成功";
                    //更新缓存
                    UserInfo obj = MyProfile.getProfile(getApplicationContext());
                    obj.setInteIdentity(2);
                    MyProfile.setProfile(getApplicationContext(), obj);
                } else {
                    message = "身份证提交失败";
                }
                CommonUtils.toast(getApplicationContext(), message);
                back();
            }
        }
    };

    View.OnClickListener uploadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selection moves to the no-action third item first, so picking gallery or camera from
            // the opened list counts as a change and fires onItemSelected, even when the same
            // source was picked last time.
            spUpload.setSelection(2, true);
            spUpload.performClick();
        }
    };

    View.OnClickListener submitClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Without a chosen image the upload thread is not started.
            if (TextUtils.isEmpty(destPath)) {
                CommonUtils.toast(getApplicationContext(), "请先选择一张身份证图片");
            } else {
                //上传
                new UploadIdentityThread(getApplicationContext(), destPath).start();
            }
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
        setContentView(R.layout.activity_identity);
        RoseApp.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        destPath = "";

        btnBack = (Button) findViewById(R.id.identity_btn_back);
        btnBack.setOnClickListener(backClick);

        btnSubmit = (Button) findViewById(R.id.identity_btn_submit);
        btnSubmit.setOnClickListener(submitClick);
        ivUpload = (ImageView) findViewById(R.id.identity_iv_preview);
        ivUpload.setOnClickListener(uploadClick);

        //选择证件图片来源
        spUpload = (Spinner) findViewById(R.id.identity_sp_upload);

        // Items come from the avatar_value array, and positions 0, 1 and 2 are handled below as
        // gallery, camera and no action.
        adapterUpload = new ArrayAdapter<String>(IdentityActivity.this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.avatar_value));
        adapterUpload.setDropDownViewResource(R.layout.spinner_item_photo);
        spUpload.setAdapter(adapterUpload);
        // Starting on the no-action item keeps the first selection callback from launching a
        // picker.
        spUpload.setSelection(2, true);

        spUpload.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");

                        // Both request codes get the same handling in onActivityResult; only the
                        // code differs with the platform level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            startActivityForResult(intent, 2122);
                        } else {
                            startActivityForResult(intent, 2114);
                        }
                        break;
                    case 1:
                        //检查是否有权限
                        // The missing ones are asked for in one request; the camera starts once the
                        // answer grants them (onRequestPermissionsResult).
                        List<String> missing = new ArrayList<String>();
                        if (ContextCompat.checkSelfPermission(IdentityActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        if (ContextCompat.checkSelfPermission(IdentityActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(Manifest.permission.CAMERA);
                        }
                        if (!missing.isEmpty()) {
                            ActivityCompat.requestPermissions(IdentityActivity.this, missing.toArray(new String[0]), 1);
                            break;
                        }

                        // The temp directory is created before the camera is told to write into
                        // it.
                        File dir = new File(Global.getInstance(IdentityActivity.this).getTmpDir());
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        //跳转到camera
                        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String captureFile = Global.getInstance(IdentityActivity.this).getTmpDir() + Constant.TMP_PHOTO_NAME;

                        //接收并缓存
                        File tmp = new File(captureFile);

                        Uri contentUri = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            contentUri = Uri.fromFile(tmp);
                        } else {
                            contentUri = FileProvider.getUriForFile(IdentityActivity.this, "com.lorsanor.provider", tmp);
                            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        it.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        // The photo is written to the temp path rather than returned in the
                        // Intent, and onActivityResult reads it back from the same path.
                        startActivityForResult(it, 2115);

                        break;
                    case 2:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2122:
            case 2114:
                if (resultCode == RESULT_OK) {
                    // The gallery Uri is turned into a file path and resampled into
                    // TMP_PHOTO_NAME2 in the temp directory. destPath points at that copy, and the
                    // preview loads from it.
                    String localFile = UriUtils.getRealFilePath(this, data.getData());
                    destPath = Global.getInstance(IdentityActivity.this).getTmpDir() + Constant.TMP_PHOTO_NAME2;

                    PhotoUtils.decodeSampledBitmapFromResource(getApplicationContext(), localFile, destPath);
                    Bitmap bm = PhotoUtils.loadBitmap(destPath, true);
                    ivUpload.setImageBitmap(bm);
                } else {
                    destPath = "";
                }
                break;
            case 2115://调用相机后返回
                if (resultCode == RESULT_OK) {
                    //用户点击了从相机获取  拍照完毕后返回
                    //读取当前配置的图片地址
                    String captureFile = Global.getInstance(this).getTmpDir() + Constant.TMP_PHOTO_NAME;

                    destPath = Global.getInstance(this).getTmpDir() + Constant.TMP_PHOTO_NAME2;

                    PhotoUtils.decodeSampledBitmapFromResource(getApplicationContext(), captureFile, destPath);
                    Bitmap bm = PhotoUtils.loadBitmap(destPath, true);
                    ivUpload.setImageBitmap(bm);

                    //删除临时文件
                    File f = new File(captureFile);
                    // Only the raw capture is deleted; the resampled copy at destPath stays until
                    // the upload thread removes it.
                    f.delete();
                } else {
                    destPath = "";
                }

                break;
        }
    }

    void back() {
        // Returns RESULT_OK with the launching Intent whether or not an upload took place.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Runs the upload off the main thread, where path is the resampled image and context is the
     * application context passed by submitClick.
     */
    class UploadIdentityThread extends Thread {
        String path = "";
        Context context;

        public UploadIdentityThread(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        @Override
        public void run() {
            //上传
            //server url
            boolean result = false;
            String url = Constant.URL_UPLOAD_IDENTITY;

            Map<String, String> params = new HashMap<String, String>();
            // MyProfile.userId is used when it is non-zero. Zero falls back to the cached profile,
            // and stays 0 if no profile is cached.
            int userId = MyProfile.userId;
            if (userId == 0) {
                UserInfo obj = MyProfile.getProfile(context);
                if (obj != null) {
                    userId = obj.getUserId();
                }
            }
            params.put("user_id", String.valueOf(userId));

            try {
                File file = new File(path);
                // The image is sent as form field data with type image/jpeg, alongside the user_id
                // parameter.
                FormFile formFile = new FormFile(new File(path), "data", "image/jpeg");
                result = SocketHttpHelper.post(url, params, formFile);

                //删除文件
                file.delete();
            } catch (Exception e) {
                Logger.e("SignupActivity", "upload identity failed.", e);
            }

            // result is false unless post returned true, so a caught exception reports failure.
            handler.sendMessage(handler.obtainMessage(HANDLER_UPLOAD, result));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the permission request made in the camera case of onItemSelected.
        if (requestCode == 1) {
            // An interrupted request answers with no results: then, as on a denial, nothing starts.
            boolean granted = grantResults.length > 0;
            // Every answered permission must be granted; a single denial leaves granted false.
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                // the camera picked again, now that it may start
                spUpload.getOnItemSelectedListener().onItemSelected(spUpload, null, 1, 1);
            }
        }
    }

}
