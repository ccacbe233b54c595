// Stand-in for Scrollable (ru.noties.scrollable): OnFlingOverListener (not served).
package ru.noties.scrollable;

public interface OnFlingOverListener {
    void onFlingOver(int y, long duration);
}
