/*
 * Resume-driven sequence: the first resume opens the purchase screen, the next may open
 * SurpriseActivity, and a later one finishes the activity.
 */
package com.kd.rokuremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DummyScreen extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_screen);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        //Second Purchase screen
        ConstantsProject.isPurchaseShown = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init runs before the read so the stored launch count is available.
        PreferenceManager.init(this);
        int appLaunchCount = PreferenceManager.getInteger(ConstantsProject.AppLaunchCount);


        if (!ConstantsProject.isPurchaseShown) {
            //Launching Purchase screen
            Intent inPurchase = new Intent(this, PurchaseScreen.class);
            startActivity(inPurchase);
            ConstantsProject.isPurchaseShown = true;
        } else if (appLaunchCount == 1 && !ConstantsProject.isGoneToSurprise && !PreferenceManager.getBoolean("purchased")) {
            Intent in = new Intent(this, SurpriseActivity.class);
            startActivity(in);
            ConstantsProject.isGoneToSurprise = true;
        } else {
            // Set here too, so the surprise screen is skipped for the rest of the process.
            ConstantsProject.isGoneToSurprise = true;
            finish();
        }
    }
}
