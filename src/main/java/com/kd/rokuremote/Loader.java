/*
 * Title-less dialog that shows the advertisement_loader layout, inflated through the context
 * passed to the constructor.
 */
package com.kd.rokuremote;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class Loader extends Dialog {


    private Context mContext;

    public Loader(Context context) {
        super(context);
        this.mContext = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.advertisement_loader, findViewById(R.id.loading_cont));
        setContentView(layout);
    }

}
