/*
 * Invisible gate: opens the purchase screen the first time it resumes, then on return moves to
 * RemoteHome and closes itself.
 */
package com.kd.rokuremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DummyInitial extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_screen);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Cleared on each creation so a new instance shows the purchase screen first.
        ConstantsProject.isPurchaseShownInitially = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsProject.isPurchaseShownInitially) {
            //Initial Purchase screen
            FirebaseConstants.initAnalytics(this);
            // Analytics is set up just before logging, only on the path that opens the purchase
            // screen.
            FirebaseConstants.logPurchaseShownEvent(this, "initially_shown");

            Intent inPurchase = new Intent(this, PurchaseScreen.class);
            startActivity(inPurchase);
            ConstantsProject.isPurchaseShownInitially = true;
        } else {
            Intent in = new Intent(this, RemoteHome.class);
            startActivity(in);
            finish();
        }

    }


}
