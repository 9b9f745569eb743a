/*
 * State list drawable that can apply a colour filter per state. addState counts drawables so that
 * each filter is keyed by the index its drawable gets. selectDrawable applies that index's filter,
 * or none.
 */
package cz.dorvezo.util;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

public class FilterableStateListDrawable extends StateListDrawable {

    private int mDrawableIndex = -1;
    private int mDrawableCount = 0;

    private SparseArray<ColorFilter> mFilterMap = new SparseArray<ColorFilter>();

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable);
        mDrawableCount++;
    }

    public void addState(int[] stateSet, Drawable drawable, ColorFilter colorFilter) {
        int currDrawableIdx = mDrawableCount;

        addState(stateSet, drawable);
        mFilterMap.put(currDrawableIdx, colorFilter);
    }

    @Override
    public boolean selectDrawable(int idx) {
        boolean result = false;

        // Reselecting the current index does nothing and returns false. When nothing ends up
        // current, the index is reset and the filter cleared.
        if (mDrawableIndex != idx) {
            result = super.selectDrawable(idx);
            mDrawableIndex = idx;

            setColorFilter(getColorFilterForIdx(idx));

            if (getCurrent() == null) {
                mDrawableIndex = -1;
                setColorFilter(null);
            }
        }

        return result;
    }

    private ColorFilter getColorFilterForIdx(int idx) {
        return mFilterMap != null ? mFilterMap.get(idx) : null;
    }
}
