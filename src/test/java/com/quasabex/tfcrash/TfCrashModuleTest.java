/*
 * Robolectric tests for TfCrashModule and CrashHandler. Each test resets the CrashHandler
 * singleton and gives the module an SDK instance on the test application. Every JS callback
 * payload is queued, and next() reads the payloads in order. onThread joins its thread, so an
 * uncaught exception has been handled by the time it returns. onMainThread posts to the main
 * looper and waits up to nine seconds.
 */
package com.quasabex.tfcrash;

import static org.junit.Assert.*;
import android.os.*;
import com.alibaba.fastjson.JSONObject;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TfCrashModuleTest {
    final BlockingQueue<JSONObject> payloads = new LinkedBlockingQueue<>();
    final TfCrashModule module = new TfCrashModule();

    @Before
    public void setUp() throws Exception {
        // The static field is cleared so that a handler and callback from an earlier test never
        // carry over.
        Field instance = CrashHandler.class.getDeclaredField("instance"); // a new app process
        instance.setAccessible(true);
        instance.set(null, null);
        module.mWXSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    void init() { module.init(new JSONObject(), data -> payloads.add((JSONObject) data)); }

    String next(Object type) throws Exception {
        // On timeout poll gives null, so the next line throws NullPointerException instead of
        // failing an assertion.
        JSONObject payload = payloads.poll(9, TimeUnit.SECONDS);
        // The values are compared as Objects, so the String "子线程" and the Character '1' are
        // different types.
        assertEquals(type, payload.get("type"));
        return payload.getString("msg");
    }

    static void onThread(Runnable r) throws Exception {
        Thread thread = new Thread(r);
        thread.start();
        thread.join();
    }

    static void onMainThread(Runnable r) throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // If r throws, the latch is never counted down, and the assertion fails after nine
        // seconds.
        new Handler(Looper.getMainLooper()).post(() -> { r.run(); ran.countDown(); });
        assertTrue(ran.await(9, TimeUnit.SECONDS));
    }

    @Test
    public void backgroundCrashesAndTestReachTheKeptCallback() throws Exception {
        init();
        RuntimeException boom = new RuntimeException("boom");
        onThread(() -> { throw boom; });
        // The expected msg is a header line followed by one line per stack frame, with the
        // exception class leading the first frame line; 30 frames give 31 lines.
        String[] lines = next("子线程").split("\n");
        // boom is built on the test thread, so its top frame is this method even though another
        // thread throws it.
        StackTraceElement top = boom.getStackTrace()[0];
        assertEquals(boom.getStackTrace().length + 1, lines.length);
        assertEquals("异常信息: boom;", lines[0]);
        assertEquals("java.lang.RuntimeException;class:" + top.getClassName() + "." + top.getMethodName()
                + ",line: " + top.getLineNumber() + ", ", lines[1]);
        module.test();
        assertTrue(next("子线程").startsWith("异常信息: 子线程异常;\n"));
    }

    @Test
    public void initWithoutCallbackInstallsNothing() {
        // Clears any handler left over, so the null check proves init installed nothing.
        Thread.setDefaultUncaughtExceptionHandler(null);
        module.init(new JSONObject(), null);
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void earlyReportIsOnlyLoggedThenTestUsesTheCallback() throws Exception {
        CrashHandler handler = CrashHandler.getInstance(RuntimeEnvironment.getApplication());
        // Reporting before init, with a null thread, only writes a log under the tag "bengkui".
        handler.uncaughtException(null, new RuntimeException("early"));
        assertTrue(ShadowLog.getLogsForTag("bengkui").get(0).msg.startsWith("异常信息: early;"));
        init();
        // Relies on init attaching the callback to this same singleton.
        handler.test();
        assertEquals("ahahahahhhaa", next('1'));
    }

    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // main looper on its own thread
    public void mainThreadLoopsInsideCrashHandlerAfterOneSecond() throws Exception {
        onMainThread(this::init);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        onMainThread(() -> { }); // inside CrashHandler's loop, which never returns
        assertEquals("处理", ShadowLog.getLogsForTag("bengkui").get(0).msg);
    }
}
