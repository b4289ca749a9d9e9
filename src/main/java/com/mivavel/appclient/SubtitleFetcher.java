/*
 * Checks a list of candidate subtitle URLs in parallel on a worker thread, waits until every check
 * has finished, then downloads the first candidate in list order that returned a success code. The
 * downloaded file is converted by SubtitleUtils, saved in the activity's prefs and attached to the
 * shared player's current media item on the UI thread. A CountDownLatch sized to the list links
 * the asynchronous OkHttp callbacks to the waiting thread. The latch and subtitleUri are fields,
 * so start is meant to run once per instance.
 */
package com.mivavel.appclient;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class SubtitleFetcher {
    private final List<Uri> urls;
    private PlayerActivity activity;
    /**
     * Filled from OkHttp callback threads, hence the synchronized wrapper.
     */
    private final List<Uri> foundUrls;
    private Uri subtitleUri;
    private CountDownLatch countDownLatch;

    public SubtitleFetcher(PlayerActivity activity, List<Uri> urls) {
        this.activity = activity;
        this.urls = urls;
        this.foundUrls = Collections.synchronizedList(new ArrayList<>());
    }

    public void start() {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder().build();

            Callback responseCallback = new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Failures also count down, so await returns once every candidate has either
                    // answered or failed.
                    countDownLatch.countDown();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The tag is the original Uri set when the request was built, so the callback
                    // knows which candidate answered.
                    Uri responseUri = (Uri) call.request().tag();
                    Utils.log(response.code() + ": " + responseUri);
                    if (response.isSuccessful()) {
                        foundUrls.add(responseUri);
                    }
                    // Only the status is needed; closing without reading the body releases the
                    // connection.
                    response.close();
                    countDownLatch.countDown();
                }
            };

            // The latch is created before any call is queued, so no callback can see it as null.
            countDownLatch = new CountDownLatch(urls.size());

            for (Uri subUri : urls) {
                HttpUrl url = HttpUrl.parse(subUri.toString());
                // URLs that cannot be parsed count down at once, keeping the latch count equal to
                // the list size.
                if (url == null) {
                    countDownLatch.countDown();
                    continue;
                }
                Request request = new Request.Builder().url(subUri.toString()).tag(subUri).build();
                Call call = client.newCall(request);
                call.enqueue(responseCallback);
            }

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Iterating the caller's list rather than foundUrls makes the list order decide the
            // choice, whichever response arrived first.
            for (Uri url : urls) {
                if (foundUrls.contains(url)) {
                    subtitleUri = url;
                    break;
                }
            }

            // If no candidate succeeded, the thread ends silently.
            if (subtitleUri == null) return;

            Utils.log(subtitleUri.toString());

            // A second request downloads the chosen file in full.
            Request request = new Request.Builder().url(subtitleUri.toString()).build();

            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();

                if (body == null) return;
                // Skip subtitle files larger than about 2 MB
                if (body.contentLength() > 2_000_000) return;

                // A body of unknown length reports -1, so the size check above does not skip it.
                InputStream inputStream = body.byteStream();
                Uri newUri = SubtitleUtils.convertInputStreamToUTF(activity, subtitleUri, inputStream);
                // A null result from the conversion ends the thread without touching the player.
                if (newUri == null) return;

                // The player and prefs are updated on the UI thread.
                activity.runOnUiThread(() -> {
                    activity.mPrefs.updateSubtitle(newUri);
                    if (PlayerActivity.player != null) {
                        MediaItem mediaItem = PlayerActivity.player.getCurrentMediaItem();
                        if (mediaItem == null) return;
                        MediaItem.SubtitleConfiguration subtitle = SubtitleUtils.buildSubtitle(activity, newUri, null, true);
                        MediaItem newMediaItem = mediaItem
                                .buildUpon()
                                .setSubtitleConfigurations(Collections.singletonList(subtitle))
                                .build();
                        // Passing false keeps the playback position, while the subtitle list is
                        // replaced by only the new subtitle.
                        PlayerActivity.player.setMediaItem(newMediaItem, false);
                    }
                });
            } catch (IOException e) {
                Utils.log(e.toString());
                e.printStackTrace();
            }

        }).start();
    }
}
