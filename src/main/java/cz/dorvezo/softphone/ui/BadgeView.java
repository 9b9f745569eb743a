/*
 * Draws the view's text as bold, centred characters on top of the badge image, which serves as the
 * background, and sizes itself around that text. Every constructor calls setupBadgeView, which
 * fixes a minimum size from the image and a font height from the screen height. onMeasure stores
 * the text size and total size in fields, and onDraw reads them, so drawing relies on a prior
 * measure.
 */
package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

/**
 * This class is used to generate the badge view.
 * Its text color is obtained from the view's text colors.
 * Background drawable is the badge image asset.
 */
public class BadgeView extends TextView {
    /**
     * Reused by each onMeasure to receive the text bounds.
     */
    private Rect  mBounds = new Rect();
    
    /**
     * Lower bound for the measured size: the badge image's intrinsic size, or 1 x 1 when no image
     * is available.
     */
    private Size  mMinSize = new Size();
    private Size  mTextSize = new Size();
    private Size  mTotalSize = new Size();
    private Size  mPadding = new Size();
    
    private float mFontHeight;
    
    /**
     * Mutable width and height pair. round() adds 0.5 and truncates, which rounds half up for the
     * non-negative sizes used here; for example, 38.5 becomes 39.
     */
    private static class Size {
        public float mWidth;
        public float mHeight;
        
        public Size() {
            mWidth  = 0.0f;
            mHeight = 0.0f;
        }
        
        public Size(float w, float h) {
            mWidth  = w;
            mHeight = h;
        }
        
        public float width() {
            return mWidth;
        }
        
        public float height() {
            return mHeight;
        }
        
        public void set(float w, float h) {
            mWidth  = w;
            mHeight = h;
        }
        
        public void round() {
            mWidth = (int)(mWidth + 0.5f);
            mHeight = (int)(mHeight + 0.5f);
        }
        
        @Override
        public String toString() {
            return "[" + mWidth + " x " + mHeight + "]";
        }
    }
    
    public BadgeView(Context context) {
        super(context);
        setupBadgeView();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBadgeView();
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupBadgeView();
    }
    
    /**
     * Runs after the superclass constructor. For example, a screen 840 px high gives a 20 px font
     * height and 25 px of padding on each axis.
     */
    private void setupBadgeView() {
        Drawable badge = Assets.Images.badge.asDrawable();
        Util.setBackgroundDrawable(this, badge);

        mMinSize  = new Size((badge != null) ? badge.getIntrinsicWidth()  : 1.0f,
                             (badge != null) ? badge.getIntrinsicHeight() : 1.0f);
        
        // Font height is derived from the current screen height
        mFontHeight = Util.getCurrentScreenHeight() / 42.0f;
        
        // Default padding is 1.25 * font height
        mPadding.set(mFontHeight * 1.25f, mFontHeight * 1.25f);
    }
    
    /**
     * A new paint is built on each call, so its colour follows the current default text colour.
     * Measuring and drawing use the same size and typeface.
     */
    private TextPaint getProperTextPaint() {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(this.getTextColors().getDefaultColor());
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(mFontHeight);
        return paint;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getProperTextPaint();
        
        // Centres the text. The baseline y sits at the bottom of the vertically centred text box;
        // for example, total height 39 and text height 14 give 39 - 12.5 = 26.5, drawn at 26.
        float x = (mTotalSize.width() - mTextSize.width()) * 0.5f;
        float y = mTotalSize.height() - (mTotalSize.height() - mTextSize.height()) * 0.5f;
        
        // For text "1" the string has to be shifted one pixel to left
        if(getText().toString().equals("1"))
            x -= 1;
        canvas.drawText(getText().toString(), (int)x, (int)y, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextPaint paint = getProperTextPaint();
        
        // Compute bounding rectangle of current text
        String text = getText().toString();
        // Narrow text is widened until the badge is at least as wide as it is tall. For example,
        // bounds of 10 x 14 with 25 px padding give an extra 4 px and a total of 39 x 39, before
        // the minimum size and rounding are applied.
        paint.getTextBounds(text, 0, text.length(), mBounds);
        
        mTextSize.set(mBounds.width(), mBounds.height());
        
        // Compute necessary padding
        float extraWidthPadding = Math.max(0, mTextSize.height() - mTextSize.width());

        // Compute total view size
        mTotalSize.set(mTextSize.width() + mPadding.width() + extraWidthPadding, mTextSize.height() + mPadding.height());
        
        // Increase size to minimal size
        mTotalSize.set(Math.max(mTotalSize.width(), mMinSize.width()),
                       Math.max(mTotalSize.height(), mMinSize.height()));
   
        // Final rounding
        mTotalSize.round();
        
        // Matches the parity of the width to the text width so that (total - text) / 2 is whole.
        // For example, total 39 with text 10 becomes 40, and the text starts at x = 15.
        if(((int)mTotalSize.width() % 2) != ((int)mTextSize.width() % 2)) {
            mTotalSize.mWidth += 1.0f;
        }

        setMeasuredDimension((int)mTotalSize.width(), (int)mTotalSize.height());
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {
    	// The previous text is read before super.setText replaces it. A null on either side, or
    	// any difference, forces a new measure and redraw; setting identical text does nothing
    	// more.
    	CharSequence prevText = getText();
        super.setText(text, type);
        if (text == null || prevText == null
        		|| !text.equals(prevText)) {
            requestLayout();
            invalidate();
        }
    }
}
