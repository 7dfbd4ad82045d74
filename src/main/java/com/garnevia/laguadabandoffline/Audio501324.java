package com.garnevia.laguadabandoffline;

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

/**
 * Acts as the click listener for the control-strip buttons and as the row click and row
 * context-menu listener handed to PlaylistAdapter, so taps on the list and on the controls both
 * end in playTrack or in the service intents built in this class.
 */
public class Audio501324 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean sFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the parent with the key "material".
     */
    private static AndromoActivity.ReachabilityChecker sReachabilityChecker =
            new AndromoActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable()
    {
        return sReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // onCreate scans this same array for an entry that, prefixed with the package name and a
        // dot, equals this class's name; the position of that entry becomes activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return Audio501324.this.getString(R.string.Audio501324_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The layout is expected to hold the music_controls stub, the recycler, the seek bar, the
        // time and title labels and the ad container that onCreate and the helpers below look up
        // by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate and used to register and unregister the three receivers, so the broadcasts
     * they get are the app's local in-process ones.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Started from the cache service connection and cancelled in onStop; it reconciles the cache
     * entries of this playlist with files on storage and with the service's current track.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Position of this class in the activity class array; stays -1 when no entry matches, and is
     * passed to AppInfo.getActivityTitle for the share text used when no track text is available.
     */
    int activityIndex = -1;

    /**
     * The playlist shown in the list; it may be replaced by the service's own object when the two
     * match, or by the one the playlist manager loaded, so any other reference to the old object
     * no longer follows the screen.
     */
    private Playlist playlist;
    private AudioLoadTask loadingTask;

    /**
     * True from a successful bind request onward, not only after onServiceConnected, so onStop
     * also gives up a bind still waiting for its connection.
     */
    private boolean cacheBound;
    /**
     * Selects where the playlist comes from: true sends it through the manager's load, expand and
     * save cycle; false builds it once from resource arrays. Kept across recreation in the saved
     * state.
     */
    private boolean playlistExpandable;

    /**
     * Track to start once both the playlist and the service exist, read from the launching
     * intent's AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected and
     * refreshPlaylistAdapter acts on it resets it to -1, so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready; the consumers in
     * onServiceConnected and refreshPlaylistAdapter clear it after acting.
     */
    private boolean pendingPlayFirst;

    /**
     * Gates for the share action and for the per-track share, ringtone, notification and alarm
     * entries; onCreateOptionsMenu, onCreateTrackContextMenu and onContextItemSelected check them.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * The ringtone action and row waiting on a permission answer, carried across the rationale
     * dialog, the system permission prompt and the write-settings screen; -1 in either means
     * nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * The bound playback service, set in onServiceConnected; onStop leaves it set, so the
     * refreshPlayerState call in onStart can still read it before the new connection arrives, and
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; the cache actions below check it and send intents to
     * AudioCacheService instead when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so a start and stop pair registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The refresh action item, or null when the menu has not been built or has no refresh entry;
     * startRefreshAnimation uses it to swap in a progress view.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Last text passed to setTrackTitle, recorded even when no title view was found; it is saved
     * in the instance state and compared with the no_track string to decide whether the service's
     * title may replace it.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so repeated mode taps replace the message on screen instead
     * of queueing new toasts.
     */
    private Toast statusToast = null;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag, and both animation methods clear it once handled.
     */
    private boolean startProgressWhenReady;

    /**
     * True while the track information dialog is meant to be visible; onPrepareDialog fills the
     * dialog only while it is set, it is saved across recreation, and the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Vertical scroll of the track information dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track information dialog; onPrepareDialog hides any section
     * whose string is null or empty, except the title, which falls back to a fixed string.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose information is being fetched while the progress dialog shows; it goes into
     * the saved state so that, after recreation, onPrepareDialog for the restored progress dialog
     * starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running stream, asset or local information task, cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile; the stream information callback stores the message of status codes -3 and
     * -1 here, and hasChangedHtml compares an item URL with it, so a live stream is not queried
     * when this field equals that stream's URL.
     */
    volatile String lastErrorHtml;

    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives;
     * either one makes onStart skip a second bind and makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Visibility the next blink tick applies to the current-time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it from task callbacks run on the
     * thread that created the activity, where dialogs and views are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate; stays -1 when no display object is returned.
     */
    private int rotation = -1;

    /**
     * Tint for controls in their active state, later set by applyToolbarColor from the toolbar
     * theme or from an explicit colour.
     */
    private int inactiveColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; derived from activeColor
     * by applyToolbarColor.
     */
    private int activeColor = -536870913;
    /**
     * Palette colour last applied as the control strip background by onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * Builds the control strip and list, restores saved screen state, then either starts a
     * playlist manager request or builds the playlist from resources, and finally tints the
     * controls. Binding and receivers wait for onStart, so nothing here can use audioService yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501324_activity_title);

        // The control strip is a stub replaced by the music_controls layout; when the stub is not
        // found nothing is inflated, and every button lookup below is null-checked for that case.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub so it takes no space.
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Fields are null on a fresh instance; the lookup is cached because updatePlayPauseButtons
        // toggles these two buttons on every state change.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat buttons are looked up once and not kept; onClick
        // tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is used without a null check from here on and in playTrack and the
        // receivers, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView its own size does not depend on adapter content, so item changes do
        // not make the list relayout its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity's index in the class array. Example: package
        // com.garnevia.laguadabandoffline and entry Audio501324 form
        // com.garnevia.laguadabandoffline.Audio501324, which equals getClass().getName(), so
        // activityIndex takes that entry's position; with no match it stays -1.
        if (activityIndex == -1)
        {
            String[] classNames = Audio501324.this.getResources().
                    getStringArray(R.array.activity_000_classes);
            String className = Audio501324.this.getClass().getName();
            String packageName = Audio501324.this.getPackageName() + ".";

            int classNameCount = classNames.length;
            for (int i = 0; i < classNameCount; i++)
            {
                if (className.equals(packageName + classNames[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when the saved state shows the info dialog was open or an info fetch was pending;
        // it forces a zero maximum age on the playlist load below.
        boolean trackInfoRotated = false;

        // Keys here mirror those written by onSaveInstanceState; a fresh start skips the block and
        // keeps the field defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRotated = showingTrackInfo;
            // This key must match the one onSaveInstanceState uses for lastErrorHtml.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoRotated = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is written back at once, so the label shows it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras of the launching intent; a missing AutoPlayTrack extra leaves -1.
        Intent triggerIntent = getIntent();
        if (triggerIntent != null)
        {
            autoPlayTrackIndex =
                    triggerIntent.getIntExtra("AutoPlayTrack", -1);
            triggerIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only code that runs after this point can ask for the first
        // track.
        pendingPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; that
        // request's broadcast reaches PlaylistManagerReceiver once onStart has registered it.
        boolean playlistLoading =
                Audio501324_PlaylistManager.isLoadingOrExpanding(Audio501324.this);
        if (!playlistLoading)
        {
            playlistExpandable = Playlist.isExpandable(Audio501324.this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age handed to the manager in the MAX_AGE_MILLISECS extra: 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, or 0 when the info dialog was showing or pending before
                // recreation.
                long maxAge =
                        ((!showingTrackInfo && !trackInfoRotated) ?
                                (24L * 60L * 60L * 1000L) : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built here in one step from resource arrays, so
                // playlist exists before onStart binds the service.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(Audio501324.this);
                // Asset folder shared with expandPlaylist and the asset track info lookup; track
                // paths are resolved under it.
                builder.assetFolder = "Audio501324/" +
                        "playlist_939504_636870_501324";
                builder.sourceType = Playlist.PlaylistBuilder.Source.RESOURCES;
                Resources resources =
                        Audio501324.this.getResources();
                // Files, titles, descriptions and track types come as four separate arrays, read
                // from resources each time the playlist is built.
                builder.setEntries(
                        resources.getStringArray(
                                R.array.Audio501324_track_files),
                        resources.getStringArray(
                                R.array.Audio501324_track_titles),
                        resources.getStringArray(
                                R.array.Audio501324_track_descriptions),
                        resources.getStringArray(
                                R.array.Audio501324_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from the preferences file, so the last shuffle and repeat choices
                // apply to a newly built playlist.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = Audio501324.this.getClass().getName();
                // The adapter is created right away; its autoplay part does nothing yet because
                // audioService is still null on a new instance.
                playlist = builder.create();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // With a saved state the flags were restored above; on a fresh start while the manager
            // is busy they are recomputed from Playlist.isExpandable.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio501324.this);
            }
            // Only an expansion shows the spinner; since the menu does not exist yet,
            // startRefreshAnimation just records the request in startProgressWhenReady.
            if (Audio501324_PlaylistManager.isExpanding(Audio501324.this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(Audio501324.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is read only when a display object is returned.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 means: take the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Works out activeColor and inactiveColor and tints every control. -1 means read the text
     * colour of the toolbar theme; if that theme attribute does not resolve, activeColor keeps its
     * previous value. Because -1 is the marker, an opaque white argument (0xFFFFFFFF equals -1) is
     * also read from the theme.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(Audio501324.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(Audio501324.this, toolbarTheme));
            }
        }
        else
        {
            activeColor = toolbarColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's inactive
        // variant of it when the toolbar theme attribute resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(Audio501324.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(Audio501324.this, toolbarTheme), activeColor);
        }

        // Play, pause, previous and next icons and the three labels take activeColor; shuffle and
        // repeat start with inactiveColor until updateShuffleIndicator and updateRepeatIndicator
        // retint them from the saved modes.
        ImageView playTintedIcon = (ImageView) findViewById(R.id.play);
        if (playTintedIcon != null)
        {
            playTintedIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseTintedIcon = (ImageView) findViewById(R.id.pause);
        if (pauseTintedIcon != null)
        {
            pauseTintedIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevTintedIcon = (ImageView) findViewById(R.id.prev);
        if (prevTintedIcon != null)
        {
            prevTintedIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTintedIcon = (ImageView) findViewById(R.id.next);
        if (nextTintedIcon != null)
        {
            nextTintedIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleTintedIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleTintedIcon != null)
        {
            shuffleTintedIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatTintedIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatTintedIcon != null)
        {
            repeatTintedIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A swatchColor of -1 leaves the strip background unchanged; the control colours are reapplied
     * from toolbarColor in either case, with -1 again meaning the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            // The cast requires the view with id music_controls to be a LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * Builds the lowercase event name "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Binds both services, registers the three local receivers and redraws the player state. Each
     * step is guarded, so calling it again without a stop in between does not bind or register
     * twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Skipped while a previous bind is still waiting, which also covers a bind started by
        // playTrack.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running, and the reply arrives in serviceConnection.
            Intent intent = new Intent("com.garnevia.laguadabandoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garnevia.laguadabandoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Bound from the request on, so onStop also gives up a bind still waiting.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors;
        // AudioServiceReceiver ignores them unless the service holds this screen's playlist.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnevia.laguadabandoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.garnevia.laguadabandoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnevia.laguadabandoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnevia.laguadabandoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnevia.laguadabandoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Result actions of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnevia.laguadabandoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnevia.laguadabandoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Answers from this screen's playlist manager: loaded, not loaded, saved, expanded and
        // error, each action prefixed with this class's name.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before any new connection: on a first start audioService is null and the strip
        // shows no track; after a stop the old reference is still set, so the last state shows
        // until onServiceConnected redraws it.
        refreshPlayerState();
    }

    /**
     * Only an expandable playlist is revisited on restart: an EXPANDED manager status triggers a
     * new expansion, a SAVED status reloads the file with a 24-hour maximum age, and any other
     * status leaves things as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio501324_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position and playback index whenever the screen leaves the
     * foreground, before onStop unbinds anything.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache reconciliation, unbinds both services
     * and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save is skipped while the manager reports saving or expanding; a later stop with an
        // idle manager saves instead.
        if (playlistExpandable && !Audio501324_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // cancel(true) sets the task's cancelled flag, which its loops check, and AsyncTask then
        // runs onCancelled instead of onPostExecute.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // A bind still waiting for its connection is given up as well.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unregistering here means no broadcast reaches the receivers while the screen is stopped;
        // onStart registers fresh instances.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next setTrackTitle and refreshPlayerState look the views up again; a null
        // trackTitleView also lets refreshPlayerState replace the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped screen does not restart the spinner
        // when its menu is rebuilt.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service and pending item references before the
     * base class finishes.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records that the framework is retaining an instance across a configuration change; onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll position is refreshed from the dialog's
     * scroll view only while the dialog shows; otherwise no scroll key is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending, so a restored progress dialog knows which item to
        // query.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Once-a-second tick that copies the service position into the seek bar and time label, then
     * reposts itself through the seek bar while the service plays. It ends on its own when
     * playback stops, when onStop nulls seekBar, or when audioService is null.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; setProgress(-1) is clamped by
                    // ProgressBar to its minimum and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the playback service bind: redraws the strip, starts the pause blink, then settles
     * which playlist object the service and the screen use before serving any pending autoplay
     * request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // The binder holds a reference to the service that is read with get(); the null checks
            // that follow allow for an empty reference.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerState();

            // If playing but paused, blink the current time view.
            if ((audioService != null) && isPlaylistPlaying()
                    && (audioService.getState() == AudioService.State.Paused))
            {
                startTimeBlink();
            }

            // Three cases: the service already holds an equal non-empty playlist, which the screen
            // adopts as its own object; the service holds nothing or an empty list, and receives
            // this screen's playlist; or it holds a different non-empty list, which is left
            // playing.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0))
                {
                    // Sharing one object keeps the current index, shuffle order and player state
                    // identical for the list highlights and the service.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.skipCount = 0;
                        audioService.setPaused(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setPaused(false);
                }

                // An explicit track from the launching intent wins over a first-track request;
                // acting on it clears both flags, so neither runs again from
                // refreshPlaylistAdapter.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlayFirst = false;
                }
                else if (pendingPlayFirst)
                {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }

            // Runs even without a playlist, so the indicators reflect the saved modes after every
            // connection.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps the old reference, so later calls still
            // go to that object.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared file audio_cache.dat, requests a merge of this
     * screen's own cache file into it, then starts a CacheStateTask to reconcile entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open.
            if ("audio_cache.dat".length() > 0)
            {
                // Branches: a map with no open file name loads the shared file with true as the
                // second argument; a map from another named file is registered and saved under
                // that name before the shared file loads with false; no map at all loads the
                // shared file with false. An already open shared file is left alone.
                if (audioCacheService.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile))
                    {
                        if ((audioCacheService.currentFile == null) || (audioCacheService.currentFile.length() <= 0))
                        {
                            audioCacheService.loadFile("audio_cache.dat", true);
                        }
                        else
                        {
                            AudioCacheService.registerMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.save(audioCacheService.currentFile);
                            audioCacheService.loadFile("audio_cache.dat", false);
                        }
                    }
                }
                else
                {
                    audioCacheService.loadFile("audio_cache.dat", false);
                }
            }

            // Merge this playlist's own cache file into the shared one.
            // Requested only when that file exists and is not the one currently open. The loader
            // gets the MERGE_AND_DELETE flag.
            if (("Audio501324_cache.dat".length() > 0)
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio501324_cache.dat")
                    && !"Audio501324_cache.dat".equals(audioCacheService.currentFile))
            {
                // AudioCacheLoader is started through the cache service's context with the file
                // name and MERGE_AND_DELETE set to true; a file the service has marked as not
                // found is not requested.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garnevia.laguadabandoffline.extra.FILENAME", "Audio501324_cache.dat");
                intent.putExtra("com.garnevia.laguadabandoffline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // A new reconciliation task starts on every connection, after the switch to the shared
            // file, with activity set before execute so doInBackground can read through it.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio501324.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // loadingTask is also dropped here; audioCacheService keeps its old reference.
            cacheBound = false;
            loadingTask = null;
        }
    };

    // Blink the time text view while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies blinkVisible to the current-time label and flips it for the next
            // tick; nothing happens before the label has been looked up.
            if (Audio501324.this.currentTimeView != null)
            {
                if (blinkVisible)
                {
                    Audio501324.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio501324.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager to rebuild the playlist from resource arrays and save it to
     * Audio501324_playlist.json, then shows the refresh spinner. The intent carries the array
     * resource ids, and an entry-less playlist with folder, modes and owner goes to the manager
     * through setCurrentPlaylist; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
                new Intent("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.EXPAND",
                        null,
                        Audio501324.this.getApplicationContext(),
                        Audio501324_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(Audio501324.this);
        builder.assetFolder = "Audio501324/" +
                "playlist_939504_636870_501324";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = Audio501324.this.getClass().getName();
        Playlist savePlaylist = builder.create();
        // Must happen before startService, since the intent itself carries no playlist object.
        Audio501324_PlaylistManager.setCurrentPlaylist(savePlaylist);

        expandIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501324_track_files);
        expandIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501324_track_titles);
        expandIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501324_track_descriptions);
        expandIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501324_track_types);
        expandIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME",
                "Audio501324_playlist.json");
        // With this flag the manager writes the file after expanding, so the EXPANDED handler
        // sends no save of its own.
        expandIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read Audio501324_playlist.json with maxAge in the MAX_AGE_MILLISECS
     * extra; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.LOAD", null,
                this, Audio501324_PlaylistManager.class);
        intent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME", "Audio501324_playlist.json");
        intent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting the
     * SAVE request, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.SAVE", null,
                this, Audio501324_PlaylistManager.class);
        intent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME", "Audio501324_playlist.json");
        Audio501324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that makes every cache entry of the playlist match storage and playback:
     * entries whose files vanished are unpinned or reset, downloaded files are pinned, queued
     * downloads start when online, and the service's current track gets its playing, streaming or
     * paused status. It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Audio501324 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean result = (Boolean) resultObject;
            // The list is redrawn only for an uncancelled task that changed something and while
            // the recycler exists.
            if (!this.isCancelled() && result &&
                    (activity.recyclerView != null))
            {
                RecyclerView.Adapter curAdapter =
                        activity.recyclerView.getAdapter();
                if (curAdapter != null)
                {
                    curAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean notifyNeeded = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Mounted and mounted read-only both count, since the check only needs to find
                // files.
                String extStorageState = Environment.getExternalStorageState();
                boolean extStorage =
                        ((Environment.MEDIA_MOUNTED.equals(extStorageState)) ||
                                (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)));
                boolean online = ConnectivityCheck.isOnline();

                // With the playback service known, statuses tied to the current track are also
                // updated; without it only file presence is checked.
                if (activity.audioService != null)
                {
                    // When the service holds another playlist, serviceItem is AudioItem.empty()
                    // and playlistAndServiceMatch is false, so the status block at the end of the
                    // loop is skipped for every row.
                    boolean playlistAndServiceMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (playlistAndServiceMatch)
                    {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        serviceItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getCount();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.url;
                        // A row matches the service's item when their normalized URLs are equal
                        // ignoring case; a null URL on either side never matches.
                        boolean playing =
                                ((serviceItem != null) && (item.url != null) && (serviceItem.url != null) &&
                                        (AudioItem.normalizeUrl(item.url)
                                                .equalsIgnoreCase(AudioItem.normalizeUrl(serviceItem.url))));

                        // Entries the cache service does not track are left untouched.
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // An entry marked cached whose file is missing, or whose storage is
                            // not readable, is unpinned.
                            if (cacheItem.cached)
                            {
                                if (!(extStorage && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPinned(url, false);
                                    notifyNeeded = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A DOWNLOADED entry not yet marked cached becomes pinned when its
                                // file exists; otherwise its status drops to NONE.
                                if (extStorage && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                notifyNeeded = true;
                            }

                            // The status is read from the CacheItem fetched before the changes
                            // above.
                            CacheItem.Status status = cacheItem.status;
                            // Only when online: queued entries that are downloadable and not live
                            // streams get their download started.
                            if (online && (status == CacheItem.Status.QUEUED))
                            {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING) ||
                                    (status == CacheItem.Status.STREAMING))
                            {
                                // A PLAYING or STREAMING mark left on a row that is no longer the
                                // service's current track is reset to STOPPED.
                                if (!playlistAndServiceMatch || !playing)
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    notifyNeeded = true;
                                }
                            }
                        }

                        // The service's current row is marked STREAMING or PLAYING while it plays
                        // and PAUSED while paused; any other service state leaves the mark
                        // unchanged.
                        if (playlistAndServiceMatch && playing)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                notifyNeeded = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                notifyNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service the pass only fixes cache flags from file
                    // presence, with the same rules as above.
                    int count = activity.playlist.getCount();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.url;

                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                if (!(extStorage && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPinned(url, false);
                                    notifyNeeded = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (extStorage && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }

                                notifyNeeded = true;
                            }
                        }
                    }
                }
            }
            return notifyNeeded;
        }
    }

    /**
     * False without touching storage when the cache service is missing or the name is null or
     * empty; otherwise asks the file system whether the cache path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * With the menu built, the refresh item shows a progress layout at once; otherwise the request
     * is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts back the plain refresh item when it exists and drops any parked spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, time labels, title and play/pause buttons from the service. Only a
     * service holding this screen's playlist counts; in every other case the strip resets to no
     * track and the list is redrawn to drop highlights. seekBar is looked up on each call because
     * onStop clears it.
     */
    private void refreshPlayerState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (!(audioService == null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                // Without a current track the bar stays enabled at 0 and the labels keep their
                // text.
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when the label field is null
                    // (cleared by onStop or playTrack), nothing was set yet, or the label shows
                    // no_track; a now-playing text set by the receiver is kept otherwise.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // A position of -1 shows 0:00 and an empty bar.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress tick only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service still holds this
                // playlist; the time label follows the thumb whenever the service exists.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress, boolean fromUser)
                            {
                                if (fromUser && (audioService != null))
                                {
                                    if (isPlaylistPlaying())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        }
                );
                // audioService was checked non-null at the top of this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // If nothing's being played make sure there are no highlighted items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the current-time label without touching the total or the title; used when
     * the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the preferences file, not the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garnevia.laguadabandoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garnevia.laguadabandoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's answers: a loaded or expanded playlist replaces the screen's playlist
     * and is handed to the service, a failed load falls back to expansion, and a failed expansion
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Gives the service a freshly loaded playlist while keeping its position. If the new list
         * differs from the service's in any compared field, the service's current item is looked
         * up in the new list, first with equals and then by URL ignoring case, and made current; a
         * service list that isSameAs rejects is left untouched. Callers set playlist to
         * newPlaylist first, so the comparison is between the service's list and the new one.
         */
        private void applyLoadedPlaylist(Playlist newPlaylist)
        {
            if ((audioService != null) && (newPlaylist != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no service playlist the new list is set directly, with no index or state
                // carried over.
                if (servicePlaylist != null)
                {
                    Playlist.initialize();
                    boolean equalPlaylistIdProps = true;
                    // The same object needs no comparison; a null playlist counts as different.
                    if (playlist != servicePlaylist)
                    {
                        if (playlist instanceof Playlist)
                        {
                            equalPlaylistIdProps =
                                    ObjectUtils.equal(servicePlaylist.updateMode, playlist.updateMode)
                                            && ObjectUtils.equal(servicePlaylist.playlistId, playlist.playlistId)
                                            && ObjectUtils.equal(servicePlaylist.ownerClassName,
                                            playlist.ownerClassName)
                                            && ObjectUtils.equal(servicePlaylist.assetFolder,
                                            playlist.assetFolder)
                                            && ObjectUtils.equal(servicePlaylist.shuffleMode,
                                            playlist.shuffleMode)
                                            && ObjectUtils.equal(servicePlaylist.sourceType,
                                            playlist.sourceType)
                                            && ObjectUtils.equal(servicePlaylist.repeatMode,
                                            playlist.repeatMode)
                                            && ObjectUtils.equal(servicePlaylist.metadata, playlist.metadata)
                                            && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                            && ObjectUtils.equal(servicePlaylist.shuffleOrder,
                                            playlist.shuffleOrder);
                        }
                        else
                        {
                            equalPlaylistIdProps = false;
                        }
                    }

                    if (!equalPlaylistIdProps)
                    {
                        // The service is on some other playlist; returning here also skips
                        // setPlaylist, so that playback is left as it is.
                        if (!servicePlaylist.isSameAs(newPlaylist))
                        {
                            return;
                        }

                        int prevTrackIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept when it still points at the service's
                        // current item; an index of -1 or a mismatch starts the search.
                        if ((prevTrackIndex == -1) ||
                                (!AudioItem.isSame(servicePlaylist.getItem(prevTrackIndex),
                                        audioService.getCurrentItem())))
                        {
                            AudioItem curItem = audioService.getCurrentItem();
                            prevTrackIndex = -1;
                            if (curItem != null)
                            {
                                // Look for the current track in the new playlist.
                                if (newPlaylist.items != null)
                                {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++)
                                    {
                                        if (curItem.equals(newPlaylist.items.get(i)))
                                        {
                                            prevTrackIndex = i;
                                            break;
                                        }
                                    }
                                }

                                // If not found by equals() comparison, try comparing source URLs
                                if (prevTrackIndex == -1)
                                {
                                    // Example: a current URL ending in A.MP3 matches a new entry
                                    // whose URL is the same except for ending in a.mp3, since
                                    // equalsIgnoreCase ignores case.
                                    String url = curItem.url;
                                    if ((newPlaylist.items != null) && (url != null))
                                    {
                                        int count = newPlaylist.items.size();
                                        for (int i = 0; i < count; i++)
                                        {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                            {
                                                prevTrackIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A search that found nothing leaves -1, which isValidIndex rejects, so
                        // the new list keeps its own current index.
                        if (newPlaylist.isValidIndex(prevTrackIndex))
                        {
                            newPlaylist.setCurrentIndex(prevTrackIndex);
                        }
                    }

                    // The new object takes over the service's player state before it replaces the
                    // service's playlist.
                    newPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.skipCount = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // serviceOnPreviousPlaylist must be computed before playlist is replaced; a service
            // with no playlist counts as being on it.
            if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                boolean serviceOnPreviousPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Saved modes override whatever the file held, so the loaded list plays with the
                // current shuffle and repeat choices.
                Playlist.RepeatMode prevRepeatMode =
                        loadRepeatMode();
                Playlist.ShuffleMode prevShuffleMode =
                        loadShuffleMode();

                Playlist loadedPlaylist =
                        Audio501324_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back at once, now carrying the overridden modes.
                    savePlaylist();

                    // When the service was on the old list, it gets the new one here even if
                    // applyLoadedPlaylist returned without doing so.
                    if (serviceOnPreviousPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    refreshPlayerState();

                    // A paused track restarts the blinking time label.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.State.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A missing or rejected file falls back to rebuilding from resources.
                expandPlaylist();
            }
            else if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as PLAYLIST_LOADED except that no save is sent, since the expansion
                // request already asked for one, no player redraw happens, and the spinner stops
                // even when no playlist came back.
                boolean serviceOnPreviousPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode prevRepeatMode =
                        loadRepeatMode();
                Playlist.ShuffleMode prevShuffleMode =
                        loadShuffleMode();

                Playlist loadedPlaylist =
                        Audio501324_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (serviceOnPreviousPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr =
                        intent.getStringExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        // Only a failed expansion changes the screen, by stopping the spinner it
                        // started.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback service broadcasts into strip updates. Nothing is done unless the service
     * holds this screen's playlist, so broadcasts about another screen's playback are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.garnevia.laguadabandoffline.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.State constant; a missing extra makes
                // valueOf throw.
                String stateStr = intent.getStringExtra("com.garnevia.laguadabandoffline.extra.STATE");
                intent.getIntExtra("com.garnevia.laguadabandoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateStr))
                {
                    // Preparing shows the pause button early and zeroes the progress while the new
                    // track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws everything from the service, which also restarts the
                    // progress tick.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row highlights follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.garnevia.laguadabandoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.garnevia.laguadabandoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if ("com.garnevia.laguadabandoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.garnevia.laguadabandoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty one is replaced by an empty
                // string when the service is stopped and the label shows something other than
                // no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Only the ERROR action passes this test; TRACK_CHANGED ends here with no change, and
            // an error without a message leaves the title as it is.
            if (!"com.garnevia.laguadabandoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garnevia.laguadabandoffline.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                        intent.getStringExtra("com.garnevia.laguadabandoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and then serves any
     * pending autoplay request. The adapter is created only once; later calls swap its playlist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio501324.this,
                    Audio501324.this,
                    Audio501324.this,
                    playlist));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore our scroll position
        SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePlaybackState in this activity's own preferences; 0 on first
        // use.
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start the requested track if the service is stopped, or paused on another playlist.
        if ((playlist != null) && (audioService != null))
        {
            // Autoplay only takes over a stopped service or one paused on another playlist.
            // Example: service playing another screen's list, nothing starts; paused on another
            // list, the track starts. The request is dropped either way.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistAndServiceMatch =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistAndServiceMatch))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a first-track request there is nothing to do.
                if (!pendingPlayFirst)
                {
                    return;
                }
                boolean playlistAndServiceMatch =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistAndServiceMatch))
                {
                    playTrack(0);
                }
            }
            pendingPlayFirst = false;
        }
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which sends nothing to the
     * service when the adapter has no item there.
     */
    @Override
    public final void onTrackClicked(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current, then, when the adapter's playlist has an item there and the service is
     * known, gives the service this playlist and sends the play action with TRACK_INDEX. Without a
     * service only the current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        // The item is read from the adapter's playlist, which refreshPlaylistAdapter keeps set to
        // playlist.
        if ((adapter != null) && (adapter.playlist != null))
        {
            item = adapter.playlist.getItem(index);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setPaused(false);

            // Start playing the new audio file.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio501324.this,
                    audioService.getClass());
            intent.putExtra("com.garnevia.laguadabandoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next refreshPlayerState replace the label with the
            // new track's title.
            trackTitleView = null;

            // If the connection has dropped, the same play intent is used to bind again;
            // onServiceConnected then redraws the strip.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerState();
            }
        }
    }

    /**
     * A named file, unlike the per-activity getPreferences used for the scroll position, so any
     * screen opening this name reads the same stored modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.garnevia.laguadabandoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this screen's playlist, the
     * indicator and the REPEAT_MODE preference, then shows toastMessage when it is non-empty.
     * commit writes synchronously, so a following loadRepeatMode sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, reshuffling when
     * turning shuffle on, then updates the indicator, the PLAYLIST_MODE preference and an optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Share our shuffle order with the service's playlist when sizes match.
                boolean copyValid = false;
                if (playlist != null)
                {
                    // The service list reuses this screen's order when it has no items or the same
                    // count. Example: an order of 10 and 10 service items, copied; 12 service
                    // items, the service list shuffles itself.
                    if ((playlist.shuffleOrder != null) &&
                            ((serviceList.items == null) ||
                                    (serviceList.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() == serviceList.items.size())))
                    {
                        // A fresh ArrayList, so later changes to either order do not affect the
                        // other.
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copyValid = true;
                    }
                }
                if (!copyValid)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf returns a constant or throws on an unknown
     * stored name, so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode newMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            newMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultValue));
        }

        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                newMode = audioService.getRepeatMode();
            }
            else
            {
                newMode = Playlist.RepeatMode.OFF;
            }
        }

        return newMode;
    }

    /**
     * Same rules as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode newMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            newMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultValue));
        }

        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                newMode = audioService.getShuffleMode();
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newMode;
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's player state name and
     * current index, in this activity's own preferences; when no row is fully visible, 0 is
     * stored.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences prefs =
                    Audio501324.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, shows share as an action, and keeps the refresh item only when
     * needRefreshAction is set; a spinner requested before the menu existed starts here.
     */
    @Override
    public
    boolean
    onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.
                    findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without a refresh action the item is removed and refreshMenuItem cleared, so
            // startRefreshAnimation falls back to its flag.
            refreshMenuItem = null;
            menu.
                    removeItem(R.id.refresh);
        }

        // Hands the result to the base class's three-argument variant with the inflater and false.
        return
                super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries from the stored modes each time the menu opens; any shuffle mode
     * other than SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                int optionId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    optionId = R.id.shuffle_mode_off;
                }

                MenuItem optionItem = shuffleSubmenu.findItem(optionId);
                if (optionItem != null)
                {
                    optionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int optionId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem optionItem = repeatSubmenu.findItem(optionId);
                if (optionItem != null)
                {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Process selection on the action bar or overflow menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The scroll position is saved before the expansion replaces the list, so
            // refreshPlaylistAdapter restores it afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Sends the service's stop action; the item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio501324.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle entries leave handled false, so the base class's handler is also called for
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only with a playlist; otherwise the base class's handler gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text, in order: the service's current track title wrapped in listening_to,
            // followed by its URL for remote items; else the screen's current item through
            // buildNowPlayingText; else listening_to with the activity title. With an empty or
            // no_track title and a remote item, the text is the bare URL.
            case R.id.share:
            {
                String nowPlayingStr = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(
                                    getString(R.string.no_track)))
                    {
                        nowPlayingStr = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (nowPlayingStr.length() > 0)
                        {
                            nowPlayingStr += " ";
                        }
                        nowPlayingStr += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingStr = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingStr.length() == 0)
                {
                    nowPlayingStr = getString(R.string.listening_to,
                            AppInfo.getActivityTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);

                startActivity(sendIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        // Anything not handled above, including unknown ids, goes to the base class.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Menu group ids; groups 1 to 3 also serve as permission request codes and as
     * permissionRequestType values, so saveTrackToStorage and onRequestPermissionsResult map them
     * back to ringtone types.
     */
    private static final int sRingtoneMenuGroup = 1;
    private static final int sNotificationMenuGroup = 2;
    private static final int sAlarmMenuGroup = 3;
    private static final int sShareMenuGroup = 4;
    private static final int sTrackInfoMenuGroup = 6;
    private static final int sDownloadAndPlayMenuGroup = 11;
    private static final int sCacheTrackMenuGroup = 12;
    private static final int sCancelDownloadMenuGroup = 13;
    private static final int sPlayMenuGroup = 14;
    private static final int sPlayCachedMenuGroup = 15;
    private static final int sPauseMenuGroup = 16;
    private static final int sStopMenuGroup = 17;
    private static final int sRestartMenuGroup = 18;
    private static final int sDeleteFromCacheMenuGroup = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int sTrackInfoDialog = 2;
    private static final int sGettingTrackInfoDialog = 3;

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and an
     * action as its group, which is how onContextItemSelected recovers both. Playback and cache
     * entries depend on whether the row is the service's current item and on its cache state.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                               int index)
    {
        // An invalid index or a missing playlist gives an empty menu.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(sTrackInfoMenuGroup,
                        index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry appears only when hasTelephony reports a phone type.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(sRingtoneMenuGroup,
                        index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(sNotificationMenuGroup,
                        index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(sAlarmMenuGroup,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(sShareMenuGroup, index,
                        0, R.string.audio_context_menu_share);
            }
            if (item != null)
            {
                // Playback entries for this row, as the handlers in onContextItemSelected act on it.
                boolean isServiceItem = isPlaylistPlaying() && playlist.isCurrentIndex(index)
                        && !audioService.isStopped();
                // isServiceItem needs the service to hold this playlist, the row to be current and
                // the service not to be stopped; playing additionally needs the service to be
                // playing.
                boolean playing = isServiceItem && audioService.isPlaying();
                CacheItem cacheItem = (audioCacheService != null) ?
                        audioCacheService.getItem(item.url) : CacheItem.empty();
                boolean cached = (audioCacheService != null) && audioCacheService.isInCache(item.url);
                // Queued and downloading both count as an active download.
                boolean downloading = (cacheItem.status == CacheItem.Status.QUEUED) ||
                        (cacheItem.status == CacheItem.Status.DOWNLOADING);
                if (!playing)
                {
                    menu.add(sPlayMenuGroup, index, 0, R.string.audio_context_menu_play);
                }
                if (cached)
                {
                    menu.add(sPlayCachedMenuGroup, index, 0, R.string.audio_context_menu_play_cached);
                }
                if (playing)
                {
                    menu.add(sPauseMenuGroup, index, 0, R.string.audio_context_menu_pause);
                }
                if (isServiceItem)
                {
                    menu.add(sStopMenuGroup, index, 0, R.string.audio_context_menu_stop);
                }
                // Restart appears for the service's current row or for any row with saved
                // progress.
                if (isServiceItem || (cacheItem.progress > 0))
                {
                    menu.add(sRestartMenuGroup, index, 0, R.string.audio_context_menu_restart);
                }
                // Download entries need a downloadable, non-live item that is neither cached nor
                // already downloading.
                if (item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !downloading)
                {
                    menu.add(sDownloadAndPlayMenuGroup, index, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(sCacheTrackMenuGroup, index, 0, R.string.audio_context_menu_download);
                }
                if (downloading)
                {
                    menu.add(sCancelDownloadMenuGroup, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached)
                {
                    menu.add(sDeleteFromCacheMenuGroup, index, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    /**
     * Dispatches a context entry by its group, with the row index read from the item id; an id of
     * -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        int index = menuItem.getItemId();
        if (index == -1)
        {
            handled = super.onContextItemSelected(menuItem);
        }
        else
        {
            int group = menuItem.getGroupId();
            switch (group)
            {
                // Setting a sound takes two permissions: writing system settings first, through
                // requestSettingsPermission when missing, and then external storage, handled by
                // saveTrackToStorage.
                case sRingtoneMenuGroup:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackToStorage(sRingtoneMenuGroup, index);
                        }
                        else
                        {
                            requestSettingsPermission(sRingtoneMenuGroup, index);
                        }
                    }
                    break;
                }

                case sNotificationMenuGroup:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackToStorage(sNotificationMenuGroup, index);
                        }
                        else
                        {
                            requestSettingsPermission(sNotificationMenuGroup,
                                    index);
                        }
                    }
                    break;
                }

                case sAlarmMenuGroup:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackToStorage(sAlarmMenuGroup, index);
                        }
                        else
                        {
                            requestSettingsPermission(sAlarmMenuGroup, index);
                        }
                    }
                    break;
                }

                case sShareMenuGroup:
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                // Text of zero length falls back to the activity title, as in the
                                // share action.
                                String nowPlayingStr = buildNowPlayingText(item);
                                if (nowPlayingStr.length() == 0)
                                {
                                    nowPlayingStr =
                                            getString(R.string.listening_to,
                                                    AppInfo.getActivityTitle(this, activityIndex));
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        nowPlayingStr);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case sTrackInfoMenuGroup:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            item.trackType.isLiveStream();
                            pendingItem = item;
                            // Shows the progress dialog; onPrepareDialog then starts the fetch for
                            // pendingItem.
                            showDialog(sGettingTrackInfoDialog);
                        }
                    }
                    break;
                }

                // Download and play: the cache service gets a PendingIntent that later starts
                // AudioService on this track, and inside that intent a second PendingIntent that
                // reloads this screen's playlist file through the manager.
                case sDownloadAndPlayMenuGroup:
                {
                    if (playlist != null)
                    {
                        AudioItem item =
                                playlist.getItem(index);
                        if (item != null)
                        {
                            if (item.isDownloadable() && !item.trackType.isLiveStream())
                            {
                                // Each PendingIntent takes its own code from RequestCodes.next,
                                // since PendingIntent.getService returns the existing
                                // PendingIntent when an intent equal under filterEquals, where
                                // extras do not count, is already registered with the same request
                                // code.
                                int requestCode = RequestCodes.next();
                                final String title = item.title;

                                Intent intent =
                                        new Intent("com.garnevia.laguadabandoffline.audio.action.PLAY",
                                                null, this,
                                                AudioService.class);
                                intent.putExtra("com.garnevia.laguadabandoffline.extra.TRACK_INDEX",
                                        index);
                                intent.putExtra("com.garnevia.laguadabandoffline.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    intent.putExtra("com.garnevia.laguadabandoffline.extra.PLAYLIST_ID",
                                            playlist.playlistId);
                                }
                                intent.putExtra("com.garnevia.laguadabandoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio501324_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.garnevia.laguadabandoffline.extra.TITLE",
                                            title);
                                }

                                Intent loadPlaylistIntent = Audio501324_PlaylistManager.createLoadIntent(
                                        this, "Audio501324_playlist.json");
                                intent.putExtra("com.garnevia.laguadabandoffline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadPlaylistIntent, 0));

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode,
                                                intent, 0);
                                if (pendingIntent != null)
                                {
                                    // A bound cache service gets the request directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(item.url, false, true,
                                                pendingIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent =
                                                new Intent("com.garnevia.laguadabandoffline.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        Audio501324.this.getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI",
                                                item.url);
                                        cacheIntent.putExtra("com.garnevia.laguadabandoffline.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.garnevia.laguadabandoffline.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();

                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case sCacheTrackMenuGroup:
                {
                    if (playlist != null)
                    {
                        AudioItem item =
                                playlist.getItem(index);
                        if (item != null)
                        {
                            if (item.isDownloadable() && !item.trackType.isLiveStream())
                            {
                                // Plain caching: downloaded without autoplay, directly or through
                                // a DOWNLOAD intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.url);
                                }
                                else
                                {
                                    Intent cacheIntent =
                                            new Intent("com.garnevia.laguadabandoffline.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    Audio501324.this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI",
                                            item.url);
                                    cacheIntent.
                                            putExtra("com.garnevia.laguadabandoffline.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case sCancelDownloadMenuGroup:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item =
                                playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.url;
                            // A cancel goes out only when the shared map still shows the URL as
                            // queued or downloading; the intent goes to FileDownloader with the
                            // URL, the current time and the open cache file name.
                            if ((audioCacheService.cacheMap != null) && (url != null) && (url.length() > 0))
                            {
                                CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
                                if ((status == CacheItem.Status.QUEUED) ||
                                        (status == CacheItem.Status.DOWNLOADING))
                                {
                                    Intent cancelIntent =
                                            new Intent(
                                                    "com.garnevia.laguadabandoffline.FileDownloader.action.CANCEL",
                                                    null, audioCacheService.getApplicationContext(),
                                                    FileDownloader.class);
                                    cancelIntent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.garnevia.laguadabandoffline.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garnevia.laguadabandoffline.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFile);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case sPlayMenuGroup:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Plays through playTrack like the plain play entry.
                case sPlayCachedMenuGroup:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case sPauseMenuGroup:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playlistAndServiceMatch =
                                playlist.isSameAs(audioService.getPlaylist());

                        // Pause and stop act only on the row the service is currently on.
                        if (playlistAndServiceMatch && playlist.isCurrentIndex(index))
                        {
                            audioService.skipCount = 0;
                            audioService.setPaused(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio501324.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case sStopMenuGroup:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playlistAndServiceMatch =
                                playlist.isSameAs(audioService.getPlaylist());

                        if (playlistAndServiceMatch && playlist.isCurrentIndex(index))
                        {
                            audioService.skipCount = 0;
                            audioService.setPaused(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio501324.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case sRestartMenuGroup:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistAndServiceMatch =
                                playlist.isSameAs(audioService.getPlaylist());

                        // On the current row playback rewinds and saved progress is zeroed; on any
                        // other row only saved progress is zeroed, which needs the cache service.
                        // The list redraws when either happened.
                        boolean isServiceItem = playlistAndServiceMatch &&
                                playlist.isCurrentIndex(index);

                        boolean restarted = false;
                        if (isServiceItem)
                        {
                            audioService.skipCount = 0;
                            audioService.setPaused(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                            }
                            restarted = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                            restarted = true;
                        }

                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes through the bound cache service, or sends a DELETE intent when it is not
                // bound.
                case sDeleteFromCacheMenuGroup:
                {
                    if (playlist != null)
                    {
                        AudioItem item =
                                playlist.getItem(index);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(item.url);
                            }
                            else
                            {
                                Intent cacheIntent =
                                        new Intent("com.garnevia.laguadabandoffline.AudioCache.action.DELETE",
                                                null,
                                                Audio501324.this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI",
                                        item.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }

        return
                handled;
    }

    /**
     * Second permission step for setting a sound: records the pending request, then checks
     * WRITE_EXTERNAL_STORAGE. When granted it goes straight to setAsRingtone with the matching
     * RingtoneManager type; otherwise the system prompt is shown, after a rationale dialog when
     * the platform asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void saveTrackToStorage(int ringtoneType, int index)
    {
        permissionRequestType = ringtoneType;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permRationale = getString(R.string.file_save_permission_request);

                // Cancel and any other button clear the pending request; OK asks for the
                // permission.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestType, 1 to 3, is the request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(
                                        Audio501324.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;

                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionRationale(permRationale, onClickListener, onCancelListener);

                // after the user responds, the onRequestPermissionsResult callback
                // will be called with the user's responses.
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (ringtoneType)
            {
                // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
                // values do nothing.
                case sRingtoneMenuGroup:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case sNotificationMenuGroup:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case sAlarmMenuGroup:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after acting, so a later settings-screen result does not repeat the action.
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Shows a message dialog whose OK and Cancel buttons share onClickListener and whose dismissal
     * by back or outside touch calls onCancelListener.
     */
    private void showPermissionRationale(String permRationale,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(permRationale)
                        .setPositiveButton(android.R.string.ok, onClickListener);
        // The same listener also handles the cancel button.
        // Both buttons share one listener, which tells them apart by the button id passed to
        // onClick.
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request: for request codes 1 to 3, a first grant result of
     * PERMISSION_GRANTED sets the stored row as that sound; other codes go to the base class. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case sRingtoneMenuGroup:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager
                                .PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case sNotificationMenuGroup:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager
                                .PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case sAlarmMenuGroup:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager
                                .PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First permission step: records the pending request and explains why the system
     * write-settings screen is needed; OK opens that screen for this package with request code 50,
     * which onActivityResult picks up. The pending fields stay set until then.
     */
    private void requestSettingsPermission(int ringtoneType, int index)
    {
        permissionRequestType = ringtoneType;
        permissionTrackIndex = index;

        String permRationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The result is handled in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // package: followed by the application id selects this app's entry on the
                        // settings screen.
                        intent.setData(Uri.parse("package:com.garnevia.laguadabandoffline"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionRationale(permRationale, onClickListener, onCancelListener);
    }

    /**
     * The check is made only from API 23 (M) on; earlier versions get true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Fills the info strings for a live stream and opens the info dialog. The work is posted to
     * handler so it runs on the handler's thread whatever thread the task callback calls from; the
     * task and pending item are cleared before posting.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            Runnable r = new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(sGettingTrackInfoDialog);

                    // A null result, or the object StreamInfo.empty() returns, shows the item
                    // title only and no stream section.
                    if ((info == null) || (info == StreamInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Radio and song Tune give Radio, an empty line, then
                        // Tune, using the platform line separator.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each from a formatted string resource.
                        trackInfoShoutcast =
                                getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Streams have no artist, album or year here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(sTrackInfoDialog);

                    hasChangedHtml(item.url);
                }
            };
            handler.post(r);
        }
    }

    /**
     * True for a non-null argument that differs from lastErrorHtml. Example: with lastErrorHtml
     * null any non-null URL gives true; when a status callback stored exactly that URL, it gives
     * false and no stream query is made.
     */
    private boolean hasChangedHtml(String html)
    {
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Creates the two managed dialogs once per id; onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case sTrackInfoDialog:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).
                        inflate(
                                R.layout
                                        .audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(Audio501324.this);
                builder.setTitle(R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops filling the
                // dialog and the saved state records it closed.
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case sGettingTrackInfoDialog:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog; with no task running
                // the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(sGettingTrackInfoDialog);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including when the framework restores it after
     * recreation. For the info dialog it shows each section only when its text is non-empty; for
     * the progress dialog it starts the fetch for pendingItem, which is how a restored progress
     * dialog resumes the query.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case sTrackInfoDialog:
            {
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream and description sections follow one pattern:
                    // header, rule and text become visible together when the string is non-empty
                    // and are all set to GONE otherwise.
                    View artistHeader =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0))
                    {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeader =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeader =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0))
                    {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeader =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descHeader =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription !=
                            null) && (trackInfoDescription.length() > 0))
                    {
                        if (descHeader != null)
                            descHeader.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null)
                        {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a post so it runs after the dialog is
                            // laid out; it is applied only when a description is shown.
                            final ScrollView scrollview =
                                    (ScrollView)
                                            trackInfoView.findViewById(R.id
                                                    .scrollview);
                            if (scrollview != null)
                            {
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollview.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeader != null)
                            descHeader.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case sGettingTrackInfoDialog:
            {
                // With no pending item the dialog is removed again in a post.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams query the stream server; other items read the file's tags.
                    if (item.trackType.isLiveStream())
                    {
                        if (hasChangedHtml(item.url))
                        {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackCallback()
                            {
                                @Override
                                public final void onResult(StreamInfo result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onStatus(String message, int code)
                                {
                                    // For status codes -3 and -1 the message is kept in
                                    // lastErrorHtml.
                                    if (code == -3 || code == -1)
                                        lastErrorHtml = message;
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else
                        {
                            // When hasChangedHtml gives false, the dialog opens with the title
                            // only.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // The file's tags fill artist, album and year; a file whose tags can't be
                        // read gets the toast instead of the dialog.
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo)
                            {
                                removeDialog(sGettingTrackInfoDialog);
                                trackInfoTask = null;
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                if (trackInfo != null)
                                {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                }
                                else
                                {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                showingTrackInfo = true;
                                trackInfoScrollY = 0;
                                showDialog(sTrackInfoDialog);
                            }
                        };
                        // Failure closes the progress dialog and shows a toast instead of the info
                        // dialog.
                        Runnable failure = new Runnable()
                        {
                            public final void run()
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(sGettingTrackInfoDialog);
                                Toast.makeText(Audio501324.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task =
                                    new AssetTrackInfoTask(callback, failure);
                            trackInfoTask = task;
                            try
                            {
                                String path = item.url;
                                String folder = (playlist != null) ? playlist.assetFolder :
                                        "Audio501324/" + "playlist_939504_636870_501324";
                                // Assets are opened relative to the playlist's asset folder, or
                                // this screen's own while a saved playlist loads again after a
                                // restart; a null or empty folder uses the URL as is. Example:
                                // folder "x" and URL "a.mp3" give "x/a.mp3".
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    path = folder + "/" + item.url;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example a missing path; the catch then shows the dialog with
                                // title and description only.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(sGettingTrackInfoDialog);
                                            trackInfoScrollY = 0;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(sTrackInfoDialog);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets are read by URL on a background task with
                            // the same callbacks.
                            LocalTrackInfoTask task =
                                    new LocalTrackInfoTask(callback, failure);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // Posted rather than called directly, so the removal happens after this
                    // prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(sGettingTrackInfoDialog);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Picks up the return from the write-settings screen, request 50. With write access now
     * granted and a request still pending, it moves on to the storage step; without it the pending
     * request is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestType != -1) &&
                        (permissionTrackIndex != -1))
                {
                    saveTrackToStorage(permissionRequestType, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step for setting a sound: needs storage mounted writable, a playlist, a valid row and
     * a non-live item, plus telephony for TYPE_RINGTONE. Each failure shows a toast; success sends
     * the item, asset folder and type to SetRingtoneService, whose result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String storageStatus =
                Environment.getExternalStorageState();
        // Read-only storage is not enough here, unlike the file check in CacheStateTask.
        if (Environment.MEDIA_MOUNTED.equals(storageStatus))
        {
            AudioItem curAudioItem = null;

            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                if (playlist.isValidIndex(index))
                {
                    curAudioItem = playlist.getItem(index);
                }

                if (curAudioItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (curAudioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.garnevia.laguadabandoffline.SetRingtoneService.AUDIO_ITEM",
                                curAudioItem);
                        ringtoneIntent.putExtra("com.garnevia.laguadabandoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        ringtoneIntent.putExtra("com.garnevia.laguadabandoffline.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; the mappings above only pass those
     * three, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
            }
        }
        return label;
    }

    /**
     * Wraps a track description in the listening_to string. With a title, artist, album and year
     * are appended in parentheses, comma separated, and a remote item adds its URL. Example: title
     * Song, artist A, year 1999, no album, remote item, gives Song (A, 1999) followed by a space
     * and the URL. An empty title uses the URL alone; a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = null;
        if (item != null)
        {
            title = item.title;
            if ((title == null) || (title.length() == 0))
            {
                if ((item.url != null) && (item.url.length() > 0))
                {
                    title = item.url;
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length()
                        > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
            }
        }

        return getString(R.string.listening_to, (title != null) ? title : "");
    }

    /**
     * Handles the control strip. Play hands the service this playlist and plays its current index,
     * 0 without a playlist; previous and next go through the service when it holds this playlist
     * and otherwise only move the local selection; shuffle toggles and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int itemId = view.getId();

            if (itemId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio501324.this,
                            audioService.getClass());
                    // With a playlist the current index is sent as it is, including -1 when
                    // nothing is selected.
                    int curIndex =
                            ((playlist == null) ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.garnevia.laguadabandoffline.extra.TRACK_INDEX", curIndex);
                    intent.putExtra("com.garnevia.laguadabandoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (itemId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio501324.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio501324.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio501324.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Service not on this playlist: the highlight moves without starting playback.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio501324.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.SkipReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode ==
                        Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (itemId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Makes pause visible and play GONE only when isPlaying is true and the service holds this
     * playlist; otherwise the reverse. Missing buttons are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playlistPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playlistPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playlistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only switches the tint to activeColor and keeps the current icon; SEQUENTIAL and any
     * other mode set the shuffle icon and inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (newMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending tinted
     * activeColor; OFF and any other mode use the plain icon with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (newMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(Audio501324.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Label lookups are cached in fields; a missing label makes these setters do nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text reaches the saved state and the
     * no_track checks even when the label is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Posts the blink runnable once after the timer's interval and marks it running, so repeated
     * pause events do not stack posts.
     */
    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Removes the pending tick and forces the label visible so it is not left hidden; nothing
     * happens before the label has been looked up.
     */
    private void stopTimeBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Empty override; the base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
