/*
 * Builds a multipart/form-data body in memory and posts it in one request. Each add method writes
 * a boundary line, part headers, a blank line, the content and then CRLF, so parts are sent in the
 * order they were added. finish appends the closing boundary, sends the body with a fixed length
 * and records the HTTP status for getResponseCode. finish must come after every add, since it
 * writes the closing boundary.
 */
package com.soltenia.er;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Collects form fields and file parts and posts them as one multipart/form-data request.
 */
public class CrashUploader {
	private static final String LINE_END = "\r\n";

	private final String mUrl;
	private final String mCharset;
	private final String mBoundary;
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
	private int mResponseCode = -1;

	public CrashUploader(String url, String charset) {
		mUrl = url;
		mCharset = charset;
		// The boundary is ----ER followed by the current time in milliseconds. finish sends this
		// same value in the Content-Type header.
		mBoundary = "----ER" + System.currentTimeMillis();
	}

	public void addFormField(String name, String value) {
		writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"", "text/plain; charset=" + mCharset);
		// A null value is sent as an empty field, not as the text null.
		write(value == null ? "" : value);
		write(LINE_END);
	}

	public void addByteArrayPart(String name, byte[] data) {
		writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"", "application/octet-stream");
		if (data != null)
			mBody.write(data, 0, data.length);
		write(LINE_END);
	}

	public void addFilePart(String name, File file) throws IOException {
		writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				mBody.write(buffer, 0, n);
		} finally {
			in.close();
		}
		write(LINE_END);
	}

	/**
	 * Posts every part added so far; throws when the server cannot be reached or answers other than 2xx.
	 */
	public void finish() throws IOException {
		write("--" + mBoundary + "--" + LINE_END);
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			// The whole body is already buffered, so its exact size is known and the request
			// streams it without chunked encoding.
			connection.setFixedLengthStreamingMode(mBody.size());
			OutputStream out = connection.getOutputStream();
			mBody.writeTo(out);
			out.close();
			mResponseCode = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 204 gives 2 and passes, while 302 gives 3
			// and throws.
			if (mResponseCode / 100 != 2)
				throw new IOException("Server answered " + mResponseCode);
		} finally {
			connection.disconnect();
		}
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	private void writePartHeader(String disposition, String contentType) {
		write("--" + mBoundary + LINE_END);
		write(disposition + LINE_END);
		write("Content-Type: " + contentType + LINE_END);
		write(LINE_END);
	}

	private void write(String text) {
		// Header lines and field values use the charset given to the constructor; byte and file
		// parts are copied unchanged.
		byte[] bytes = text.getBytes(Charset.forName(mCharset));
		mBody.write(bytes, 0, bytes.length);
	}
}
