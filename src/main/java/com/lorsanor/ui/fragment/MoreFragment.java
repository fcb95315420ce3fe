/*
 * Shows the signed-in user's profile summary (nickname, id, completeness percent, membership
 * badge, avatar) and a menu of rows that each open another activity. Avatar changes run as a
 * chain: a spinner choice starts the camera or a picker, onActivityResult passes the image to
 * avatarCrop, the Crop library returns to handleCrop, and handleCrop compresses, uploads and
 * displays it. Views live in static fields so the static setMember, setAvatar and MyHandler can
 * update them, with worker threads posting messages 8070–8073 to a handler on the UI thread.
 * onCreateView must have bound these views before any of the static paths run.
 */
package com.lorsanor.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.domain.ApkInfo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.service.UpgradeService;
import com.lorsanor.task.UploadAvatarThread;
import com.lorsanor.ui.BuyServiceActivity;
import com.lorsanor.ui.ChooseMateActivity;
import com.lorsanor.ui.FeedbackActivity;
import com.lorsanor.ui.FeelingActivity;
import com.lorsanor.ui.HelpingActivity;
import com.lorsanor.ui.IntegrityActivity;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.LoginInfoActivity;
import com.lorsanor.ui.MyLifePhotoActivity;
import com.lorsanor.ui.ProfileUpdateActivity;
import com.lorsanor.ui.PushSetActivity;
import com.lorsanor.ui.SafeActivity;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.PhotoUtils;
import com.lorsanor.utils.UriUtils;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 *更多
 */
public class MoreFragment extends BaseFragment {
	/**
	 * Used both as the log tag and as the page name reported to MobclickAgent in onResume and
	 * onPause.
	 */
	static final String TAG = "MoreFragment";

	/**
	 * Static so that static methods and MyHandler can reach them; each onCreateView overwrites
	 * them, so they always point at the views of the most recently created fragment view.
	 */
	private static Button btnChangeAccount;
	private static TextView tvNickname;
	private static ImageView ivMember;
	private static TextView tvLightIcon;
	private static TextView tvUid;
	private static TextView tvComplete;
	private static Spinner spAvatar;
	private static ArrayAdapter<String> adapterAvatar;
	private static ImageView ivAvatar;

	private RelativeLayout rlytLoginInfo;
	private RelativeLayout rlytBuyService;
	private RelativeLayout rlytIntegrity;
	private RelativeLayout rlytClearFix;
	private RelativeLayout rlytHelping;
	private RelativeLayout rlytSafe;
	private RelativeLayout rlytFeedback;

	private RelativeLayout rlytMyLifePhoto;
	private RelativeLayout rlytMyProfile;
	private RelativeLayout rlytFeeling;
	private RelativeLayout rlytPushSet;
	private RelativeLayout rlytUpgrade;

	/**
	 * Replaced in each onActivityCreated; setAvatar's worker thread reads it to post the
	 * downloaded avatar.
	 */
	public static MyHandler handler; // 这个handler特殊，不写成static的话静态方法用不了

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created on the main thread, so the Handler binds to the main looper and its
		// handleMessage may touch views.
		handler = new MyHandler(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View contentView = inflater.inflate(R.layout.fragment_more, container, false);

		btnChangeAccount = contentView.findViewById(R.id.more_btn_change_account);
		btnChangeAccount.setOnClickListener(openLogin);
		tvNickname = contentView.findViewById(R.id.more_tv_nickname);
		ivMember = contentView.findViewById(R.id.more_iv_member);
		tvLightIcon = contentView.findViewById(R.id.more_tv_light_icon);
		tvLightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openBuyService = new Intent(getActivity(), BuyServiceActivity.class);
				startActivity(openBuyService);
			}
		});
		tvUid = contentView.findViewById(R.id.more_tv_uid);
		tvComplete = contentView.findViewById(R.id.more_tv_complete);

		rlytLoginInfo = contentView.findViewById(R.id.more_rlyt_login_info);
		rlytLoginInfo.setOnClickListener(openLoginInfo);

		rlytBuyService = contentView.findViewById(R.id.more_rlyt_buy_service);
		rlytBuyService.setOnClickListener(openBuyService);

		rlytIntegrity = contentView.findViewById(R.id.more_rlyt_integrity);
		rlytIntegrity.setOnClickListener(openIntegrity);

		rlytClearFix = contentView.findViewById(R.id.more_rlyt_clearfix);
		rlytClearFix.setOnClickListener(openClearFix);

		rlytHelping = contentView.findViewById(R.id.more_rlyt_helping);
		rlytHelping.setOnClickListener(openHelping);

		rlytSafe = contentView.findViewById(R.id.more_rlyt_safe);
		rlytSafe.setOnClickListener(openSafe);

		rlytFeedback = contentView.findViewById(R.id.more_rlyt_feedback);
		rlytFeedback.setOnClickListener(openFeedback);

		rlytMyLifePhoto = contentView.findViewById(R.id.more_rlyt_my_life_photo);
		rlytMyLifePhoto.setOnClickListener(openMyLifePhoto);

		rlytMyProfile = contentView.findViewById(R.id.more_rlyt_my_life_profile);
		rlytMyProfile.setOnClickListener(openMyProfile);

		rlytFeeling = contentView.findViewById(R.id.more_rlyt_my_life_introduce);
		rlytFeeling.setOnClickListener(openFeeling);

		rlytPushSet = contentView.findViewById(R.id.more_rlyt_pushset);
		rlytPushSet.setOnClickListener(openPushSet);

		rlytUpgrade = contentView.findViewById(R.id.more_rlyt_upgrade);
		rlytUpgrade.setOnClickListener(openUpgrade);

		ivAvatar = contentView.findViewById(R.id.more_iv_avatar);
		ivAvatar.setOnClickListener(avatarClick);

		spAvatar = contentView.findViewById(R.id.more_sp_avatar);
		// The adapter shows the avatar_value entries; the listener below treats position 0 as
		// gallery, 1 as camera, and every other position as a no-op.
		adapterAvatar = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.avatar_value));
		adapterAvatar.setDropDownViewResource(R.layout.spinner_item_avatar);
		spAvatar.setAdapter(adapterAvatar);
		// Position 2 falls to the default branch, so a callback for this starting selection does
		// nothing.
		spAvatar.setSelection(2, true);
		spAvatar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					//拍照
					case 1:
						// Gathers only the permissions not yet granted; if any are missing, they
						// are requested with code 1 and the capture waits for
						// onRequestPermissionsResult.
						List<String> missing = new ArrayList<>();
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							missing.add(Manifest.permission.CAMERA);
						}
						// 授权后在onRequestPermissionsResult中再拍照
						if (!missing.isEmpty()) {
							requestPermissions(missing.toArray(new String[0]), 1);
							break;
						}
						// The camera app writes straight to a file here, so the directory must
						// exist before the capture starts.
						File tmpPathObj = new File(Global.getInstance(getActivity()).getTmpDir());
						if (!tmpPathObj.exists()) {
							tmpPathObj.mkdirs();
						}
						Intent capturePic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						String tmpPath = Global.getInstance(getActivity()).getTmpDir() + Constant.TMP_AVATAR_NAME;
						File path = new File(tmpPath);
						Uri tmpUri;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							tmpUri = Uri.fromFile(path);
						} else {
							tmpUri = FileProvider.getUriForFile(getActivity(), "com.lorsanor.provider", path);
							capturePic.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						capturePic.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
						// Request 2210 is handled in onActivityResult, which rebuilds this same
						// tmp path to find the photo.
						startActivityForResult(capturePic, 2210);
						break;
					//相册
					case 0:
						Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
						pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
						pickPhotoIntent.setType("image/*");
						// Both codes are handled by the same case in onActivityResult, so the
						// picked image is treated the same on every API level.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							startActivityForResult(pickPhotoIntent, 2213);
						} else {
							startActivityForResult(pickPhotoIntent, 2212);
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		init();

		return contentView;
	}

	/**
	 * A Spinner fires onItemSelected only when the selection changes, so resetting to the neutral
	 * position 2 first lets the user choose the same option again.
	 */
	View.OnClickListener avatarClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			spAvatar.setSelection(2, true);//校准选项
			spAvatar.performClick();
		}
	};

	View.OnClickListener openLoginInfo = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), LoginInfoActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openBuyService = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), BuyServiceActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openIntegrity = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), IntegrityActivity.class);
			startActivityForResult(i, 2118);
		}
	};

	View.OnClickListener openClearFix = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), ChooseMateActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openHelping = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), HelpingActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openSafe = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), SafeActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openFeedback = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openMyLifePhoto = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), MyLifePhotoActivity.class);
			// Returning with 2113 or 2116 makes onActivityResult call init() to redraw the header
			// from the stored profile.
			startActivityForResult(i, 2113);
		}
	};

	View.OnClickListener openMyProfile = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), ProfileUpdateActivity.class);
			startActivityForResult(i, 2116);
		}
	};

	View.OnClickListener openFeeling = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), FeelingActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openPushSet = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), PushSetActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener openUpgrade = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 升级
			FragmentActivity ctx = getActivity();
			// A fresh handler, created on the UI thread, receives the UpgradeThread's 8071 result;
			// it shadows the static field and leaves it unchanged.
			MyHandler handler = new MyHandler(ctx);
			UpgradeThread thread = new UpgradeThread(handler);
			thread.start();
		}
	};

	View.OnClickListener openLogin = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getActivity(), LoginActivity.class);
			// Passes isBack=1 to LoginActivity.
			i.putExtra("isBack", 1);
			startActivity(i);
		}
	};

	void init() {
		// The completeness percent is computed even with no stored profile; the id, nickname,
		// badge and avatar are only set when one exists.
		tvComplete.setText(getResources().getString(R.string.label_profile_complete) + " " + CommonUtils.calcComplete(MyProfile.getProfile(getActivity())) + "%");

		final UserInfo profile = MyProfile.getProfile(getActivity());
		if (profile != null) {
			tvUid.setText(getResources().getString(R.string.label_id) + "： " + profile.getUserId());
			// Nickname fallback order: the new nickname, then the old nickname, then a gender
			// label, where sex 0 gives female and anything else, null included, gives male.
			String nickname = profile.getNicknameNew();
			if (TextUtils.isEmpty(nickname)) {
				nickname = profile.getNickname();
				if (TextUtils.isEmpty(nickname)) {
					if (profile.getSex() != null && profile.getSex() == 0) {
						nickname = getResources().getString(R.string.female);
					} else {
						nickname = getResources().getString(R.string.male);
					}
				}
			}
			tvNickname.setText(nickname);

			setMember(profile);

			final String avatarUrl = profile.getAvatar();
			setAvatar(getActivity(), avatarUrl);
		}
	}

	/**
	 * Identity 20 shows the member badge and hides the tappable label that opens
	 * BuyServiceActivity; any other value, including null, shows the non-member badge and the
	 * label.
	 */
	static void setMember(UserInfo profile) {
		if (profile.getIdentity() != null && profile.getIdentity() == 20) {
			ivMember.setImageResource(R.drawable.member);
			tvLightIcon.setVisibility(View.GONE);
		} else {
			ivMember.setImageResource(R.drawable.unmember);
			tvLightIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An empty URL selects a default drawable by sex, starting from 1 so a missing profile or sex
	 * yields the male image. Otherwise a worker thread fetches a local Uri with PhotoNet.getImage
	 * and posts it as message 8070, and MyHandler sets the ImageView on the UI thread. Any failure
	 * is logged and the current image stays.
	 */
	static void setAvatar(final Activity context, final String avatarUrl) {
		if (TextUtils.isEmpty(avatarUrl)) {
			int gender = 1;
			if (MyProfile.getProfile(context) != null) {
				if (MyProfile.getProfile(context).getSex() != null) {
					gender = MyProfile.getProfile(context).getSex();
				}
			}
			if (gender == 0) {
				ivAvatar.setImageResource(R.drawable.av_female);
			} else {
				ivAvatar.setImageResource(R.drawable.av_male);
			}
		} else {
			Thread avatarThread = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						Uri localUri = PhotoNet.getImage(context, avatarUrl);
						Thread.sleep(1000);
						if (handler == null) {
							handler = new MyHandler(context);
						}
						// hander动态绑定 obj
						Message msg = handler.obtainMessage(8070, localUri);
						handler.sendMessage(msg);
					} catch (Exception e) {
						Logger.e(TAG, "avatar get failed.", e);
					}
				}
			};
			avatarThread.start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches each request code to the next step of the avatar chain or to a header
		// refresh; any other code, such as 2118, matches no case.
		switch (requestCode) {
			case 2113:
			case 2116:
				init();
				break;
			case 2210:
				if (resultCode == Activity.RESULT_OK) {
					// Built the same way as at capture time, so it points at the file the camera
					// was told to write.
					String tmpPath = Global.getInstance(getActivity()).getTmpDir() + Constant.TMP_AVATAR_NAME;
					Uri srcUri = Uri.fromFile(new File(tmpPath));
					avatarCrop(srcUri);
				}
				break;
			case 2211:
				if (resultCode == Activity.RESULT_OK) {
					String cropPath = Global.getInstance(getActivity()).getTmpDir() + Constant.CROP_AVATAR_NAME2;
					Bitmap bitmap = PhotoUtils.loadBitmap(cropPath, true);
					ivAvatar.setImageBitmap(bitmap);
				}
				break;
			case 2212:
			case 2213:
				if (resultCode == Activity.RESULT_OK) {
					// The picker returns the chosen image as the intent's data Uri.
					Uri photoFileUri = data.getData();
					avatarCrop(photoFileUri);
				}
				break;
			case Crop.REQUEST_CROP:
				handleCrop(resultCode, data);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 is the camera permission request; an empty result array means the request was
		// interrupted, and any single denial aborts the capture.
		if (requestCode != 1 || grantResults.length == 0) {
			return;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		// 全部授权，照选择拍照时一样拍照
		spAvatar.getOnItemSelectedListener().onItemSelected(spAvatar, null, 1, 1);
	}

	/**
	 * Resolves the source Uri to a file path and writes a downsampled copy to CROP_AVATAR_NAME,
	 * logging any failure. Crop then reads the original srcUri and writes its square result to
	 * that same CROP_AVATAR_NAME file, replacing the copy. The crop screen returns to this
	 * fragment with Crop.REQUEST_CROP.
	 */
	void avatarCrop(Uri srcUri) {
		String tmpPathStr = Global.getInstance(getActivity()).getTmpDir();
		File tmpPathObj = new File(tmpPathStr);
		if (!tmpPathObj.exists()) {
			tmpPathObj.mkdirs();
		}
		String srcPath = UriUtils.getRealFilePath(getActivity(), srcUri);
		String compPath = tmpPathStr + Constant.CROP_AVATAR_NAME;
		try {
			PhotoUtils.decodeSampledBitmapFromResource(getContext(), srcPath, compPath);
		} catch (Exception e) {
			Logger.e(TAG, "comp avatar fail", e);
		}

		String desPath = tmpPathStr + Constant.CROP_AVATAR_NAME;
		File desFile = new File(desPath);
		Uri desUri = Uri.fromFile(desFile);
		Crop.of(srcUri, desUri).asSquare().start(getActivity(), this);
	}

	/**
	 * On success, compresses the crop output into CROP_AVATAR_NAME2, uploads that file on an
	 * UploadAvatarThread, and shows the same file right away without waiting for the upload. A
	 * compression failure is only logged, so the upload and display use whatever file is at
	 * compPath.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			String tmpPathStr = Global.getInstance(getActivity()).getTmpDir();
			String cropPath = tmpPathStr + Constant.CROP_AVATAR_NAME;
			String compPath = tmpPathStr + Constant.CROP_AVATAR_NAME2;
			try {
				PhotoUtils.decodeSampledBitmapFromResource(getContext(), cropPath, compPath);
			} catch (Exception e) {
				Logger.e(TAG, "comp avatar fail", e);
			}
			UploadAvatarThread thread = new UploadAvatarThread(getActivity(), compPath);
			thread.start();
			Bitmap bitmap = PhotoUtils.loadBitmap(compPath, true);
			ivAvatar.setImageBitmap(bitmap);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Throwable error = Crop.getError(result);
			Logger.e(TAG, error.getMessage());
			CommonUtils.toast(getActivity(), "裁剪头像失败");
		}
	}

	class AvatarThread extends Thread {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page start and end calls are paired so the analytics time for this screen covers only
		// the time it is visible.
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An inner class so it can call getActivity() for the UpgradeService. The upgrade result, even
	 * null, is posted as message 8071; MyHandler treats null as no new version. An exception is
	 * only logged, and then no message is sent.
	 */
	class UpgradeThread extends Thread {
		private MyHandler handler;

		public UpgradeThread(MyHandler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				UpgradeService service = new UpgradeService(getActivity());
				JSONObject ret = service.upgrade();
				Message msg = handler.obtainMessage(8071, ret);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "upgrade failed.", e);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public static final class MyHandler extends Handler {
		private Activity context;

		public MyHandler(Activity context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 8070:
					if (msg.obj != null) {
						Uri imageUri = (Uri) msg.obj;
						ivAvatar.setImageURI(imageUri);
					}
					break;
				case 8071:
					if (msg.obj != null) {
						JSONObject version = (JSONObject) msg.obj;
						// A missing or empty url means no update, and the user gets the not-found
						// toast.
						final String url = version.optString("url", "");
						if (TextUtils.isEmpty(url)) {
							CommonUtils.toast(context, context.getResources().getString(R.string.not_found_new_version));
						} else {
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
								// The file name is the text after the last slash, for example
								// a/b/app.apk gives app.apk; a url with no slash keeps the whole
								// string.
								String fullFileName = url.substring(url.lastIndexOf("/") + 1);
								// The id returned by FileUtils.downloadApp is stored with the file
								// name in an ApkInfo via MyProfile.setApkInfo.
								long id = FileUtils.downloadApp(context, url, fullFileName);
								ApkInfo apkInfo = new ApkInfo(id, fullFileName);
								MyProfile.setApkInfo(context, apkInfo);
							} else {
								// On API 10 and below the url is handed to whatever activity
								// handles ACTION_VIEW for it.
								Uri fullUri = Uri.parse(url);
								Intent goWeb = new Intent(Intent.ACTION_VIEW, fullUri);
								context.startActivity(goWeb);
							}
							CommonUtils.toast(context, context.getResources().getString(R.string.found_new_version_downloading));
						}
					} else {
						CommonUtils.toast(context, context.getResources().getString(R.string.not_found_new_version));
					}
					break;
				case 8072:
					UserInfo memberProfile = MyProfile.getProfile(context); // 这样就可以重新取到了
					if (memberProfile != null) {
						setMember(memberProfile);
					}
					break;
				case 8073:
					// Reads the profile from MyProfile at handling time and passes its avatar URL
					// to setAvatar, which either shows a default image or starts a new download.
					UserInfo avatarProfile = MyProfile.getProfile(context); // 这样就可以重新取到了
					if (avatarProfile != null) {
						final String avatarUrl = avatarProfile.getAvatar();
						setAvatar(context, avatarUrl);
					}
					break;
			}
		}
	}

}
