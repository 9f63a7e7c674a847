package com.garlevel.dua;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the aspect ratio of its drawable, optionally
 * limited to a percentage of the size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * measureMode is a bit mask, so both flags can be set at once. With both set, the drawable is
     * scaled to fit inside the available box.
     */
    private final boolean measureHeightFromWidth;
    private final boolean measureWidthFromHeight;
    private final int parentId;
    /**
     * Fractions of the ancestor's size. Leaving both at 1.0 turns the ancestor limit off, even
     * when an id is given.
     */
    private final double widthRatio; 
    private final double heightRatio; 
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // measureMode holds flags: 1 = height from width, 2 = width from height
        measureHeightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_measureMode, 0) & 1) == 1;
        measureWidthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_measureMode, 0) & 2) == 2;
        // NO_ID means no ancestor id was set, so there is no ancestor limit.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding. It can be negative when the padding
        // exceeds the spec size.
        double wSize = widthSize - paddingWidth;
        double hSize = heightSize - paddingHeight;

        // limit the available size to a fraction of the size of the ancestor with the given id
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent v = getParent();
            while (v instanceof View) {
                if (((View)v).getId() == parentId) {
                    double wTemp, hTemp;
                    ViewGroup.LayoutParams params = ((View)v).getLayoutParams();
                    if (params != null) {
                        // An explicit layout size takes priority. Otherwise the ancestor's
                        // measured size is used, which is 0 before it has been measured; that
                        // gives a result of 0 or less, so the limit is skipped.
                        wTemp = (params.width > 0) ? params.width : ((View)v).getMeasuredWidth();
                        wTemp *= widthRatio;
                        wTemp -= paddingWidth;
                        hTemp = (params.height > 0) ? params.height : ((View)v).getMeasuredHeight();
                        hTemp *= heightRatio;
                        hTemp -= paddingHeight;
                        // The limit can only shrink the space, never enlarge it.
                        if (wTemp > 0) {
                            if (wSize > wTemp) {
                                wSize = wTemp;
                            }
                        }
                        if (hTemp > 0) {
                            if (hSize > hTemp) {
                                hSize = hTemp;
                            }
                        }
                    }
                    // Only the nearest ancestor with the id counts.
                    break;
                }
                v = ((View)v).getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if ((measureHeightFromWidth) && (measureWidthFromHeight)) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if ((w > 0) && (h > 0)) {
                    // Example: a 200x100 drawable in 300x300 of space gives min(1.5, 3) = 1.5, so
                    // the view becomes 300x150 plus padding.
                    // A side whose spec is UNSPECIFIED, as in a scrolling parent, does not limit
                    // the scale; with neither side limited the drawable keeps its own size.
                    double scale =
                            Math.min((widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(wSize / w),
                                    (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(hSize / h));
                    if (Double.isInfinite(scale)) {
                        scale = 1.0;
                    }
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int newWidth = (int) (w * scale + 0.5);
                    int newHeight = (int) (h * scale + 0.5);
                    super.
                            onMeasure(MeasureSpec.makeMeasureSpec((paddingWidth + newWidth), MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((paddingHeight + newHeight), MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size reports -1, so the normal ImageView
                    // measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureHeightFromWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    // Example: a 400x300 drawable with wSize 200 gives newHeight 150. The width
                    // spec is passed through unchanged.
                    int newHeight = (int) ((h * wSize) / w + 0.5);
                    super.
                            onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec((paddingHeight + newHeight), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureWidthFromHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    // Example: a 400x300 drawable with hSize 150 gives newWidth 200.
                    int newWidth = (int) ((w * hSize) / h + 0.5);
                    super.
                            onMeasure(MeasureSpec.makeMeasureSpec((paddingWidth + newWidth), MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
