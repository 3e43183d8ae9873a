/*
 * Keeps the current map of cached audio items, keyed by source URI, and runs downloads, saves and
 * loads by starting separate downloader, saver, loader and updater services with intents and
 * listening for their replies on a LocalBroadcastManager. downloadWithOptions marks an item
 * queued, starts the downloader, adds the URI to pendingUrls and raises activeDownloadCount under
 * a foreground notification. Each finishing reply lowers the counter again; at zero the cache is
 * saved if it changed and the foreground state ends. savingFilename and loadingFilename hold the
 * save and load in flight, so replies for anything else are ignored. A static map shares cache
 * maps by file name, and shared preferences remember cache files known to be missing.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder that wraps this instance. Started clients send one of the
 * ACTION_* strings, which onStartCommand handles. Status changes, completions and errors reach
 * clients as local broadcasts carrying CATEGORY_DEFAULT.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{

    /**
     * Set in onCreate. Every reply from a helper service and every broadcast to clients goes
     * through this one instance, so none of them leave the process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * Handles replies from the downloader. A reply counts for this service when its cache file
     * name equals currentFilename or when the current map already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // This is the cache file that was current when the download started. For example, a
            // download starts under "a", then setCurrentFile("b") runs. The reply still carries
            // "a", so current_file is false and only the contains check can accept it.
            final String filename = intent.getStringExtra(
                EXTRA_AUDIO_CACHE_FILENAME);
            final boolean current_file = (
                filename != null &&
                filename.equals(currentFilename));

            // Marks the item as downloading and puts it in pendingUrls, so a later DOWNLOADED,
            // CANCELLED or ERROR reply lowers the counter. pendingUrls is a set, so a repeated
            // DOWNLOADING reply for the same URI adds nothing. The counter itself does not change
            // here.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                final String from_uri = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if (from_uri != null &&
                    from_uri.length() > 0 &&
                    (
                        current_file ||
                        currentCache.contains(from_uri)))
                {
                    final String filepath = intent.getStringExtra(
                        EXTRA_TO_PATH);
                    currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPending(from_uri);
                    broadcastDownloading(from_uri, filepath);
                }
            }

            // This is a plain if, not else-if, so the PROGRESS, CANCELLED and ERROR branches below
            // hang off this test. A DOWNLOADING action also reaches that chain but matches none of
            // its branches.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                final String from_uri = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (current_file ||
                        currentCache.contains(from_uri))
                    {
                        final String filepath = intent.getStringExtra(
                            EXTRA_TO_PATH);

                        // Sets the downloaded flag and the status together. The status change goes
                        // through statusListener, which bumps changedTime and so makes isChanged
                        // true.
                        currentCache.setDownloaded(from_uri, true);
                        currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent arrives through the downloader from
                        // downloadWithOptions. If it was cancelled meanwhile, send throws
                        // CanceledException, which is swallowed so the rest of the bookkeeping
                        // still runs.
                        if (intent.getBooleanExtra(
                            EXTRA_AUTOPLAY,
                            false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Read before the URI is taken out of pendingUrls, because after the
                        // removal isPending would return false.
                        boolean was_pending = (current_file || isPending(from_uri));
                        // pendingUrls goes back to null once it is empty. isPending and addPending
                        // both treat null as an empty set.
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(from_uri, filepath);
                        // Example: two downloads leave activeDownloadCount at 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, which saves the cache if it changed and removes the
                        // notification with stopForeground(true). The clamp to 0 stops a stray
                        // reply from pushing the count negative.
                        if (was_pending)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // Runs whether or not the contains check above passed. A completed download
                    // that belongs to some other cache file is recorded in that file, not in the
                    // current map.
                    if (!current_file)
                    {
                        final String filepath = intent.getStringExtra(
                            EXTRA_TO_PATH);
                        // All three strings must be non-empty. A reply with no cache file name is
                        // not forwarded to the updater.
                        if (
                            filename != null && filename.length() > 0 &&
                                from_uri != null && from_uri.length() > 0 &&
                                filepath != null && filepath.length() > 0)
                        {
                            // Update the other cache file in a background service
                            final Intent updaterIntent = new Intent(
                                UPDATER_ACTION_SET_DOWNLOADED, null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(
                                EXTRA_AUDIO_CACHE_FILENAME,
                                filename);
                            updaterIntent.putExtra(
                                EXTRA_KEY,
                                from_uri);
                            updaterIntent.putExtra(
                                EXTRA_PATH,
                                filepath);

                            // ContextCompat uses startForegroundService on API 26 and later and
                            // plain startService before that.
                            android.support.v4.content.ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updaterIntent);
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                final String from_uri = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if (from_uri != null &&
                    from_uri.length() > 0 &&
                    (
                        current_file ||
                        currentCache.contains(from_uri)))
                {
                     // setProgress takes ints, so both byte counts are narrowed by cast. They keep
                     // their value only below 2^31 bytes. A missing extra reads as 0.
                     long progressBytes = intent.getLongExtra(
                         EXTRA_PROGRESS_BYTES,
                         0);
                     long totalBytes = intent.getLongExtra(
                         EXTRA_TOTAL_BYTES,
                         0);
                     String filepath = intent.getStringExtra(
                         EXTRA_TO_PATH);

                     // Show only the file name
                     if (filepath != null)
                     {
                         // Example: "/x/y/song.mp3" gives "song.mp3". A path with only
                         // backslashes, such as "d\\song.mp3", uses the backslash index. A path
                         // with no separator is kept whole.
                         int i = filepath.lastIndexOf('/');
                         if (i < 0)
                             i = filepath.lastIndexOf('\\');
                         if (i >= 0)
                             filepath = filepath.substring(i + 1);
                     }
                     else
                         filepath = "";

                     // Reuses the shared builder, so the title, icon and ongoing flag stay the
                     // same and only the text and the bar change. Posting under the id passed to
                     // startForeground updates the foreground notification in place. With
                     // totalBytes 0 the call is setProgress(0, 0, false), which shows no bar.
                     final Notification notification = getNotificationBuilder()
                         .setContentText(filepath == null ? "" : filepath)
                         .setProgress((int)totalBytes, (int)progressBytes, false)
                         .build();
                     notificationManager.notify(
                         R.id.audio_download_notification,
                         notification);
                }
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
                final String from_uri = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if (from_uri != null &&
                    from_uri.length() > 0 &&
                    (
                        current_file ||
                        currentCache.contains(from_uri)))
                {
                    // A cancelled download does not go to clients as a broadcast here; clients
                    // learn of it through the status-change broadcast that statusListener sends.
                    currentCache.setStatus(from_uri, CacheItem.Status.CANCELLED);

                    // Only a download this instance counted lowers the counter: one that is
                    // pending here, or one started under the current file.
                    if (
                        current_file ||
                        isPending(from_uri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
			}
			else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
                final String from_uri = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if (from_uri != null &&
                    from_uri.length() > 0 &&
                    (
                        current_file ||
                        currentCache.contains(from_uri)))
                {
                    currentCache.setStatus(from_uri, CacheItem.Status.ERROR);

                    // A non-empty message travels in EXTRA_FILE through broadcastErrorFile.
                    // Otherwise broadcastError sends EXTRA_FILE as an empty string.
                    final String message = intent.getStringExtra(
                        EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0)
                        broadcastErrorFile(message);
                    else
                        broadcastError();

                    if (
                        current_file ||
                        isPending(from_uri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
			}
        }
    }

    /**
     * Each receiver field is null before onCreate and after onDestroy. The null checks in onCreate
     * keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles replies from the saver started by saveCache. Each branch ends the save in flight,
     * then starts any load that was waiting behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the reply for the save in flight counts. savedTime takes the time the save
                // started, so a change made while the saver wrote is saved later; isChanged
                // compares it with the last status change. A load queued behind the save starts
                // afterwards.
                if (filename != null && filename.equals(savingFilename))
				{
                    savedTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
					{
                        loadFile(queuedFilename);
                        queuedFilename = "";
					}
				}
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
					{
                        loadFile(queuedFilename);
                        queuedFilename = "";
					}
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
					{
                        loadFile(queuedFilename);
                        queuedFilename = "";
					}
                }
            }
        }
    }

	private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles replies from the loader. A reply with EXTRA_MERGE_AND_DELETE comes from
     * checkNotFound(String) and folds another cache file into the current one. A reply without it
     * finishes an ordinary load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0)
                {
                    boolean merge_and_delete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE,
                        false);

                    if (merge_and_delete)
					{
                        boolean changed = false;

                        // A merge reply naming the current file is skipped. Merging a file into
                        // itself would delete the file backing the current cache.
                        if (filename.length() > 0 &&
                            !filename.equals(currentFilename))
                        {
                            // Acts only when a map is registered under that name in the static
                            // caches map. If none is, nothing changes and no broadcast is sent.
                            final AudioCacheMap cache = getCache(filename);
                            if (cache != null)
                            {
                                // Take over the loaded cache, merged with the current one
                                if (cache != null)
                                {
                                    // The loaded map takes over both listeners, so its deletes and
                                    // status changes report through this service from now on.
                                    cache.deleteListener = cacheListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null)
                                        cache.merge(currentCache);

                                    currentCache = cache;
                                    // The merged map is registered under the current file name,
                                    // replacing the old current map there. The entry under the
                                    // merged file's own name is removed a few steps below.
                                    registerCache(currentFilename, currentCache);
                                }

                                // Delete the merged cache file in a background task
                                final File mergedFile = getFileStreamPath(filename);
                                final String mergedPath = mergedFile.getAbsolutePath();
                                // The listener ignores the result of the delete. Whether or not
                                // the file is gone, the name is marked not found next.
                                if (mergedFile.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener()
                                        {
                                            @Override
                                            public void onComplete(boolean result)
                                            {
                                            }
                                        });
                                    task.execute(mergedPath);
                                }

                                // Stops checkNotFound(String) from starting a merge of this file
                                // again. Nothing here clears the mark.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                changed = true;
                            }
                        }

                        if (changed)
                        {
                            // Moving changedTime forward makes isChanged true, so the next
                            // saveIfChanged writes the merged contents under the current file
                            // name.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
					}
					else if (filename.equals(currentFilename))
					{
                        // Runs while loadingFilename still equals filename. If no map is
                        // registered and switchTo reaches loadFile, that call is therefore skipped
                        // rather than starting a second loader. Clearing loadingFilename last
                        // keeps this order.
                        switchTo(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        changedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
					}
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action))
            {
                // Only the load in flight is ended. loadingFilename is cleared so a later loadFile
                // for that name can start a loader again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge_and_delete = intent.getBooleanExtra(
                    EXTRA_MERGE_AND_DELETE,
                    false);

				// In merge mode a missing file is remembered so it is not tried again. In a plain
				// load, a missing current file goes to clients as an error.
				if (merge_and_delete)
				{
                    markNotFound(AudioCacheService.this, filename);
				}
				else
				{
                    if (filename != null && filename.equals(loadingFilename))
					{
                        broadcastError();
                        loadingFilename = "";
					}
				}
            }
            else if (LOADER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge_and_delete = intent.getBooleanExtra(
                    EXTRA_MERGE_AND_DELETE,
                    false);

				// Errors during a merge are dropped and do not mark the file not found, so a later
				// checkNotFound(String) call retries it.
				if (!merge_and_delete)
				{
                    if (filename != null && filename.equals(loadingFilename))
					{
                        broadcastError();
                        loadingFilename = "";
					}
				}
            }
        }

    }

	private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles replies from the updater that wrote a downloaded flag into a cache file other than
     * the current one. Its extras are the ones copied from the downloader reply before the updater
     * was started.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action))
            {
                final String from_uri = intent.getStringExtra(
                    EXTRA_KEY);
                if (from_uri != null && from_uri.length() > 0)
                {
                    final String filepath = intent.getStringExtra(
                        EXTRA_PATH);
                    boolean startAutoPlay = intent.getBooleanExtra(
                        EXTRA_AUTOPLAY,
                        false);
                    // The autoplay flag and PendingIntent reach here because the downloader's
                    // extras were copied into the updater intent.
                    if (startAutoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // If the URI is pending here, the same bookkeeping as for a direct download
                    // runs: remove it from pendingUrls, broadcast, lower the counter. Otherwise
                    // clients are only told that the file is downloaded.
                    if (isPending(from_uri))
					{
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(from_uri, filepath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
					}
					else
					{
                        broadcastDownloaded(from_uri, filepath);
					}
                }
            }
            else if (UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                final String from_uri = intent.getStringExtra(
                    EXTRA_KEY);
                // A cancelled or failed update lowers the counter only for a URI still pending
                // here. Clients get no broadcast from these branches.
                if (from_uri != null &&
                    from_uri.length() > 0 &&
                    isPending(from_uri))
				{
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
				}
            }
            else if (UPDATER_BROADCAST_ERROR.equals(action))
            {
                final String from_uri = intent.getStringExtra(
                    EXTRA_KEY);
                if (from_uri != null &&
                    from_uri.length() > 0 &&
                    isPending(from_uri))
				{
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
				}
            }
        }
    }

	private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run before any receiver is registered, since every registration below goes through
        // this instance.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance gives no sound. Lights and
        // vibration are off, and the notification is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_AUDIO_CACHE,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map built by the field initializer if it is null or the EMPTY sentinel. The
        // initializer attaches no status listener, so it is attached on the next step.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // A filter with CATEGORY_DEFAULT still matches replies that carry that category; a
            // reply with no categories matches either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

		if (saverReceiver == null)
		{
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
 			{
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names when the receivers are registered means no old
                // save or load blocks a new one with the same name.
                savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
 			{
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
			}
		}

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no helper reply can reach this instance while it is
        // being torn down.
        if (downloaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

		if (saverReceiver != null)
		{
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
		}

		if (loaderReceiver != null)
		{
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
		}

        if (updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the saver if anything changed. The saver receiver is already unregistered, so
        // this instance never sees the reply and savedTime stays as it was.
        saveIfChanged();

        if (currentCache != null)
        {
            // Detaches both listeners, since the map may stay reachable through the static caches
            // map after this service is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when new clients bind after every
     * client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        // START and SET_ITEM only get the service created and running; their branches do nothing
        // more.
        if (action.equals(ACTION_START))
		{
		}
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // saveFile receives an empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra(
                EXTRA_ONLY_IF_CHANGED,
                false);
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped when no status change came after
            // the last completed save.
            if (!onlyIfChanged || isChanged())
                saveFile(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(
                EXTRA_OVERWRITE,
                false);
            boolean autoplay = intent.getBooleanExtra(
                EXTRA_AUTOPLAY,
                false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The download result goes to clients through broadcasts, so the boolean returned here
            // is dropped.
            downloadWithOptions(from_uri, overwrite, autoplay, autoplayIntent);
		}
        else if (action.equals(ACTION_DELETE))
        {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from_uri);
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    static final String CHANNEL_AUDIO_CACHE = "audio_cache";
    private NotificationManager notificationManager;
    /**
     * Counts downloads that showForegroundNotification started and that have not yet reported a
     * finish. At zero the foreground notification goes away.
     */
    private int activeDownloadCount;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once, then reused by every download and progress update, so setContentText and
     * setProgress calls persist between them. setOnlyAlertOnce stops each progress update from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_AUDIO_CACHE)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises the counter by one. Calling startForeground again with the same id
     * replaces the notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification)
	{
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
	}

    /**
     * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it through
     * localBroadcaster only, so receivers outside the process never get it.
     */
    private void broadcastDownloading(String from_uri, String filepath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from_uri, String filepath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from_uri, String filepath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
	}

    final void broadcastLoaded(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
	}

    /**
     * EXTRA_FILE is set to an empty string, meaning the error names no file.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastErrorFile(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
	}

    /**
     * Unlike broadcastErrorFile, this puts the source URI in EXTRA_FILE and the text in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String from_uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, from_uri);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_uri, String filepath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Static and process-wide, so a map registered by one service instance is still reachable
     * after it is destroyed. Created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null cache removes the key's entry. A null or empty key is ignored. Putting a map under a
     * key already in use replaces the earlier one.
     */
    public static void registerCache(
        String key,
        AudioCacheMap cache)
    {
        if (key != null && key.length() > 0)
		{
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null)
			{
                if (cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
			}
		}
    }

    /**
     * Returns null for a null or empty key, before any cache is registered, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key)
    {
        if (key != null && key.length() > 0 && caches != null)
            return caches.get(key);
        else
            return null;
    }

    static final private String NOTFOUND_PREFIX = "notfound_";

    /**
     * Reads the boolean stored under "notfound_" plus the key in this service's private
     * preferences file. It is false when the entry is absent or the key is empty.
     */
    private static boolean checkNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
		{
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
                return sharedPreferences.getBoolean(NOTFOUND_PREFIX + key, false);
		}
        return false;
    }

    // Merges the given cache file into the current cache unless it is known to be missing
    public final void checkNotFound(String path)
    {
        if (path.length() > 0)
		{
            // Also skips the current file, which is already loaded. The loader replies with the
            // merge flag set, and the loader receiver handles that reply.
            if (!checkNotFound(this, path) &&
                !path.equals(currentFilename))
			{
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, path);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
			}
		}
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * checkNotFound sees the mark right away.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
		{
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
			{
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
				{
                    editor.putBoolean(NOTFOUND_PREFIX + key, true);
                    editor.apply();
				}
			}
		}
    }

    /**
     * The capacity passed to every AudioCacheMap built in this service: the field initializer,
     * onCreate and switchTo.
     */
    static final private int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The name of the file the saver is writing, or "" when no save is in flight. queuedFilename
     * names a load to start once that save replies.
     */
    private String savingFilename = "";
    private String queuedFilename = "";

	static final private String BROADCAST_DOWNLOADING = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.DOWNLOADING";
	static final private String BROADCAST_DOWNLOADED = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.DOWNLOADED";

    static final private String BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.CANCELLED";
    static final private String BROADCAST_LOADED = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.LOADED";
  static final private String BROADCAST_SAVED = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.SAVED";

	static final private String BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.ERROR";
    static final private String BROADCAST_DELETED = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.DELETED";
    static final private String BROADCAST_STATUS_CHANGE = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.STATUS_CHANGE";
    static final private String BROADCAST_ALREADY_IN_CACHE = "com.elrizo.KiaraAdvaniSongs.AudioCache.broadcast.ALREADY_IN_CACHE";

	static final private String ACTION_START = "com.elrizo.KiaraAdvaniSongs.AudioCache.action.START";
    static final private String ACTION_SAVE_CACHE = "com.elrizo.KiaraAdvaniSongs.AudioCache.action.SAVE_CACHE";
	static final private String ACTION_LOAD_CACHE = "com.elrizo.KiaraAdvaniSongs.AudioCache.action.LOAD_CACHE";
	  static final private String ACTION_SET_ITEM = "com.elrizo.KiaraAdvaniSongs.AudioCache.action.SET_ITEM";
    static final private String ACTION_DOWNLOAD = "com.elrizo.KiaraAdvaniSongs.AudioCache.action.DOWNLOAD";
    static final private String ACTION_DELETE = "com.elrizo.KiaraAdvaniSongs.AudioCache.action.DELETE";

    /**
     * Replies are matched against these strings with equals, so an intent whose action differs
     * even slightly reaches no branch.
     */
    static final private String DOWNLOADER_ACTION_CANCEL = "com.elrizo.KiaraAdvaniSongs.FileDownloader.action.CANCEL";
    static final private String DOWNLOADER_BROADCAST_DOWNLOADED = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.DOWNLOADED";
    static final private String DOWNLOADER_BROADCAST_DOWNLOADING = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.DOWNLOADING";
    static final private String DOWNLOADER_BROADCAST_PROGRESS = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.PROGRESS";
    static final private String DOWNLOADER_BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.CANCELLED";
    static final private String DOWNLOADER_BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.ERROR";

    static final private String SAVER_BROADCAST_SAVED = "com.elrizo.KiaraAdvaniSongs.AudioCacheSaver.broadcast.SAVED";
    static final private String SAVER_BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.AudioCacheSaver.broadcast.CANCELLED";
    static final private String SAVER_BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.AudioCacheSaver.broadcast.ERROR";

    static final private String LOADER_BROADCAST_LOADED = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.LOADED";
    static final private String LOADER_BROADCAST_FILE_NOT_FOUND = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final private String LOADER_BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.CANCELLED";
    static final private String LOADER_BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.ERROR";

    static final private String UPDATER_ACTION_SET_DOWNLOADED = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final private String UPDATER_BROADCAST_SAVED = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.broadcast.SAVED";
    static final private String UPDATER_BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.broadcast.CANCELLED";
    static final private String UPDATER_BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.broadcast.ERROR";

    static final private String EXTRA_FILENAME = "com.elrizo.KiaraAdvaniSongs.extra.FILENAME";
    static final private String EXTRA_MERGE_AND_DELETE = "com.elrizo.KiaraAdvaniSongs.extra.MERGE_AND_DELETE";
    static final private String EXTRA_ERROR_MESSAGE = "com.elrizo.KiaraAdvaniSongs.extra.ERROR_MESSAGE";
    static final private String EXTRA_STATUS = "com.elrizo.KiaraAdvaniSongs.extra.STATUS";
    static final private String EXTRA_KEY = "com.elrizo.KiaraAdvaniSongs.extra.KEY";
    static final private String EXTRA_PATH = "com.elrizo.KiaraAdvaniSongs.extra.PATH";
    static final private String EXTRA_FILE = "com.elrizo.KiaraAdvaniSongs.extra.FILE";
	  static final private String EXTRA_OVERWRITE = "com.elrizo.KiaraAdvaniSongs.extra.OVERWRITE";
    static final private String EXTRA_AUTOPLAY = "com.elrizo.KiaraAdvaniSongs.extra.AUTOPLAY";
    static final private String EXTRA_AUTOPLAY_INTENT = "com.elrizo.KiaraAdvaniSongs.extra.AUTOPLAY_INTENT";
    static final private String EXTRA_FROM_URI = "com.elrizo.KiaraAdvaniSongs.extra.FROM_URI";
    static final private String EXTRA_TO_PATH = "com.elrizo.KiaraAdvaniSongs.extra.TO_PATH";
    static final private String EXTRA_ACCEPT_HEADER = "com.elrizo.KiaraAdvaniSongs.extra.ACCEPT_HEADER";
    static final private String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elrizo.KiaraAdvaniSongs.extra.UNACCEPTABLE_MIME_TYPES";
	  static final private String EXTRA_TIMESTAMP = "com.elrizo.KiaraAdvaniSongs.extra.TIMESTAMP";
	  static final private String EXTRA_PROGRESS_BYTES = "com.elrizo.KiaraAdvaniSongs.extra.PROGRESS_BYTES";
	  static final private String EXTRA_TOTAL_BYTES = "com.elrizo.KiaraAdvaniSongs.extra.TOTAL_BYTES";
	  static final private String EXTRA_AUDIO_CACHE_FILENAME = "com.elrizo.KiaraAdvaniSongs.extra.AUDIO_CACHE_FILENAME";
  static final private String EXTRA_ONLY_IF_CHANGED = "com.elrizo.KiaraAdvaniSongs.extra.ONLY_IF_CHANGED";

	/**
	 * Sent to the downloader as the accept header for every download request.
	 */
	static final private String ACCEPT_AUDIO = "audio/*";

    /**
     * An empty name means no cache file has been chosen. setCurrentFile then adopts the new file
     * without saving the old one first.
     */
    private String currentFilename = "";
	private String loadingFilename;
    /**
     * All three hold System.currentTimeMillis values. changedTime moves on each status change,
     * savingTime when a save starts, and savedTime when the saver reports success.
     */
    private long changedTime;
    private long savingTime;
    private long savedTime;

    private Set<String> pendingUrls;

	/**
	 * Example: a change at 1000, a save started at 1200, another change at 1300. The save reply
	 * sets savedTime to 1200, and 1300 > 1200 keeps the cache marked changed.
	 */
	private boolean isChanged()
	{
        return (changedTime > savedTime);
	}

    /**
     * When non-null, this is told of each status change after the local broadcast has gone out.
     */
    private AudioCacheManager.StatusListener listener;

	/**
	 * This setter and the three below do nothing when currentCache is null, which is the case
	 * after onDestroy.
	 */
	public final void setItemSize(final String key, int size)
	{
        if (currentCache != null)
            currentCache.setSize(key, size);
	}

	public final void setItemFlag(final String key, boolean downloaded)
	{
        if (currentCache != null)
            currentCache.setDownloaded(key, downloaded);
	}

	public final void setItemStatusAt(
		final String key, final int position,
		final CacheItem.Status status)
	{
  		    if (currentCache != null)
    		    currentCache.setStatusAt(key, position, status);
  }

	public final void setItemStatus(
		final String key, final CacheItem.Status status)
	{
  		    if (currentCache != null)
    					currentCache.setStatus(key, status);
  }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets a new binder that wraps this same instance.
        return new LocalBinder<>(this);
    }

    /**
     * If no file was current yet, switchTo(filename, true) merges the in-memory items into the
     * target map. Otherwise the old map is registered and saved under its own name first, and
     * switchTo(filename, false) takes over the target without merging. Example: current "a" with
     * items, setCurrentFile("b") saves "a" and then loads "b".
     */
    public final void setCurrentFile(final String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // If the file is already current, then do nothing.
               if (filename.equals(currentFilename))
                    return;

                // With no previous file there is no name to save under, so the items gathered so
                // far go into the new file's map.
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchTo(filename, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                saveFile(currentFilename);
            }
            switchTo(filename, false);
        }
    }

    public final CacheItem getItem(final String from_uri)
    {
        if (currentCache != null)
            return currentCache.getItem(from_uri);
        else
            return CacheItem.empty();
    }

    public final boolean downloadFile(String from_uri)
    {
        return downloadWithOptions(from_uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent to the downloader. The result comes back as a
     * DOWNLOADER_BROADCAST_CANCELLED reply, which lowers the counter.
     */
    public final void cancelDownload(String from_uri)
    {
        if (currentCache != null && from_uri != null && from_uri.length() > 0)
        {
            CacheItem.Status status = currentCache.getStatus(from_uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent(
                    DOWNLOADER_ACTION_CANCEL, null,
                    getApplicationContext(),
                    FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, from_uri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * These accessors read only the current map. With it null, they return false or an empty
     * string.
     */
    final public boolean isCached(String from_uri)
    {
        return (currentCache != null && currentCache.contains(from_uri));
    }

    final public boolean isDownloaded(String from_uri)
    {
        return (currentCache != null && currentCache.isDownloaded(from_uri));
    }

    final public String getFilePath(String from_uri)
    {
        if (currentCache != null)
            return currentCache.getFilePath(from_uri);
        else
            return "";
    }

    public final String getTempPath(String from_uri)
    {
        if (currentCache != null)
            return currentCache.getTempPath(from_uri);
        else
            return "";
    }

    final public String getCurrentPath()
	{
        return (currentCache != null ? currentCache.getDirectory() : "");
	}

    /**
     * Returns true once a delete has been started or the flags have been reset, before any
     * background delete finishes. Returns false for an empty URI, storage that is not writable, or
     * an item not marked downloaded.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (currentCache != null)
        {
            if (uri != null && uri.length() > 0 &&
                StorageUtils.isWritable() && currentCache.isDownloaded(uri))
            {
                final String path = currentCache.getFilePath(uri);
                if (path != null && path.length() > 0)
                {
                    if (new File(path).exists())
                    {
                        // Delete in a background task. It ends on the map it started from, which
                        // stays set even when onDestroy clears currentCache meanwhile.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask.Listener listener = new FileDeleteTask.Listener()
                        {
                            @Override
                            public void onComplete(boolean success)
                            {
                                if (success)
                                {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(listener);
                        task.execute(path);
                    }
                    else
                    {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

	final boolean isPending(String key)
	{
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

    /**
     * An ArraySet keeps the small set of pending URIs cheap. Adding a URI already present changes
     * nothing.
     */
    private void addPending(String key)
	{
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(key);
	}

    /**
     * A map already registered under filename is reused and takes over the listeners. Otherwise a
     * new empty map is registered and the file is loaded into it. currentFilename changes only at
     * the end, after currentCache points to the new map.
     */
    private void switchTo(String filename, boolean saveCurrent)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            // No cache in memory yet, so start with an empty one and load it from file
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);

            loadFile(filename);
        }
        else
        {
            cache.deleteListener = cacheListener;
            cache.statusListener = statusListener;
            // Only with saveCurrent set are the items of the outgoing map merged into the target.
            // setCurrentFile passes false after saving the old map itself.
            if (saveCurrent &&
                currentCache != null &&
                cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }

        currentFilename = filename;
	}

    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // A load already in flight for the same name is not started again. Starting a load
            // also clears a matching queued name.
            if (!filename.equals(loadingFilename))
            {
                Intent loaderIntent = new Intent(
                    this,
                    AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * Saves the current map under the given name. The guards in saveCache cover a null map or an
     * empty name.
     */
    private void saveFile(String filename)
	{
        saveCache(filename, currentCache);
	}

    private void saveCache(String filename, AudioCacheMap cache)
    {
        if (filename != null &&
            filename.length() > 0 && cache != null)
        {
            // A second save of the same file while one is in flight is dropped. Later changes stay
            // visible through isChanged, so saveIfChanged saves them after the reply.
            if (!filename.equals(savingFilename))
			{
                Intent saverIntent = new Intent(
                    this,
                    AudioCacheSaver.class);
                // Registers the map under filename first, so it can be reached through
                // getCache(filename) before the saver starts.
                registerCache(filename, cache);
                saverIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
			}
		}
    }

    private void saveIfChanged()
    {
        if (isChanged())
        {
            saveCache(currentFilename, currentCache);
        }
    }

  /**
   * Returns true when the URI is already pending, is already on disk, or a download was started.
   * Returns false for a null map, an empty URI, or storage that is not writable.
   */
  public final boolean downloadWithOptions(
        final String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
        if (isPending(from_uri))
            return true;

	    	// Built before the checks. It is used only when a download starts, to put the service
	    	// in the foreground.
	    	Notification notification = getNotificationBuilder()
	    		.setContentText("")
	    		.build();

        if (currentCache != null && from_uri != null &&
            from_uri.length() > 0)
        {
            if (!overwrite &&
                currentCache.isDownloaded(from_uri))
            {
                String filepath = currentCache.getFilePath(from_uri);
                // The downloaded flag can outlive the file on disk. When the file is missing,
                // control falls through and the file is downloaded again.
                if (new File(filepath).exists())
                {
                    currentCache.setStatus(from_uri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(from_uri, filepath);
                    return true;
                }
                // If the file does not exist, then re-download.
            }

            if (StorageUtils.isWritable())
            {
                // Every request handed to the downloader raises activeDownloadCount by one and
                // starts foreground. Matching DOWNLOADED, CANCELLED or ERROR replies lower it again.
                showForegroundNotification(notification);
                currentCache.setStatus(from_uri, CacheItem.Status.QUEUED);

                // Creates the cache directory before the target path is made and handed to the
                // downloader.
                new File(currentCache.getDirectory()).mkdirs();
                String to_path = currentCache.createFilePath(from_uri);
                currentCache.setFilePath(from_uri, to_path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(
                    EXTRA_FROM_URI,
                    from_uri);
                downloadIntent.putExtra(
                    EXTRA_TO_PATH,
                    currentCache.getFilePath(from_uri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_AUDIO);
                downloadIntent.putExtra(
                    EXTRA_AUTOPLAY,
                    autoplay);
                downloadIntent.putExtra(
                    EXTRA_AUDIO_CACHE_FILENAME,
                    currentFilename);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra(
                        EXTRA_AUTOPLAY_INTENT,
                        autoplayIntent);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                // The downloader receives "text/html" as an unacceptable type, along with the
                // audio accept header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(downloadIntent);

                // Marked pending only after the downloader is started. The later DOWNLOADING reply
                // adds the URI again, which the set ignores.
                addPending(from_uri);

                return true;
            }
        }

        return false;
	}

    /**
     * Declared above currentCache, whose initializer reads it. Instance fields initialize in
     * textual order, so moving this below would pass null.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
	{
        @Override
        public void onDeleted(
            String from_uri,
            String filepath,
            boolean deleted)
		{
            if (deleted)
                broadcastDeleted(from_uri, filepath);
            else
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, filepath));
		}
	};

  private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);

	/**
	 * Every status change on the current map moves changedTime forward, which is what makes
	 * isChanged and saveIfChanged write the cache out.
	 */
	private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener()
	{
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
		{
            AudioCacheService.this.changedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcaster.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
		}
	};

}
