/*
 * Sends form fields and at most one file to a URL as a multipart/form-data POST over
 * HttpURLConnection. post writes every part header into one UTF-8 buffer and streams the file
 * bytes straight after it, then ends with the closing boundary. The response body is read only on
 * HTTP 200 and is parsed through CommonUtils.convertResp.
 */
package com.lorsanor.net;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * multipart/form-data upload.
 */
public class SocketHttpHelper {

	/**
	 * Posts the fields and the file; true when the server answers 200 with ret_code 0.
	 */
	public static boolean post(String url, Map<String, String> params, FormFile file) throws Exception {
		// The timestamp makes a boundary string that is unlikely to appear inside the field values
		// or the file bytes.
		String boundary = "----lorsanor" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		StringBuilder head = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				head.append("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
						.append(entry.getValue()).append("\r\n");
			}
		}
		// The header of the file part goes last in the buffer, so the raw file bytes can follow it
		// directly on the stream.
		if (file != null) {
			head.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(file.getFieldName())
					.append("\"; filename=\"").append(file.getFile().getName()).append("\"\r\n")
					.append("Content-Type: ").append(file.getContentType()).append("\r\n\r\n");
		}

		OutputStream out = conn.getOutputStream();
		try {
			out.write(head.toString().getBytes("UTF-8"));
			if (file != null) {
				InputStream in = new FileInputStream(file.getFile());
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				// Each part's body must end with CRLF before the next delimiter; the field parts
				// already get theirs inside the buffer.
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}

		if (conn.getResponseCode() != 200) {
			return false;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		try {
			copy(in, body);
		} finally {
			in.close();
		}
		JSONObject json = CommonUtils.convertResp(body.toString("UTF-8"));
		// A reply with no ret_code defaults to 10 and therefore counts as a failure.
		return json != null && json.optInt("ret_code", 10) == 0;
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
