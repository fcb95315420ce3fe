/*
 * Performs HTTP requests with HttpURLConnection and returns the body as a string, raw bytes or a
 * decoded Bitmap. A request runs either on the caller's thread or on a daemon thread that posts
 * the result to a Handler. Every path ends in getHtmlBytes, which applies the instance's timeout
 * and Referer, sends params as a form body for POST, and reads the whole response into memory.
 * Errors are logged and become null bytes, which getHtml turns into an empty string. The referer
 * field changes after each request, so one helper carries state from call to call, while a new
 * helper starts from the default.
 */
package com.lorsanor.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lorsanor.utils.ParamUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class HttpHelper {

    /**
     * Size of each read chunk; the response buffer starts at twice this.
     */
    private final static int BUFFER_LENGTH = 1024; // Bytes
    private final static String CONTENT_TYPE = "application/x-www-form-urlencoded";
    private final static String ACCEPT = "*/*";
    private final static String ENCODING = "UTF-8";
    public final static String TAG = "HttpHelper";
    // -------------------------------------------------------------------------
    // 设置
    // -------------------------------------------------------------------------
    private int timeout = 10 * 1000; // 超时
    /**
     * Sent as the Referer header. It is overwritten with the last requested URL after each
     * connection, so later calls on the same instance send that URL instead.
     */
    private String referer = "api.river.hl";

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    // -------------------------------------------------------------------------
    // 方法：文本
    // -------------------------------------------------------------------------
    public void getHtmlByThread(String url, Handler handler, int msgWhat, String sign) {
        // GET with no params, decoded as UTF-8.
        getHtmlByThread(url, null, false, ENCODING, handler, msgWhat, sign);
    }

    public void getHtmlByPostThread(String url, Map<String, Object> params, Handler handler, int msgWhat, String sign) {
        getHtmlByThread(url, params, true, ENCODING, handler, msgWhat, sign);
    }

    /**
     * Rejects a null handler before starting the thread, since Runner delivers its result only
     * through it. The thread is a daemon, so it does not keep the process alive. The handler
     * receives msgWhat with the body string, which is empty on failure.
     */
    public void getHtmlByThread(String strUrl, Map<String, Object> params, boolean post, String charset, Handler handler, int msgWhat, String sign) {
        if (handler == null) {
            throw new NullPointerException("handler is null.");
        }

        Thread thread = new Thread(new Runner(strUrl, params, post, charset, handler, msgWhat, Runner.TYPE_HTML, sign));
        thread.setDaemon(true);
        thread.start();
    }

    public String getHtml(String strUrl, String sign) {
        return getHtml(strUrl, null, false, ENCODING, sign);
    }

    /**
     * The API classes use this form: it always POSTs and decodes the reply as UTF-8.
     */
    public String getHtml(String strUrl, Map<String, Object> params, String sign) {
        return getHtml(strUrl, params, true, ENCODING, sign);
    }

    public String getHtml(String strUrl, String charset, String sign) {
        return getHtml(strUrl, null, false, charset, sign);
    }

    /**
     * Returns an empty string, never null, when the request fails or the charset name is
     * unsupported, which is why callers test the result with TextUtils.isEmpty.
     */
    public String getHtml(String strUrl, Map<String, Object> params, boolean post, String charset, String sign) {
        String out = "";
        try {
            byte[] bytes = getHtmlBytes(strUrl, params, post, charset, sign);
            if (bytes != null) {
                out = new String(bytes, charset);
            }
        } catch (UnsupportedEncodingException e) {
        }
        return out;
    }

    /**
     * Returns the full response body, or null if setup, sending or reading throws; the exception
     * is logged under TAG. charset only encodes the POST body, so GET callers may pass null.
     */
    public byte[] getHtmlBytes(String strUrl, Map<String, Object> params, boolean post, String charset, String sign) {
        URL url = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        byte[] out = null;
        try {
            // 1. URL Connection
            url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(timeout); // 设置读取超时
            connection.setConnectTimeout(timeout); // 设置连接网络超时
            // Redirects are not followed automatically.
            connection.setInstanceFollowRedirects(false); // goto
            // url需要自己重写
            connection.setRequestProperty("Referer", referer);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            connection.setRequestProperty("Accept", ACCEPT);
            // The sign header is added only when it is non-empty; callers pass null when the
            // endpoint needs no signature.
            if (!TextUtils.isEmpty(sign)) {
                connection.setRequestProperty("sign", sign); // for 鉴权
            }
            // 2. POST / GET
            if (post) {
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // 获取URLConnection对象对应的输出流
                OutputStream os = null;
                try {
                    os = connection.getOutputStream();
                    // 构建输出流
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, charset));
                    // ParamUtils.createLinkString flattens the params into a form string. Closing
                    // the writer flushes that string into the connection's output stream before
                    // the request is sent.
                    writer.write(ParamUtils.createLinkString(params));
                    writer.close();
                    os.flush();
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
                connection.connect();
            } else {
                // GET replies may come from the cache, whereas the POST branch above turns caching
                // off.
                connection.setUseCaches(true);
            }
            // 3. 流读取
            is = connection.getInputStream();
            byte[] tmp = new byte[BUFFER_LENGTH];
            int len = 0;
            ByteArrayBuffer baf = new ByteArrayBuffer(BUFFER_LENGTH * 2);
            // Appends each chunk until end of stream; for example, a 1500-byte body can arrive as
            // reads of 1024 and 476 bytes.
            while ((len = is.read(tmp)) != -1) {
                baf.append(tmp, 0, len);
            }
            out = baf.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "http connection failed", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                // Runs even after a failure, so the next request from this helper sends this URL
                // as its Referer.
                referer = strUrl;
                connection.disconnect();
            }
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // 方法：图片
    // -------------------------------------------------------------------------
    public void getBitmapByThread(String url, Handler handler, int msgWhat) {
        if (handler == null) {
            throw new NullPointerException("handler is null.");
        }

        // Images always use GET with no sign header and no charset.
        Thread thread = new Thread(new Runner(url, null, false, null, handler, msgWhat, Runner.TYPE_IMG, ""));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns null when the request fails; BitmapFactory also returns null when the bytes are not
     * a decodable image.
     */
    public Bitmap getBitmap(String url) {
        byte[] bytes = getHtmlBytes(url, null, false, null, "");
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // -------------------------------------------------------------------------
    // 内部类
    // -------------------------------------------------------------------------
    private class Runner implements Runnable {

        public final static int TYPE_HTML = 1;
        public final static int TYPE_IMG = 2;

        public Runner(String strUrl, Map<String, Object> params, boolean post, String charset, Handler handler, int msgWhat, int type, String sign) {
            this.strUrl = strUrl;
            this.params = params;
            this.post = post;
            this.encoding = charset;
            this.handler = handler;
            this.msgWhat = msgWhat;
            this.type = type;
            this.sign = sign;
        }

        @Override
        public void run() {
            Object body = null;
            switch (type) {
                case TYPE_HTML:
                    body = getHtml(strUrl, params, post, encoding, sign);
                    break;
                case TYPE_IMG:
                    body = getBitmap(strUrl);
                    break;
                default:
                    break;
            }
            // Locks on the handler around sendMessage. body is a String for TYPE_HTML, a Bitmap or
            // null for TYPE_IMG, and null for any other type.
            synchronized (handler) {
                handler.sendMessage(handler.obtainMessage(msgWhat, body));
            }
        }

        private String sign;
        private String strUrl;
        private Map<String, Object> params;
        private boolean post;
        private String encoding;
        private int type;
        private Handler handler;
        private int msgWhat;
    }
}
