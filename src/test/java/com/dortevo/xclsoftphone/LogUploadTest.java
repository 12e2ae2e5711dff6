package com.dortevo.xclsoftphone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortevo.xclsoftphone.util.XLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import stubs.server.StubServer;
import sun.misc.Unsafe;

/** Job 24: XLogger's timer uploads the captured lines with CSPREPORT when appConfigData turns appDebug on. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private static TimerTask tick;

    @Test
    public void appDebugOnCapturesAndTimerUploads() throws Exception {
        StubServer server = AppHarness.startServer();
        String upload = loginAndTick(server, "dave", "dave-pass");
        assertTrue(upload, upload.startsWith("# inb 70204 "));
        assertTrue(upload, upload.contains("[LoginPresenter::onAppConfigSuccess] appConfigData"));

        XLogger.i("LogUploadTest", "logged while the server is down");
        server.stop();
        tick();
        server = AppHarness.startServer();
        long before = Files.size(server.cspLog);
        tick();
        assertTrue(read(server, before).contains("[LogUploadTest] logged while the server is down"));
    }

    /**
     * java.util.Timer waits on the wall clock, outside Robolectric's: the test takes the task the
     * logger's Timer holds (checking its 60 s period), stops the Timer the app's way so no wall-clock
     * tick interleaves, logs in, runs one tick and returns what reached the server's log.
     */
    static String loginAndTick(StubServer server, String user, String password) throws Exception {
        long before = Files.exists(server.cspLog) ? Files.size(server.cspLog) : 0;
        MainActivity activity = AppHarness.launch().get();
        tick = loggerTask();
        XLogger.stopTimerLogging();
        AppHarness.login(activity, user, password);
        tick();
        return read(server, before);
    }

    /** Runs one tick and waits for its answer. */
    private static void tick() throws Exception {
        tick.run();
        Field sending = XLogger.class.getDeclaredField("sending");
        sending.setAccessible(true);
        assertTrue(AppHarness.waitFor(() -> Boolean.FALSE.equals(get(sending)), 10000));
    }

    private static String read(StubServer server, long from) throws Exception {
        byte[] log = Files.readAllBytes(server.cspLog);
        return new String(log, (int) from, log.length - (int) from, UTF_8);
    }

    private static Object get(Field f) {
        try {
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** java.util.Timer keeps its tasks in a private queue of java.base, read here with Unsafe. */
    private static TimerTask loggerTask() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe u = (Unsafe) f.get(null);
        Field timer = XLogger.class.getDeclaredField("loggerTimer");
        timer.setAccessible(true);
        Object queue = u.getObject(timer.get(null), u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        TimerTask task = ((TimerTask[]) u.getObject(queue, u.objectFieldOffset(queue.getClass().getDeclaredField("queue"))))[1];
        assertNotNull(task);
        assertEquals(-60000L, u.getLong(task, u.objectFieldOffset(TimerTask.class.getDeclaredField("period"))));
        return task;
    }
}
