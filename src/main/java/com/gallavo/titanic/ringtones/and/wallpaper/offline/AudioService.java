/*
 * Plays one Playlist with a single MediaPlayer that is rebuilt for every track. A track is taken
 * from the assets, from its cached file when the bound AudioCacheService reports it cached and the
 * file exists, or from its URL. State moves from Stopped to Preparing in play, to Playing in
 * onPrepared, and between Playing and Paused. Every change is mirrored into the playlist and
 * broadcast within the package. Start actions drive playback, bound screens read the state, and
 * audio focus losses pause the track.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: bundled tracks from the app's assets, cached
 * ones from their cached file, the others from their URL. Screens bind to it and start it with its
 * actions; it broadcasts every change of state, track, title and position, and its errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared, when the player cannot report
     * position or duration yet.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";

    /** Where the next track starts, in milliseconds. */
    public int playIndex;

    /**
     * Set by a bound screen and read by the playback code. setState keeps its playbackState equal
     * to this service's state.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean autoResume;
    /**
     * True only after a temporary focus loss paused playback; onAudioFocusChange uses it to decide
     * whether to resume.
     */
    private boolean pausedForFocus;
    /**
     * Null until the cache service binds and again after it disconnects. While it is null,
     * non-asset tracks always play from their URL.
     */
    private CacheCallback cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference is cast to AudioCacheService, so this connection must be
            // bound only to that service.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound here and released in onDestroy, so the cache service lives as long as this one.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, and then no action matches.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, -1 is used, which is never a valid index, so the fallback
            // branches below run.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist != null && playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
                // Pressing play on the paused track resumes it at its position instead of
                // preparing it again from the start.
                if (isPaused() && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    play();
                }
            } else if (state == PlaybackState.Paused) {
                resume();
            } else if (playlist != null) {
                // An out-of-range current index is reset to the first track before playing.
                if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                    playlist.setCurrentIndex(0);
                }
                play();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Skipping is reported as MANUAL, unlike the TRACK_ENDED used when a track finishes by
            // itself.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play();
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action) && isPlaying()) {
            // For an interstitial ad: tells which track it paused, to resume when the ad closes.
            pause();
            broadcast(new Intent(P + "broadcast.PAUSED_IF_PLAYING").putExtra(P + "extra.AUDIO_ITEM", currentItem));
        } else if (ACTION_PLAY_IF_PAUSED.equals(action) && isPaused()
                && AudioItem.isSameTrack(currentItem, (AudioItem) intent.getParcelableExtra(P + "extra.AUDIO_ITEM"))) {
            resume();
        }
        // Not sticky: if the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist gets the current state at once, without waiting for the next
            // state change.
            playlist.playbackState = state;
        }
    }

    /** Whether a track paused while another app took the audio resumes when the audio returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only while playing an item whose source is a live stream.
        return state == PlaybackState.Playing && currentItem != null && currentItem.cache.isLiveStream();
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    private boolean isPrepared() {
        // Excludes Preparing and Stopped, so position and duration read -1 and seeks are ignored
        // until onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The position in the track in milliseconds, or -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    private void play() {
        // The previous player is released before anything else, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        int index = playlist.getCurrentIndex();
        currentItem = playlist.getItem(index);
        // currentItem is already updated when this check fails, so a screen reading it sees the
        // item that could not be played, with the state Stopped.
        if (!playlist.canPlay(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder: with folder "tones" and uri
                // "a.mp3", "tones/a.mp3" is opened. An empty folder means the uri is used on its
                // own.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor is closed once setDataSource has taken the offset and length from
                // it.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cache != null && cache.isCached(currentItem.uri) && new File(cache.getPath(currentItem.uri)).exists()) {
                player.setDataSource(cache.getPath(currentItem.uri));
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            // A failed data source ends in Stopped with an ERROR broadcast, and no track change is
            // announced.
            fail(e.getMessage());
            return;
        }
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", currentItem.title));
        // State is set before prepareAsync, so the Preparing broadcast comes before the Playing
        // one sent from onPrepared.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        // Checking the state also makes sure the player is not null, because Playing is set only
        // after a player is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        // Avoids a repeated STATE_CHANGED broadcast when the service is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String detail) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, detail)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always STREAM's ordinal, whatever the track's source is.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // playIndex is used once: the first prepared track starts there, then it is reset to 0 so
        // later tracks start at the beginning.
        if (playIndex > 0) {
            mp.seekTo(playIndex);
            playIndex = 0;
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Playback starts even when the focus request does not return AUDIOFOCUS_REQUEST_GRANTED.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance returning false, for example at the end of the playlist with repeat off, stops
        // playback and gives up focus.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem != null ? currentItem.title : "");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any change other than a gain pauses a playing track. A temporary loss sets
        // pausedForFocus, so a later gain resumes the track if autoResume is on. A permanent
        // AUDIOFOCUS_LOSS leaves the flag false, and the track stays paused.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocus && autoResume) {
                resume();
            }
            pausedForFocus = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedForFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }
}
