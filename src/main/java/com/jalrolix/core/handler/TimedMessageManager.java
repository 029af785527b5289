/*
 * Counts down timed chat messages. startCountDownMessage stores a message in a shared id-keyed map
 * and schedules a task, through Utils.runOnUiThreadDelayed, that ticks once a second. Each tick
 * hands messages within half a second of expiry to MessageHandlerImp and drops them from the map.
 * It also posts a sticky RefreshConversationEvent when a counted message belongs to the shown
 * conversation. The task reschedules itself until the map is empty; the stop methods remove
 * entries early.
 */
package com.jalrolix.core.handler;

import android.app.Application;
import android.content.Context;

import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.model.event.RefreshConversationEvent;
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseMessageViewHolder;
import com.jalrolix.mochasdknew.util.Utils;
import com.jalrolix.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Manage timed message in app
 */
public class TimedMessageManager {

    /**
     * Tick period in milliseconds; half of it, 500 ms, is also the remaining time below which a
     * message counts as expired.
     */
    private final int ONE_SECOND = 1000;
    private static final String TAG = TimedMessageManager.class.getSimpleName();
    private static TimedMessageManager mInstance;
    /**
     * Keyed by message id; in this class, entries are only removed: for expired ids on each tick,
     * and all at once in destroyFragment.
     */
    private final ConcurrentHashMap<Long, BaseMessageViewHolder> mapHolderMessage;
    /**
     * Messages currently counting down, keyed by message id; the tick keeps rescheduling only
     * while this map is non-empty.
     */
    private final ConcurrentHashMap<Long, Message> listMessageCounting;
    /**
     * True while taskCountDown is scheduled, so startCountDownMessage schedules it only when it is
     * not already running.
     */
    private boolean hasStarted = false;
    private boolean processingTimer;


    private TimedMessageManager() {
        mapHolderMessage = new ConcurrentHashMap<>();
        listMessageCounting = new ConcurrentHashMap<>();
        mapHolderMessage.clear();
        listMessageCounting.clear();
    }

    public static synchronized TimedMessageManager getInstance() {
        if (mInstance == null) {
            mInstance = new TimedMessageManager();
        }

        return mInstance;
    }

    /**
     * Both maps are emptied without cancelling the callback; the next tick then sees an empty map
     * and stops the timer itself.
     */
    public void destroyFragment() {
        mapHolderMessage.clear();
        listMessageCounting.clear();
    }

    /**
     * A null message or an id of zero or below is ignored; an id already present has its stored
     * message replaced rather than counted twice.
     */
    public synchronized void startCountDownMessage(Message message) {
        if (message == null || message.getId() <= 0) return;

        checkProcessingTimer();
        try {
            listMessageCounting.put(message.getId(), message);
            if (!hasStarted) {
                startTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized void stopCountDownMessage(Message message) {
        Log.d(TAG, "stopCountDownMessage");
        try {
            listMessageCounting.remove(message.getId());
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listMessageCounting.isEmpty()) {
            stopTimer();
        }
    }

    /**
     * Removes every counting message whose conversation key equals the argument; the timer stays
     * scheduled and stops on its next tick if the map is left empty.
     */
    public synchronized void stopCountDownWhenDeleteThread(String conversationKey) {
        checkProcessingTimer();
        if (listMessageCounting.size() > 0) {
            Set<Long> removeSet = new HashSet<>();
            ArrayList<Message> listUpdateContent = new ArrayList<>();
            Set<Map.Entry<Long, Message>> entrySet = listMessageCounting.entrySet();
            for (Map.Entry<Long, Message> entry : entrySet) {
                Message message = entry.getValue();
                if (message.getConversationKey().equals(conversationKey)) {
                    removeSet.add(entry.getKey());
                    listUpdateContent.add(message);
                }
            }

            if (!removeSet.isEmpty()) {
                Conversation conversation = null;
                Context context = MochaSDKManager.Companion.getInstance().getContext();
                if (context instanceof Application){
                    conversation = ConversationHandler.Companion.getInstance(context).getShowingconversation();
                }

                if (null != conversation) {
                    Long showingId = conversation.getId();
                    // The event carries the id of whichever conversation is showing, deleted or
                    // not, along with the removed messages and the update flag set.
                    EventBus.getDefault().postSticky(new RefreshConversationEvent(showingId, listUpdateContent,true,null));
                }

                try {
                    listMessageCounting.keySet().removeAll(removeSet);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pauses for up to 50 ms while a tick is marked in progress; wait releases this monitor
     * meanwhile, and any exception is ignored.
     */
    private synchronized void checkProcessingTimer() {
        if (processingTimer) {
            try {
                wait(50);
            } catch (Exception exception) {
                // do nothing
            }
        }
    }

    /**
     * Runs one tick and returns whether the task should reschedule itself; it returns false only
     * when no messages are left.
     */
    private boolean processTimerTask() {
        synchronized (this) {
            if (listMessageCounting.isEmpty()) {
                Log.d(TAG, "listMessageCounting empty ->>  force stop timer");
                stopTimer();
                return false;
            }
        }

        processingTimer = true;

        Set<Long> removeSet = new HashSet<>();
        Log.i(TAG, "size list: " + listMessageCounting.size());
        Conversation showingConversation = getShowingConversation();

        Long showingId = 0L;

        if (showingConversation != null) {
            showingId = showingConversation.getId();
        }
        boolean isNeedToUpdate = false;
        ArrayList<Message> listUpdateContent = new ArrayList<>();
        ArrayList<String> listPacketId = new ArrayList<>();
        Set<Map.Entry<Long, Message>> entrySet = listMessageCounting.entrySet();
        for (Map.Entry<Long, Message> entry : entrySet) {
            Message entryValue = entry.getValue();
            // Any counted message in the shown conversation makes this tick post an event, even
            // when nothing expired; with no conversation showing, showingId stays 0.
            if (entryValue.getConversationId() == showingId) {
                isNeedToUpdate = true;
            }
            // Messages with an expiry time of zero or less never expire here and stay in the map.
            if (entryValue.getTimedMessExpiredTime() > 0){
                long remainingTime =entryValue.getTimedMessExpiredTime() - System.currentTimeMillis();
                Log.i(TAG, "content: " + entryValue.getContent() + " duration: " + remainingTime);
                // With an expiry of 1,000,400 and a clock of 1,000,000, 400 ms are left, below
                // 500, so the message expires on this tick rather than about 600 ms late on the
                // next.
                if (remainingTime < ONE_SECOND/2) {
                    processTimedMessageExpired(entryValue);
                    listUpdateContent.add(entryValue);
                    removeSet.add(entry.getKey());
                } else {
                    listPacketId.add(entryValue.getPacketId());
                }
            }

        }
        boolean isUpdateList = false;
        if (!removeSet.isEmpty()) {
            try {
                listMessageCounting.keySet().removeAll(removeSet);
                mapHolderMessage.keySet().removeAll(removeSet);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            isUpdateList = true;
        }
        if (isNeedToUpdate) {
            EventBus.getDefault().postSticky(new RefreshConversationEvent(showingId, listUpdateContent, isUpdateList, listPacketId));
        }
        processingTimer = false;

        return true;

    }

    /**
     * Marks the timer running, runs a tick, and re-posts itself one second later while the tick
     * returns true.
     */
    private final Runnable taskCountDown = new Runnable() {
        @Override
        public void run() {
            hasStarted = true;
            if (processTimerTask()) {
                Utils.runOnUiThreadDelayed(this, ONE_SECOND);
            }
        }
    };

    private void startTimer() {
        // Removing any pending callback first keeps a second copy of the task from being queued.
        stopTimer();
        Log.i(TAG, "startTimer");
        hasStarted = true;
        Utils.runOnUiThreadDelayed(taskCountDown, ONE_SECOND);
    }

    private void stopTimer() {
        Utils.removeCallback(taskCountDown);
        hasStarted = false;
        processingTimer = false;
    }

    private Conversation getShowingConversation() {
        Conversation conversation = null;
        try {
            Context context = MochaSDKManager.Companion.getInstance().getContext();
            if (context instanceof Application){
                conversation = ConversationHandler.Companion.getInstance(context).getShowingconversation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conversation;
    }

    /**
     * Expiry handling is forwarded only when the SDK context is an Application; failures are
     * logged, and the caller removes the message either way.
     */
    private void processTimedMessageExpired(Message messageExpired) {
        try {
            Context context = MochaSDKManager.Companion.getInstance().getContext();
            if (context instanceof Application){
                MessageHandlerImp.Companion.getInstance(context).processTimedMessageExpired(messageExpired);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
