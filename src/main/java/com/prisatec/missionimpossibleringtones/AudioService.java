/*
 * Plays a playlist's tracks with one MediaPlayer at a time and reports each change as a local
 * broadcast. onStartCommand maps the five actions onto play, pause, stop and the playlist's next
 * and previous moves. playCurrent releases the old player, builds a new one for the current track
 * and prepares it asynchronously. onPrepared starts or holds the track, onCompletion advances
 * through the playlist, and onError retries before stopping. setState mirrors each state onto the
 * playlist, and the static runningService lets a reloaded copy of the playlist take over the
 * current track and state.
 */
package com.prisatec.missionimpossibleringtones;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it to read its state and start
 * it with the play, pause, stop, next and previous actions; it reports its changes as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * playCurrent moves to Preparing, onPrepared to Playing or Paused, pause turns Playing into
     * Paused, and stop returns to Stopped.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Receivers and senders must use the full strings built from these prefixes, such as ACTION +
     * "PLAY" or BROADCAST + "STATE_CHANGED".
     */
    private static final String ACTION = "com.prisatec.missionimpossibleringtones.audio.action.";
    private static final String BROADCAST = "com.prisatec.missionimpossibleringtones.broadcast.";
    private static final String EXTRA = "com.prisatec.missionimpossibleringtones.extra.";
    /** How often a track that fails to play is prepared again before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /** The created instance, for the playlist manager's static calls. */
    private static volatile AudioService runningService;

    /** Retries spent on the current track; a new play request resets it. */
    int retryCount;
    /**
     * playCurrent sets it to true for each new track, and a pause during Preparing clears it;
     * onPrepared reads it.
     */
    private boolean playWhenReady;
    private Playlist playlist;
    /**
     * playCurrent and stop release any earlier player first, so at most one exists.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist that the manager loaded is the same as the one playing: it takes over the
     * service's current track and state, so the screen that adopts it marks the track playing.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        Playlist playing = (service != null) ? service.playlist : null;
        // Only a different object that isSame reports as the same playlist is updated; the playing
        // playlist itself needs nothing copied.
        if ((loaded != null) && (playing != null) && (playing != loaded) && playing.isSame(loaded)) {
            // The first track with the same normalized address wins; when none matches, the index
            // stays as loaded but the state is still copied.
            for (int i = 0; i < loaded.size(); i++) {
                if (AudioItem.isSameItem(loaded.get(i), service.currentItem)) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
            loaded.playerState = service.state;
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only while it still points to this instance, so an instance set in
        // a later onCreate is kept.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX extra gives -1, which play treats as an invalid index.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next and previous return false when there is no track to move to, and then the
            // current track goes on untouched.
            if ((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False keeps a track that is being prepared from starting when it is ready. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public State getState() {
        return state;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A remote track is streamed; an asset or a file is played from the device. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 while nothing is prepared. */
    public int getCurrentPosition() {
        // Only Playing and Paused count as prepared; during Preparing the player exists but has no
        // position yet.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 while nothing is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the position that was asked for, not one read back from the
            // player.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        return (player != null) && ((state == State.Playing) || (state == State.Paused));
    }

    /**
     * Resumes the paused track when it is the one asked for; otherwise plays the track at the
     * index, or the current one, or the first of the play order.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // All three checks are needed, so a playlist whose current index now points at another
        // address prepares that track instead of resuming the old one.
        if ((state == State.Paused) && (index == playlist.getCurrentIndex()) && AudioItem.isSameItem(playlist.get(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released before currentItem changes, so its listeners stop firing for
        // the previous track.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        // An empty or missing title falls back to the track's address.
        nowPlayingText = ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.fileUrl;
        playWhenReady = true;
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        // Receivers get TRACK_CHANGED with the new index first, then the Preparing state, then the
        // now-playing text.
        setState(State.Preparing);
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String fileName = currentItem.fileUrl;
                // Asset names are relative to the playlist folder: folder "tracks" and fileUrl
                // "a.mp3" open "tracks/a.mp3".
                if ((playlist.folder != null) && (playlist.folder.length() > 0)) {
                    fileName = playlist.folder + "/" + fileName;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The descriptor is closed once setDataSource has taken it.
                    descriptor.close();
                }
            } else {
                player.setDataSource(currentItem.fileUrl);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting up goes through the same retry path as an error the player
            // reports.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // A track still preparing has not started, so clearing the flag makes onPrepared go to
            // Paused instead of starting.
            playWhenReady = false;
        }
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        // The service ends itself even when it was already Stopped.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (playWhenReady) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /** The end of a track moves on by the repeat and shuffle modes, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; when it returns false
        // the service stops.
        if ((playlist != null) && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 2 and a count starting at 0, the first two errors each rebuild the
        // player for the same track and the third stops and reports.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
            return true;
        }
        // The error message names the track that failed, e.g. its title.
        String title = nowPlayingText;
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Screens that hold the playlist see the state without binding to the service.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the default category, so receivers whose filters list it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
