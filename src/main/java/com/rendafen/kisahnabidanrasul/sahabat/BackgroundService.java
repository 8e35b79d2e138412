/*
 * Turns each startService call into an AsyncTask Job on the shared thread pool, so starts run
 * concurrently, and subclasses supply only run. The jobs set tracks live jobs and is touched only
 * on the main thread (onStartCommand, onPostExecute, onCancelled, onDestroy), which is why a plain
 * HashSet is enough. Every job ends in end, which broadcasts the answer and stops the service once
 * the set is empty. Subclasses may send interim answers themselves through answer and send.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * What FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share. Each start
 * is a Job run off the main thread. Its answer goes out as the local broadcast named after the
 * service ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheSaver.broadcast.SAVED"), with category
 * DEFAULT and the start's extras. The service stops itself when no job is left. Destroying it
 * cancels the jobs still running, and they answer CANCELLED.
 */
abstract class BackgroundService extends Service {

    private final Set<Job> jobs = new HashSet<Job>();

    /**
     * Does the work of one start off the main thread, and gives the name of the broadcast that
     * ends it. An exception ends it with ERROR, its text in ERROR_MESSAGE.
     */
    abstract String run(Job job, Intent request) throws Exception;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = new Job(intent);
        jobs.add(job);
        // THREAD_POOL_EXECUTOR rather than execute's serial executor, so one long job does not
        // hold up the others.
        job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // If the process dies, Android does not restart the service to redo the lost starts.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts each worker thread. The job's CANCELLED answer then comes from
        // onCancelled on the main thread.
        for (Job job : new ArrayList<Job>(jobs)) {
            job.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means these services can only be started, not bound.
        return null;
    }

    /**
     * A service started with startForegroundService shows this while it works.
     */
    final void showForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    /**
     * The broadcast name of this service, with the request's extras.
     */
    final Intent answer(String name, Intent request) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so a receiver can match an answer to its request by
        // FILENAME, FROM_URI and the like.
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent intent) {
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final class Job extends AsyncTask<Void, Void, Intent> {

        private final Intent request;

        Job(Intent request) {
            this.request = request;
        }

        @Override
        protected Intent doInBackground(Void... none) {
            try {
                // The name run returns becomes the action. The intent is built here on the worker
                // thread and sent from onPostExecute on the main thread.
                return answer(run(this, request), request);
            } catch (Exception e) {
                // e.toString() gives the exception's class name and message.
                return answer("ERROR", request).putExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.ERROR_MESSAGE", e.toString());
            }
        }

        @Override
        protected void onPostExecute(Intent answer) {
            end(answer);
        }

        @Override
        protected void onCancelled() {
            // Once cancel has been called, AsyncTask calls this instead of onPostExecute, so the
            // answer is CANCELLED even if run had finished.
            end(answer("CANCELLED", request));
        }

        private void end(Intent answer) {
            send(answer);
            jobs.remove(this);
            // The service stops only when the last job ends. A start that arrives after that
            // creates the service again.
            if (jobs.isEmpty()) {
                stopSelf();
            }
        }
    }
}
