/*
 * Command-line entry that runs one Robolectric test in-process and exits 0 on success, 1 on
 * failure, after printing each failure's stack trace. The test sets up the app, turns the calls
 * property into service, action and argument triples for App.exec, then waits with a ticking
 * looper clock so delayed answers arrive before it prints.
 */
package com.velnovik.appturepay.sandbox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (see README): MainActivity starts as the launcher starts it,
 * the user allows the manifest's permissions, Bluetooth is on, and the calls in the system property
 * calls ("SERVICE ACTION JSON", one after the other) go to the plug-ins as the page's cordova.exec
 * sends them. It prints every answer, once each call has one or 5 s have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore gives the method the Robolectric runner and its Android environment, which a
        // plain main lacks.
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        App app = new App();
        app.allowAll();
        app.bluetoothOn();
        // Split on whitespace, so a JSON argument can hold no spaces; an empty property gives one
        // empty word and no calls.
        String[] words = System.getProperty("calls", "").trim().split("\\s+");
        List<App.Call> calls = new ArrayList<>();
        // Words past the last full triple are ignored: five words make one call.
        for (int i = 0; i + 2 < words.length; i += 3) calls.add(app.exec(words[i], words[i + 1], words[i + 2]));
        // Ticks 10 ms a round so delayed posts come due; the result is not checked, so after 5 s
        // whatever has arrived is printed.
        app.await(() -> calls.stream().noneMatch(call -> call.answers.isEmpty()), 10);
        for (App.Call call : calls) {
            for (String answer : call.answers) System.out.println(call.getCallbackId() + ": " + answer);
        }
    }
}
