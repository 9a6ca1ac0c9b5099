/*
 * Sizes an ImageView so its measured size follows the drawable's intrinsic aspect ratio. The
 * constructor reads the fit flags, an ancestor id and two ratios from XML attributes once.
 * onMeasure first caps the available content width and height by a fraction of that ancestor's
 * size. Then, depending on the flags, it replaces one or both measure specs with EXACTLY sizes
 * taken from the drawable and passes the specs on to ImageView.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int ratioViewId;
  private final double widthRatio;
  private final double heightRatio;


  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The fit attribute is a bit set: bit 0x01 turns on width fitting and 0x02 height fitting, so
    // a value of 3 sets both. When the attribute is absent neither is set, and onMeasure passes
    // the incoming specs through unchanged.
    fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
    fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
    ratioViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
    // Both ratios default to 1, and while both are 1 onMeasure skips the ancestor lookup entirely.
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    attributes.recycle();
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int paddingSize = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    // Bounds exclude padding so the scale math below works on content size; padding is added back
    // after scaling.
    double maxWidth = widthSize - paddingSize;
    double maxHeight = heightSize - paddingHeight;

    if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
      // walk up the ancestors to the view whose size limits this one
      View parent = (View) getParent();
      while(parent != null) {
        if(parent.getId() == ratioViewId) {
          View ratioView = parent;
          ViewGroup.LayoutParams layoutParams = ratioView.getLayoutParams();
          if (layoutParams != null) {
            // A positive layout size is a fixed pixel size and is used directly; MATCH_PARENT,
            // WRAP_CONTENT and 0 fall back to the ancestor's last measured size. E.g. measured
            // width 1000, widthRatio 0.5 and horizontal padding 20 give 480.
            double ratioWidth = layoutParams.width > 0 ? (layoutParams.width * widthRatio) - paddingSize : (ratioView.getMeasuredWidth() * widthRatio) - paddingSize;
            double ratioHeight = layoutParams.height > 0 ? (layoutParams.height * heightRatio) - paddingHeight : (ratioView.getMeasuredHeight() * heightRatio) - paddingHeight;

            // The ancestor can only shrink a bound, never enlarge it, and a non-positive result is
            // ignored.
            if (ratioHeight > 0 && maxHeight > ratioHeight)
              maxHeight = ratioHeight;
            if (ratioWidth > 0 && maxWidth > ratioWidth)
              maxWidth = ratioWidth;
          }
          // Only the nearest ancestor with the id is used; if none matches, the bounds stay as the
          // specs gave them.
          break;
        }
        parent = (View) parent.getParent();

      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (fitWidth && fitHeight) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();
        if (w > 0 && h > 0) {
          // scale so the drawable fits inside both bounds
          double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
          // E.g. a 200x100 drawable in a 480x300 bound gives scale min(2.4, 1.5·2=3) = 2.4, so
          // 480x240 before padding; the +0.5 rounds to the nearest pixel.
          widthSize = (int)((w * scale) + 0.5);
          heightSize = (int)((scale * h) + 0.5);
          widthSize += paddingSize;
          heightSize += paddingHeight;
          widthMode = MeasureSpec.EXACTLY;
          heightMode = MeasureSpec.EXACTLY;
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        }
      } else if (fitWidth) {
        double w = d.getIntrinsicWidth();
        if (w > 0) {
          // Only the height is forced here; the width spec passes through unchanged. E.g. maxWidth
          // 480 and a 200x100 drawable give height 240 plus vertical padding.
          heightSize = (int) (maxWidth * d.getIntrinsicHeight() / w + 0.5);
          heightSize += paddingHeight;
          heightMode = MeasureSpec.EXACTLY;
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        }
      } else if (fitHeight) {
        double h = d.getIntrinsicHeight();
        if (h > 0) {
          widthSize = (int) (d.getIntrinsicWidth() * maxHeight / h + 0.5);
          widthSize += paddingSize;
          widthMode = MeasureSpec.EXACTLY;
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        }
      }
    }
    // With no drawable, or no positive intrinsic size, the original specs reach ImageView
    // unchanged.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
