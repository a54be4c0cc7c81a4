/*
 * Gives tests a media3 player whose state sits in plain fields that the tests assign.
 * SimpleBasePlayer builds everything it reports from getState, so the getters show whatever the
 * fields held when the state was last read. Each handle method only updates those fields and
 * returns a finished future, so play/pause, prepare and seek complete at once on the main looper.
 * set changes the state the way playback would and then invalidates it, so registered listeners
 * are told of the change.
 */
package com.zalvovio;

import android.os.Looper;

import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.VideoSize;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** A player whose state the test sets, for the rules that read a Player. */
final class FakePlayer extends SimpleBasePlayer {
    /**
     * Read by getState; tests write these directly to set the scene before handing the player
     * over.
     */
    boolean playWhenReady = true;
    int playbackState = STATE_READY;
    /**
     * 1920x1080 is the 16:9 source aspect that the fill test expects to be reported first.
     */
    VideoSize videoSize = new VideoSize(1920, 1080);
    long positionMs;

    FakePlayer() {
        // Bound to the main looper, which Robolectric tests drive by idling it.
        super(Looper.getMainLooper());
    }

    /** Changes the state as the playback would, telling the listeners. */
    void set(int playbackState, boolean playWhenReady) {
        this.playbackState = playbackState;
        this.playWhenReady = playWhenReady;
        // Makes the base class call getState again and notify listeners of whatever differs.
        invalidateState();
    }

    @Override
    protected State getState() {
        // All commands are available, so the base class accepts every call; the single item lasts
        // 60_000_000 µs, a 60 s clip, the end that the overlay seek test runs up against.
        return new State.Builder()
                .setAvailableCommands(new Commands.Builder().addAllCommands().build())
                .setPlaylist(ImmutableList.of(new MediaItemData.Builder("clip").setDurationUs(60_000_000).build()))
                .setContentPositionMs(positionMs)
                .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlaybackState(playbackState)
                .setVideoSize(videoSize)
                .build();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        // Returning a finished future lets the base class read the new flag straight away.
        this.playWhenReady = playWhenReady;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handlePrepare() {
        // prepare moves the player to buffering, which the tests read as the player starting to
        // load.
        playbackState = STATE_BUFFERING;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetVideoOutput(Object videoOutput) {
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleClearVideoOutput(Object videoOutput) {
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        // Seeking from ended returns to buffering, so a toggle after the clip finished looks like
        // a restart.
        if (playbackState == STATE_ENDED) playbackState = STATE_BUFFERING;
        // C.TIME_UNSET means the default position, which is stored as 0.
        this.positionMs = positionMs == androidx.media3.common.C.TIME_UNSET ? 0 : positionMs;
        return Futures.immediateVoidFuture();
    }
}
