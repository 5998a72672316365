/*
 * Runs TfCrashModule as the uni-app runtime would, in Robolectric with the main looper on its own
 * thread, printing what happens to stdout. It calls init on the main thread twice, first without
 * and then with a JS callback. It then triggers module.test and a real uncaught exception on
 * background threads. Finally it moves the fake clock forward and posts to the main thread, using
 * the helpers from TfCrashModuleTest.
 */
package com.quasabex.tfcrash;

import static com.quasabex.tfcrash.TfCrashModuleTest.*;
import com.alibaba.fastjson.*;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.*;

/** Plays the uni-app runtime's part (see the README). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TfCrashExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TfCrashModule module = new TfCrashModule();
        module.mWXSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        Semaphore reports = new Semaphore(0);

        Object before = Thread.getDefaultUncaughtExceptionHandler();
        onMainThread(() -> module.init(new JSONObject(), null)); // uiThread = true
        System.out.println("default handler unchanged: " + (before == Thread.getDefaultUncaughtExceptionHandler()));
        onMainThread(() -> module.init(new JSONObject(), data -> {
            System.out.println("JS callback got " + JSON.toJSONString(data));
            reports.release();
        }));

        onThread(module::test); // uiThread = false
        // Waits for the callback's permit, so the test() report has arrived before the real crash
        // is thrown.
        reports.acquire();
        // The system property tfcrash.message overrides the crash message.
        String message = System.getProperty("tfcrash.message", "a crash");
        onThread(() -> { throw new RuntimeException(message); });

        // Moves the shadowed clock past one second without waiting, as
        // mainThreadLoopsInsideCrashHandlerAfterOneSecond does before its main-thread post.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        onMainThread(() -> System.out.println("the main thread serves a message"));
        // In earlyReportIsOnlyLoggedThenTestUsesTheCallback, this call reports type '1' through
        // the kept callback.
        CrashHandler.getInstance(module.mWXSDKInstance.getContext()).test();
    }
}
