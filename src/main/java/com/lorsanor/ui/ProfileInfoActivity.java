/*
 * Shows one contact's profile, their partner criteria and their life-photo album, and lets the
 * user greet them, ask for photos, message them or step to the next person. The contact comes from
 * a list named by the "src" extra: the lucky list, search results or the follow list. Otherwise it
 * is fetched by "userId". Worker threads call the services and post results to the handler, keyed
 * by message codes in the 8050–8060 range, and the handler updates views on the main thread.
 * init() fills the views from userInfo and starts the criteria and album fetches. The Next button
 * walks data by idx, loading a fresh lucky batch or the next search page at the end.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.domain.Photo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.service.ChooseMateService;
import com.lorsanor.service.FollowService;
import com.lorsanor.service.LuckyService;
import com.lorsanor.service.MsgService;
import com.lorsanor.service.PhotoService;
import com.lorsanor.service.ProfileService;
import com.lorsanor.service.SearchService;
import com.lorsanor.ui.fragment.LuckyFragment;
import com.lorsanor.ui.fragment.MsgFollowFragment;
import com.lorsanor.ui.fragment.SearchFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.DensityUtils;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.Place;
import com.lorsanor.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 联系人资料/相亲者资料
 */
@SuppressLint("HandlerLeak")
public class ProfileInfoActivity extends BaseActivity {

	/**
	 * Used both as the Umeng page name in onResume/onPause and as the log tag for every worker
	 * thread's errors.
	 */
	static final String TAG = "ProfileInfoActivity";

	private Button btnBack;
	Button btnSayHi, btnNext, btnMsg;
	ImageView ivAvatar, ivVip, ivInteProfile, ivIntePhoto, ivInteMobile,
			ivInteIdentity;
	TextView tvNickname, tvAge, tvHeight, tvHeight2, tvLocation, tvLocation2,
			tvFeeling, tvEducation, tvMarriage, tvIncome, tvWeight, tvNation,
			tvBloodType, tvBirthday, tvJob, tvSmoke, tvDrink, tvHouse,
			tvRemoteLove, tvChild, tvHobby, tvPersonality;
	// 择偶条件
	TextView tvChooseMateAge, tvChooseMateLocation, tvChooseMateHeight,
			tvChooseMateEducation, tvChooseMateIncome;
	LinearLayout llLifePhoto, llWithoutPhoto;

	/**
	 * Position of userInfo within data; stays -1 when the profile was fetched by id rather than
	 * picked from a list.
	 */
	private int idx = -1;
	/**
	 * Copied from the "src" extra in onCreate: 0 means the lucky list, 1 search results, 3 the
	 * follow list, anything else a single fetch by id; only 0 and 1 enable Next.
	 */
	private int src = -1;
	private int userId = 0;
	private UserInfo userInfo = null; // 联系人信息
	/**
	 * Stays null for src 3 and for the fetch-by-id path, which is why Next is hidden in those
	 * cases.
	 */
	private List<UserInfo> data = null; // 相亲数据

	/**
	 * Search paging cursor passed to SearchService.getData; seeded from the intent and then
	 * overwritten by SearchLoveThread on its worker thread.
	 */
	private int lastId = 0; // 最后一条
	/**
	 * When false, Next does nothing once the last search result is reached.
	 */
	private boolean nextPage = false; // 是否有下一页

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object obj = msg.obj;

			switch (what) {
			// SearchLoveThread only posts non-empty lists, so reading index 0 here always has an
			// element.
			case 8060:
				// 搜索异步调用
				data = (List<UserInfo>) obj;
				// A new page replaces data entirely, so the walk restarts at its first entry.
				idx = 0; // 从第1条开始查看
				userInfo = data.get(idx);

				init();
				break;
			case 8059:
				// 幸运一族异步调用
				if (null != obj) {
					// LuckyThread also refuses to post null or empty lists; the batch replaces
					// data and the walk restarts at 0.
					data = (List<UserInfo>) obj;
					idx = 0;
					userInfo = data.get(idx);

					init();
				}
				break;
			case 8058:
				// 获取联系人信息异步调用
				if (null != obj) {
					UserInfo info = (UserInfo) obj;
					if (null != info) {
						// Replaces any list entry shown earlier; for src 3 this means the
						// follow-list copy is shown first and then redrawn with the fetched
						// profile.
						userInfo = info;

						init();
					}
				}
				break;
			case 8055:
				// 索要照片异步调用
				if (null != obj) {
					// Payload is the Boolean from MsgService.toPhoto; the duplicate-request guard
					// in init() has already recorded the id whether this is true or false.
					Boolean isSent = (Boolean) obj;
					if (isSent) {
						CommonUtils.toast(getApplicationContext(),
								getString(R.string.request_success),
								Gravity.CENTER);
					} else {
						CommonUtils.toast(getApplicationContext(),
								getString(R.string.request_fail),
								Gravity.CENTER);
					}
				}
				break;
			case 8054:
				// 打招呼异步调用
				if (null != obj) {
					Boolean isSent = (Boolean) obj;
					if (isSent) {
						CommonUtils.toast(getApplicationContext(),
								getString(R.string.say_hi_success),
								Gravity.CENTER);
					} else {
						CommonUtils.toast(getApplicationContext(),
								getString(R.string.say_hi_fail),
								Gravity.CENTER);
					}
				}
				break;
			case 8053:
				// 生活相册异步调用
				if (null != obj) {
					// The Wrapper carries the target view because several LifePhotoThreads run at
					// once and each result must land on its own thumbnail.
					final Wrapper w = (Wrapper) obj;
					w.ivPhoto.setImageURI(w.uri);
				}
				break;
			case 8052:
				// 联系人头像异步调用
				if (null != obj) {
					Uri uri = (Uri) obj;
					ivAvatar.setImageURI(uri);
				}
				break;
			case 8051:
				// 生活相册图片数据异步调用
				if (null != obj) {
					llWithoutPhoto.setVisibility(View.GONE);
					// Keeps child 0 of the album row and drops every thumbnail after it, so
					// re-running init() after Next does not stack albums; e.g. 1 fixed child plus
					// 4 old thumbnails removes 4 views.
					llLifePhoto.removeViews(1, llLifePhoto.getChildCount() - 1);

					final List<Photo> photos = (List<Photo>) obj;
					int index = 0;
					for (Photo photo : photos) {
						ImageView ivPhoto = new ImageView(ProfileInfoActivity.this);
						// The placeholder follows the signed-in user's sex from MyProfile, not the
						// contact's, until the real image arrives.
						int sex = MyProfile.getProfile(ProfileInfoActivity.this)
								.getSex();
						if (0 == sex) {
							// 男
							ivPhoto.setImageResource(R.drawable.av_male);
						} else {
							// 女
							ivPhoto.setImageResource(R.drawable.av_female);
						}

						// The view id doubles as the photo's position, so a tap on the third
						// thumbnail (id 2) opens AlbumActivity at index 2.
						ivPhoto.setId(index);
						ivPhoto.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ProfileInfoActivity.this,
										AlbumActivity.class);

								// The full URL list goes with the tap, so AlbumActivity can page
								// through the whole album; "self" 0 marks it as someone else's
								// album.
								intent.putStringArrayListExtra("data",
										Photo.getUrls(photos));
								intent.putExtra("index", v.getId());
								intent.putExtra("self", 0);

								startActivity(intent);
							}
						});

						// Thumbnails are 72×96 dp converted to pixels; the 10 in setMargins is a
						// raw pixel right margin, not dp.
						int w = DensityUtils.dip2px(ProfileInfoActivity.this, 72);
						int h = DensityUtils.dip2px(ProfileInfoActivity.this, 96);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								w, h);
						params.setMargins(0, 0, 10, 0);
						llLifePhoto.addView(ivPhoto, params);

						String url = photo.getUrl();
						// Each thumbnail downloads separately and comes back as an 8053 message.
						new LifePhotoThread(ivPhoto, url).start();

						index++;
					}
				} else {
					// 没有生活照图片时显示提示
					llWithoutPhoto.setVisibility(View.VISIBLE);
					// A null photo list (also what a failed album request yields, since no message
					// is sent then) shows the empty hint and clears old thumbnails.
					llLifePhoto.removeViews(1, llLifePhoto.getChildCount() - 1);
				}
				break;
			case 8050:
				// 择偶条件异步调用
				if (null != obj) {
					ChooseMate cm = (ChooseMate) obj;

					// 某些条件为0时，设置为默认值
					if (0 == cm.getAgeFrom()) {
						cm.setAgeFrom(16);
					}
					if (0 == cm.getAgeTo()) {
						cm.setAgeTo(80);
					}
					if (0 == cm.getHeightFrom()) {
						cm.setHeightFrom(140);
					}
					if (0 == cm.getHeightTo()) {
						cm.setHeightTo(220);
					}

					initChooseMate(cm);
				}
				break;
			default:
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_info);

		((RoseApp) getApplicationContext()).init(); // 全局初始化
		RoseApp.getInstance().addActivity(ProfileInfoActivity.this);

		// 返回
		btnBack = (Button) findViewById(R.id.profile_info_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 发消息
		btnMsg = (Button) findViewById(R.id.profile_info_btn_msg);

		Intent intent = getIntent();
		// Missing extra defaults to true, so only callers that pass false hide the message button.
		boolean sendMsgShow = intent.getBooleanExtra("sendMsgShow", true); // 默认显示
		if (sendMsgShow) {
			btnMsg.setVisibility(View.VISIBLE);
		} else {
			btnMsg.setVisibility(View.GONE);
		}

		src = intent.getIntExtra("src", -1);
		switch (src) {
		case 0:
			// 幸运一族，不再单独获取联系人信息
			idx = intent.getIntExtra("idx", 0);

			if (null != LuckyFragment.getData()) {
				data = LuckyFragment.getData();
				if (null != data) {
					int size = data.size();
					// An out-of-range idx restarts at the first entry instead of throwing.
					if (idx >= size) {
						idx = 0;
					}
					userInfo = data.get(idx);

					init();
				}
			}
			// Returning here skips the GetContactThread fetch at the end of onCreate.
			return;
		case 1:
			// 搜索，不再单独获取联系人信息
			idx = intent.getIntExtra("idx", 0);
			lastId = intent.getIntExtra("lastId", 0);
			nextPage = intent.getBooleanExtra("nextPage", true);

			if (null != SearchFragment.getData()) {
				data = SearchFragment.getData();
				if (null != data) {
					int size = data.size();
					// Unlike case 0 this checks for an empty list, so an empty search leaves the
					// screen unfilled rather than reading index 0.
					if (size > 0) {
						if (idx >= size) {
							idx = 0;
						}
						userInfo = data.get(idx);

						init();
					}
				}
			}
			return;
		case 3:
			// 有缘人
			idx = intent.getIntExtra("idx", 0);

			if (null != MsgFollowFragment.getData()) {
				data = null;
				// data is cleared so Next has no list to walk; the extra "idx" indexes the follow
				// list without a range check.
				userInfo = MsgFollowFragment.getData().get(idx);

				init();
			}
			break;
		default:
			// 处理非列表点击（如消息、关注列表）item
			break;
		}

		// Defaults to 0 when the extra is absent; whatever profile comes back replaces userInfo
		// via message 8058.
		userId = intent.getIntExtra("userId", 0);
		new GetContactThread(userId).start(); // 获取联系人信息
	}

	/**
	 * Called from onCreate, from the handler for 8058/8059/8060 and from Next; it returns at once
	 * while userInfo is null, so every path must set userInfo first.
	 */
	void init() {
		if (null == userInfo) {
			return;
		}

		// 获取联系人择偶条件
		new ChooseMateThread(userInfo.getUserId()).start();

		// 获取生活相册图片数据
		new LifePhotoDataThread(userInfo.getUserId()).start();

		llLifePhoto = (LinearLayout) findViewById(R.id.profile_info_ll_life_photo);
		llWithoutPhoto = (LinearLayout) findViewById(R.id.profile_info_ll_without_photo);
		if (null != llWithoutPhoto) {
			llWithoutPhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id is recorded before the request runs, so a second tap in this session
					// gets the "already invited" toast even if the first request failed.
					if (!MyProfile.getToPhotos().contains(userInfo.getUserId())) {
						MyProfile.getToPhotos().add(userInfo.getUserId());

						// 向联系人申请索要照片
						new ToPhotoThread(userInfo.getUserId()).start();
					} else {
						CommonUtils.toast(getApplicationContext(),
								getString(R.string.have_been_invited),
								Gravity.CENTER);
					}
				}
			});
		}

		// 打招呼
		btnSayHi = (Button) findViewById(R.id.profile_info_btn_say_hi);
		btnSayHi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same once-per-session rule as the photo request, kept in MyProfile.getSayHies.
				if (!MyProfile.getSayHies().contains(userInfo.getUserId())) {
					MyProfile.getSayHies().add(userInfo.getUserId());

					new SayHiThread(userInfo.getUserId()).start();
				} else {
					CommonUtils.toast(getApplicationContext(),
							getString(R.string.have_been_say_hi),
							Gravity.CENTER);
				}
			}
		});

		// 下一个
		btnNext = (Button) findViewById(R.id.profile_info_btn_next);
		// Only list sources can advance; src 3 and direct fetches hide Next.
		if (0 == src || 1 == src) {
			btnNext.setVisibility(View.VISIBLE);
		} else {
			btnNext.setVisibility(View.GONE);
		}

		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (src) {
				case 0:
					// 幸运一族
					if (idx < (data.size() - 1)) {
						idx++;
						userInfo = data.get(idx);

						init();
					} else {
						new LuckyThread().start();
					}
					break;
				case 1:
					// 搜索
					if (idx < (data.size() - 1)) {
						idx++;
						userInfo = data.get(idx);

						init();
					} else {
						// At the end of the current page another page is requested only while the
						// server reported more; the request resumes from lastId.
						if (nextPage) {
							new SearchLoveThread().start();
						}
					}
					break;
				default:
					break;
				}
			}
		});

		// 给对方发消息
		btnMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Class chatActivity = null;
				int identity = MyProfile.getProfile(ProfileInfoActivity.this)
						.getIdentity();
				// 如果自己和对方都是非VIP则跳转到服务项
				if (0 == identity && null != userInfo
						&& userInfo.getIdentity() != 20) {
					chatActivity = BuyServiceActivity.class;
				} else {
					chatActivity = ChatActivity.class;
				}

				Intent intent = new Intent(ProfileInfoActivity.this,
						chatActivity);
				// The same three extras go to either target screen.
				intent.putExtra("contactId", userInfo.getUserId());
				intent.putExtra("contactAvatar", userInfo.getAvatar());
				intent.putExtra("contactIdentity", userInfo.getIdentity());
				startActivity(intent);
			}
		});

		// 设置头像
		ivAvatar = (ImageView) findViewById(R.id.profile_info_iv_avatar);
		ivVip = (ImageView) findViewById(R.id.profile_info_iv_vip);
		ivInteProfile = (ImageView) findViewById(R.id.profile_info_iv_inte_profile);
		ivIntePhoto = (ImageView) findViewById(R.id.profile_info_iv_inte_photo);
		ivInteMobile = (ImageView) findViewById(R.id.profile_info_iv_inte_mobile);
		ivInteIdentity = (ImageView) findViewById(R.id.profile_info_iv_inte_identity);

		// Both need the ImageViews looked up just above, so these calls must stay after the
		// findViewById lines.
		setAvatar();
		setIntegrity();

		tvNickname = (TextView) findViewById(R.id.profile_info_tv_nickname);
		// An empty nickname is replaced by a sex label chosen from the signed-in user's own
		// profile.
		if (TextUtils.isEmpty(userInfo.getNickname())) {
			int sex = MyProfile.getProfile(ProfileInfoActivity.this)
					.getSex();
			if (0 == sex) {
				tvNickname.setText(getResources().getString(R.string.male));
			} else {
				tvNickname.setText(getResources().getString(R.string.female));
			}
		} else {
			tvNickname.setText(userInfo.getNickname());
		}

		tvAge = (TextView) findViewById(R.id.profile_info_tv_age);
		tvAge.setText(userInfo.getAge() + getResources().getString(R.string.sui));

		tvHeight = (TextView) findViewById(R.id.profile_info_tv_height);
		tvHeight2 = (TextView) findViewById(R.id.profile_info_tv_height2);
		// Null or non-positive height leaves the header blank and shows the secret label in the
		// detail row.
		if (null == userInfo.getHeight() || userInfo.getHeight() <= 0) {
			tvHeight.setText("");
			tvHeight2.setText(getResources().getString(R.string.secret));
		} else {
			tvHeight.setText(userInfo.getHeight() + "cm");
			tvHeight2.setText(userInfo.getHeight() + "cm");
		}

		tvLocation = (TextView) findViewById(R.id.profile_info_tv_location);
		tvLocation2 = (TextView) findViewById(R.id.profile_info_tv_location2);
		if (null != userInfo.getProvince()) {
			// Province alone names the place; the city is appended after a space only when the
			// province has a city map and the city resolves to a non-empty name.
			String location = Place.locationMap.get(userInfo.getProvince()); // 最低州/省级别
			if (null != userInfo.getCity()
					&& null != Place.cityMap.get(userInfo.getProvince())
					&& !TextUtils.isEmpty(Place.cityMap.get(userInfo
							.getProvince()).get(userInfo.getCity()))) {
				location += " "
						+ Place.cityMap.get(userInfo.getProvince()).get(
								userInfo.getCity());
			}
			tvLocation.setText(location);
			tvLocation2.setText(location);
		}

		tvFeeling = (TextView) findViewById(R.id.profile_info_tv_feeling);
		if (!TextUtils.isEmpty(userInfo.getFeeling())) {
			tvFeeling.setText(userInfo.getFeeling());
		} else {
			tvFeeling.setText("");
		}

		tvEducation = (TextView) findViewById(R.id.profile_info_tv_education);
		String educations[] = getResources().getStringArray(
				R.array.educations2);
		// Index 0 is relabelled as the secret string, so null, negative, out-of-range and 0 all
		// show it; the same pattern repeats for the fields below.
		educations[0] = getResources().getString(R.string.secret);
		if (userInfo.getEducation() == null || userInfo.getEducation() < 0
				|| userInfo.getEducation() >= educations.length) {
			tvEducation.setText(educations[0]);
		} else {
			tvEducation.setText(educations[userInfo.getEducation()]);
		}

		tvMarriage = (TextView) findViewById(R.id.profile_info_tv_marriage);
		String marriages[] = getResources().getStringArray(R.array.marriages);
		marriages[0] = getResources().getString(R.string.secret);
		if (userInfo.getMarriage() == null || userInfo.getMarriage() < 0
				|| userInfo.getMarriage() >= marriages.length) {
			tvMarriage.setText(marriages[0]);
		} else {
			tvMarriage.setText(marriages[userInfo.getMarriage()]);
		}

		tvIncome = (TextView) findViewById(R.id.profile_info_tv_income);
		String income[] = getResources().getStringArray(R.array.incomes);
		income[0] = getResources().getString(R.string.secret);
		if (userInfo.getIncome() == null || userInfo.getIncome() < 0
				|| userInfo.getIncome() >= income.length) {
			tvIncome.setText(income[0]);
		} else {
			tvIncome.setText(income[userInfo.getIncome()]);
		}

		tvWeight = (TextView) findViewById(R.id.profile_info_tv_weight);
		// Weight does not relabel index 0, so its fallback is whatever the weights2 array holds
		// first.
		String weights[] = getResources().getStringArray(R.array.weights2);
		if (userInfo.getWeight() == null || userInfo.getWeight() < 0
				|| userInfo.getWeight() >= weights.length) {
			tvWeight.setText(weights[0]);
		} else {
			tvWeight.setText(weights[userInfo.getWeight()]);
		}

		tvNation = (TextView) findViewById(R.id.profile_info_tv_nation);
		String nations[] = getResources().getStringArray(R.array.nations);
		nations[0] = getResources().getString(R.string.secret);
		if (userInfo.getNation() == null || userInfo.getNation() < 0
				|| userInfo.getNation() >= nations.length) {
			tvNation.setText(nations[0]);
		} else {
			tvNation.setText(nations[userInfo.getNation()]);
		}

		tvBloodType = (TextView) findViewById(R.id.profile_info_tv_blood_type);
		String bloodTypes[] = getResources().getStringArray(
				R.array.blood_type_value);
		bloodTypes[0] = getResources().getString(R.string.secret);
		if (userInfo.getBloodType() == null || userInfo.getBloodType() < 0
				|| userInfo.getBloodType() >= bloodTypes.length) {
			tvBloodType.setText(bloodTypes[0]);
		} else {
			tvBloodType.setText(bloodTypes[userInfo.getBloodType()]);
		}

		tvBirthday = (TextView) findViewById(R.id.profile_info_tv_birthday);
		if (!TextUtils.isEmpty(userInfo.getBirthday())) {
			tvBirthday.setText(userInfo.getBirthday());
		}

		tvJob = (TextView) findViewById(R.id.profile_info_tv_job);
		String jobs[] = getResources().getStringArray(R.array.job_value);
		jobs[0] = getResources().getString(R.string.secret);
		if (userInfo.getJob() == null || userInfo.getJob() < 0
				|| userInfo.getJob() >= jobs.length) {
			tvJob.setText(jobs[0]);
		} else {
			tvJob.setText(jobs[userInfo.getJob()]);
		}

		tvSmoke = (TextView) findViewById(R.id.profile_info_tv_smoke);
		String smokes[] = getResources().getStringArray(R.array.smoke_value);
		smokes[0] = getResources().getString(R.string.secret);
		if (userInfo.getSmoke() == null || userInfo.getSmoke() < 0
				|| userInfo.getSmoke() >= smokes.length) {
			tvSmoke.setText(smokes[0]);
		} else {
			tvSmoke.setText(smokes[userInfo.getSmoke()]);
		}

		tvDrink = (TextView) findViewById(R.id.profile_info_tv_drink);
		String drinks[] = getResources().getStringArray(R.array.drink_value);
		drinks[0] = getResources().getString(R.string.secret);
		if (userInfo.getDrink() == null || userInfo.getDrink() < 0
				|| userInfo.getDrink() >= drinks.length) {
			tvDrink.setText(drinks[0]);
		} else {
			tvDrink.setText(drinks[userInfo.getDrink()]);
		}

		tvHouse = (TextView) findViewById(R.id.profile_info_tv_house);
		String houses[] = getResources().getStringArray(R.array.house_value);
		houses[0] = getResources().getString(R.string.secret);
		if (userInfo.getHouse() == null || userInfo.getHouse() < 0
				|| userInfo.getHouse() >= houses.length) {
			tvHouse.setText(houses[0]);
		} else {
			tvHouse.setText(houses[userInfo.getHouse()]);
		}

		tvRemoteLove = (TextView) findViewById(R.id.profile_info_tv_remote_love);
		String remoteLoves[] = getResources().getStringArray(
				R.array.remote_love_value);
		remoteLoves[0] = getResources().getString(R.string.secret);
		if (userInfo.getRemoteLove() == null || userInfo.getRemoteLove() < 0
				|| userInfo.getRemoteLove() >= remoteLoves.length) {
			tvRemoteLove.setText(remoteLoves[0]);
		} else {
			tvRemoteLove.setText(remoteLoves[userInfo.getRemoteLove()]);
		}

		tvChild = (TextView) findViewById(R.id.profile_info_tv_child);
		String children[] = getResources().getStringArray(R.array.child_value);
		children[0] = getResources().getString(R.string.secret);
		if (userInfo.getChildren() == null || userInfo.getChildren() < 0
				|| userInfo.getChildren() >= children.length) {
			tvChild.setText(children[0]);
		} else {
			tvChild.setText(children[userInfo.getChildren()]);
		}

		// 兴趣爱好，超过12个字符时截断
		tvHobby = (TextView) findViewById(R.id.profile_info_tv_hobby);
		// Emptied first, so that one without hobbies (or personality, below) does not keep the
		// previous contact's after Next.
		tvHobby.setText("");
		// A non-empty hobby string that StringUtils.convertIntArray turns into null leaves the
		// field blank.
		if (!TextUtils.isEmpty(userInfo.getHobby())) {
			String hobbyValue[] = getResources().getStringArray(
					R.array.hobby_value);
			Integer[] hobbies = StringUtils
					.convertIntArray(userInfo.getHobby());
			if (null != hobbies) {
				StringBuffer sb = new StringBuffer();
				for (Integer i : hobbies) {
					// Each stored number indexes hobby_value directly, and a space follows every
					// entry, including the last.
					sb.append(hobbyValue[i]);
					sb.append(" ");
				}

				String hobby = sb.toString();
				// Length counts characters including the trailing spaces; a 15-character result
				// becomes its first 12 plus "...", while exactly 12 is shown whole.
				if (hobby.length() > 12) {
					hobby = hobby.substring(0, 12) + "...";
				}
				tvHobby.setText(hobby);
			}
		}

		// 个性，超过12个字符时截断
		tvPersonality = (TextView) findViewById(R.id.profile_info_tv_personality);
		tvPersonality.setText("");
		if (!TextUtils.isEmpty(userInfo.getPersonality())) {
			String[] personalityValue = null;
			Integer[] personalities = StringUtils.convertIntArray(userInfo
					.getPersonality());
			if (null != personalities) {
				// Sex 0 selects the female personality list and anything else the male one; the
				// same 12-character truncation follows.
				if (0 == userInfo.getSex()) {
					personalityValue = getResources().getStringArray(
							R.array.personality_female_value);
				} else {
					personalityValue = getResources().getStringArray(
							R.array.personality_male_value);
				}

				StringBuffer sb = new StringBuffer();
				for (Integer i : personalities) {
					sb.append(personalityValue[i]);
					sb.append(" ");
				}

				String personality = sb.toString();
				if (personality.length() > 12) {
					personality = personality.substring(0, 12) + "...";
				}
				tvPersonality.setText(personality);
			}
		}
	}

	/**
	 * Runs only from message 8050, after zero ranges have been defaulted; the education and income
	 * codes index their arrays directly, with no secret relabelling.
	 */
	void initChooseMate(ChooseMate cm) {
		tvChooseMateAge = (TextView) findViewById(R.id.profile_info_choose_mate_tv_age);
		tvChooseMateAge.setText(cm.getAgeFrom() + "-" + cm.getAgeTo() + "岁");

		tvChooseMateLocation = (TextView) findViewById(R.id.profile_info_choose_mate_tv_place);
		// Only the province-level name is shown for the criteria location.
		tvChooseMateLocation
				.setText(Place.locationMap.get(cm.getLocation()));

		tvChooseMateHeight = (TextView) findViewById(R.id.profile_info_choose_mate_tv_height);
		tvChooseMateHeight.setText(cm.getHeightFrom() + "-" + cm.getHeightTo()
				+ "cm");

		tvChooseMateEducation = (TextView) findViewById(R.id.profile_info_choose_mate_tv_education);
		String educations[] = getResources().getStringArray(
				R.array.educations2);
		tvChooseMateEducation.setText(educations[cm.getEducation()]);

		tvChooseMateIncome = (TextView) findViewById(R.id.profile_info_choose_mate_tv_income);
		String income[] = getResources().getStringArray(R.array.incomes);
		tvChooseMateIncome.setText(income[cm.getIncome()]);

	}

	/**
	 * 设置诚信图标
	 * */
	void setIntegrity() {
		// Identity 20 shows the VIP badge; each integrity icon shows only for the value 1, and any
		// other value hides it so icons from the previous contact do not linger.
		if (null != userInfo) {
			int identity = userInfo.getIdentity();
			int profile = userInfo.getInteProfile();
			int photo = userInfo.getIntePhoto();
			int mobile = userInfo.getInteMobile();
			int integrityIdentity = userInfo.getInteIdentity();

			if (20 == identity) {
				ivVip.setVisibility(View.VISIBLE);
			} else {
				ivVip.setVisibility(View.GONE);
			}

			if (1 == profile) {
				ivInteProfile.setVisibility(View.VISIBLE);
			} else {
				ivInteProfile.setVisibility(View.GONE);
			}

			if (1 == photo) {
				ivIntePhoto.setVisibility(View.VISIBLE);
			} else {
				ivIntePhoto.setVisibility(View.GONE);
			}

			if (1 == mobile) {
				ivInteMobile.setVisibility(View.VISIBLE);
			} else {
				ivInteMobile.setVisibility(View.GONE);
			}

			if (1 == integrityIdentity) {
				ivInteIdentity.setVisibility(View.VISIBLE);
			} else {
				ivInteIdentity.setVisibility(View.GONE);
			}
		}
	}

	void setAvatar() {
		// Called from init() only after the null check there, so userInfo is set here.
		String avatar = userInfo.getAvatar();
		if (TextUtils.isEmpty(avatar)) {
			// the previous contact's picture (after Next) leaves for the placeholder
			ivAvatar.setImageDrawable(null);
			int sex = MyProfile.getProfile(this).getSex();
			if (0 == sex) {
				// 男
				ivAvatar.setBackgroundResource(R.drawable.av_male);
			} else {
				// 女
				ivAvatar.setBackgroundResource(R.drawable.av_female);
			}
		} else {
			// The download result returns as message 8052; a failed download posts null, which the
			// handler ignores, leaving the previous image.
			new AvatarThread(avatar).start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPageStart/onResume here pair with onPageEnd/onPause below under the same page name.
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
	 * get contact info
	 * */
	class GetContactThread extends Thread {
		private int contactId;

		public GetContactThread(int contactId) {
			this.contactId = contactId;
		}

		@Override
		public void run() {
			super.run();
			// ProfileService takes a list of ids; only the first profile returned is used, and an
			// empty or null result sends nothing.
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(contactId);
			ProfileService profileService = new ProfileService(ProfileInfoActivity.this);
			List<UserInfo> profiles = profileService.getProfiles(ids);
			if (profiles != null && profiles.size() > 0) {
				Message msg = handler.obtainMessage(8058, profiles.get(0));
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 获取头像资源
	 * */
	class AvatarThread extends Thread {
		private String avatarUrl;

		public AvatarThread(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}

		@Override
		public void run() {
			super.run();
			// Stays null if PhotoNet throws; the message is still sent and the handler skips it.
			Uri uri = null;

			try {
				uri = PhotoNet.getImage(ProfileInfoActivity.this, avatarUrl); // 图片以本地uri方式处理
			} catch (Exception e) {
				Logger.e(TAG, "avatar get failed.", e);
			}

			Message msg = handler.obtainMessage(8052, uri);
			handler.sendMessage(msg);
		}
	};

	/**
	 * 获取生活相册图片数据
	 * */
	class LifePhotoDataThread extends Thread {
		private int userId; // 相亲者ID

		public LifePhotoDataThread(int userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			super.run();

			try {
				PhotoService photoService = new PhotoService(
						ProfileInfoActivity.this);
				// The second argument 0 selects the life-photo album; a null result still goes to
				// the handler, which then shows the empty hint.
				List<Photo> photos = photoService.getAlbum(userId, 0); // 0表示生活照

				Message msg = handler.obtainMessage(8051, photos);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "album get failed.", e);
			}
		}
	};

	/**
	 * 获取相片资源
	 * */
	class LifePhotoThread extends Thread {
		private String url;
		private ImageView ivPhoto;

		public LifePhotoThread(ImageView ivPhoto, String url) {
			this.url = url;
			this.ivPhoto = ivPhoto;
		}

		@Override
		public void run() {
			super.run();
			Wrapper w = null;

			try {
				Uri uri = PhotoNet.getImage(ProfileInfoActivity.this, url); // 图片以本地uri方式处理
				// A null uri sends no message, so that thumbnail keeps its placeholder.
				if (null != uri) {
					w = new Wrapper(ivPhoto, uri);

					Message msg = handler.obtainMessage(8053, w);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Logger.e(TAG, "life photo get failed.", e);
			}
		}
	};

	/**
	 * 辅助对象，便于在界面上传递uri和相应的ImageView
	 * */
	final class Wrapper {

		/**
		 * Fields are public and read directly by the handler for code 8053.
		 */
		public Wrapper(ImageView ivPhoto, Uri uri) {
			this.ivPhoto = ivPhoto;
			this.uri = uri;
		}

		public ImageView ivPhoto;
		public Uri uri;
	}

	/**
	 * 获取联系人择偶条件数据
	 * */
	class ChooseMateThread extends Thread {
		private int userId; // 相亲者ID

		public ChooseMateThread(int userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			super.run();

			ChooseMateService cms = new ChooseMateService(
					ProfileInfoActivity.this);
			try {
				ChooseMate cm = cms.get(userId);

				// A null criteria object is posted too and ignored by the handler, leaving the
				// previous criteria on screen.
				Message msg = handler.obtainMessage(8050, cm);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "choose mate get failed.", e);
			}
		}
	};

	/**
	 * 请求生活相册图片异步调用
	 * */
	class ToPhotoThread extends Thread {
		private int contactId; // 相亲者ID

		public ToPhotoThread(int contactId) {
			this.contactId = contactId;
		}

		@Override
		public void run() {
			super.run();

			try {
				MsgService msgService = new MsgService(ProfileInfoActivity.this);
				// Exceptions are only logged, so the user then gets neither toast.
				Boolean ok = msgService.toPhoto(contactId);

				Message msg = handler.obtainMessage(8055, ok);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "to photo failed.", e);
			}
		}
	};

	/**
	 * 打招呼异步调用
	 * */
	class SayHiThread extends Thread {
		private int contactId; // 相亲者ID

		public SayHiThread(int contactId) {
			this.contactId = contactId;
		}

		@Override
		public void run() {
			super.run();

			try {
				MsgService msgService = new MsgService(ProfileInfoActivity.this);
				Boolean ok = msgService.sayHi(contactId);

				Message msg = handler.obtainMessage(8054, ok);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "say hi failed.", e);
			}
		}
	};

	/*
	 * 关注异步调用
	 */
	class FollowAddThread extends Thread {
		private int followId;

		public FollowAddThread(int followId) {
			this.followId = followId;
		}

		@Override
		public void run() {
			super.run();

			try {
				FollowService followService = new FollowService(
						ProfileInfoActivity.this);
				Boolean ok = followService.add(followId);
				// The local follow list is updated after the server call whatever it returned,
				// then saved back through MyProfile.
				List<Integer> follows = MyProfile.getFollows(ProfileInfoActivity.this);
				follows.add(followId);
				MyProfile.setFollows(ProfileInfoActivity.this, follows);

				Message msg = handler.obtainMessage(8057, ok);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "add follow failed.", e);
			}
		}
	};

	/*
	 * 取消关注异步调用
	 */
	class FollowCancelThread extends Thread {
		private int followId;

		public FollowCancelThread(int followId) {
			this.followId = followId;
		}

		@Override
		public void run() {
			super.run();

			try {
				FollowService followService = new FollowService(
						ProfileInfoActivity.this);
				Boolean ok = followService.cancel(followId);
				List<Integer> follows = MyProfile.getFollows(ProfileInfoActivity.this);
				// Integer.valueOf removes the element equal to the id; passing the int would
				// remove by position instead.
				follows.remove(Integer.valueOf(followId));
				MyProfile.setFollows(ProfileInfoActivity.this, follows);

				Message msg = handler.obtainMessage(8056, ok);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "cancel follow failed.", e);
			}
		}
	};

	/**
	 * 幸运一族异步调用
	 */
	class LuckyThread extends Thread {
		@Override
		public void run() {
			super.run();

			try {
				List<UserInfo> us = LuckyService.getLucky(ProfileInfoActivity.this);

				// Nothing is posted for an empty batch, so Next at the end of the lucky list then
				// leaves the current profile showing.
				if (null == us || us.size() < 1) {
					return;
				}

				Message msg = handler.obtainMessage(8059, us);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "query lucky fail.", e);
			}
		}
	};

	/**
	 * 搜索异步调用
	 */
	class SearchLoveThread extends Thread {
		@Override
		public void run() {
			super.run();

			// This local list hides the activity's data field; the field changes only when the
			// handler receives 8060.
			List<UserInfo> data = null;
			try {
				Map<String, Object> m = SearchService.getData(
						ProfileInfoActivity.this, lastId);
				if (null != m && m.size() > 0) {
					// These writes update the activity's paging fields directly from the worker
					// thread, before any message is sent.
					lastId = (Integer) m.get("last_id");
					nextPage = (Boolean) m.get("next_page");

					Object items = m.get("items");
					if (null != items) {
						data = (List<UserInfo>) items;
					} else {
						// A response without "items" ends paging, so later Next taps at the end of
						// the list stop requesting.
						nextPage = false;
					}
				}

				if (null == data || data.size() < 1) {
					return;
				}

				Message msg = handler.obtainMessage(8060, data);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.e(TAG, "search love fail.", e);
			}
		}
	};

}
