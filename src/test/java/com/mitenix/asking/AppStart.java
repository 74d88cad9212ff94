/*
 * Prints, rather than asserts, what the launcher shows on a fresh install, and then what the tabs
 * show after a sign-in through the server replacement.
 */
package com.mitenix.asking;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: `mvn -q test -Dtest=AppStart` launches the app's launcher activity under Robolectric against the server
 * replacement and prints what the screen shows, first to a new user, then to one signed in through the replacement.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        // Runs exactly one 10 ms step of the main looper, because the condition holds at once.
        idleUntil(() -> true);
        System.out.println("== A new user starts the app:\n" + screenText(first));
        System.out.println("== Signed in as +1 5550100 with the code the server sent:\n" + screenText(signIn("5550100", "Demo")));
    }
}
