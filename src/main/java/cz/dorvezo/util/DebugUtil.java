/*
 * Logs a view hierarchy as an indented tree for debugging. Each view gets a line with its class,
 * its position summed from its ancestors' offsets, and its size, followed by any extra lines from
 * a ViewDumper. The dumpers here describe backgrounds and text, and CombinedDumper joins several
 * of them. The private recursive dumpViewTree carries the prefix, the last-child flag and the
 * accumulated offsets down the tree.
 */
package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;

public class DebugUtil {

    private static final String TAG = DebugUtil.class.getSimpleName();

    public static interface ViewDumper {
        /**
         * @return array of strings, one for each line of information or null for no information.
         */
        public String[] dump(View v);
    }


    /**
     * Logs the activity's class name, then dumps from its content view.
     */
    public static void dumpViewTree(Activity activity, final ViewDumper dumper) {
        Log.d(TAG, activity.getClass().getCanonicalName());
        dumpViewTree(activity.findViewById(android.R.id.content), dumper);
    }


    public static void dumpViewTree(View root, final ViewDumper dumper) {
        dumpViewTree(root, dumper, "", true, 0, 0);
    }


    private static final String[] EMPTY_STRING_ARRAY = new String[]{};


    /**
     * Tree lines use box characters: a corner for the last child, a tee otherwise, and a vertical
     * line in the prefix below any child that is not last. Info lines carry a vertical line when
     * the view has children, so the connector runs on to them. Offsets add the left and top of
     * each ancestor, including the root.
     */
    private static void dumpViewTree(View v, final ViewDumper dumper, String prefix, boolean isLast, int offX, int offY) {
        ViewGroup vg = null;
        boolean hasChild;
        if (v instanceof ViewGroup) {
            vg = (ViewGroup) v;
            hasChild = vg.getChildCount() > 0;
        } else
            hasChild = false;


        Log.d(TAG, prefix + (isLast? "\u2514 " : "\u251C ") + v.getClass().getCanonicalName() + " [" + (v.getLeft() + offX) + ":" + (v.getTop() + offY) + "+" + v.getWidth() + "x" + v.getHeight() + "]");
        String childPrefix = prefix + (isLast? ' ' : '\u2502') + " ";
        String infoPrefix = childPrefix + (hasChild? '\u2502' : ' ') + " ";


        // Coalescing with the empty array makes a null result from dump count as no lines.
        for (String line : AndroidUtil.coalesce(dumper.dump(v), EMPTY_STRING_ARRAY))
            Log.d(TAG, infoPrefix + line);

        if (vg != null) {
            offX += v.getLeft();
            offY += v.getTop();
            for (int i = 0, numChild = vg.getChildCount(); i < numChild; i++)
                dumpViewTree(vg.getChildAt(i), dumper, childPrefix, (i + 1) >= numChild, offX, offY);
        }
    }


    /**
     * Dump a slightly more descriptive background drawable.
     */
    public static class BackgroundDumper implements ViewDumper {

        private static final Api10 sApi;

        static {
            // ColorDrawable.getColor needs API 11, so the subclass that calls it is chosen only on
            // Honeycomb or later.
            sApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB? new Api11() : new Api10();
        }

        @Override
        public String[] dump(View v) {
            String bg = sApi.describe(v.getBackground());
            // Returns null when there is no background, so no line is logged.
            return bg == null? null : new String[]{ "background: " + bg };
        }

        /**
         * Create multiple versions for different API versions so that the compiler
         * can reason about types, the API can only be called under the correct
         * conditions and the class can still be used on lower API levels.
         */
        private static class Api10 {
            public String describe(Drawable d) {
                return d == null? null : d.toString();
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private static class Api11 extends Api10 {
            @Override
            public String describe(Drawable d) {
                if (d instanceof ColorDrawable) {
                    int c = ((ColorDrawable)d).getColor();
                    // Prints red, green, blue, then alpha, as two hex digits each; for example,
                    // opaque red becomes #ff0000ff.
                    return String.format("#%02x%02x%02x%02x", Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c));
                }
                else
                    return super.describe(d);
            }
        }
    }


    /**
     * Dump a TextView's text.
     */
    public static class TextDumper implements ViewDumper {

        /**
         * Maximum number of characters shown. Longer text is cut and an ellipsis appended; for
         * example, 45 characters with the default of 40 show the first 40 plus the ellipsis.
         */
        private int mLimit = 40;


        public TextDumper() {}


        public TextDumper(int limit) {
            mLimit = limit;
        }


        @Override
        public String[] dump(View v) {
            String[] r = null;
            if (v instanceof TextView) {
                CharSequence text = ((TextView)v).getText();
                // Empty or null text yields null, so no line is logged.
                if (!TextUtils.isEmpty(text)) {
                    boolean tooBig = text.length() > mLimit;
                    r = new String[]{ "text: " + (tooBig? text.subSequence(0, mLimit) + "\u2026" : text) };
                }
            }
            return r;
        }
    }


    /**
     * Combine multiple dumpers into one.
     */
    public static class CombinedDumper implements ViewDumper {

        private ViewDumper[] mDumpers;


        public CombinedDumper(ViewDumper... dumpers) {
            mDumpers = dumpers;
        }


        /**
         * Concatenates the dumpers' lines in constructor order. It returns an empty array, never
         * null, when no dumper has anything.
         */
        @Override
        public String[] dump(View v) {
            ArrayList<String> ret = new ArrayList<String>();
            for (ViewDumper d : mDumpers) {
                for (String line : AndroidUtil.coalesce(d.dump(v), EMPTY_STRING_ARRAY))
                    ret.add(line);
            }
            return ret.toArray(new String[ret.size()]);
        }
    }
}
