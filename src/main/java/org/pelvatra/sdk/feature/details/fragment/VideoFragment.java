/*
 * Plays one video URL in a full-screen ExoPlayer view inside a fragment. createInstance stores the
 * URL in a static field, which onCreateView reads through playVideo. initializePlayer creates the
 * player on first use and attaches it to the inflated PlayerView, then buildMediaSource prepares a
 * progressive source and starts playback. The fragment listens to its own player, showing a
 * spinner while buffering and marking the player ready once it can play. Visibility hints and
 * onPause pause playback, a visibility hint resumes it only after the player has been ready once,
 * and onDestroy releases the player.
 */
package org.pelvatra.sdk.feature.details.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.pelvatra.sdk.R;

import org.pelvatra.sdk.feature.details.activity.MGGuideDetailActivity;

public class VideoFragment extends Fragment implements Player.EventListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Static, so it is shared by every VideoFragment: each instance plays the URL from the most
     * recent createInstance call, read when its view is created.
     */
    public static String mVideoURL;
    public PlayerView videoFullScreenPlayer;
    public MediaController mediaController;
    public ProgressBar spinnerVideoDetails;
    public String videoUri;
    public ImageView imageViewExit;
    public SimpleExoPlayer player;
    public TextView mTitleVideo;
    public int mPosition = -1;
    /**
     * Set true on the first STATE_READY and never reset here; setUserVisibleHint checks it before
     * resuming.
     */
    public boolean isPlayerReady = false;

    /**
     * The URL goes into the static field rather than fragment arguments, so it must be called
     * before the returned fragment's view is created.
     */
    public static VideoFragment createInstance(String videoUrl) {
        VideoFragment videoFragment = new VideoFragment();
        mVideoURL = videoUrl;
        return videoFragment;
    }

    private void playVideo(View view) {
        initializePlayer();
        // The fallback branch of GuideDetailFragment passes no URL: nothing to play then.
        if (mVideoURL != null) {
            buildMediaSource(Uri.parse(mVideoURL));
        }
    }


    private void initializePlayer() {
        // The player outlives the view and is released only in onDestroy, so a recreated view
        // reuses the same instance here.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getActivity()).build();
        }
        // This runs on every call, so the player and the listener are attached to the current
        // view. The listener toggles the action bar only when the host is MGGuideDetailActivity.
        videoFullScreenPlayer.setPlayer(player);
        videoFullScreenPlayer.setControllerVisibilityListener(visibility -> {
            if (getActivity() instanceof MGGuideDetailActivity) {
                ((MGGuideDetailActivity) getActivity()).hideShowActionBar();
            }

        });

    }

    private void buildMediaSource(Uri mUri) {
        // The user agent is built from the app name string; ProgressiveMediaSource reads a single
        // media file rather than an adaptive manifest.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getActivity(), Util
                .getUserAgent(getActivity(), getString(R.string.app_name)), bandwidthMeter);
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(mUri));
        // Preparing and then setting playWhenReady starts playback as soon as enough is buffered;
        // registering this fragment as listener routes state changes to onPlayerStateChanged,
        // which drives the spinner.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(this);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes pausePlayer and resumePlayer do nothing afterwards and lets
            // initializePlayer build a fresh player.
            player = null;
        }
    }
    
    private void pausePlayer() {
        if (player != null) {
            // Only playWhenReady is cleared, so the loaded media and playback position stay in
            // place for resumePlayer.
            player.setPlayWhenReady(false);
            player.addListener(this);
            player.getPlaybackState();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
            player.addListener(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are looked up before playVideo, since initializePlayer needs
        // videoFullScreenPlayer and onPlayerStateChanged needs spinnerVideoDetails.
        View rootLayout = inflater.inflate(R.layout.fragment_video_sample, container, false);
        videoFullScreenPlayer = rootLayout.findViewById(R.id.videoFullScreenPlayer);
        // The source is a single URI with no playlist, so the previous and next buttons have
        // nothing to skip to. ExoPlayer 2.14's controller sets their visibility itself.
        videoFullScreenPlayer.setShowPreviousButton(false);
        videoFullScreenPlayer.setShowNextButton(false);
        spinnerVideoDetails = rootLayout.findViewById(R.id.spinnerVideoDetails);
        imageViewExit = rootLayout.findViewById(R.id.imageViewExit);
        imageViewExit.setOnClickListener(v -> {
        });

        playVideo(rootLayout);
        return rootLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView, while player is still null; pausePlayer and
        // resumePlayer then do nothing. Resuming happens only once the player has reached
        // STATE_READY at least once, while hiding pauses in every case.
        if (isVisibleToUser) {
            if (isPlayerReady)  resumePlayer();
        }else {
            pausePlayer();
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only buffering and ready change the UI: the spinner shows while buffering and hides once
        // playable, and idle and ended leave it as it was.
        switch (playbackState) {
            case Player.STATE_IDLE:
                break;
            case Player.STATE_BUFFERING:
                // buffering the stream
                spinnerVideoDetails.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                // ready to play
                spinnerVideoDetails.setVisibility(View.GONE);
                isPlayerReady = true;
                break;
            case Player.STATE_ENDED:
                break;
            default:
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here frees what the player holds; the null check in releasePlayer covers a
        // fragment whose view was never created.
        releasePlayer();
    }
}
