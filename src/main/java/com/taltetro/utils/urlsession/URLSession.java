/*
 * Provides one shared instance whose startPostTask starts a thread per call, runs the blocking
 * POST and posts the outcome to the caller's handler. The synchronous POST maps every outcome to a
 * result code: SUCCESS with a parsed JSON object, FAILED for a non-200 status, NETWORK_EXCEPTION
 * for I/O errors, or EXCEPTION for an unparsable body. downLoadFromUrl is a separate static GET
 * that throws instead of returning a code.
 */
package com.taltetro.utils.urlsession;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON requests on a background thread and hands the outcome to the caller's handler.
 */
public class URLSession {
    /**
     * 30 seconds, applied to connect and read separately.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static final URLSession sInstance = new URLSession();

    public static URLSession shareInstance() {
        return sInstance;
    }

    /**
     * The block runs through handler.post, on the handler's thread.
     */
    public void startPostTask(final String url, final JSONObject param, final Handler handler, final URLSessionCompleteBlock block) {
        // Each call starts a new thread; there is no pool or queue.
        new Thread(() -> {
            URLSessionSyncRequestResult result = startSyncPostTask(url, param);
            // The result fields become the block's three arguments.
            handler.post(() -> block.onComplete(result.resultCode, result.responseData, result.errMessage));
        }).start();
    }

    /**
     * Posts param as UTF-8 JSON and waits for the answer.
     */
    URLSessionSyncRequestResult startSyncPostTask(String url, JSONObject param) {
        URLSessionSyncRequestResult result = new URLSessionSyncRequestResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body is written and closed before getResponseCode, which waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(param.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // A non-200 reply such as 404 gives FAILED with "HTTP 404 " plus the server's reason
            // text, and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                result.resultCode = URLSessionResultCode.FAILED;
                result.errMessage = "HTTP " + status + " " + connection.getResponseMessage();
                return result;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(readAll(in), "UTF-8");
            }
            // The body must be a JSON object; an array or plain text throws JSONException and
            // gives EXCEPTION.
            result.responseData = new JSONObject(body);
            result.resultCode = URLSessionResultCode.SUCCESS;
        } catch (IOException e) {
            result.resultCode = URLSessionResultCode.NETWORK_EXCEPTION;
            result.errMessage = e.getMessage();
        } catch (JSONException e) {
            result.resultCode = URLSessionResultCode.EXCEPTION;
            result.errMessage = e.getMessage();
        } finally {
            // Runs on every path, including the early FAILED return.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Downloads url into savePath/fileName, creating the folder.
     */
    public static void downLoadFromUrl(String url, String fileName, String savePath) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // The connection is made before the folder is created, so a failed request throws without
        // creating anything.
        try (InputStream in = connection.getInputStream()) {
            File dir = new File(savePath);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + savePath);
            }
            try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                // The whole body is buffered in memory, then written in one go.
                out.write(readAll(in));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // read returns -1 at end of stream; every chunk before that is kept.
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
