/*
 * Gives AsyncTask subclasses the pieces of a one-part multipart POST: open the connection, set it
 * up as a form upload, write the bitmap between boundary lines, then read the reply. The calls
 * must come in that order, because request headers cannot be changed once writeBitmap has opened
 * the output stream, and getPostResult reads the response code only after the body has been sent.
 */
package com.quatetra.avatar.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quatetra.avatar.utils.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An AsyncTask that posts one picture as a multipart form part, the way ViewContactActivity's
 * own upload does: getConn, setHttpUrlConnection, writeBitmap, then getPostResult for the body.
 */
public abstract class PostImageAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

	/**
	 * The form field name the picture is sent under. setAttachmentName changes it, and the change
	 * only counts if it is made before writeBitmap.
	 */
	String attachmentName = "bitmap";
	String attachmentFileName = "bitmap.bmp";
	String crlf = "\r\n";
	String twoHyphens = "--";
	/**
	 * The boundary in the Content-Type header must match the lines writeBitmap writes. The part
	 * opens with two hyphens and the boundary, and the body closes with the boundary between two
	 * pairs of hyphens.
	 */
	String boundary = "*****";

	public HttpURLConnection getConn(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	public void setHttpUrlConnection(HttpURLConnection conn) throws IOException {
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	}

	public void setAttachmentName(String name) {
		attachmentName = name;
	}

	public void writeBitmap(HttpURLConnection conn, Bitmap bmp) throws IOException {
		DataOutputStream request = new DataOutputStream(conn.getOutputStream());
		request.writeBytes(twoHyphens + boundary + crlf);
		request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
		request.writeBytes(crlf);
		// The bytes from Utils.compressBitmap are the part's content. They sit between the blank
		// line that ends the part headers and the closing CRLF.
		request.write(Utils.compressBitmap(bmp));
		request.writeBytes(crlf);
		request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
		request.flush();
		request.close();
	}

	public String getPostResult(HttpURLConnection conn) throws IOException {
		InputStream is;
		// A reply other than 200 is read from the error stream. The caller then gets the server's
		// error body as the result, not the IOException that getInputStream throws for error
		// codes.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			is = conn.getInputStream();
		} else {
			is = conn.getErrorStream();
		}
		return Utils.read(is);
	}
}
