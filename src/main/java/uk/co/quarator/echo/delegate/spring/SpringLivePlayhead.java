/*
 * Tracks elapsed live time by counting timer ticks: a java.util.Timer adds one to a counter every
 * interval, starting one interval after start(). pause() halts counting and keeps the count, while
 * stop() halts it and resets it to zero. The instance lock, which the timer task shares, guards
 * all state.
 */
package uk.co.quarator.echo.delegate.spring;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.echo.interfaces.PlayerDelegate;

public class SpringLivePlayhead implements PlayerDelegate {

    private TimerTask timerTask;
    private int interval = 1000;
    private Timer timer = new Timer();
    private int dummyTime = 0;

    protected void setInterval(int intervalIn) {
        this.interval = intervalIn;
    }

    public synchronized void start() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (SpringLivePlayhead.this) {
                    // A task cancelled while already running can still reach this point; the
                    // identity check lets only the current task count.
                    if (SpringLivePlayhead.this.timerTask == this) {
                        SpringLivePlayhead.this.dummyTime++;
                    }
                }
            }
        };

        this.timer.scheduleAtFixedRate(this.timerTask, this.interval, this.interval);
    }

    /**
     * Clears down TimerTask and reset playhead position.
     */
    public synchronized void stop() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }

        this.dummyTime = 0;
    }

    /**
     * Clears down TimerTask but leave playhead position intact.
     */
    public synchronized void pause() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    @Override
    public synchronized long getPosition() {
        // Each tick counts as 1000 ms whatever the interval, so three ticks give 3000.
        return (this.dummyTime * 1000);
    }
}
