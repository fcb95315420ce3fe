/*
 * Binds a growing list of user search results to a ListView and drives paging and avatar loading
 * from scroll events. Each row shows a user's nickname, verification icons, place, age, marriage,
 * height, income, first hobby and first personality trait, plus a greeting button. Avatars come
 * from the shared memory cache, then from a file in the app cache directory, then over HTTP,
 * always through background tasks. When the list is scrolled to its end, a footer is added and the
 * fragment is asked for the next page. refreshData must then follow, because it is what clears the
 * loading flag so later pages can be requested.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.fragment.SearchFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.MD5;
import com.lorsanor.utils.Place;
import com.lorsanor.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as both the list's adapter and its scroll listener, so scroll state decides when avatars
 * load and when pages are requested.
 */
public class SearchAdapter extends CustBaseAdapter implements AbsListView.OnScrollListener {
	private static final String TAG = "SearchAdapter";
	/**
	 * Rows are appended by refreshData and never removed here, and positions index straight into
	 * this list.
	 */
	private List<UserInfo> mData;
	private Context mContext;
	private SearchFragment mFragment;
	private ListView mListView;
	private Handler handler;
	private View mFooter;
	/**
	 * False from the moment a next-page query starts until refreshData runs, which stops repeated
	 * queries while the footer is showing.
	 */
	private boolean loadFinish=true;
	/**
	 * Last values seen in onScroll, kept so the idle scroll state can load the rows that were on
	 * screen.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	/**
	 * Tracks running download tasks so a new scroll can cancel them. Each task removes itself in
	 * onPostExecute.
	 */
	private Set<BitmapWorkerTask> taskCollection;
	/**
	 * Lets the first onScroll that has visible rows load avatars before any scroll-state change
	 * has happened.
	 */
	private boolean isFirstEnter = true;

	/**
	 * Registers itself as the list's scroll listener, which replaces any earlier listener on that
	 * ListView.
	 */
	public SearchAdapter(SearchFragment fragment, ListView listView, List<UserInfo> list,View footer,Handler handler) {
		this.mFragment = fragment;
		this.mContext = fragment.getActivity();
		this.mListView = listView;
		this.mData = list;
		this.mFooter = footer;
		this.handler = handler;
		this.loadFinish = true;
		if (taskCollection == null) {
			taskCollection = new HashSet<BitmapWorkerTask>();
		}
		// 获取应用程序最大可用内存
		if (mMemoryCache == null) {
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			// For example, a 64 MB heap limit gives an 8 MB cache budget, counted in bytes through
			// sizeOf.
			int cacheSize = maxMemory / 8;
			// 设置图片缓存大小为程序最大可用内存的1/8
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Bitmap size in bytes, for example 400 row bytes times 100 rows gives 40000,
					// so the cache limit is a byte limit.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		 listView.setOnScrollListener(this);

	}

	/**
	 * Setting this to true makes the next onScroll with visible rows load avatars again, without
	 * waiting for the list to go idle.
	 */
	public void setFirstEnter(boolean firstEnter) {
		isFirstEnter = firstEnter;
	}

	/**
	 * A null first page leaves mData null, so getCount stays 0. Later pages are appended to the
	 * same list object, which may be the one the caller passed in.
	 */
	public void refreshData(List<UserInfo> data) {
		boolean moreData = false;
		if (this.mData == null) {
			if (data != null) {
				this.mData = data;
				moreData = true;
			}
		} else {
			if (data != null) {
				this.mData.addAll(data);
				moreData = true;
			}
		}
		// The footer shows only while a page loads, so it is removed once any page, or none, has
		// come. A non-null page, even an empty one, refreshes the list.
		loadFinish = true;
		if (moreData) {
			this.notifyDataSetChanged();
		}
		mListView.removeFooterView(mFooter);
	}

	/**
	 * Returns 0 until any data has arrived.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mData != null) {
			count = mData.size();
		}
		return count;
	}

	/**
	 * Returns null only when mData is null. An out-of-range position throws from List.get.
	 */
	@Override
	public UserInfo getItem(int position) {
		UserInfo item = null;
		 item = (mData!=null)?mData.get(position):null;
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		DataWrapper wrapper = null;
		ImageView imgAvatar = null;
		TextView tvNickname = null;
		ImageView imgInteProfile,imgIntePhoto,imgInteMobile,imgInteIdentity = null;
		TextView tvInfo1,tvInfo2,tvHobby,tvPersonality = null;
		Button btnHello = null;
		// A recycled row already carries its DataWrapper, so the findViewById lookups happen only
		// when a row is first inflated.
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_search, parent, false);
			imgAvatar = (ImageView) view
					.findViewById(R.id.search_img_avatar);
			tvNickname = (TextView) view.findViewById(R.id.search_tv_nickname);
			imgInteProfile = (ImageView) view.findViewById(R.id.search_img_inte_profile);
			imgIntePhoto  = (ImageView)view.findViewById(R.id.search_img_inte_photo);
			imgInteMobile =  (ImageView)view.findViewById(R.id.search_img_inte_mobile);
			imgInteIdentity =  (ImageView)view.findViewById(R.id.search_img_inte_identity);
			tvInfo1 = (TextView) view.findViewById(R.id.search_tv_info1);
			tvInfo2 = (TextView) view.findViewById(R.id.search_tv_info2);
			tvHobby = (TextView) view.findViewById(R.id.search_tv_hobby);
			tvPersonality = (TextView) view.findViewById(R.id.search_tv_personality);
			btnHello = (Button) view.findViewById(R.id.search_btn_hello);
			wrapper = new DataWrapper(imgAvatar, tvNickname,
					imgInteProfile,imgIntePhoto,imgInteMobile,imgInteIdentity,
					tvInfo1,tvInfo2,tvHobby,tvPersonality,btnHello
					);
			view.setTag(wrapper);
		} else {
			// Only imgAvatar is copied into a local here, and every other view is read through the
			// wrapper.
			wrapper = (DataWrapper) convertView.getTag();
			imgAvatar = wrapper.imgAvatar;
			view = convertView;
		}

		// The code from here assumes a non-null item, so it relies on getView being called only
		// for positions below getCount.
		final UserInfo item = getItem(position);
		// 加载头像
		final String avatar = item.getAvatar();
		if (imgAvatar != null) {
			// Tagging the avatar view with its URL is what lets loadBitmaps and BitmapWorkerTask
			// find the row again through findViewWithTag, even after it has been recycled.
			imgAvatar.setTag(avatar);
		}
		// Only a cached bitmap is drawn here. A cache miss shows a placeholder, and the download
		// is left to the scroll handling.
		setImageView(avatar, wrapper.imgAvatar);
		
		//显示昵称
		String nickname = item.getNickname();
		// sex changes only when the nickname is empty and a profile exists; it only picks the
		// fallback nickname. The personality list below follows the listed user's own sex.
		int sex = 1;
		if (TextUtils.isEmpty(nickname)) {
			UserInfo profile = MyProfile.getProfile(mContext);
			if (profile != null) {
				sex = profile.getSex();
				if(sex == 0){
					nickname="男嘉宾";
				}else{
					nickname="女嘉宾";
				}
			}
		}
		wrapper.tvNickname.setText(nickname);
		
		// 显示认证图标
		int inteProfile = item.getInteProfile();
		int intePhoto = item.getIntePhoto();
		int inteMobile = item.getInteMobile();
		int inteIdentity = item.getInteIdentity();
		wrapper.imgInteProfile.setVisibility((1==inteProfile)?View.VISIBLE:View.GONE);
		wrapper.imgIntePhoto.setVisibility((1==intePhoto)?View.VISIBLE:View.GONE);
		wrapper.imgInteMobile.setVisibility((1==inteMobile)?View.VISIBLE:View.GONE);
		wrapper.imgInteIdentity.setVisibility((1==inteIdentity)?View.VISIBLE:View.GONE);

		int marriage = item.getMarriage();
		int income = item.getIncome();
		// Out-of-range codes fall back to 1. For example, marriage 5 becomes 1, and income 9 also
		// becomes 1.
		marriage = (marriage > 3)?1:marriage;
		income = (income > 5)?1:income;
		// An unknown province code gives null, which the string concatenation prints as the text
		// null.
		String province = Place.locationMap.get(item.getProvince());
		String marriageStr = Constant.marriageMap.get(marriage);
		String incomeStr = Constant.incomeMap.get(income);
		marriageStr = (TextUtils.isEmpty(marriageStr))?"保密":marriageStr;
		incomeStr = (TextUtils.isEmpty(incomeStr))?"保密":incomeStr;
		String info1= province+" "+item.getAge()+"岁 "+marriageStr;
		String info2= item.getHeight()+"cm "+incomeStr;
		wrapper.tvInfo1.setText(info1);
		wrapper.tvInfo2.setText(info2);
		
		//显示兴趣爱好
		String[] hobbyValues =  mContext.getResources().getStringArray(R.array.hobby_value);
		// Only the first parsed index is shown, and it is used directly as an index into the hobby
		// string array.
		Integer[]  hobbyInts = StringUtils.convertIntArray(item.getHobby()); 
		if(hobbyInts!=null){
			wrapper.tvHobby.setText(hobbyValues[hobbyInts[0]]);
			wrapper.tvHobby.setVisibility(View.VISIBLE);
		}else{
			wrapper.tvHobby.setVisibility(View.GONE);
		}
		//显示性格
		Integer[]  personalityInts = StringUtils.convertIntArray(item.getPersonality()); 
		String[] personalities = null;
		if(personalityInts!=null){
			// A sex of 0 picks the female list, and null or any other value picks the male list.
			if(item.getSex() != null && item.getSex() == 0){
				personalities =  mContext.getResources().getStringArray(R.array.personality_female_value);
			}else{
				personalities =  mContext.getResources().getStringArray(R.array.personality_male_value);
			}
			wrapper.tvPersonality.setText(personalities[personalityInts[0]]);
			wrapper.tvPersonality.setVisibility(View.VISIBLE);
		}else{
			wrapper.tvPersonality.setVisibility(View.GONE);
		}
		
		// 打招呼
		wrapper.btnHello.setText(R.string.say_hello);
		// The listener is replaced on every bind, so a recycled button always greets the user of
		// its current row.
		wrapper.btnHello.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int userId = item.getUserId();
				sayHi(userId);
			}
		});

		return view;
	}



	/**
	 * The user id is marked before the thread starts, so a second tap shows the toast even while
	 * the first request is still running.
	 */
	private void sayHi(int userId) {
		// 已打过招呼则只提示，不再重复发送
		if (MyProfile.getSayHies().contains(userId) ) {
			CommonUtils.toast(
					mContext,
					mContext.getResources().getString(
							R.string.have_been_say_hi));
		} else {
			MyProfile.getSayHies().add(userId);
			Thread t = new SayHiThread(userId);
			t.start();
		}

	}

	/**
	 * The placeholder depends on the viewer's own profile. A sex other than 1 gives av_male, while
	 * no profile or sex 1 gives av_female.
	 */
	private void setImageView(String avatar, ImageView imgAvatar) {
		Bitmap bitmap = getBitmapFromMemoryCache(avatar);
		if (bitmap != null) {
			imgAvatar.setImageBitmap(bitmap);
		} else {
			UserInfo profile = MyProfile.getProfile(mContext);
			if (profile != null && profile.getSex() != 1) {
				imgAvatar.setImageResource(R.drawable.av_male);
			} else {
				imgAvatar.setImageResource(R.drawable.av_female);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当停止滚动时开始加载图片，滚动是不加载图片
		if (scrollState == SCROLL_STATE_IDLE) {
			// Loads the rows captured by the latest onScroll. Fling and touch scrolling cancel
			// pending downloads instead.
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			cancelAllTasks();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;

		// Runs only once per setFirstEnter(true), because the flag is cleared straight after the
		// load.
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
		
		

		// totalItemCount includes a footer that is already attached, so this test compares against
		// the full adapter-plus-footer count.
		int curPosition = mListView.getLastVisiblePosition() + 1;
		// 滚动到最后一行时自动加载下一页
		if (totalItemCount > 0 && curPosition == totalItemCount) {
			// With a load in flight or no next page, the footer is removed instead of a second
			// query being sent. query(false) is expected to answer through refreshData.
			if (this.loadFinish && this.mFragment.nextPage) {
				mListView.addFooterView(this.mFooter);
				loadFinish = false;
				mFragment.firstQuery = false;
				this.mFragment.query(false);
			} else {
				mListView.removeFooterView(this.mFooter);
			}
		}

	}

	// 加载Bitmap对象。此方法会在LruCache中检查所有屏幕中可见的ImageView的Bitmap对象,如果发现任何一个ImageView的Bitmap对象不在缓存中，就会开启异步线程去下载图片。
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		try {
			// Reading mData.size() throws when mData is null, and the catch below absorbs that.
			int size = mData.size();
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
				// Stops at the end of the data, which keeps a visible footer row from being read
				// as an item.
				if(i>size-1){
					break;
				}
				UserInfo item = mData.get(i);
				if (item != null) {
					String avatar = item.getAvatar();
					Bitmap bitmap = getBitmapFromMemoryCache(avatar);
					if (bitmap == null) {
						BitmapWorkerTask task = new BitmapWorkerTask();
						taskCollection.add(task);
						task.execute(avatar);
					} else {
						// A cached bitmap is applied directly to the row that holds this URL tag,
						// without starting a task.
						ImageView imageView = (ImageView) mListView
								.findViewWithTag(avatar);
						if (imageView != null && bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消之前的下载或缓存任务。
	 */
	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (BitmapWorkerTask task : taskCollection) {
				task.cancel(false);
			}
			// 被取消的任务不会执行onPostExecute，在此移除
			taskCollection.clear();
		}
	}

	/**
	 * The first decode only fills in the width and height. The second decodes the whole file with
	 * no sample size set, and returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String res) {

		// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(res, options);
		options.inJustDecodeBounds = false;

		// 再次解析图片
		return BitmapFactory.decodeFile(res, options);
	}

	/**
	 * 异步下载网络图片
	 * 
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String imageUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			// Stored so onPostExecute can find the row by its URL tag.
			imageUrl = params[0];
			Bitmap bitmap = null;
			try {
				bitmap = downloadBitmap(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				// 将Bitmap对象添加到内存缓存当中
				addBitmapToMemoryCache(params[0], bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// 根据Tag找到相应的ImageView控件，将下载好的图片显示出来。
			ImageView imageView = (ImageView) mListView
					.findViewWithTag(imageUrl);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			// This runs only for tasks that were not cancelled, and cancelled ones are already
			// cleared by cancelAllTasks.
			taskCollection.remove(this);
		}

		/**
		 * Looks up the file first, keyed by the MD5 of the URL. If the file exists but decoding
		 * fails, the image is downloaded once more and overwrites it.
		 */
		private Bitmap downloadBitmap(String imageUrl)
				throws MalformedURLException, IOException {
			File file = new File(Global.getInstance(mContext).getCache(),
					MD5.getMD5(imageUrl)+fileSuffix(imageUrl));
			String path = file.getPath();
			Bitmap bitmap = null;
			if(file.exists()){
				bitmap = decodeSampledBitmapFromResource(path);
			}else{
				bitmap = downloadBitmap(imageUrl,file,path);
			}
			if(bitmap ==null){
				bitmap = downloadBitmap(imageUrl,file,path);
			}
			return bitmap;
		}
		
		private String fileSuffix(String imageUrl) {
			// For example, a URL ending in /a.jpg gives .jpg. If the last dot lies before the last
			// slash, no suffix is used.
			String suffix = imageUrl.substring(imageUrl.lastIndexOf("."));
			if (suffix.indexOf('/') >= 0 || suffix.indexOf('\\') >= 0) {
				return "";
			}
			return suffix;
		}

		/**
		 * Both timeouts are in milliseconds, 5 seconds to connect and 10 seconds to read. The
		 * finally block closes the streams again and disconnects even on the success path.
		 */
		private Bitmap downloadBitmap(String imageUrl,File file,String path)
				throws MalformedURLException, IOException {
				
			HttpURLConnection con = (HttpURLConnection) new URL(imageUrl)
					.openConnection();
			FileOutputStream output = null;
			InputStream input = null;
			try {
				con.setConnectTimeout(5 * 1000);
				con.setReadTimeout(10 * 1000);
				con.setRequestMethod("GET");
				// Only a 200 response writes the file. Any other code returns null and leaves the
				// cache untouched. The body goes to a file beside it, which replaces it once complete.
				if (con.getResponseCode() == 200) {
					File tmp = new File(path + ".tmp");
					output = new FileOutputStream(tmp);
					input = con.getInputStream();
					int len = 0;
					byte[] buffer = new byte[1024];
					while ((len = input.read(buffer)) != -1) {
						output.write(buffer, 0, len);
					}
					input.close();
					output.close();
					// The decoded path is the final file, so a failed rename leaves decoding to an
					// older file or to none.
					tmp.renameTo(file);
					
					Bitmap bitmap = decodeSampledBitmapFromResource(path);
					return bitmap;
				}
				return null;
			} finally {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
				con.disconnect();
			}
		}
	}

	/**
	 * Row view holder stored as the row's tag, so each recycled row keeps its looked-up child
	 * views.
	 */
	final class DataWrapper {
		public ImageView imgAvatar;
		public TextView tvNickname;
		public ImageView imgInteProfile,imgIntePhoto,imgInteMobile,imgInteIdentity;
		public TextView  tvInfo1,tvInfo2,tvHobby,tvPersonality;
		public Button btnHello;
		

		public DataWrapper(ImageView imgAvatar, TextView tvNickname,
				ImageView imgInteProfile,ImageView imgIntePhoto,ImageView imgInteMobile,ImageView imgInteIdentity,
				TextView tvInfo1,TextView tvInfo2, TextView tvHobby,TextView tvPersonality,
				Button btnHello) {
			
			this.imgAvatar = imgAvatar;
			this.tvNickname = tvNickname;
			this.imgInteProfile = imgInteProfile;
			this.imgIntePhoto = imgIntePhoto;
			this.imgInteMobile = imgInteMobile;
			this.imgInteIdentity = imgInteIdentity;
			this.tvInfo1 = tvInfo1;
			this.tvInfo2 =tvInfo2;
			this.tvHobby = tvHobby;
			this.tvPersonality = tvPersonality;
			this.btnHello = btnHello;
		}

	}

	/**
	 * 打招呼线程
	 */
	class SayHiThread extends Thread {

		private int contactId;

		public SayHiThread(int contactId) {
			this.contactId = contactId;
		}

		@Override
		public void run() {
			// Runs off the UI thread, so the result reaches the UI only through the handler.
			super.run();
			try {
				Boolean isSuccess = new MsgService(mContext)
						.sayHi(contactId);
				// The Boolean result is posted to the constructor's handler as message 2103. An
				// exception posts false and clears the mark, so the user may try again.
				Message message = handler.obtainMessage(2103,
						isSuccess);
				handler.sendMessage(message);

			} catch (Exception e) {
				Logger.e(TAG, "say hi failed.", e);
				// Integer.valueOf makes this remove the id as an object rather than removing by
				// index.
				MyProfile.getSayHies().remove(Integer.valueOf(contactId));
				handler.sendMessage(handler.obtainMessage(2103, false));
			}
		}
	}
}
