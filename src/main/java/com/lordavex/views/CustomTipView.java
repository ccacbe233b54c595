package com.lordavex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavex.R;

/**
 * The tip bubble of TipView, declared in a layout: inflates view_tip into itself; setText
 * replaces the tip label.
 */
public class CustomTipView extends RelativeLayout {

    private final TextView tipText;

    public CustomTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_tip, this);
        tipText = (TextView) findViewById(R.id.txTip);
    }

    public void setText(String text) {
        tipText.setText(text);
    }
}
