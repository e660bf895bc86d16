package com.wellevex.nosdk.net;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts one file as multipart/form-data, with form params and headers, and reports the upload's progress, its
 * speed, and the server's answer.
 */
public class MultipartUploader {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    public interface MultipartCallback {
        /**
         * @param progress bytes sent by this write, as ProgressRequestBody counts them
         * @param total    bytes to send
         * @param speed    bytes per second since the upload began
         */
        void onProgress(long progress, long total, long speed);

        void onFailed(int httpCode, String error);

        void onSuccess(String content);
    }

    public static void upload(String url, String fieldName, File file, String fileName, Map<String, String> headers,
                              Map<String, Object> params, final MultipartCallback callback) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                form.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        final long start = System.currentTimeMillis();
        // Progress counts the file's bytes, not the form around them.
        form.addFormDataPart(fieldName, fileName, new ProgressRequestBody(
                RequestBody.create(file, MediaType.parse("application/octet-stream")), (progress, sum, contentLength) -> {
            long seconds = Math.max(1, (System.currentTimeMillis() - start) / 1000);
            callback.onProgress(progress, contentLength, sum / seconds);
        }));
        RequestBody body = form.build();
        Headers.Builder head = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // The multipart body sets its own Content-Type with the boundary.
                if (!"Content-Type".equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
                    head.add(e.getKey(), e.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(url).headers(head.build()).post(body).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(-1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful()) {
                    callback.onSuccess(content);
                } else {
                    callback.onFailed(response.code(), content);
                }
                response.close();
            }
        });
    }
}
