/*
 * Runs playlist work on an IntentService's worker thread: loading a saved playlist from a private
 * file, expanding the current playlist with entries from string-array resources, and saving it
 * back. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static helpers, and results go out as local broadcasts. The
 * loaded or expanded playlist is kept in a static field that other classes read. A CANCEL intent
 * is handled in onStartCommand on the main thread, so it can mark the running store or builder as
 * cancelled while the worker is still busy.
 */
package com.garnevia.laguadabandoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501324_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance. It is set only after a load or expand
   * succeeds, just before the matching broadcast, so receivers already see the new playlist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the main thread reads these in onStartCommand and onDestroy while the worker
   * thread creates and runs them.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistBuilder builder;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio501324_PlaylistManager()
  {
    super("Audio501324_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // While a save is in progress its store is left alone so the file can be written to the end. A
    // load, or a save started without SAVING status, is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.state == Playlist.PlaylistStore.State.LOADING) || (this.store.state == Playlist.PlaylistStore.State.SAVING))) {
      this.store.state = Playlist.PlaylistStore.State.CANCELLED;
    }
    if ((this.builder != null) && ((this.builder.state == Playlist.PlaylistBuilder.State.RUNNING) || (this.builder.state == Playlist.PlaylistBuilder.State.FINISHING))) {
      this.builder.cancel();
    }
    super.onDestroy();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so cancellation takes effect at
    // once rather than after the current job. The intent is still passed to super and later
    // reaches onHandleIntent, which does nothing with it.
    if ((intent != null) && ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = Playlist.PlaylistStore.State.CANCELLED;
      }
      if (this.builder != null) {
        this.builder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME");
        // With no extra, the maximum age is a day. createLoadIntent passes 0, which turns the age
        // check off.
        long maxAgeMillis = intent.getLongExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation from any of the three sources wins over the load result, even over a
        // playlist that was read successfully.
        if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
        {
          if (loadedPlaylist == null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // The status says why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING as set by
            // loadPlaylist, or still LOADING if the store ended in FAILED without an exception.
            broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = loadedPlaylist;
        broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
      }
      else if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the playlist held in the static field, so a LOAD must have succeeded
        // first.
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.playlistId;
        // Each id defaults to 0 when the extra is missing. The four arrays are read by index as
        // one entry each.
        int filesResId = intent.getIntExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFileName = intent.getStringExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A save after expanding is only looked at when a file name is given. The save itself runs
        // once the EXPANDED broadcast has gone out.
        if (!"".equals(saveFileName)) {
          saveAfterExpanding = intent.getBooleanExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.playlistId);
          expandedPlaylist = null;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.builder = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
            if (this.builder != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The new playlist keeps the id, title and playback settings of the current one and
              // only gets new entries.
              this.builder.ownerClassName = playlist.ownerClassName;
              this.builder.sourceType = playlist.sourceType;
              this.builder.assetFolder = playlist.assetFolder;
              this.builder.updateMode = playlist.updateMode;
              this.builder.shuffleMode = playlist.shuffleMode;
              this.builder.repeatMode = playlist.repeatMode;
              expandedPlaylist = this.builder.setEntries(files, titles, descriptions, trackTypes).create();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // The builder may have been cancelled from the main thread while create() ran. That is
        // reported as a cancellation rather than as an expansion error, whatever create()
        // returned.
        if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast and before the static field changes.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, saveFileName);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current, which may be null. savePlaylist then reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }
      else
      {
        "com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    // A fresh store for each load, so a cancel from onStartCommand or onDestroy reaches this
    // load's store.
    this.store = new Playlist.PlaylistStore();
    if (this.store != null)
    {
      try
      {
        // The time is taken before reading, so the age counts from when the load started. Example:
        // maxAgeMillis 86,400,000 and loadedAtMillis 90,000,000 ms before now gives age
        // 90,000,000, which is more than the maximum, so STALE.
        long now = System.currentTimeMillis();
        this.store.load(this, fileName);
        if ((!this.store.isCancelled()) && (this.store.state != Playlist.PlaylistStore.State.FAILED))
        {
          long age = now - this.store.loadedAtMillis;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only this branch returns a playlist. Every other path returns null and leaves the
            // status for the caller's broadcast.
            playlist = new Playlist(this.store, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file is told apart from other read errors, so NOT_FOUND can be reported
        // instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    DataOutputStream dos = null;
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // With status SAVING, onDestroy leaves this store alone.
    setStatus(PlaylistStatus.SAVING);
    this.store = new Playlist.PlaylistStore(playlist);
    if (this.store == null) {
      return;
    }
    try
    {
      this.store.state = Playlist.PlaylistStore.State.SAVING;
      try
      {
        // MODE_PRIVATE replaces any existing file of that name.
        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
        this.store.write(dos);
        this.store.state = Playlist.PlaylistStore.State.SAVED;
      } catch (IOException e) {
          this.store.state = Playlist.PlaylistStore.State.FAILED;
          throw e;
      } finally {
    	  // Flush comes before close, and close still runs if flush fails. An IOException here
    	  // goes to the outer catch just like one from write.
    	  if (dos != null) try { try { dos.flush(); } finally { dos.close(); } } catch (IOException e) { throw e; }
      }
      // Reached only when the write, flush and close all succeeded. Every failure falls through to
      // the ERROR_SAVING lines after the catch.
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // commit writes the value synchronously, so a getStatus call from another component right
    // after this sees the new status.
    SharedPreferences preferences = getSharedPreferences("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the persisted value, so it works from any Context without a running service. The names
   * come from setStatus via name(), so valueOf maps them back to the same constant. With nothing
   * stored yet the result is UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    // Sets the component explicitly, so this service is the one that gets the intent.
    Intent intent = new Intent("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.LOAD", null, context, Audio501324_PlaylistManager.class);
    intent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * The current status name is always included, and receivers use it to tell an error from a
   * cancellation. File name and playlist id are added only when known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.garnevia.laguadabandoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Matches the action and broadcast strings. The extra keys use a different prefix without the
   * class segment.
   */
  public static String getActionPrefix()
  {
    return "com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.";
  }
}
