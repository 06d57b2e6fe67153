package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kd.rokuremote.Intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(NewProcessRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchCountsAndOpensTheIntro() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.until(() -> phone.top() instanceof IntroActivity);
        assertEquals(1, (int) PreferenceManager.getInteger(ConstantsProject.AppLaunchCount));
        assertTrue(phone.opened.contains("Splash"));
    }
}
