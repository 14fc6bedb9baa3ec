/*
 * Delivers events through local storage and a 60-second polling Timer. send stores the event and
 * then starts or restarts the loop. Each tick reads every stored event, lets the sending holder
 * drop those already in flight, and posts the rest through the server. A successful completion
 * deletes the event; any completion clears its in-flight mark, so failed events are retried on a
 * later tick. Network loss pauses the loop, reconnection resumes it, and an empty store stops it.
 * Every state change holds this instance's monitor, which send, setNetworkStatus, runOnce and the
 * completion callbacks all share.
 */
package com.dc.admonitor.sdk.core;

import com.dc.admonitor.sdk.api.IEvent;
import com.dc.admonitor.sdk.api.IEventRepository;
import com.dc.admonitor.sdk.api.IEventSender;
import com.dc.admonitor.sdk.api.IEventSendingHolder;
import com.dc.admonitor.sdk.api.IEventServer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EventSender implements IEventSender {

    //60秒轮询一次
    private static final int DELAY_TIME = 60000;

    //轮询机制启动、暂停、结束状态枚举
    public enum LoopState {
        running,
        pausing,
        stoped
    }

    private IEventRepository mRepository;
    private IEventSendingHolder mSendingHolder;
    private IEventServer mServer;

    private Timer mTimer;

    /**
     * Counts ticks since the last runTimer and is passed to the server as ord; it is reset to 0 on
     * restart, so the first tick sends 1.
     */
    private int mCount = 0;

    private LoopState mState = LoopState.stoped;
    /**
     * Assumed connected until setNetworkStatus reports otherwise.
     */
    private boolean mNetConnected = true;

    public EventSender() {
    }

    // 先保存到本地
    @Override
    public void send(final IEvent event) {

        synchronized (this) {
            System.out.println("EventSender send. mState = " + mState);

            if (mRepository != null) {
                mRepository.save(event);
            }

            // While running, the timer restarts so the new event goes out at once (delay 0). While
            // pausing, the event is only stored and waits for reconnection.
            switch (mState) {
                case running:
                    cancelTimer();
                    mState = LoopState.running;
                    runTimer();
                    break;
                case pausing:
                    break;
                case stoped:
                    //立即发送
                    if (!mNetConnected) {
                        // Offline while stopped: pausing makes the next connected callback start
                        // the loop.
                        mState = LoopState.pausing;
                    } else {
                        cancelTimer();
                        mState = LoopState.running;
                        runTimer();
                    }
                    break;
            }
        }
    }

    @Override
    public void setServer(IEventServer server) {
        mServer = server;
    }

    @Override
    public void setRepository(IEventRepository repository) {
        mRepository = repository;
    }

    @Override
    public void setSendingHolder(IEventSendingHolder holder) {
        mSendingHolder = holder;
    }

    @Override
    public void setNetworkStatus(boolean isConnected) {
        synchronized (this) {
            mNetConnected = isConnected;
            System.out.println("EventSender setNetworkStatus. connected = " + isConnected + ", mState = " + mState);
            if (isConnected) {
                // Any non-running state, including stoped, starts the loop on connect; an empty
                // store stops it again at the first tick.
                if (mState != LoopState.running) {
                    mState = LoopState.running;
                    runTimer();
                }
            } else {
                if (mState == LoopState.running) {
                    mState = LoopState.pausing;

                    cancelTimer();
                    mServer.cancel();
                }
            }
        }
    }

    /**
     * Each call creates a new Timer thread whose task runs immediately and then every DELAY_TIME
     * ms.
     */
    private void runTimer() {
        mCount = 0;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnce();
            }
        }, 0, DELAY_TIME);
    }

    private void cancelTimer() {
        System.out.println("EventSender cancelTimer. mState = " + mState);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void runOnce() {
        // Runs on the Timer thread; the lock keeps it from interleaving with send,
        // setNetworkStatus or completions.
        synchronized (this) {
            System.out.println("EventSender runOnce. tid = " + Thread.currentThread().getId());
            mCount++;

            if (mRepository != null && mSendingHolder != null && mServer != null) {
                // 取出本地事件，全部发送完毕则停止轮询
                final List<IEvent> list = mRepository.getEvents();
                if (list.size() == 0) {
                    mState = LoopState.stoped;
                    cancelTimer();
                    return;
                }
                List<IEvent> sending = mSendingHolder.filter(list);
                // Every stored event is already in flight, so nothing is posted until a later
                // tick.
                if (sending.size() == 0) {
                    return;
                }

                for (IEvent event : sending) {
                    // Marked before posting so that later ticks skip it until its completion
                    // clears the mark.
                    mSendingHolder.add(event);

                    System.out.println("EventSender runOnce in foreach eventId = " + event.getId());
                    mServer.sendToServer(event, mCount, new IEventServer.Completion() {
                        @Override
                        public void complete(IEvent event, boolean isSuccessed) {
                            // The completion may arrive on another thread, so it takes the
                            // sender's lock before touching the repository and holder.
                            synchronized (EventSender.this) {
                                if (isSuccessed) {
                                    mRepository.remove(event);
                                }
                                mSendingHolder.remove(event);
                            }
                        }
                    });
                }
            } else {
                System.out.println("[Error]: Repository or sendingHolder or server is null.");
            }
        }
    }
}
