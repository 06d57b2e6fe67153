/*
 * Full-screen offer screen: Claim Now opens SurprisePurchaseActivity and finishes this one, so
 * going back skips the offer, while the close icon only finishes it.
 */
package com.kd.rokuremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SurpriseActivity extends BaseActivity {
    ImageView close;
    TextView claimNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surprise);
        // Lays the content out behind the system bars for an edge-to-edge look.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        claimNow = findViewById(R.id.tv_claimNow);
        close = findViewById(R.id.closeSurpriseScreen);

        claimNow.setOnClickListener(view -> {
            startActivity(new Intent(SurpriseActivity.this, SurprisePurchaseActivity.class));
            finish();
        });

        close.setOnClickListener(view -> finish());
    }
}
