// Stand-in for CustomFloatingActionButton (com.robertlevonyan.views.customfloatingactionbutton):
// FloatingActionButton (not served). A round image button with a fill and an icon colour.
package com.robertlevonyan.views.customfloatingactionbutton;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    private final GradientDrawable background = new GradientDrawable();

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    /**
     * No custom XML attributes are read here, so a colour can only be set through the setters
     * below.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setShape(GradientDrawable.OVAL);
        setBackground(background);
    }

    public void setFabColor(int color) {
        background.setColor(color);
    }

    public void setFabIconColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
