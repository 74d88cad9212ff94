package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitenix.asking.Registration.RegistrationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void newUserGetsRegistration() {
        BlankFirstActivity activity = Robolectric.buildActivity(BlankFirstActivity.class).setup().get();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegistrationFragment);
        System.out.println(screenText(activity));
    }
}
