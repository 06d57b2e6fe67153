/*
 * Drives the app from its launcher intent and checks what the first and later starts store and
 * show: the launch count, the language taken from the default locale, and the app screens opened
 * in order. Each wait uses phone.until, which steps the main looper until the condition holds and
 * fails after ten seconds.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import com.kd.rokuremote.Intro.IntroActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

/**
 * The launch and the intro.
 */
public class LaunchTest extends AppCase {

    @Test
    public void firstLaunchCountsTakesThePhonesLanguageAndOpensTheIntro() {
        // The default locale is set before launch so that the first start sees it; Spanish is kept
        // as is, while French in the next test falls back to en.
        Locale.setDefault(new Locale("es"));
        phone.launch();
        phone.until(() -> phone.top() instanceof IntroActivity);
        assertEquals(1, (int) PreferenceManager.getInteger(ConstantsProject.AppLaunchCount));
        assertEquals("es", PreferenceManager.getString(ConstantsProject.PREF_SELECTED_LANGUAGE));
        assertTrue(IAPCheckNew.consentGetFinished);
    }

    @Test
    public void aLanguageTheAppLacksFallsBackToEnglish() {
        Locale.setDefault(Locale.FRENCH);
        phone.launch();
        phone.until(() -> phone.top() instanceof IntroActivity);
        assertEquals("en", PreferenceManager.getString(ConstantsProject.PREF_SELECTED_LANGUAGE));
    }

    @Test
    public void laterLaunchesOpenHome() {
        returning(false);
        // With pt stored before launch, the home menu must show the Portuguese title Controle.
        PreferenceManager.putString(ConstantsProject.PREF_SELECTED_LANGUAGE, "pt");
        phone.launch();
        phone.until(() -> phone.opened.contains("RemoteHome"));
        assertEquals(4, (int) PreferenceManager.getInteger(ConstantsProject.AppLaunchCount));
        assertEquals("Controle", RemoteHome.navigationView.getMenu().findItem(R.id.remoteMenu).getTitle().toString());
    }

    @Test
    public void theIntroPagesLeadToThePurchaseScreenOnceThenHome() {
        phone.launch();
        phone.until(() -> phone.top() instanceof IntroActivity);
        ViewPager2 pages = (ViewPager2) view(R.id.introViewPager);
        // Four taps of continueBtn walk pages 0 to 3, and the tap on the last page leaves the
        // intro.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pages.getCurrentItem());
            click(R.id.continueBtn);
        }
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        assertTrue(PreferenceManager.getBoolean(ConstantsProject.isIntroShown));
        click(R.id.closePS);
        phone.until(() -> phone.opened.contains("RemoteHome"));
        // opened records every app screen in start order, so the first five must be exactly this
        // sequence, with DummyInitial between the intro and the purchase screen.
        assertEquals(Arrays.asList("Splash", "IntroActivity", "DummyInitial", "PurchaseScreen", "RemoteHome"), phone.opened.subList(0, 5));
    }
}
