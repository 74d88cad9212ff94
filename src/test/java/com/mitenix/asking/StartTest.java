/*
 * Robolectric tests of where the launch activity sends a user. With no one signed in,
 * BlankFirstActivity shows the registration fragment in its fragment slot. After signIn, it starts
 * MyTabsActivity, and the test builds that activity from the captured intent to check its four
 * tabs and its settings label.
 */
package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mitenix.asking.Registration.RegistrationFragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void newUserGetsRegistration() {
        BlankFirstActivity activity = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        // The fragment may not be attached yet when setup returns, so the test idles until the
        // slot is filled before checking its type.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegistrationFragment);
    }

    @Test
    public void signedInUserGetsTheFourTabs() {
        signIn("5550001", "Ann");
        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MyTabsActivity.class.getName(), next.getComponent().getClassName());
        // The tab activity is built from the intent that was actually started, so it gets the same
        // extras and data the launch activity passed on.
        MyTabsActivity tabs = Robolectric.buildActivity(MyTabsActivity.class, next).setup().get();
        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        assertEquals(4, tabLayout.getTabCount());
        assertTrue(screenText(tabs).contains(tabs.getString(R.string.fragment_settings)));
    }
}
