/*
 * Runs playlist load, expand and save jobs on an IntentService worker, one queued intent at a
 * time, and reports each outcome by broadcast. The loaded or expanded result is kept in a static
 * field that getCurrentPlaylist and setCurrentPlaylist share with the rest of the process. EXPAND
 * and SAVE therefore act on whatever was last stored there. Every status change goes to
 * SharedPreferences as well as to a field, so the static queries can read progress without a
 * service instance. CANCEL is acted on in onStartCommand, which marks the running tasks cancelled
 * before the intent is queued.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321505_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a service instance between intents and can be read by callers that
     * never touch the service.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and cancellation written by one must be seen by the other.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    
    public Audio321505_PlaylistManager()
    {
        super( "Audio321505_PlaylistManager" );
    }



    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Opens the file, checks its stored timestamp and reads the body only when it is fresh.
     * Returns null for a cancelled, failed, stale, missing or unreadable file and leaves the
     * reason in status. A cancelled or failed open keeps the LOADING status set by the caller.
     */
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist    newPlaylist = null;
        
        this.loadTask = new Playlist.PlaylistLoader();
        
        if( this.loadTask != null )
        {
            try
            {
                long nowMillis = System.currentTimeMillis();
                this.loadTask.open( this, filename );
                if( this.loadTask.isCancelled() || this.loadTask.hasFailed() )
                    newPlaylist = null;
                else
                {
                    long age = nowMillis - this.loadTask.timestamp;
                    // A maxAge of zero or less turns the age check off, and a timestamp in the
                    // future (negative age) counts as stale. E.g. maxAge 86400000 and a file
                    // written 90000000 ms ago give STALE, and nothing is read.
                    if( maxAge > 0  &&  ( age < 0  ||  age > maxAge ) )
                        setStatus( PlaylistStatus.STALE );
                    else
                    {
                        newPlaylist = this.loadTask.read( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return newPlaylist;
    }


    /**
     * Returns the status last persisted by setStatus, or UNKNOWN if none is stored. A stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus( ContextWrapper context )
    {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
        		                  ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager", 0 );
        
        if( ( prefs != null )  &&  prefs.contains( "STATUS" ) )
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

        return status;
    }


    static void setCurrentPlaylist( Playlist newPlaylist )
    {
        currentPlaylist = newPlaylist;
    }
    
    
    /**
     * A null playlist or a null or empty filename fails before any I/O, with ERROR_SAVING and an
     * error broadcast carrying the filename if there is one.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( ( playlist == null )  ||  ( filename == null )  ||  "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
        else
        {
            setStatus( PlaylistStatus.SAVING );
            // The loader wrapped around the playlist does the writing. It is kept in loadTask like
            // a load, but onDestroy skips cancelling it while the status is SAVING.
            this.loadTask = new Playlist.PlaylistLoader( playlist );
            if( this.loadTask != null )
            {
                try
                {
                    this.loadTask.write( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    Intent broadcast = new Intent();
                    broadcast.setAction
                            ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcast.putExtra
                            ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME", filename );
                    // PLAYLIST_SAVED goes out only after write returns without an IOException and
                    // the status is SAVED.
                    sendBroadcast( broadcast );
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null );
                }
            }
        }
    }
    
    
    /**
     * Keeps the field and the stored copy in step. commit writes synchronously, so a static query
     * made right afterwards sees the new value.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences
        		                ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager", 0 );
        if( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null )
            {
                prefsEditor.putString( "STATUS", newStatus.name() );
                prefsEditor.commit();
            }
        }
    }
    
    
    /**
     * Receivers get the current status name, which tells them which stage failed; the filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction
        		( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.ERROR" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra
        		( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.STATUS",
        		  this.status.name() );
        if( filename != null )
            broadcast.putExtra( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME", filename );
        if( playlistId != null )
            broadcast.putExtra( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        sendBroadcast( broadcast );
    }
    
    
    /**
     * These queries read the persisted status, not a live service, so they report the last value
     * written even after the service has stopped.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        boolean isExpanding = ( loadStatus( context ) == PlaylistStatus.EXPANDING );
        return isExpanding;
    }
    
    
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus  status = loadStatus( context );
        boolean         isLoadingOrExpanding = status == PlaylistStatus.LOADING
        		                               || status == PlaylistStatus.EXPANDING;

        return isLoadingOrExpanding;
    }
    
    
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus  status = loadStatus( context );
        boolean         isSavingOrExpanding = status == PlaylistStatus.SAVING
                                              || status == PlaylistStatus.EXPANDING;

        return isSavingOrExpanding;
    }
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy()
    {
        // On teardown a pending or running load is marked cancelled unless a save is in progress,
        // which leaves a write to finish. An active expansion is cancelled whatever the status.
        if( this.status != PlaylistStatus.SAVING
            &&  this.loadTask != null  &&  ( this.loadTask.isPending() || this.loadTask.isRunning() ) )
        {
            this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
        if( this.expandTask != null  &&  ( this.expandTask.isPending() || this.expandTask.isRunning() ) )
            this.expandTask.cancel();
        
        super.onDestroy();
    }
    
    
    /**
     * Dispatches on the action. IntentService handles intents one after another on its worker, so
     * LOAD, EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent( Intent workIntent )
    {
        // Gets data from the incoming Intent
        if( workIntent != null )
        {
            String action = workIntent.getAction();
            if( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.LOAD".equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                Playlist    loadedPlaylist = null;
                String      filename = workIntent.getStringExtra
                        ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME" );
                // The default max age is 86400000 ms, which is 24 hours.
                long        maxAgeMillis = workIntent.getLongExtra
                        ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if( filename == null  ||  "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    loadedPlaylist = loadPlaylist( filename, maxAgeMillis );
                    // Cancellation is checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist is not
                    // replaced.
                    if( this.cancelled  ||  ( this.loadTask != null  &&  this.loadTask.isCancelled() )
                        || ( this.expandTask != null  &&  this.expandTask.isCancelled() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( loadedPlaylist != null )
                    {
                        if( loadedPlaylist != null )
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction
                                    ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra
                                    ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME",
                                      filename );
                            sendBroadcast( broadcast );
                        }
                    }
                    else
                    {
                        // For a null result without cancellation, the STATUS extra carries the
                        // reason left by loadPlaylist, e.g. STALE or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction
                                ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcast.putExtra
                                ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.STATUS", this.status.name() );
                        broadcast.putExtra
                                ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( broadcast );
                    }
                }
            }
            else if( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.EXPAND".equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion starts from the current static playlist. With none set, it goes
                // straight to ERROR_EXPANDING with an error broadcast that has neither filename
                // nor id.
                Playlist    playlist = currentPlaylist;
                if( playlist != null )
                {
                    Playlist    expandedPlaylist = null;
                    String      playlistId = playlist.id;

                    int         filesResId = workIntent.getIntExtra
                            ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int         titlesResId = workIntent.getIntExtra
                            ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int         descriptionsResId = workIntent.getIntExtra
                            ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int         trackTypesResId = workIntent.getIntExtra
                            ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String      filename = workIntent.getStringExtra
                            ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME" );
                    boolean     saveAfterExpanding = false;
                    // The save flag is read whenever the filename is not the empty string. A null
                    // filename therefore still reads it, and the later savePlaylist reports
                    // ERROR_SAVING.
                    if( ! "".equals( filename ) )
                        saveAfterExpanding = workIntent.getBooleanExtra
                                ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    
                    // Cancellation before expansion starts skips all resource reads and is reported
                    // once.
                    if( this.cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else if( playlist != null )
                    {
                        Resources   resources = getResources();
                        if( resources != null )
                        {
                            this.expandTask = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                            if( this.expandTask != null )
                            {
                                // Each resource id is 0 when its extra is missing. The four arrays
                                // go side by side to expand, and the playlist's description,
                                // artwork, category and author are copied onto the expander first.
                                String[] expFiles = resources.getStringArray( filesResId );
                                String[] expTitles = resources.getStringArray( titlesResId );
                                String[] expDescriptions = resources.getStringArray( descriptionsResId );
                                String[] expTrackTypes = resources.getStringArray( trackTypesResId );
                                this.expandTask.description = playlist.description;
                                this.expandTask.artwork     = playlist.artwork;
                                this.expandTask.category    = playlist.category;
                                this.expandTask.author      = playlist.author;
                                
                                expandedPlaylist = this.expandTask.expand
                                                       ( expFiles, expTitles, expDescriptions, expTrackTypes ).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion wins over a result: the expanded
                    // playlist is dropped and currentPlaylist is kept.
                    if( this.expandTask != null  &&  this.expandTask.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if( expandedPlaylist == null )
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        if( expandedPlaylist != null )
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction
                                    ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra
                                    ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.PLAYLIST_ID",
                                      expandedPlaylist.id );
                            sendBroadcast( broadcast );
                        }
                        
                        // The save runs in the same call, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING. Receivers get
                        // PLAYLIST_EXPANDED before the save result.
                        if( saveAfterExpanding )
                        {
                            savePlaylist( expandedPlaylist, filename );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.SAVE".equals( action ) )
            {
                // Saves whatever playlist is current; if none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                Playlist    playlist = currentPlaylist;
                String      filename = workIntent.getStringExtra
                        ( "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME" );

                savePlaylist( playlist, filename );
            }
            else if( "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    
    /**
     * Runs on the main thread as soon as the intent arrives, ahead of any queued work, so CANCEL
     * can reach a job already running in onHandleIntent. The cancelled flag stays set for this
     * instance, so any later LOAD or EXPAND it handles is reported as cancelled. stopSelf then
     * asks the service to stop.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( ( intent != null )
            &&  "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
        {
            this.cancelled = true;
            if( this.loadTask != null )
                this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            if( this.expandTask != null )
                this.expandTask.cancel();
            stopSelf();
        }
        
        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand( intent, flags, startId );
    }
}
