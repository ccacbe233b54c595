/*
 * Holds an ArrayList of support-library fragments that starts out empty.
 */
package com.lordavex.utils;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentStack {
    private List<Fragment> list = new ArrayList<>();
}
