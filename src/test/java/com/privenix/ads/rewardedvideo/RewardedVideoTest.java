/*
 * Drives the shared RewardedVideoAd under Robolectric and records each load and show callback in
 * heard, in the order they arrive. Loading and rewarding complete only after pump runs the main
 * looper's queued tasks, while refusals are heard without pumping.
 */
package com.privenix.ads.rewardedvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privenix.ads.AdPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    private final List<String> heard = new ArrayList<>();
    private final RewardedVideoAdShowListener showListener = new RewardedVideoAdShowListener() {
        public void onVideoAdReward(AdPlatform platform) {
            heard.add("reward " + platform);
        }

        public void onVideoAdNoReward(AdPlatform platform, NoRewardReason reason) {
            heard.add("no reward " + platform + " " + reason);
        }
    };

    /**
     * Runs the tasks queued on the main looper, so pending callbacks are delivered.
     */
    private static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One load is heard once, yet both shows reward. So showing starts the next load without
     * repeating the load callback.
     */
    @Test
    public void loadThenShowRewardsAndLoadsTheNextAd() {
        RewardedVideoAd video = RewardedVideoAd.shared(RuntimeEnvironment.getApplication());
        video.loadAd("placement", platform -> heard.add("loaded " + platform));
        pump();
        video.show(showListener);
        pump();
        video.show(showListener);
        pump();
        assertEquals(Arrays.asList("loaded facebook", "reward facebook", "reward facebook"), heard);
    }

    /**
     * A show before the load completes is refused as notLoaded. Of two shows in a row, the second
     * is refused as lastIsDisplaying, and that refusal is heard before the first show's reward.
     */
    @Test
    public void showRefusesWhileShowingBeforeNotLoaded() {
        RewardedVideoAd video = RewardedVideoAd.shared(RuntimeEnvironment.getApplication());
        video.loadAd("placement", platform -> heard.add("loaded " + platform));
        video.show(showListener);
        pump();
        video.show(showListener);
        video.show(showListener);
        pump();
        assertEquals(Arrays.asList("no reward facebook notLoaded", "loaded facebook",
                "no reward facebook lastIsDisplaying", "reward facebook"), heard);
    }

    /**
     * Three loads in a row leave exactly one more live Timer thread than before, so each load
     * cancels the previous validity timer.
     */
    @Test
    public void loadingAgainKeepsOneValidityTimer() throws InterruptedException {
        RewardedVideoAd video = RewardedVideoAd.shared(RuntimeEnvironment.getApplication());
        Set<Thread> before = timerThreads(Collections.emptySet());
        video.loadAd("placement", platform -> heard.add("loaded " + platform));
        video.loadAd("placement", platform -> heard.add("loaded " + platform));
        video.loadAd("placement", platform -> heard.add("loaded " + platform));
        for (Thread timer : timerThreads(before)) {
            timer.join(200); // a cancelled timer's thread ends
        }
        assertEquals(1, timerThreads(before).size());
    }

    /** The live timer threads, less those given. */
    private static Set<Thread> timerThreads(Set<Thread> less) {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer- is the default name prefix of java.util.Timer threads.
            if (thread.getName().startsWith("Timer-") && thread.isAlive() && !less.contains(thread)) {
                timers.add(thread);
            }
        }
        return timers;
    }
}
