/*
 * Inflates the tip layout into this RelativeLayout and offers a single setter that replaces the
 * text of its TextView.
 */
package com.lordavex.views;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavex.R;

public class TipView extends RelativeLayout {

	private final Context context;
	private final TextView tipText;

	public TipView(Context context) {
		super(context);
		this.context = context;
		inflate(context, R.layout.view_tip, this);
		tipText = (TextView) findViewById(R.id.txTip);
	}

	public void setText(String text) {
		this.tipText.setText(text);
	}
}
