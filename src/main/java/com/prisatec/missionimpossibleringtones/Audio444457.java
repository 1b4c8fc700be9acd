/*
 * Shows a playlist of audio tracks in a list with a player bar, and drives a bound AudioService by
 * sending it play, pause, stop, previous and next intents. The service's state comes back through
 * local broadcasts, which the screen mirrors only while the service holds the same playlist as
 * this screen. The playlist is built straight from resource arrays, or is loaded or expanded by
 * Audio444457_PlaylistManager, whose results arrive as broadcasts; on arrival the new playlist is
 * reconciled with the one the service holds. A bound AudioCacheService and a background
 * CacheSyncTask keep each row's download and playback status in line with the files on storage.
 * Row context menus set a ringtone, notification or alarm sound, once WRITE_SETTINGS and storage
 * permission are granted, and can share a track or show its track info dialog. Service bindings
 * and receivers are set up in onStart and torn down in onStop, so every service-dependent path
 * checks for null.
 */
package com.prisatec.missionimpossibleringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio444457 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Position of this class in the R.array.activity_000_classes list; -1 until onCreate resolves
     * it, and stays -1 when no entry matches. It supplies the activity title used as the fallback
     * share text.
     */
    int activityIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Checked only after autoPlayTrackIndex: when set, track 0 is played once both the service and
     * the playlist exist, and it is then cleared. onCreate always starts it as false.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists. It is saved and
     * restored as "NeedRefreshAction" so a recreated activity still offers refresh.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private String statusText;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    private static boolean enabled = true;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) waiting for a permission result; -1 means
     * nothing is pending. Every grant, denial, cancel or completed set resets it together with
     * pendingTrackIndex.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row index that the pending ringtone request applies to; -1 when idle. It must
     * outlive the permission dialogs because the result callbacks only receive the request code.
     */
    private int pendingTrackIndex = -1;
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private PendingRequest cacheCallback;
    private TextView trackTitleView;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder accent until applyThemeColors resolves one from the theme or the toolbar swatch;
     * the shuffle and repeat indicators use it for their "on" state.
     */
    private int accentColor = 0xDfffffff;
    private int secondaryColor = 0xDfffffff;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Which visibility the next blink tick applies; it flips after each tick that finds the time
     * view.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused
    private RepeatingTimer blinkRunner = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText, so ticks before that lookup do
            // nothing and leave blinkVisible unchanged. Because blinkVisible starts false, the
            // first tick hides the time and the second shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can touch dialogs and views even when the caller, such as a loader callback, runs elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and moves the seek bar and elapsed time. It reschedules
     * itself only while the service reports playing, so polling ends by itself on pause or stop,
     * and updatePlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the elapsed time then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the loop to that view; after onStop
                        // nulls seekBar, the next tick sees null and the loop ends.
                        seekBar.postDelayed(Audio444457.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Each receiver reference is non-null exactly while it is registered with
     * localBroadcastManager: onStart registers and assigns it, onStop unregisters and nulls it,
     * which keeps the pair from repeating.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either on service connection or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * At most one sync task per start: startCacheSync refuses to start another while this is
     * non-null, and it is only cancelled and nulled in onStop, so a finished task also blocks a
     * second run until the next stop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * handlers clear it. It is saved across recreation so the dialog content can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog; read live from the dialog in
     * onSaveInstanceState and re-applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Running track info loader, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled when a result is shown.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * The trackInfo* strings are the text of the track info dialog, filled by setTrackInfo and
     * saved in onSaveInstanceState so they survive recreation; an empty or null value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once it creates the item, and stopRefreshing clears
     * the flag.
     */
    private boolean progressRunning;
    /**
     * URL compared by hasNewHtml: when a live stream's URL equals it, the HTML info lookup is
     * skipped and an empty info dialog is shown instead. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. Saved as "GettingTrackInfo", and its presence after
     * recreation makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set when bindService has been called for the audio service but no connection has arrived
     * yet, so onStart does not bind a second time; onStop clears it only when the binding had
     * completed.
     */
    private boolean serviceBinding;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes its service through serviceRef, and the result can be null, hence
            // the null checks on audioService below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // Resumes the blinking time when the service was already paused on this playlist
            // before the activity bound to it.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }
            // Reconciles the two playlists: if the service holds the same non-empty playlist it is
            // adopted so the list shows the service's current index and order; if the service
            // holds none or an empty one, ours is handed to it; a different non-empty service
            // playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                // A track index from the launching intent wins over autoPlayPending; both are
                // cleared so auto-play happens at most once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Both connection callbacks call this, so whichever service connects second actually
            // starts the sync, since it needs both services.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared cache file: with no map loaded it simply
            // switches; with a different file loaded it switches at once if that name is empty,
            // otherwise it saves and closes the current file first. Example: current file "a.dat"
            // is saved, then closed, then "audio_cache.dat" is switched in.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.audioCacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0)) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }
            // Merge the activity's own cache file into the shared one
            String activityCacheFilename = "Audio444457_cache.dat";
            // The activity's own cache file is handed to AudioCacheLoader with the
            // merge-and-delete flag, unless the cache service has flagged that file as not found
            // or it is already the current file.
            if ((activityCacheFilename.length() > 0) && !AudioCacheService.hasNotFoundFlag(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * The audio_main layout supplies the recycler view, the music_controls view stub and the
     * content ad container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the action bar menu. Share is pinned as an always-visible icon when
     * shareActionEnabled, otherwise removed. Refresh is kept only for expandable playlists; its
     * item is stored so startRefreshing and stopRefreshing can swap the progress view in and out,
     * and a spinner requested earlier (progressRunning) is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio444457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class name list is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(final int primarySwatch, final int accentSwatch) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentSwatch);
    }

    /**
     * Order matters here: the control bar is inflated before any button lookup, the recycler and
     * layout manager exist before refreshAdapter can run, and saved state is restored before the
     * playlist load decides its max age and before the playlist branch reads playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio444457_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Lets the recycler skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus each listed entry. Example:
        // entry i equal to "Audio444457" matches when this class is <package>.Audio444457, giving
        // activityIndex = i.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean trackInfoPending;
        // Track info counts as pending when the dialog was showing or an info lookup was in
        // flight; either case later makes the playlist load use a max age of 0 instead of a day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view straight away, before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Auto-play of track 0 starts off; only an explicit index from the intent triggers
        // playback.
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file (result via
        // broadcast) and a fixed one is built synchronously from resources. If the manager is
        // busy, this screen waits for its broadcast and shows the spinner while an expand runs.
        if (!Audio444457_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is DEFAULT_MAX_AGE_MILLISECS (86,400,000 ms, one day) normally, and 0
                // while the track info dialog is showing or pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // Builds the playlist from four parallel resource arrays (files, titles,
                // descriptions, types), taking shuffle and repeat modes from the saved
                // preferences, then shows it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio444457/playlist_869529_731979_444457";
                builder.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio444457_track_files),
                        resources.getStringArray(R.array.Audio444457_track_titles),
                        resources.getStringArray(R.array.Audio444457_track_descriptions),
                        resources.getStringArray(R.array.Audio444457_track_types));
                builder.kind = Playlist.Kind.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags are derived fresh; with saved state the restored
                // values are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio444457_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme; a toolbar swatch may
        // later replace it through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text (ignored when
                // it is the "no track" placeholder) followed by the URL for remote items; else the
                // local playlist's current item; else the activity title. Example: now playing "X"
                // from remote URL u gives the listening_to text for "X", then a space and u.
                String shareText = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.fileUrl;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saving first stores the list's first visible row, which refreshAdapter scrolls
                // back to when the expanded playlist arrives.
                savePreferences();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action rather than a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets shuffle and repeat checkbox states
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Only the item that matches the saved mode is checked; repeat mode falls back to
                // the "off" item for OFF and any other value.
                MenuItem item = subMenu.findItem((shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                    break;
                    default:
                    break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK, back and outside taps all clear showingTrackInfo, so a later
                        // recreation does not rebuild the dialog.
                        showingTrackInfo = false;
                    }
                });
                // Handle back and outside press
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog1) {
                        // Cancelling the progress dialog stops the loader and removes the dialog,
                        // so the next showDialog(3) creates it afresh and onPrepareDialog starts a
                        // new load.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the "material" theme is in use.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections (artist, album, year, stream info, description) shows
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise; the title instead falls back to a "no title" string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its new text; scrolling before layout would have no content
                                // height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Chooses the loader by item kind. Live streams use the HTML loader unless their
                // URL equals lastBadHtml, in which case empty info is shown. Asset items are read
                // via an asset descriptor; other items are read from their file URL.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    final String url = item.fileUrl;

                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(url)) {
                            pendingTrackInfoItem = item;
                            HTMLTrackInfoLoaderTask htmlTask = new HTMLTrackInfoLoaderTask(new TrackInfoLoader.Listener() {
                                @Override
                                public final void onTrackInfoLoaded(TrackInfo trackInfo) {
                                    showTrackInfoDialog(item, trackInfo);
                                }
                            });
                            trackInfoTask = htmlTask;
                            htmlTask.execute(url);
                        } else {
                            showTrackInfoDialog(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(TrackInfo trackInfo) {
                                showTrackInfoDialog(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoLoaderTask assetTask = new AssetTrackInfoLoaderTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder when it has one.
                                // Example: folder "music" and URL "a.mp3" open "music/a.mp3".
                                String fileName = url;
                                String folderName = playlist.folder;
                                if ((folderName != null) && (!"".equals(folderName))) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                // On a missing or unreadable asset the load state is cleared and
                                // the info dialog is still shown with null info, which
                                // setTrackInfo reduces to the item title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoLoaderTask fileTask = new FileTrackInfoLoaderTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(url);
                        }
                    }
                } else {
                    // No pending item, as after the load was cancelled: the progress dialog is
                    // removed on a later message loop turn rather than inside its own prepare
                    // call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The serviceBinding guard stops a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.prisatec.missionimpossibleringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prisatec.missionimpossibleringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts,
        // all handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisatec.missionimpossibleringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.prisatec.missionimpossibleringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisatec.missionimpossibleringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisatec.missionimpossibleringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisatec.missionimpossibleringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone setting
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisatec.missionimpossibleringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisatec.missionimpossibleringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Checks storage permission and then sets the sound. If permission is missing it shows a
     * rationale dialog or asks directly, and onRequestPermissionsResult continues with the same
     * request code. If permission is held, codes 1, 2 and 3 map to ringtone, notification and
     * alarm, and the pending pair is cleared.
     */
    private void checkPermissionAndSet(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestType because this
                                // listener runs later; it still equals requestCode unless the
                                // dialog was dismissed first.
                                ActivityCompat.requestPermissions(Audio444457.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks for WRITE_SETTINGS. On OK it opens the system settings screen for this app with request
     * code 50; onActivityResult then re-checks the grant and continues into checkPermissionAndSet.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prisatec.missionimpossibleringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        checkPermissionAndSet(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Accent comes from the argument, or from the toolbar theme when it is -1; if the theme
     * attribute is missing the previous accentColor stays. The secondary colour is derived from
     * the theme and accent, or equals the accent without a theme. Transport buttons and time texts
     * take the accent, while the shuffle and repeat indicators start in the secondary "off"
     * colour.
     */
    private void applyThemeColors(int colorAccent) {
        if (colorAccent == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                colorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, id));
                accentColor = colorAccent;
            }
        } else {
            accentColor = colorAccent;
        }
        secondaryColor = accentColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, id), accentColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio444457_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio444457_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Media player
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Ringtone setter
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Refreshing
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; the progress loop also
        // ends once it sees seekBar as null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service currently holds the same playlist as this
     * screen, so playback started elsewhere does not drive this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.prisatec.missionimpossibleringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.STATE");
                // The state extra must name an AudioService.State constant; valueOf throws for a
                // null or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Paused shows the play button and blinks the elapsed time; Playing refreshes
                    // the whole bar; Stopped resets seek bar, time and buttons and blanks the
                    // title unless it shows the "no track" text; Preparing shows the service's
                    // title and the pause button. Rows are redrawn afterwards so their playing
                    // marks follow the state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;

                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prisatec.missionimpossibleringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A real text is blanked while the
                // service is stopped and the title is not the placeholder, so a stale title does
                // not come back after a stop.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.prisatec.missionimpossibleringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units the seek bar uses for its max and
                    // progress, and is shown formatted as elapsed time.
                    int seekPosition = intent.getIntExtra("com.prisatec.missionimpossibleringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.prisatec.missionimpossibleringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prisatec.missionimpossibleringtones.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies a shuffle or sequential mode to both playlists. When shuffling, the service playlist
     * copies this playlist's shuffle order if the sizes agree or the service has no items, so both
     * play in the same order; otherwise it shuffles itself. Example: our order of 10 entries
     * against 10 service items is copied, against 12 items it is reshuffled.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean restored = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            restored = true;
                        }
                    }
                }
                if (!restored) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored in the shared preferences file that getShuffleMode reads, which makes the
                // preference, not the playlist field, the source of truth for the mode; commit
                // writes it synchronously.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The menu passes null, so only the indicator button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end up in the accent colour
     * and OFF in the secondary colour, so the tint shows whether repeat is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat_indicator = findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            switch (mode) {
                case OFF:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode name under PREF_REPEAT_MODE so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent; the other modes reset
     * the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffle_indicator = findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        Playlist playlist = this.playlist;
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.get(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        String text = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(itemId);
                            if (audioItem != null) {
                                text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (text != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the info
                            // loader for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Downloads directly through the bound cache service, or else
                                // sends it a DOWNLOAD intent with auto-play off.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.fileUrl);
                                } else {
                                    Intent callbackIntent = new Intent("com.prisatec.missionimpossibleringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    callbackIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", audioItem.fileUrl);
                                    callbackIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY", false);
                                    startService(callbackIntent);
                                }
                            }
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Separate request codes keep the play and load PendingIntents
                                // distinct; with flags 0, a PendingIntent whose intent and request
                                // code match an existing one is returned unchanged with its old
                                // extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String description = audioItem.title;
                                // The play intent carries the track index, playlist id, manager
                                // action prefix, title and a PendingIntent for loading the saved
                                // playlist file; it is handed to the cache service as the
                                // auto-play callback to run after the download.
                                Intent audioIntent = new Intent("com.prisatec.missionimpossibleringtones.audio.action.PLAY", null, this, AudioService.class);
                                audioIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.TRACK_INDEX", itemId);
                                audioIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    audioIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                audioIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio444457_PlaylistManager.getActionPrefix());
                                if ((description != null) && !description.isEmpty()) {
                                    audioIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.TITLE", description);
                                }
                                Intent loadIntent = Audio444457_PlaylistManager.createLoadIntent(this, "Audio444457_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                audioIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.fileUrl, false, true, pendingIntent);
                                    } else {
                                        Intent callbackIntent = new Intent("com.prisatec.missionimpossibleringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        callbackIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", audioItem.fileUrl);
                                        callbackIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY", true);
                                        callbackIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(callbackIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancel a queued or running download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.get(itemId);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String fileUrl = audioItem.fileUrl;
                            // Only rows whose cache status is QUEUED or DOWNLOADING are cancelled;
                            // the request carries the URL, the current time and the active cache
                            // file name.
                            if ((cacheService.audioCacheMap != null) && (fileUrl != null) && (fileUrl.length() > 0)) {
                                CacheItem.Status status = cacheService.audioCacheMap.getStatus(fileUrl);
                                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                                    Intent intent = new Intent("com.prisatec.missionimpossibleringtones.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", fileUrl);
                                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current index, so the menu cannot stop a different track.
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemInThisPlaylist = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSame(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                                itemInThisPlaylist = true;
                            }
                        }
                        if (itemInThisPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemInThisPlaylist = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSame(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                                itemInThisPlaylist = true;
                            }
                        }
                        if (itemInThisPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 18: {
                    // Rewinds a row: for the current row it seeks the service to 0 and zeroes the
                    // saved progress; for other rows it zeroes the saved progress only if the
                    // cache service is bound. The list is redrawn only when one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemInThisPlaylist = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSame(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                                itemInThisPlaylist = true;
                            }
                        }
                        boolean isPlaying = false;
                        if (itemInThisPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getFileUrl(itemId), 0);
                            }
                            isPlaying = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getFileUrl(itemId), 0);
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or sends it a DELETE
                                // intent when it is not bound.
                                audioCacheService.deleteItem(audioItem.fileUrl);
                            } else {
                                Intent intent = new Intent("com.prisatec.missionimpossibleringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", audioItem.fileUrl);
                                startService(intent);
                            }
                        }
                    }
                    return true;
            }
            return super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, re-apply the saved shuffle
     * and repeat modes, and reconcile with the service; NOT_LOADED falls back to expanding; expand
     * errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSpecial = false;

                // Decided before the playlist is replaced: if the service had no playlist or held
                // the old one, the new one is also handed to it after the reconcile.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist))) {
                    isSpecial = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist srcPlaylist = Audio444457_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    Playlist dstPlaylist = playlist;
                    restorePlayback: {
                        if ((audioService != null) && (dstPlaylist != null)) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                boolean identical = true;
                                // Playlists count as identical when they are the same object or
                                // equal in every listed field; then only the player state is
                                // copied across.
                                if (dstPlaylist != servicePlaylist) {
                                    if (!ObjectUtils.equals(servicePlaylist.name, dstPlaylist.name) ||
                                            !ObjectUtils.equals(servicePlaylist.id, dstPlaylist.id) ||
                                            !ObjectUtils.equals(servicePlaylist.type, dstPlaylist.type) ||
                                            !ObjectUtils.equals(servicePlaylist.folder, dstPlaylist.folder) ||
                                            !ObjectUtils.equals(servicePlaylist.playlistMode, dstPlaylist.playlistMode) ||
                                            !ObjectUtils.equals(servicePlaylist.className, dstPlaylist.className) ||
                                            !ObjectUtils.equals(servicePlaylist.repeatMode, dstPlaylist.repeatMode) ||
                                            !ObjectUtils.equals(servicePlaylist.category, dstPlaylist.category) ||
                                            !ObjectUtils.equals(servicePlaylist.items, dstPlaylist.items) ||
                                            !ObjectUtils.equals(servicePlaylist.shuffleOrder, dstPlaylist.shuffleOrder))
                                        identical = false;
                                }
                                if (!identical) {
                                    // When the two differ and the service holds another playlist
                                    // entirely, the labelled break leaves the service untouched.
                                    if (!servicePlaylist.isSame(dstPlaylist))
                                        break restorePlayback;
                                    // Finds the service's now-playing item in the new list: the
                                    // service's own index is kept if it still points at that item,
                                    // otherwise an equal item is searched for, then one with the
                                    // same URL ignoring case. Example: a track moved from row 3 to
                                    // row 5 makes row 5 current.
                                    int servicePosition = servicePlaylist.getCurrentIndex();
                                    if ((servicePosition == -1) || !AudioItem.isSameItem(servicePlaylist.get(servicePosition), audioService.getCurrentItem())) {
                                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                                        servicePosition = -1;
                                        if (nowPlayingItem != null) {
                                            if ((dstPlaylist.items != null) && (nowPlayingItem != null)) {
                                                final int count = dstPlaylist.items.size();
                                                for (int i = 0; i < count; i++) {
                                                    if (nowPlayingItem.equals(dstPlaylist.items.get(i))) {
                                                        servicePosition = i;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (servicePosition == -1) {
                                                String fileUrl = nowPlayingItem.fileUrl;
                                                if ((dstPlaylist.items != null) && (fileUrl != null)) {
                                                    final int count = dstPlaylist.items.size();
                                                    for (int i = 0; i < count; i++) {
                                                        if (fileUrl.equalsIgnoreCase(dstPlaylist.items.get(i).fileUrl)) {
                                                            servicePosition = i;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (dstPlaylist.isValidIndex(servicePosition)) {
                                        dstPlaylist.setCurrentIndex(servicePosition);
                                    }
                                }
                                dstPlaylist.playerState = audioService.getState();
                            }
                            // Reached when the service had no playlist or a matching one, so the
                            // service plays from the reconciled list.
                            audioService.setPlaylist(dstPlaylist);
                            audioService.retryCount = 0;
                        }
                    }

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save as-is
                    savePlaylist();

                    // Hands the new playlist to the service when the check made before the swap
                    // found it idle or on the old playlist.
                    if (isSpecial) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt by expanding.
                startPlaylistExpand();
            } else
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSpecial = false;

                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist))) {
                    isSpecial = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist srcPlaylist = Audio444457_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    Playlist dstPlaylist = playlist;
                    restorePlayback: {
                        if ((audioService != null) && (dstPlaylist != null)) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                boolean identical = true;
                                if (dstPlaylist != servicePlaylist) {
                                    if (!ObjectUtils.equals(servicePlaylist.name, dstPlaylist.name) ||
                                            !ObjectUtils.equals(servicePlaylist.id, dstPlaylist.id) ||
                                            !ObjectUtils.equals(servicePlaylist.type, dstPlaylist.type) ||
                                            !ObjectUtils.equals(servicePlaylist.folder, dstPlaylist.folder) ||
                                            !ObjectUtils.equals(servicePlaylist.playlistMode, dstPlaylist.playlistMode) ||
                                            !ObjectUtils.equals(servicePlaylist.className, dstPlaylist.className) ||
                                            !ObjectUtils.equals(servicePlaylist.repeatMode, dstPlaylist.repeatMode) ||
                                            !ObjectUtils.equals(servicePlaylist.category, dstPlaylist.category) ||
                                            !ObjectUtils.equals(servicePlaylist.items, dstPlaylist.items) ||
                                            !ObjectUtils.equals(servicePlaylist.shuffleOrder, dstPlaylist.shuffleOrder))
                                        identical = false;
                                }
                                if (!identical) {
                                    if (!servicePlaylist.isSame(dstPlaylist))
                                        break restorePlayback;
                                    int servicePosition = servicePlaylist.getCurrentIndex();
                                    if ((servicePosition == -1) || !AudioItem.isSameItem(servicePlaylist.get(servicePosition), audioService.getCurrentItem())) {
                                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                                        servicePosition = -1;
                                        if (nowPlayingItem != null) {
                                            if ((dstPlaylist.items != null) && (nowPlayingItem != null)) {
                                                final int count = dstPlaylist.items.size();
                                                for (int i = 0; i < count; i++) {
                                                    if (nowPlayingItem.equals(dstPlaylist.items.get(i))) {
                                                        servicePosition = i;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (servicePosition == -1) {
                                                String fileUrl = nowPlayingItem.fileUrl;
                                                if ((dstPlaylist.items != null) && (fileUrl != null)) {
                                                    final int count = dstPlaylist.items.size();
                                                    for (int i = 0; i < count; i++) {
                                                        if (fileUrl.equalsIgnoreCase(dstPlaylist.items.get(i).fileUrl)) {
                                                            servicePosition = i;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (dstPlaylist.isValidIndex(servicePosition)) {
                                        dstPlaylist.setCurrentIndex(servicePosition);
                                    }
                                }
                                dstPlaylist.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(dstPlaylist);
                            audioService.retryCount = 0;
                        }
                    }

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSpecial) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshing();
            } else
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by stopping the spinner, while save and load errors are ignored.
                String statusStr = intent.getStringExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps statusText in step with the title view, because other methods compare it with the "no
     * track" text and it is saved across recreation.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and the ringtone
     * type needs telephony while notification and alarm sounds do not. The work itself goes to
     * SetRingtoneService with the item, folder and type; each refusal shows its own toast.
     */
    private void setRingtone(int trackIndex, int type) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.prisatec.missionimpossibleringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prisatec.missionimpossibleringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Formats a title with up to three comma-separated extras in brackets, adding the URL for
     * remote items. Example: title "Song", artist "A", album "B" gives "Song (A, B)". Without a
     * title only the URL is used. The result always goes through the listening_to string, so it is
     * never null, even for a null item.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String description = audioItem.title;
            if ((description != null) && (description.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.fileUrl;
                }
                listeningText = description;
            } else {
                String fileUrl = audioItem.fileUrl;
                if ((fileUrl != null) && (fileUrl.length() > 0)) {
                    listeningText = audioItem.fileUrl;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Fills the dialog fields. For real info (not null and not the TrackInfo.empty() reference)
     * the current song is added under the title after a blank line, and a five-line stream block
     * lists status, listeners, peak, maximum and bitrate. Artist, album and year are always blank,
     * so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastText;
        if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getCurrentSong().length() > 0) ? item.title + lineSeparator + lineSeparator + trackInfo.getCurrentSong() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the load state at once, then does the UI work through the main-thread handler,
     * because the loader listener may be called off the main thread: it closes the progress
     * dialog, fills the fields, resets the scroll and shows dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.fileUrl);
                }
            });
        }
    }

    /**
     * False for a null URL or the URL stored in lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Needs the cache service and a non-empty path; the file is checked at the path the service
     * resolves. It runs on the sync task's background thread.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * The pause button shows only while playing on this playlist; exactly one of the two buttons
     * is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves this playlist's cursor, looks the item up through the adapter's playlist, hands the
     * playlist to the service and sends PLAY with the index. If the service is not bound yet it
     * binds with the same intent and returns, leaving the UI refresh to the connection callback.
     * Without an item or service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.get(index) : null) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again on the next title update.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Creates the adapter on first use with this activity as its click and context-menu listener,
     * and later just swaps the playlist. It then scrolls to the saved first visible row, and runs
     * any pending auto-play only if the service is stopped or paused on a different playlist, so a
     * track already playing or paused here is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The requested index is consumed even when playback was skipped, so it never
                // fires later.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The preference holds the mode name, default OFF, and valueOf throws for an unknown name.
     * Only without a preferences object does it fall back to the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode;
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes to the activity-private preferences from getPreferences, not the shared file from
     * getPrefs: the first fully visible row (-1, when no row is fully visible, becomes 0), plus
     * the player state and current track when a playlist exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop nulls it. When the service is on this
     * playlist and active, it loads max, position, both times and the title (if none or the
     * placeholder is shown) and starts the once-a-second poll while playing. Otherwise it resets
     * the bar to an idle "no track" state.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the elapsed text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which must be set
     * before the service starts; the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.SAVE", null, this, Audio444457_PlaylistManager.class);
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", "Audio444457_playlist.json");
        Audio444457_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu item exists the spinner shows at once; otherwise progressRunning remembers the
     * request for onCreateOptionsMenu. Example: an expand started from onCreate runs before the
     * menu exists, so the spinner appears when the menu is built.
     */
    private void startRefreshing() {
        boolean needRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needRefresh = false;
        }
        progressRunning = needRefresh;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Seeds the manager with an empty playlist holding path, kind, modes and owner, and passes the
     * resource ids of the four track arrays plus the save-after-expanding flag; the result returns
     * as PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio444457_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio444457/" + "playlist_869529_731979_444457";
        builder.kind = Playlist.Kind.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio444457_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio444457_track_files);
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio444457_track_titles);
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio444457_track_descriptions);
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio444457_track_types);

        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", "Audio444457_playlist.json");
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * The result returns as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.LOAD", null, this, Audio444457_PlaylistManager.class);
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", "Audio444457_playlist.json");
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One Toast is reused, so rapid shuffle or repeat toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are named; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Shuffle and repeat modes live in this named file, shared by every screen that opens the same
     * name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Counts as having telephony when no TelephonyManager is available; otherwise a phone type of
     * PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * True when the service holds a playlist that isSame considers equal to this one, whether or
     * not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSame(servicePlaylist)) {
                isPlayingThisPlaylist = true;
            }
        }
        return isPlayingThisPlaylist;
    }

    /** Reconciles the rows' cache state once both services are connected. */
    private void startCacheSync() {
        // The owner is set before execute because the background pass reads the playlist and both
        // services through it.
        if ((audioService != null) && (audioCacheService != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The running flag stops a second post of the blink runnable; the first tick comes after the
     * timer's interval.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            RepeatingTimer timer = blinkRunner;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * The time view is shown again after stopping, so a pause that ended while hidden does not
     * leave the time invisible. Nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkRunner != null) {
            if (currentTimeView != null) {
                RepeatingTimer timer = blinkRunner;
                timer.handler.removeCallbacks(timer.runnable);
                timer.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so no runtime check
     * applies.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    // Reconciles the cache state of each playlist item with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Raw AsyncTask: doInBackground reads the owner's fields off the main thread and returns a
         * Boolean, and onPostExecute redraws the list on the main thread.
         */
        Audio444457 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if ((playlist != null) && (owner.audioCacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage is enough, because the pass only checks whether cached files
                // exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = NetworkUtils.isConnected();
                if (owner.audioService != null) {
                    // Rows match the current item only when the service holds this playlist;
                    // otherwise AudioItem.empty() is compared, and the current-row status update
                    // below requires samePlaylist anyway.
                    boolean samePlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.get(i);
                        if (audioItem != null) {
                            String fileUrl = audioItem.fileUrl;
                            boolean isCurrent;
                            if ((currentItem != null) && (audioItem.fileUrl != null) && (currentItem.fileUrl != null)) {
                                // URLs are normalised and compared ignoring case, so the same file
                                // written two ways still matches the current item.
                                isCurrent = AudioItem.normalizeUrl(audioItem.fileUrl).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.fileUrl));
                            } else {
                                isCurrent = false;
                            }
                            // A row flagged downloaded whose file is missing loses the flag. A row
                            // that is not flagged but has status DOWNLOADED gets the flag when its
                            // file exists, and is reset to NONE when it does not.
                            if (owner.audioCacheService.isItemDownloaded(fileUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileUrl);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.localPath))) {
                                        owner.audioCacheService.setItemFlag(fileUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.localPath)) {
                                        owner.audioCacheService.setItemFlag(fileUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued download resumes only with a network connection and
                                // only for downloadable items that are not live streams; a row
                                // left marked PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED.
                                if (connected && (status == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadItem(audioItem.fileUrl);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                        && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // left unchanged by continue.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(fileUrl, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are corrected, and rows
                    // already consistent skip the changed flag through continue.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.get(i);
                        if (audioItem != null) {
                            String fileUrl = audioItem.fileUrl;
                            if (owner.audioCacheService.isItemDownloaded(fileUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileUrl);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.localPath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(fileUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.localPath)) {
                                        owner.audioCacheService.setItemFlag(fileUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Constants
    private static final String PREFS_NAME = "com.prisatec.missionimpossibleringtones.AudioActivity";

    /**
     * Key in the activity-private preferences for the first fully visible list row.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic before widening
     * to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
