/*
 * Shows how complete the signed-in user's profile is, as a five-star rating plus a percentage, and
 * sends taps on each section to the screen that completes it. initStar reads the cached profile
 * from MyProfile, lights the per-section stars and the summary stars, and starts queryAlbum.
 * queryAlbum's worker thread fills the shared photos list and posts message 8032 to handler on the
 * UI thread, which may lower the photo flag and call initStar again. Each section screen is
 * started for a result with its own request code, and onActivityResult redraws everything through
 * initStar.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Photo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.PhotoService;
import com.lorsanor.utils.CommonUtils;

import java.util.List;

/**
 * 资料完整度
 */
public class IntegrityActivity extends BaseActivity {

	// 返回
	private Button btnBack;

	// 星星
	private ImageView iv1;
	private ImageView iv2;
	private ImageView iv3;
	private ImageView iv4;
	private ImageView iv5;

	// 百分比
	private TextView tvProfile;
	private TextView tvPhoto;
	// 身份认证
	private TextView tvIdentityAuth;
	// 身份认证
	private ImageView ivIdentity1;
	private ImageView ivIdentity2;
	// 手机认证
	private ImageView ivMobile;
	// 生活照片
	private ImageView ivPhoto;
	// 基本信息
	private ImageView ivProfile;

	private RelativeLayout rlIdentity;
	private RelativeLayout rlMobile;
	private RelativeLayout rlPhoto;
	private RelativeLayout rlProfile;

	// 相册列表
	private List<Photo> photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_integrity);
		RoseApp.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);

		btnBack = (Button) findViewById(R.id.integrity_btn_back);
		btnBack.setOnClickListener(backClick);

		iv1 = (ImageView) findViewById(R.id.integrity_img_1);
		iv2 = (ImageView) findViewById(R.id.integrity_img_2);
		iv3 = (ImageView) findViewById(R.id.integrity_img_3);
		iv4 = (ImageView) findViewById(R.id.integrity_img_4);
		iv5 = (ImageView) findViewById(R.id.integrity_img_5);

		tvProfile = (TextView) findViewById(R.id.integrity_tv_profile_number);
		tvPhoto = (TextView) findViewById(R.id.integrity_tv_photo_number);
		tvIdentityAuth = (TextView) findViewById(R.id.integrity_tv_auth);

		ivIdentity1 = (ImageView) findViewById(R.id.integrity_img_identity_1);
		ivIdentity2 = (ImageView) findViewById(R.id.integrity_img_identity_2);
		ivMobile = (ImageView) findViewById(R.id.integrity_img_mobile);
		ivPhoto = (ImageView) findViewById(R.id.integrity_img_photo);
		ivProfile = (ImageView) findViewById(R.id.integrity_img_profile);

		rlIdentity = (RelativeLayout) findViewById(R.id.integrity_rlyt_identity);
		rlMobile = (RelativeLayout) findViewById(R.id.integrity_rlyt_mobile);
		rlPhoto = (RelativeLayout) findViewById(R.id.integrity_rlyt_photo);
		rlProfile = (RelativeLayout) findViewById(R.id.integrity_rlyt_profile);

		rlIdentity.setOnClickListener(openIdentity);
		rlMobile.setOnClickListener(openMobile);
		rlPhoto.setOnClickListener(openPhoto);
		rlProfile.setOnClickListener(openProfile);

		initStar();
	}

	/**
	 * Identity status 1 means verified and 2 means under review, and both only show a toast; any
	 * other value opens the condition screen unless mobile, photos and basic profile all pass, in
	 * which case the identity screen opens. A null profile or null status does nothing.
	 */
	View.OnClickListener openIdentity = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			UserInfo profile = MyProfile
					.getProfile(getApplicationContext());
			if (profile != null && profile.getInteIdentity() != null) {
				if (profile.getInteIdentity() == 1) {
					// 已认证
					CommonUtils.toast(getApplicationContext(), "您的身份认证已成功，无须重复认证。");
				} else if (profile.getInteIdentity() == 2) {
					// 审核中
					CommonUtils.toast(getApplicationContext(), "您的身份认证正在审核中...");
				} else {
					// 条件是否不足
					boolean notReady = true;
					// flag marks the case where mobile is verified but the photo requirement fails
					// (photo flag 0 and fewer than three photos loaded), so two photos gives flag
					// true and notReady true; notReady only turns false when mobile is non-zero,
					// the photo requirement passes and the profile flag is non-zero.
					boolean flag = false;
					if (profile.getInteMobile() != 0) {
						if (profile.getIntePhoto() == 0
								&& (photos == null || photos.size() < 3))
							flag = true;
						else if (profile.getInteProfile() != 0)
							notReady = false;
					}

					Bundle args = new Bundle();
					Intent it;
					if (notReady) {
						// 条件不足
						args.putBoolean("photo", flag);
						it = new Intent(IntegrityActivity.this, IdentityConditionActivity.class);
					} else {
						it = new Intent(IntegrityActivity.this, IdentityActivity.class);
					}
					// Request code 2120 lets onActivityResult redraw the stars when the identity
					// screen returns.
					IntegrityActivity.this.startActivityForResult(it, 2120);
				}
			}
		}
	};

	/**
	 * Only a mobile flag of exactly 1 blocks the screen; 0 or any other value opens
	 * MobileAuthActivity under request code 2119, while a null profile or null flag does nothing.
	 */
	View.OnClickListener openMobile = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			UserInfo profile = MyProfile
					.getProfile(getApplicationContext());
			if (profile != null && profile.getInteMobile() != null) {
				if (profile.getInteMobile() == 1) {
					// 已认证
					CommonUtils.toast(getApplicationContext(), "您的手机号认证已成功，无须重复认证。");
				} else {
					Intent it = new Intent(IntegrityActivity.this, MobileAuthActivity.class);
					IntegrityActivity.this.startActivityForResult(it, 2119);
				}
			}
		}
	};

	/**
	 * Photos and basic profile are always reachable, whatever their state, under request codes
	 * 2113 and 2116.
	 */
	View.OnClickListener openPhoto = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(
					IntegrityActivity.this, MyLifePhotoActivity.class);
			IntegrityActivity.this.startActivityForResult(it, 2113);
		}
	};

	View.OnClickListener openProfile = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(
					IntegrityActivity.this, ProfileUpdateActivity.class);
			IntegrityActivity.this.startActivityForResult(it, 2116);
		}
	};

	View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			back();
		}
	};

	/**
	 * Identity is worth two stars and mobile, photo and basic profile one each, so starNumber runs
	 * from 0 to 5 and lights that many summary stars from the left. For example verified identity,
	 * verified mobile, photo flag 0 and profile flag 1 gives 2+1+0+1 = 4, lighting iv1 to iv4.
	 * With no cached profile only the album query starts.
	 */
	void initStar() {
		// The query is asynchronous, so the counts below use the cached photo flag, not the album
		// size; the handler corrects the flag once the album arrives.
		queryAlbum();
		int starNumber = 0;
		UserInfo profile = MyProfile
				.getProfile(getApplicationContext());
		if (profile != null) {

			// 身份认证
			if (profile.getInteIdentity() == null) {
				ivIdentity1.setImageResource(R.drawable.star);
				ivIdentity2.setImageResource(R.drawable.star);
			} else if (profile.getInteIdentity() == 1) {
				// 已认证
				ivIdentity1.setImageResource(R.drawable.star_light);
				ivIdentity2.setImageResource(R.drawable.star_light);
				// Only a verified identity adds stars; status 2 just shows the under-review label
				// and leaves the identity images as they are.
				starNumber += 2;
			} else if (profile.getInteIdentity() == 2) {
				// 审核中
				tvIdentityAuth.setVisibility(View.VISIBLE);
			} else {
				ivIdentity1.setImageResource(R.drawable.star);
				ivIdentity2.setImageResource(R.drawable.star);
			}

			// 手机认证
			if (profile.getInteMobile() != null && profile.getInteMobile() == 1) {
				starNumber++;
				ivMobile.setImageResource(R.drawable.star_light);
			} else {
				ivMobile.setImageResource(R.drawable.star);
			}

			// 生活照
			if (profile.getIntePhoto() != null && profile.getIntePhoto() == 1) {
				starNumber++;
				ivPhoto.setImageResource(R.drawable.star_light);
			} else {
				ivPhoto.setImageResource(R.drawable.star);
			}

			// 基本信息
			if (profile.getInteProfile() != null
					&& profile.getInteProfile() == 1) {
				starNumber++;
				ivProfile.setImageResource(R.drawable.star_light);
			} else {
				ivProfile.setImageResource(R.drawable.star);
			}

			// All five summary stars are reset first so a redraw with a lower count dims stars lit
			// by an earlier call.
			iv1.setImageResource(R.drawable.star);
			iv2.setImageResource(R.drawable.star);
			iv3.setImageResource(R.drawable.star);
			iv4.setImageResource(R.drawable.star);
			iv5.setImageResource(R.drawable.star);

			if (starNumber > 0)
				iv1.setImageResource(R.drawable.star_light);
			if (starNumber > 1)
				iv2.setImageResource(R.drawable.star_light);
			if (starNumber > 2)
				iv3.setImageResource(R.drawable.star_light);
			if (starNumber > 3)
				iv4.setImageResource(R.drawable.star_light);
			if (starNumber > 4)
				iv5.setImageResource(R.drawable.star_light);

			// 百分比
			int percentage = CommonUtils
					.calcComplete(MyProfile
							.getProfile(getApplicationContext()));
			// The percentage from calcComplete, computed on a fresh read of the profile, is
			// appended to the profile_completed_zero_percent text.
			tvProfile.setText(getResources().getString(
					R.string.profile_completed_zero_percent)
					+ percentage + "%");
		}
	}

	/**
	 * 查询照片列表
	 */
	private void queryAlbum() {
		// Any exception, including a null profile when reading the user id, is printed and no
		// message is posted, so photos keeps its previous value.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PhotoService service = new PhotoService(
							getApplicationContext());
					photos = service.getAlbum(MyProfile.getProfile(
							getApplicationContext()).getUserId(),
							0);
					handler.sendMessage(handler.obtainMessage(
							8032,
									photos));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created with the activity, so handleMessage runs on the UI thread and may touch views the
	 * worker thread cannot.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8032:
				// 相册列表
				if (photos != null && photos.size() > 0) {
					// A null or empty album leaves this text and the photo flag untouched.
					tvPhoto.setText("有" + photos.size() + "张已审核生活照");
					// Fewer than three approved photos cannot keep the photo star: a cached flag
					// of 1 is reset to 0, saved to MyProfile and the stars are redrawn. That
					// redraw queries the album again, but with the flag now 0 this branch is
					// skipped, so the cycle stops.
					if (photos.size() < 3) {
						UserInfo profile = MyProfile
								.getProfile(getApplicationContext());
						if (profile != null && profile.getIntePhoto() != null
								&& profile.getIntePhoto() == 1) {
							ivPhoto.setImageResource(R.drawable.star);
							profile.setIntePhoto(0);
							MyProfile.setProfile(getApplicationContext(), profile);
							// the summary stars follow
							initStar();
						}
					}
				}
				break;
			}

		}
	};

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Each of the four section codes triggers a full redraw regardless of resultCode, so even
		// a cancelled section screen refreshes the stars.
		switch (requestCode) {
		case 2113:
			// 生活照
			initStar();
			break;
		case 2116:
			// 基本资料修改
			initStar();
			break;
		case 2119:
			initStar();
			break;
		case 2120:
			initStar();
			break;
		}
	}

	void back() {
		finish();
	}

}
