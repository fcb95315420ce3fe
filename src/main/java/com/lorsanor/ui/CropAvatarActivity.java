/*
 * Loads a picture, shows it in a crop view, lets the user turn it in quarter turns, and on
 * confirmation saves the cropped area as a JPEG and uploads it. The picture comes from the
 * "picturePath" extra, or from a fixed camera file in the temp directory when that extra is empty.
 * init decodes a downsampled bitmap into source, and both rotate and the OK handler read it. The
 * OK handler starts the upload on its own thread and finishes the activity without waiting for the
 * upload to end.
 */
package com.lorsanor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.ui.view.CropAvatarView;
import com.lorsanor.utils.BitmapUtilities;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.PhotoUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CropAvatarActivity extends BaseActivity {
	static final String TAG = "CropAvatarActivity";
	Button btnLeftRotate;
	Button btnRightRotate;
	Button btnOk;

	LinearLayout llTop;
	RelativeLayout rlBottom;
	CropAvatarView image;

	/**
	 * Downsampled decoded picture. It stays null if decoding failed, and then rotate and the OK
	 * click do nothing.
	 */
	Bitmap source = null;

	/**
	 * Net count of quarter turns, which may be negative: two left clicks give -2, so the view is
	 * asked to rotate by -180 degrees.
	 */
	int degrees = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_avatar);

		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		btnLeftRotate = (Button) findViewById(R.id.crop_avatar_btn_left_rotate);
		btnRightRotate = (Button) findViewById(R.id.crop_avatar_btn_right_rotate);
		btnOk = (Button) findViewById(R.id.crop_avatar_btn_ok);
		image = (CropAvatarView) findViewById(R.id.crop_avatar_img_view);

		btnLeftRotate.setOnClickListener(clickLeft);
		btnRightRotate.setOnClickListener(clickRight);
		btnOk.setOnClickListener(clickOk);

		init();
	}

	View.OnClickListener clickLeft = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			degrees--;
			rotate();
		}
	};

	View.OnClickListener clickRight = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			degrees++;
			rotate();
		}
	};

	View.OnClickListener clickOk = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// No picture could be read: nothing to crop.
			if (source == null)
				return;
			// The cropped area of the view. The view's layout size is set to its width and height
			// before it is saved.
			Bitmap bm = image.getSubsetBitmap();
			ViewGroup.LayoutParams ps = image
					.getLayoutParams();
			ps.height = bm.getHeight();
			ps.width = bm.getWidth();
			image.setLayoutParams(ps);

			FileOutputStream os = null;
			try {
				// 存储到本地
				File folder = new File(Global.getInstance(CropAvatarActivity.this)
						.getTmpDir());
				if (!folder.exists())
					folder.mkdirs();

				// This path must match the one given to the upload thread below, or the thread
				// would upload a different or missing file.
				os = new FileOutputStream(Global.getInstance(CropAvatarActivity.this)
						.getTmpDir() + "/" + Constant.TMP_AVATAR_NAME);

				// Encodes as JPEG at quality 50 into the temp file.
				bm.compress(Bitmap.CompressFormat.JPEG, 50, os);

				// 上传图像
				UploadAvatarThread thread = new UploadAvatarThread(CropAvatarActivity.this,
						Global.getInstance(CropAvatarActivity.this).getTmpDir() + "/"
								+ Constant.TMP_AVATAR_NAME);
				// If the thread has only just started when the activity finishes, an upload
				// failure is only logged, and the caller still gets RESULT_OK.
				thread.start();

			} catch (FileNotFoundException e) {
				Logger.e(TAG, "crop avatar failed.", e);
			} finally {
				try {
					if (os != null) {
						os.flush();
						os.close();
					}
				} catch (IOException e) {
					Logger.e(TAG, "crop avatar failed.", e);
				} finally
				{
					// Runs whether or not saving or closing failed; RESULT_OK only when the file
					// could be opened (and its upload started), else RESULT_CANCELED.
					if (os != null)
						back();
					else {
						setResult(RESULT_CANCELED, getIntent());
						finish();
					}
				}
			}
		}
	};

	/**
	 * Each turn builds a fresh thumbnail from the untouched source and applies the full angle, so
	 * turns never add up on an already turned bitmap.
	 */
	void rotate() {
		if (source == null)
			return;
		int width = source.getWidth();
		int height = source.getHeight();

		// Caps the display size at the screen less a margin: on a 720-pixel-wide screen, a
		// 1000-pixel-wide source is capped at 640.
		if (width > Constant.getDispWidth(this) - 80)
			width = Constant.getDispWidth(this) - 80;
		if (height > Constant.getDispHeight(this) - 300)
			height = Constant.getDispHeight(this) - 300;

		Bitmap bm = BitmapUtilities.getBitmapThumbnail(source, width, height);

		image.rotate(bm, degrees * 90);
	}

	private void init() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A missing bundle gives "" and a missing extra gives null, and TextUtils.isEmpty treats
		// both as empty, so either case uses the camera file.
		String picturePath = bundle == null ? "" : bundle
				.getString("picturePath");

		if (TextUtils.isEmpty(picturePath)) {
			// 从照相机
			try {
				String avatarPath = Global.getInstance(this).getTmpDir()
						+ Constant.CROP_AVATAR_NAME;

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode reads only the image bounds. The sample size computed from them
				// makes the second decode load a smaller bitmap.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(avatarPath, opts);
				opts.inSampleSize = PhotoUtils.computeSampleSize(opts, -1,
						96000);
				opts.inJustDecodeBounds = false;

				source = BitmapFactory.decodeFile(avatarPath, opts);
			} catch (Exception e) {
				Logger.e(TAG, "file not found.", e);
			}
		} else {
			// 从相册
			try {

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picturePath, opts);
				opts.inSampleSize = PhotoUtils.computeSampleSize(opts, -1,
						96000);
				opts.inJustDecodeBounds = false;

				source = BitmapFactory.decodeFile(picturePath, opts);

			} catch (Exception e) {
				Logger.e(TAG, "load album fail.", e);
			}
		}

		// 显示裁剪界面
		if (source != null) {
			// Same on-screen size caps as in rotate, so the first display and later turns match.
			int width = source.getWidth();
			int height = source.getHeight();

			if (width > Constant.getDispWidth(this) - 80)
				width = Constant.getDispWidth(this) - 80;
			if (height > Constant.getDispHeight(this) - 300)
				height = Constant.getDispHeight(this) - 300;

			Bitmap bm = BitmapUtilities.getBitmapThumbnail(source, width, height);
			image.setImageBitmap(bm);
		}
	}

	class UploadAvatarThread extends Thread {
		private String path = "";
		Context c;

		public UploadAvatarThread(Context c, String path) {
			this.c = c;
			this.path = path;
		}

		public void run() {
			Map<String, String> params = new HashMap<String, String>();

			// A zero static user id falls back to the stored profile. If no profile is stored, "0"
			// is sent.
			int userId = MyProfile.userId;
			if (userId == 0) {
				UserInfo user = MyProfile.getProfile(c);
				if (user != null)
					userId = user.getUserId();
			}

			params.put("user_id", String.valueOf(userId));

			// Sends the saved file as form field "data" with the image/jpeg type.
			FormFile file = new FormFile(new File(path), "data", "image/jpeg");
			try {
				SocketHttpHelper.post(Constant.URL_UPLOAD_AVATAR, params, file);
				//上传成功后刷新用户资料
				ProfileNet.refreshProfile(getApplicationContext());
			} catch (Exception e) {
				Logger.e(TAG, "upload avtar failed.", e);
			}
		}
	}

	/**
	 * Returns the launching intent unchanged with RESULT_OK.
	 */
	protected void back() {
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onResume() {
		super.onResume();
		// Page and session tracking, paired with the matching end calls in onPause.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
