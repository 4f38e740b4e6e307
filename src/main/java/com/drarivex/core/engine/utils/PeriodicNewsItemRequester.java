package com.drarivex.core.engine.utils;

import android.os.Handler;
import android.os.Message;

import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Each handled message schedules the next one, so polling repeats every interval until stop
 * removes the pending message.
 */
public class PeriodicNewsItemRequester {
    private final ServerRequestTask.ServerRequestTaskListener<NewsItem[]> mTaskListener;
    private final ServerRequest.ServerRequestListener<NewsItem[]> mRequestListener;


    // What we use for the messages
    private static final int MSG_MAKE_REQUEST = 42;

    // Our handler
    private final PeriodicNewsItemHandler mHandler = new PeriodicNewsItemHandler(this);

    public PeriodicNewsItemRequester(ServerRequestTask.ServerRequestTaskListener<NewsItem[]> taskListener, ServerRequest.ServerRequestListener<NewsItem[]> requestListener) {
        mTaskListener = taskListener;
        mRequestListener = requestListener;
    }

    /**
     * Make the request and schedule the next one
     */
    private void makeRequestAndSchedule() {
        makeRequest();
        scheduleRequest();
    }

    /**
     * Logs the poll; the owner overrides this to make its feed request
     */
    protected void makeRequest() {
        Log.debug(getClass(), "doing scheduled cms poll");
    }

    /**
     * Schedule the cms ping
     */
    private void scheduleRequest() {
        // For example, a cmsPollInterval of 60 seconds gives 60000 ms.
        long pollIntervalMs = getPollIntervalMs();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_MAKE_REQUEST), pollIntervalMs);

        Log.debug(getClass(), "scheduled cms poll for " + new Date(System.currentTimeMillis() + pollIntervalMs));
    }

    public long getPollIntervalMs()
    {
        // Grab our cms poll interval from the config and turn in to milliseconds since it's in seconds
        return Config.getInstance().getConfigJson().cmsPollInterval * 1000L;
    }

    public void start() {
        // Not already started?
        if (!isStarted()) {
            // The first poll runs one full interval after start. makeRequestNow polls at once.
            scheduleRequest();
        }
    }

    /**
     * Pending polls are removed first, so calling this never leaves two polls queued.
     */
    public void makeRequestNow() {
        // Stop current requests
        stop();

        // Start new one
        makeRequestAndSchedule();
    }


    public boolean isStarted() {
        // Check there's a scheduled request
        return mHandler.hasMessages(MSG_MAKE_REQUEST);
    }

    public void stop() {
        // Stop all messages of this type
        Log.debug(getClass(), "removing all scheduled cms polls");
        mHandler.removeMessages(MSG_MAKE_REQUEST);
    }

    public static class PeriodicNewsItemHandler extends Handler {
        /**
         * Queued messages hold the handler but not the requester. Once the requester is collected,
         * handling a message does nothing and the polling loop ends.
         */
        private final WeakReference<PeriodicNewsItemRequester> mRequester;

        public PeriodicNewsItemHandler(PeriodicNewsItemRequester requester) {
            mRequester = new WeakReference<>(requester);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MAKE_REQUEST:
                    PeriodicNewsItemRequester requester = mRequester.get();
                    if (requester != null) {
                        requester.makeRequestAndSchedule();
                    }
                    break;
            }
        }
    }

}
