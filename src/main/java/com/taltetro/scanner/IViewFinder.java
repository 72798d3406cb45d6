/*
 * Contract for a view that sets itself up and reports a framing rectangle and its size.
 */
package com.taltetro.scanner;

import android.graphics.Rect;

public interface IViewFinder {
    void setupViewFinder();
    Rect getFramingRect();

    int getWidth();

    int getHeight();
}
