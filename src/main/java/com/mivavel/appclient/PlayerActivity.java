/*
 * Builds an ExoPlayer for the intent's URL, binds it to the layout's PlayerView and starts
 * playback as soon as it is prepared. The custom control layout is bound to the same PlayerView to
 * wire the back button and the title. Subtitle lookup runs on its own through SubtitleFetcher,
 * which gets the .srt and .vtt candidates derived from the episode URL. The player sits in a
 * static field until onDestroy releases it and clears it.
 */
package com.mivavel.appclient;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.mivavel.appclient.databinding.ExoPlayerControlViewBinding;

import java.util.Arrays;
import java.util.List;

/** Plays the episode at the extra "url", titled by the extra "title", with its subtitle if found. */
public class PlayerActivity extends AppCompatActivity {
    public static ExoPlayer player;
    public Prefs mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        String url = getIntent().getStringExtra("url");
        mPrefs = new Prefs(this, url);

        PlayerView playerView = findViewById(R.id.player_view);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        ExoPlayerControlViewBinding controls = ExoPlayerControlViewBinding.bind(playerView);
        controls.backButton.setOnClickListener(view -> finish());
        controls.streamTitle.setText(getIntent().getStringExtra("title"));

        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);

        new SubtitleFetcher(this, subtitleCandidates(Uri.parse(url))).start();
    }

    /** The episode's URL with the extension .srt, then .vtt. */
    static List<Uri> subtitleCandidates(Uri episode) {
        String path = episode.getPath() == null ? "" : episode.getPath();
        int dot = path.lastIndexOf('.');
        // The extension is cut only when the last dot comes after the last slash. For example,
        // /ep/01.mp4 gives /ep/01, while /v1.2/ep keeps its whole path because its dot lies in a
        // directory name.
        String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
        // buildUpon keeps the scheme, host and query of the episode Uri, so the two candidates
        // differ from it only in the path.
        return Arrays.asList(episode.buildUpon().path(base + ".srt").build(), episode.buildUpon().path(base + ".vtt").build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
