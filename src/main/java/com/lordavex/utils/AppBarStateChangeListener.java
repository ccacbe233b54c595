/*
 * Abstract app bar offset listener holding a current State that starts as IDLE; subclasses supply
 * the callback.
 */
package com.lordavex.utils;

import android.support.design.widget.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State mCurrentState = State.IDLE;

}
