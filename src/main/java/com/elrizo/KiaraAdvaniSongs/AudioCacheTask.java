/*
 * Base class for the cache worker services. IntentService handles the queued intents one at a time
 * on a worker thread, while onDestroy sets the volatile cancelled flag that subclasses check
 * between their steps. reply and send build and post the answer.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A helper service of AudioCacheService. It answers each request with a local broadcast that
 * carries the request's extras, and counts as cancelled once it is destroyed. One that is started
 * with startForegroundService shows a notification while it works.
 */
abstract class AudioCacheTask extends IntentService {
    static final String EXTRA_FILENAME = "com.elrizo.KiaraAdvaniSongs.extra.FILENAME";

    protected volatile boolean cancelled;
    private final boolean foreground;

    AudioCacheTask(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only foreground tasks post the notification, and they post it on every start command,
        // before IntentService queues the intent.
        if (foreground) {
            // The channel is the one AudioCacheService creates.
            startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    final Intent reply(Intent request, String action) {
        // All request extras are copied onto the answer, so a receiver can tell which file or key
        // it concerns. CATEGORY_DEFAULT matches filters that list that category.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
