// Stand-in for Scrollable (ru.noties.scrollable): OnScrollChangedListener (not served).
package ru.noties.scrollable;

public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}
