/*
 * Runs the screen for the user's avatar and life-photo album. Two spinners start either a gallery
 * pick or a camera capture, each under its own request code. onActivityResult then routes the
 * file: avatars go through a square crop and UploadAvatarThread, and album photos go through
 * UploadPhotoThread, which reloads the album afterwards. Album and avatar loading run on
 * background threads and return their results through Handler messages 8032 and 8031, so the grid
 * and avatar views are updated on the UI thread. A camera choice that lacks permissions is re-run
 * from onRequestPermissionsResult once they are granted.
 */
package com.lorsanor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Photo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.service.PhotoService;
import com.lorsanor.task.UploadAvatarThread;
import com.lorsanor.ui.adapter.AlbumAdapter;
import com.lorsanor.ui.fragment.MoreFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.PhotoUtils;
import com.lorsanor.utils.UriUtils;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的生活照
 */
@SuppressLint("HandlerLeak")
public class MyLifePhotoActivity extends BaseActivity {
	
	private static final String TAG = "MyLifePhotoActivity";
	
	private Button btnBack;
	
	ImageView ivAvatar;
	Spinner spAvatar;
	ArrayAdapter<String> adapterAvatar;
	
	Spinner spAlbum;
	ArrayAdapter<String> adapterAlbum;
	
	
	/**
	 * Current album list, ending in the blank add-button Photo; each 8032 message replaces it, and
	 * the grid's click listener reads it to build the URL list.
	 */
	List<Photo> data;
	GridView gvAlbum;
	AlbumAdapter albumAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_life_photo);
		
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		
		btnBack = (Button) findViewById(R.id.live_photo_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		ivAvatar = (ImageView) findViewById(R.id.live_photo_iv_avatar);
		ivAvatar.setOnClickListener(avatarClick);
		setAvatar();
		
		gvAlbum = (GridView) findViewById(R.id.my_life_photo_gv_album);
		queryAlbum();
		
		// -------------------------------------上传头像
		spAvatar = (Spinner) findViewById(R.id.live_photo_sp_avatar);
		adapterAvatar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.avatar_value));
		adapterAvatar.setDropDownViewResource(R.layout.spinner_item_avatar); // --指定下拉的样式
		spAvatar.setAdapter(adapterAvatar);
		// Position 2 matches no case in the listener, so it is the idle entry. A Spinner reports
		// only a change of selection, so callers reset it to 2 before performClick(); picking 0 or
		// 1 then always fires.
		spAvatar.setSelection(2, true); // 设置默认选项
		spAvatar.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				switch (position) {
				// The picker starts at once without waiting for the storage answer, and request
				// code 1 has no branch in onRequestPermissionsResult.
				case 0:
					//权限申请检测
					if (ContextCompat.checkSelfPermission(MyLifePhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						//申请权限
						ActivityCompat.requestPermissions(MyLifePhotoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
					intent = new Intent(Intent.ACTION_GET_CONTENT); 
					intent.addCategory(Intent.CATEGORY_OPENABLE); 
					intent.setType("image/*");
					// Both codes share one branch in onActivityResult: 2121 is used from KitKat
					// on, 2112 before.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						startActivityForResult(intent, 2121);
					} else {
						startActivityForResult(intent, 2112);
					}
					break;
				case 1:
					//权限申请检测
					// The missing ones are asked for in one request; the camera starts once the answer
					// grants them (onRequestPermissionsResult).
					List<String> missing = new ArrayList<String>();
					if (ContextCompat.checkSelfPermission(MyLifePhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						//申请权限
						missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					if (ContextCompat.checkSelfPermission(MyLifePhotoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						//申请权限
						missing.add(Manifest.permission.CAMERA);
					}
					// Unlike the gallery case, the capture waits here; code 2 marks the request as
					// coming from the avatar side.
					if (!missing.isEmpty()) {
						ActivityCompat.requestPermissions(MyLifePhotoActivity.this, missing.toArray(new String[0]), 2);
						break;
					}
					// The camera app writes into this directory, so it must exist before the
					// capture starts.
					File file = new File(Global.getInstance(MyLifePhotoActivity.this).getTmpDir());
					if (!file.exists()) {
						file.mkdirs();
					}
					
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String path = Global.getInstance(MyLifePhotoActivity.this).getTmpDir() + Constant.TMP_AVATAR_NAME;
					File tmp = new File(path);
					Uri u;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						u = Uri.fromFile(tmp);
					} else {
						u = FileProvider.getUriForFile(MyLifePhotoActivity.this, "com.lorsanor.provider", tmp);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u); // --指定照片保存路径
					// The image is not read from the result intent; case 2110 in onActivityResult
					// reopens this same temp file.
					startActivityForResult(intent, 2110);
					break;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		// -------------------------------------上传生活照
		spAlbum = (Spinner) findViewById(R.id.live_photo_sp_album);
		adapterAlbum = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.avatar_value));
		adapterAlbum.setDropDownViewResource(R.layout.spinner_item_photo); // --指定下拉的样式
		spAlbum.setAdapter(adapterAlbum);
		spAlbum.setSelection(2, true); // 设置默认选项
		spAlbum.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				switch (position) {
				case 0:
					intent = new Intent(Intent.ACTION_GET_CONTENT); 
					intent.addCategory(Intent.CATEGORY_OPENABLE); 
					intent.setType("image/*");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						startActivityForResult(intent, 2122);
					} else {
						startActivityForResult(intent, 2114);
					}
					break;
				// Same flow as the avatar camera, but with permission code 3, TMP_PHOTO_NAME and
				// result code 2115.
				case 1:
					// The missing ones are asked for in one request; the camera starts once the answer
					// grants them (onRequestPermissionsResult).
					List<String> missing = new ArrayList<String>();
					if (ContextCompat.checkSelfPermission(MyLifePhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						//申请权限
						missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					if (ContextCompat.checkSelfPermission(MyLifePhotoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						//申请权限
						missing.add(Manifest.permission.CAMERA);
					}
					if (!missing.isEmpty()) {
						ActivityCompat.requestPermissions(MyLifePhotoActivity.this, missing.toArray(new String[0]), 3);
						break;
					}
					File file = new File(Global.getInstance(MyLifePhotoActivity.this).getTmpDir());
					if (!file.exists()) {
						file.mkdirs();
					}
					
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String path = Global.getInstance(MyLifePhotoActivity.this).getTmpDir() + Constant.TMP_PHOTO_NAME;
					File tmp = new File(path);
					Uri u;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						u = Uri.fromFile(tmp);
					} else {
						u = FileProvider.getUriForFile(MyLifePhotoActivity.this, "com.lorsanor.provider", tmp);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u); // --指定照片保存路径
					startActivityForResult(intent, 2115);
					break;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Loads page 1 of the current user's album off the UI thread. If it throws, nothing is sent
	 * and the grid keeps what it showed. Example: a user with 3 photos yields a 4-item list whose
	 * last item has no URL.
	 */
	private void queryAlbum() {
		new Thread(new Runnable() {
			public void run() {
				try {
					PhotoService photoService = new PhotoService(MyLifePhotoActivity.this);
					List<Photo> album = photoService.getAlbum(MyProfile.userId, 1);
					if (album == null) album = new ArrayList<Photo>();
					
					// 查询完成之后，在末尾加上一个空对象，返回时保证显示一个添加按钮
					album.add(new Photo());
					
					// data is replaced on the UI thread (8032), with the grid it fills
					handler.sendMessage(handler.obtainMessage(8032, album));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8032:
				data = (List<Photo>) msg.obj;
				// A new adapter is built on every refresh, so after an upload or a viewer return
				// the grid is rebuilt from the fresh list.
				albumAdapter = new AlbumAdapter(MyLifePhotoActivity.this.getApplicationContext(), data, gvAlbum);
				albumAdapter.setFirstEnter(true);
				gvAlbum.setAdapter(albumAdapter);
				gvAlbum.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int index, long itemId) {
						Photo target = (Photo) parent.getItemAtPosition(index);
						
						// The appended blank Photo has no URL, so tapping it, or any photo without
						// one, opens the album source spinner instead of the viewer.
						if (TextUtils.isEmpty(target.getUrl())) {
							spAlbum.setSelection(2, true);
							spAlbum.performClick();
						} else {
							Intent intent = new Intent(MyLifePhotoActivity.this, AlbumActivity.class);
							// The viewer gets every URL from the current list and the tapped
							// position; a RESULT_OK return under 2117 reloads the album.
							ArrayList<String> urls = Photo.getUrls(data);
							intent.putStringArrayListExtra("data", urls);
							intent.putExtra("index", index);
							intent.putExtra("self", 1);
							startActivityForResult(intent, 2117);
						}
						
					}
				});
				
				break;
			}
		}
	};
	
	// 设置头像
	void setAvatar() {
		// With no saved profile nothing is shown. Without an avatar URL, a placeholder is picked
		// by sex: only 0 gives the female one, while null or any other value, e.g. 1, gives the
		// male one. Otherwise the image is fetched on AvatarThread and shown through MyHandler.
		UserInfo profile = MyProfile.getProfile(this);
		if (profile != null) {
			String url = profile.getAvatar();
			if (TextUtils.isEmpty(url)) {
				Integer sex = profile.getSex();
				if (sex == null || sex != 0) {
					ivAvatar.setBackgroundResource(R.drawable.av_male);
				} else {
					ivAvatar.setBackgroundResource(R.drawable.av_female);
				}
			} else {
				new AvatarThread(url, new MyHandler()).start();
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int type = msg.what;
			Object obj = msg.obj;
			if (type == 8031 && obj != null) {
				Uri image = (Uri) obj;
				ivAvatar.setImageURI(image);
			}
		}
	}
	
	/* 头像 */
	class AvatarThread extends Thread {
		private String avatarUrl;
		private MyHandler handler;
		
		public AvatarThread(String avatarUrl, MyHandler handler) {
			this.avatarUrl = avatarUrl;
			this.handler = handler;
		}
		
		/**
		 * Posts 8031 even when PhotoNet.getImage throws an Exception; the Uri is then null and
		 * MyHandler ignores it.
		 */
		public void run() {
			super.run();
			Uri uri = null;
			try {
				uri = PhotoNet.getImage(MyLifePhotoActivity.this, avatarUrl);
			} catch (Exception e) {
				Logger.e(TAG, "avatar get failed.", e);
			}
			Message message = handler.obtainMessage(8031, uri);
			handler.sendMessage(message);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2112:
		case 2121:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				avatarCrop(uri);
			}
			break;
		case 2110:
			if (resultCode == RESULT_OK) {
				String file = Global.getInstance(this).getTmpDir() + Constant.TMP_AVATAR_NAME;
				Uri uri = Uri.fromFile(new File(file));
				avatarCrop(uri);
			}
			break;
		case 2114:
		case 2122:
			if (resultCode == RESULT_OK) {
				String photoPath = UriUtils.getRealFilePath(this, data.getData());
				new UploadPhotoThread(this, photoPath).start();
			}
			break;
		case 2115:
			if (resultCode == RESULT_OK) {
				String photoPath = Global.getInstance(this).getTmpDir() + Constant.TMP_PHOTO_NAME;
				new UploadPhotoThread(this, photoPath).start();
			}
			break;
		case Crop.REQUEST_CROP:
			handleCrop(resultCode, data);
			break;
		case 2117:
			if (resultCode == RESULT_OK) {
				queryAlbum();
			}
			break;
			
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 2: the avatar's camera, 3: the album's. An interrupted request answers with no results:
		// then, as on a denial, nothing starts.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		// Example: camera granted but storage denied gives {GRANTED, DENIED}, so granted ends
		// false and nothing starts.
		if (granted && (requestCode == 2 || requestCode == 3)) {
			// the camera picked again, now that it may start
			Spinner picked = requestCode == 2 ? spAvatar : spAlbum;
			// Calls the listener directly with position 1, skipping the spinner's selection state;
			// the view argument is null, which the listener never reads.
			picked.getOnItemSelectedListener().onItemSelected(picked, null, 1, 1);
		}
	}
	
	// 上传生活照线程
	class UploadPhotoThread extends Thread {
		Context context;
		private String path = "";
		
		public UploadPhotoThread(Context context, String path) {
			this.context = context;
			this.path = path;
		}
		
		/**
		 * Uses the stored profile's id when MyProfile.userId is 0; with no profile, "0" is sent.
		 * The photo at path is processed into TMP_PHOTO_NAME2 and posted with user_id as the
		 * multipart field data, then the album is reloaded. Any exception is logged and skips the
		 * reload.
		 */
		public void run() {
			Map<String, String> map = new HashMap<String, String>();
			int uid = MyProfile.userId;
			if (uid == 0) {
				UserInfo profile = MyProfile.getProfile(context);
				if (profile != null) {
					uid = profile.getUserId();
				}
			}
			map.put("user_id", String.valueOf(uid));
			try {
				String tmpFile = Global.getInstance(MyLifePhotoActivity.this).getTmpDir() + Constant.TMP_PHOTO_NAME2;
				PhotoUtils.decodeSampledBitmapFromResource(MyLifePhotoActivity.this.getApplicationContext(), path, tmpFile);
				FormFile file = new FormFile(new File(tmpFile), "data", "image/jpeg");
				SocketHttpHelper.post(Constant.URL_UPLOAD_PHOTO, map, file);
				queryAlbum();
			} catch (Exception e) {
				Logger.e(TAG, "upload photo failed.", e);
			}
		}
	}
	
	/** 裁剪头像 **/
	void avatarCrop(Uri uri) {
		// Writes a processed copy of the source to CROP_AVATAR_NAME, then starts a square crop of
		// the original Uri with that same file as output, so the crop result replaces it. A failed
		// processing step is only logged and the crop still starts. The result comes back as
		// Crop.REQUEST_CROP.
		String dir = Global.getInstance(this).getTmpDir();
		File tmp = new File(dir);
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		
		String targetPath = UriUtils.getRealFilePath(this, uri);
		String tmpFile = dir + Constant.CROP_AVATAR_NAME;
		try {
			PhotoUtils.decodeSampledBitmapFromResource(this, targetPath, tmpFile);
		} catch (Exception e) {
			Logger.e(TAG, "comp avatar fail", e);
		}
		
		Crop.of(uri, Uri.fromFile(new File(tmpFile))).asSquare().start(this);
	}
	
	private void handleCrop(int resultCode, Intent result) {
		// On success the cropped file is processed again into CROP_AVATAR_NAME2, which is uploaded
		// and also shown at once without waiting for the upload. A cancelled crop, neither OK nor
		// RESULT_ERROR, does nothing.
		if (resultCode == RESULT_OK) {
			String dir = Global.getInstance(this).getTmpDir();
			String sourcePath = dir + Constant.CROP_AVATAR_NAME;
			String targetPath = dir + Constant.CROP_AVATAR_NAME2;
			try {
				PhotoUtils.decodeSampledBitmapFromResource(getApplicationContext(), sourcePath, targetPath);
			} catch (Exception e) {
				Logger.e(TAG, "comp avatar fail", e);
			}
			new UploadAvatarThread(this, targetPath).start();
			Bitmap bitmap = PhotoUtils.loadBitmap(targetPath, true);
			ivAvatar.setImageBitmap(bitmap);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Throwable error = Crop.getError(result);
			Logger.e(TAG, error.getMessage());
			CommonUtils.toast(this, "裁剪头像失败");
		}
	}
	
	/** 上传头像 */
	OnClickListener avatarClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Resetting to the idle entry first makes a gallery or camera choice count as a new
			// selection.
			spAvatar.setSelection(2, true);
			spAvatar.performClick();
		}
	};
	
	@Override
	public void onBackPressed() {
		// back() adds the MoreFragment notice and the result, then finishes; it runs first, as a
		// result set after finish() would not reach the caller.
		back();
		super.onBackPressed();
	}
	
	void back() {
		// The 8073 notice is skipped when MoreFragment.handler is null.
		if (MoreFragment.handler != null) {
			Message msg = new Message();
			msg.what = 8073;
			MoreFragment.handler.sendMessage(msg);
		}
		// Returns the launching intent itself with RESULT_OK.
		setResult(RESULT_OK, getIntent());
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// These page-start and resume calls are paired with the page-end and pause calls in
		// onPause under the same page name.
		MobclickAgent.onPageStart("MyLifePhotoActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyLifePhotoActivity");
		MobclickAgent.onPause(this);
	}
}
