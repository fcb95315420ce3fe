/*
 * Shows one photo at a time from a list of URLs taken from the launching intent, with
 * previous/next buttons and a delete button when the intent's self extra is 1. Downloads and
 * deletes run on worker threads that post their results to the handler, which updates the views on
 * the main thread. loadSeq tags each download so that only the newest one is displayed. back()
 * returns RESULT_OK only after a successful delete.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Photo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.service.PhotoService;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册大图：上一张/下一张，自己的相册可删除
 */
@SuppressLint("HandlerLeak")
public class AlbumActivity extends BaseActivity {

	private static final String TAG = "AlbumActivity";

	private ImageView ivPhoto;
	private TextView tvIndex;
	private Button btnPrev, btnNext, btnDel;

	private ArrayList<String> data;
	private int index;
	/**
	 * Grows on every show(). A finished download whose sequence differs was overtaken by a later
	 * page turn, so it is dropped.
	 */
	private int loadSeq;
	private boolean changed = false; // 相册有删除时返回RESULT_OK

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8090:// 大图下载完成
				if (msg.arg1 == loadSeq && msg.obj != null) {
					ivPhoto.setImageURI((Uri) msg.obj);
				}
				break;
			case 8091:// 删除结果
				btnDel.setEnabled(true);
				if (msg.arg1 == 0) {
					changed = true;
					// obj is the removed URL, so removal goes by value even if index changed
					// meanwhile; the cast selects remove(Object) rather than remove(int).
					data.remove((String) msg.obj);
					CommonUtils.toast(AlbumActivity.this, "删除成功");
					// Deleting the last photo leaves nothing to show, so the activity closes.
					// Otherwise show() clamps index, which may now be past the end.
					if (data.isEmpty()) {
						back();
					} else {
						show();
					}
				} else {
					CommonUtils.toast(AlbumActivity.this, "删除失败");
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		RoseApp.getInstance().addActivity(this);

		Intent intent = getIntent();
		data = intent.getStringArrayListExtra("data");
		if (data == null) {
			data = new ArrayList<String>();
		}
		index = intent.getIntExtra("index", 0);

		ivPhoto = (ImageView) findViewById(R.id.album_iv_photo);
		tvIndex = (TextView) findViewById(R.id.album_tv_index);
		findViewById(R.id.album_btn_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		btnPrev = (Button) findViewById(R.id.album_btn_prev);
		btnPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index--;
				show();
			}
		});
		btnNext = (Button) findViewById(R.id.album_btn_next);
		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index++;
				show();
			}
		});
		btnDel = (Button) findViewById(R.id.album_btn_del);
		btnDel.setVisibility(intent.getIntExtra("self", 0) == 1 ? View.VISIBLE : View.GONE);
		btnDel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(AlbumActivity.this).setTitle("删除")
						.setMessage("确认删除这张照片吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The button stays disabled until the 8091 result arrives, so a
								// second confirm cannot start another delete.
								btnDel.setEnabled(false);
								new DelThread(data.get(index)).start();
							}
						}).setNegativeButton("取消", null).show();
			}
		});

		if (data.isEmpty()) {
			back();
		} else {
			show();
		}
	}

	void show() {
		// Clamps index into the list: for example, index 5 in a list of 3 gives min(5, 2) = 2 and
		// then max(0, 2) = 2. This relies on data being non-empty, which onCreate and the delete
		// handler both check before calling.
		index = Math.max(0, Math.min(index, data.size() - 1));
		tvIndex.setText((index + 1) + "/" + data.size());
		btnPrev.setEnabled(index > 0);
		btnNext.setEnabled(index < data.size() - 1);
		ivPhoto.setImageDrawable(null);
		// Pre-incrementing gives this download a fresh sequence number, which the 8090 case
		// compares against loadSeq.
		new ImageThread(++loadSeq, data.get(index)).start();
	}

	void back() {
		setResult(changed ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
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

	/** 下载大图 */
	class ImageThread extends Thread {
		private int seq;
		private String url;

		public ImageThread(int seq, String url) {
			this.seq = seq;
			this.url = url;
		}

		@Override
		public void run() {
			Uri uri = null;
			try {
				uri = PhotoNet.getImage(AlbumActivity.this, url);
			} catch (Exception e) {
				Logger.e(TAG, "photo get failed.", e);
			}
			handler.sendMessage(handler.obtainMessage(8090, seq, 0, uri));
		}
	}

	/**
	 * 删除照片：大图地址换回相册里的原地址后提交
	 */
	class DelThread extends Thread {
		private String url;

		public DelThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Starts as a nonzero code, so any exception reaches the handler as a failure.
			int ret = 10;
			try {
				String target = url;
				// The album lists other URLs than the one shown. This looks for the album entry
				// whose URL, with its first 160_120 replaced by 800_480, equals the shown URL, and
				// deletes by that entry's URL. With no match, the shown URL itself is sent.
				List<Photo> photos = new PhotoService(AlbumActivity.this).getAlbum(MyProfile.userId, 1);
				if (photos != null) {
					for (Photo photo : photos) {
						if (url.equals(photo.getUrl().replaceFirst("160_120", "800_480"))) {
							target = photo.getUrl();
							break;
						}
					}
				}
				String[] account = new ProfileService(AlbumActivity.this).getAccount();
				ret = PhotoNet.delPhoto(AlbumActivity.this, target, account == null ? "" : account[1]);
			} catch (Exception e) {
				Logger.e(TAG, "del photo failed.", e);
			}
			// Posts the shown url rather than target, so the handler removes the same string that
			// data holds.
			handler.sendMessage(handler.obtainMessage(8091, ret, 0, url));
		}
	}
}
