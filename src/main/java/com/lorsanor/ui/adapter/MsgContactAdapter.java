/*
 * Fills a ListView of message contacts, one row per Contact, with avatar, nickname, a
 * location/age/height line, a member badge, a read or unread icon and a delete button. Avatars
 * come from an in-memory LRU cache when present. Otherwise a placeholder is shown, and the real
 * image is loaded later by BitmapWorkerTask, which reads a disk cache file or downloads over HTTP,
 * stores the bitmap in memory and finds its row through the ImageView tag holding the URL. Loading
 * starts when scrolling stops, or on the first onScroll with visible rows, and any non-idle scroll
 * state cancels pending tasks. Deleting runs on DelMsgThread and reports back through the supplied
 * Handler.
 */
package com.lorsanor.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.domain.Contact;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.MsgService;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.MD5;
import com.lorsanor.utils.Place;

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
 * The constructor registers the adapter as the ListView's scroll listener, so the listView passed
 * in must not be null, and a scroll listener set on it earlier is replaced.
 */
public class MsgContactAdapter extends CustBaseAdapter implements AbsListView.OnScrollListener {

    private final static String TAG = "MsgContactAdapter";
    private LayoutInflater listContainer;
    private Context context;
    private Handler handler;
    private List<Contact> data;
    private ListView listView;
    /**
     * Holds tasks started by loadBitmaps that have not finished. Each task removes itself in
     * onPostExecute, and cancelAllTasks empties the set. It is only used from scroll callbacks and
     * onPostExecute, which run on the UI thread.
     */
    private Set<BitmapWorkerTask> taskCollection;
    private boolean isFirstEnter = true;// whether the list is shown for the first time
    /**
     * These hold the last values from onScroll, so onScrollStateChanged, which gets no positions,
     * knows which rows to load when the list goes idle.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;

    /**
     * viewHolder
     */
    public final class DataWrapper {
        public ImageView imgAvatar;
        public ImageView imgRead;
        public ImageView imgIntegrity;
        public TextView tvNickname;
        public TextView tvInfo;
        public ImageView imgMember;
        public ImageButton ibDel;
    }

    /**
     * getView needs the inflater, so a null context leaves the adapter unable to draw rows or show
     * the delete dialog.
     */
    public MsgContactAdapter(Context context, ListView listView, List<Contact> data, Handler handler) {
        this.listView = listView;
        this.handler = handler;
        if (context != null) {
            this.context = context;
            listContainer = LayoutInflater.from(context);// create based context
        }
        this.data = data;

        taskCollection = new HashSet<BitmapWorkerTask>();
        // A cache is built only while mMemoryCache is still null, so a cache that is already set
        // is kept.
        if (mMemoryCache == null) {
            final int maxMemory = (int) Runtime.getRuntime().maxMemory();
            // The budget is one eighth of the VM's maximum heap in bytes. For example, a 64 MB
            // heap gives 67,108,864 / 8 = 8,388,608 bytes.
            final int cacheSize = maxMemory / 8;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entries are weighed in bytes to match that budget. A 100×100 ARGB_8888
                    // bitmap counts as 400 row bytes × 100 rows = 40,000.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        listView.setOnScrollListener(this);
    }

    /**
     * Passing true makes the next onScroll with visible rows load avatars at once, without waiting
     * for an idle state change.
     */
    public void setFirstEnter(boolean firstEnter) {
        isFirstEnter = firstEnter;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return null != data ? data.size() : 0;
    }

    @Override
    public Contact getItem(int position) {
        return null != data ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The list is kept by reference, not copied. Later changes to it show only after another
     * notifyDataSetChanged.
     */
    public void refreshData(List<Contact> contacts) {
        this.data = contacts;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        DataWrapper dataWarpper = null;
        ImageView avatar = null;
        // A new row is inflated and its child views are kept in a DataWrapper tag. A recycled row
        // reuses that tag and skips findViewById.
        if (convertView == null) {

            dataWarpper = new DataWrapper();

            convertView = listContainer.inflate(R.layout.list_item_msg_list, null);
            dataWarpper.imgAvatar = (ImageView) convertView.findViewById(R.id.msg_iv_avatar);
            avatar = dataWarpper.imgAvatar;
            dataWarpper.tvNickname = (TextView) convertView.findViewById(R.id.msg_tv_nickname);
            dataWarpper.tvInfo = (TextView) convertView.findViewById(R.id.msg_tv_info);
            dataWarpper.imgMember = (ImageView) convertView.findViewById(R.id.msg_iv_member);
            dataWarpper.imgRead = (ImageView) convertView.findViewById(R.id.msg_iv_read);
            dataWarpper.ibDel = (ImageButton) convertView.findViewById(R.id.msg_ib_del);
            convertView.setTag(dataWarpper);

        } else {

            dataWarpper = (DataWrapper) convertView.getTag();
            avatar = dataWarpper.imgAvatar;
        }

        Contact temp = getItem(position);
        final UserInfo contact = temp.getUser();
        if (null != contact) {

            String avatarUrl = contact.getAvatar();
            if (avatar != null) {
                // The URL tag is reset on every bind. A recycled row then no longer matches its
                // old URL, so a late download for the previous contact cannot reach it through
                // findViewWithTag.
                avatar.setTag(avatarUrl);
            }
            // Only a cached bitmap is shown here. On a miss the placeholder stays until
            // loadBitmaps runs for this position.
            setImageView(avatarUrl, dataWarpper.imgAvatar);

            dataWarpper.tvNickname.setText(contact.getNickname());
            // For this user id the badge is hidden and the info text is cleared instead of showing
            // location, age and height.
            if (contact.getUserId() == 10000) {

                dataWarpper.imgMember.setVisibility(View.GONE);
                dataWarpper.tvInfo.setText("");
            } else {

                if (contact.getIdentity() == 20) {

                    dataWarpper.imgMember.setVisibility(View.VISIBLE);
                } else {

                    dataWarpper.imgMember.setVisibility(View.GONE);
                }

                String location = Place.locationMap.get(contact.getProvince());
                // Builds text such as "<location> 25岁 170cm" from the province lookup, age and
                // height.
                dataWarpper.tvInfo.setText(location + " " + contact.getAge() + "岁 " + contact.getHeight() + "cm");
            }

            // The listener is set on every bind, so a recycled row's button captures this row's
            // contact, not the one it showed before.
            dataWarpper.ibDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new AlertDialog.Builder(context)
                            .setTitle("删除")
                            .setMessage("确认删除此联系人的所有消息吗？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            int contactId = contact.getUserId();
                                            // The delete runs off the UI thread. The list itself
                                            // is not changed here.
                                            new DelMsgThread(contactId).start();
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                }
            });
        }

        // A read value of 0 shows the unread icon. Any other value shows the read icon.
        if (temp.getRead() == 0) {

            dataWarpper.imgRead.setImageResource(R.drawable.iv_msg_unread);
        } else {

            dataWarpper.imgRead.setImageResource(R.drawable.iv_msg_read);
        }

        return convertView;
    }

    /**
     * SetImageView
     *
     * @param uri
     * @param imageView
     */
    private void setImageView(String uri, ImageView imageView) {

        // On a cache miss the placeholder depends on the logged-in profile: no profile or sex 1
        // shows av_female, and any other value shows av_male.
        Bitmap bmp = getBitmapFromMemoryCache(uri);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {

            UserInfo logined = MyProfile.getProfile(context);
            if (null == logined || logined.getSex() == 1) {

                imageView.setImageResource(R.drawable.av_female);
            } else {

                imageView.setImageResource(R.drawable.av_male);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Loading waits until the list stops, using the positions saved by onScroll. Touch and
        // fling states cancel pending tasks, so fast scrolling starts no loads.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
        } else {

            cancelAllTasks();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;

        // Without this, the first screen would load nothing until the user scrolled and stopped,
        // because first display brings no idle state change.
        if (isFirstEnter && visibleItemCount > 0) {

            loadBitmaps(firstVisibleItem, visibleItemCount);
            isFirstEnter = false;
        }
    }

    /**
     * Get the images from the buffer or get the start task pictures from internet
     *
     * @param mFirstVisibleItem
     * @param mVisibleItemCount
     */
    private void loadBitmaps(int mFirstVisibleItem, int mVisibleItemCount) {
        try {

            int size = data.size();
            for (int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount; i++) {

                // Positions past the end of data are skipped. For example, first 3 and count 5
                // with 6 contacts handle only positions 3, 4 and 5.
                if (i <= size - 1) {
                    Contact contact = data.get(i);
                    if (null != contact) {

                        UserInfo user = contact.getUser();
                        if (user != null) {
                            String imageUrl = user.getAvatar();
                            Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
                            if (bitmap == null) {
                                // Each cache miss starts its own task, even if a task for the same
                                // URL is still running.
                                BitmapWorkerTask task = new BitmapWorkerTask();
                                taskCollection.add(task);
                                task.execute(imageUrl);
                            } else {
                                // On a hit, the bitmap goes into whichever view carries this URL
                                // as its tag, replacing a placeholder set before the cache was
                                // filled.
                                ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
                                if (imageView != null && bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as data being null, ends the whole pass and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Cancel all of the on-going task
     */
    public void cancelAllTasks() {
        if (taskCollection != null) {
            for (BitmapWorkerTask task : taskCollection) {
                // cancel(false) does not interrupt a download in progress. That task's
                // doInBackground still finishes and caches the bitmap, but its onPostExecute is
                // skipped.
                task.cancel(false);
            }
            // A cancelled task never reaches onPostExecute, so it is let go here.
            taskCollection.clear();
        }
    }

    /**
     * The bitmap comes from the second, full decode. BitmapFactory returns null when the file is
     * missing or is not a decodable image.
     */
    public static Bitmap decodeSampledBitmapFromResource(String file) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * The asynchronous task for obtaining the images
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Saved in doInBackground for onPostExecute, which receives only the bitmap and must find
         * the row by this URL.
         */
        private String imageUrl;

        protected Bitmap doInBackground(String... params) {

            imageUrl = params[0];
            Bitmap bitmap = null;
            try {

                bitmap = downloadBitmap(params[0]);
            } catch (Exception e) {

                e.printStackTrace();
            }

            // Only successful loads are cached, so a URL that failed is tried again on the next
            // idle scroll.
            if (bitmap != null) {

                // save image to buffer
                addBitmapToMemoryCache(params[0], bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Binding the images to the imageview, via the Tag
            ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
            if (imageView != null && bitmap != null) {

                imageView.setImageBitmap(bitmap);
            }
            // Dropping the finished task from the set keeps cancelAllTasks from touching it later.
            taskCollection.remove(this);
        }

        /**
         * Download to cache
         *
         * @param imageUrl
         */
        private Bitmap downloadBitmap(String imageUrl) throws MalformedURLException, IOException {

            Bitmap bitmap = null;
            // A null or empty URL, or one of five characters or fewer, returns null with no disk
            // or network access.
            if (TextUtils.isEmpty(imageUrl) || imageUrl.length() <= 5) {

                return bitmap;
            }

            // File name is the URL's MD5 plus its extension from the last dot: ".../b.jpg" gives
            // md5 + ".jpg", a dot only in the host gives no extension. A URL with no dot makes
            // substring(-1) throw, and doInBackground turns that into a null result.
            String suffix = imageUrl.substring(imageUrl.lastIndexOf("."));
            File file = new File(Global.getInstance(context).getCache(), MD5.getMD5(imageUrl) + (suffix.indexOf('/') >= 0 ? "" : suffix));
            String filePath = file.getPath();
            if (file.exists()) {

                bitmap = decodeSampledBitmapFromResource(filePath);
            } else {

                bitmap = downloadBitmap(imageUrl, file, filePath);
            }

            // This runs when the cached file did not decode or the first download gave nothing, so
            // one more download is made. A non-200 response therefore costs two requests.
            if (bitmap == null) {

                bitmap = downloadBitmap(imageUrl, file, filePath);
            }

            return bitmap;
        }

        /**
         * Opens a GET request. On status 200 it streams the body to disk and decodes from the
         * file; any other status returns null. IOExceptions propagate to doInBackground, which
         * prints them and returns null.
         */
        private Bitmap downloadBitmap(String imageUrl, File file, String filePath) throws MalformedURLException, IOException {
            URL URL_PATH = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) URL_PATH.openConnection();
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                // Connect timeout 5000 ms; a body that stalls ends after the read timeout.
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == 200) {

                    // Written to a file beside the cache file, which it replaces only once complete.
                    File tmp = new File(filePath + ".tmp");
                    outputStream = new FileOutputStream(tmp);
                    inputStream = conn.getInputStream(); // get the input

                    // Read the data
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {

                        outputStream.write(buffer, 0, len);
                    }

                    // Close the stream
                    inputStream.close();
                    outputStream.close();
                    tmp.renameTo(file);
                    // The decode reads the final cache path, so the returned bitmap is the one now
                    // stored on disk.
                    return decodeSampledBitmapFromResource(filePath);
                } else {

                    return null;
                }
            } finally {
                // These calls close the streams when an exception skipped the closes above.
                // disconnect then releases the connection on every path.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                conn.disconnect();
            }
        }
    }

    /**
     * Delete all messages relate with certain contact
     */
    class DelMsgThread extends Thread {

        private int contactId;

        public DelMsgThread(int contactId) {

            this.contactId = contactId;
        }

        @Override
        public void run() {
            super.run();

            try {

                // This runs off the UI thread and opens its own MsgService with the adapter's
                // context.
                MsgService dao = new MsgService(context);
                dao.delete(contactId);

                // Completion is reported only by message 4006 on the Handler passed to the
                // constructor. The adapter's data is left as it was.
                Message msg = handler.obtainMessage(4006);
                handler.sendMessage(msg);
            } catch (Exception e) {

                // A failed delete is only logged. No message is sent, so the Handler's owner is
                // not told.
                Logger.e(TAG, "del msg failed.", e);
            }
        }
    }
}
