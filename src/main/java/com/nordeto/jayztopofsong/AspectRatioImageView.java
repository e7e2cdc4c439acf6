/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. The fit attribute picks whether
 * width, height or both drive the size. The space the parent offers can be capped by a fraction of
 * an enclosing ancestor's size. Attributes are read once in the constructor into final fields, and
 * onMeasure turns them into exact specs for ImageView's own measuring.
 */
package com.nordeto.jayztopofsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit set: 0x1 turns on width fitting and 0x2 turns on height fitting, so 3 sets
		// both and the default 0 sets neither.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2;
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		double maxWidth = 0.0;
		double maxHeight = 0.0;
		// The ancestor cap applies only when a relativeTo id was given (not -1) and a ratio
		// differs from 1.0. With both ratios at 1.0 the search is skipped.
		if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			View view = null;
			// The topmost parent is not a View, so stop climbing there
			while ((view = parent instanceof View ? (View)parent : null) != null) {
				if (view.getId() == relativeToId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						// A positive layout width is taken as fixed; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used instead. For example, width
						// 400 with widthRatio 0.5 and 20 px padding caps the content width at 180.
						int w = params.width > 0 ?
								params.width :
								view.getMeasuredWidth();
						maxWidth = w * widthRatio - paddingWidth;
						int h = params.height > 0 ?
								params.height :
								view.getMeasuredHeight();
						maxHeight = h * heightRatio - paddingHeight;
						// Caps only ever shrink the space and only when positive, so an ancestor
						// not yet measured (size 0) leaves the space unchanged.
						if (maxWidth > 0.0 && availableWidth > maxWidth)
							availableWidth = maxWidth;
						if (maxHeight > 0.0 && availableHeight > maxHeight)
							availableHeight = maxHeight;
					}
					break;
				}
				parent = view.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// When both are fitted, the smaller ratio is used so the image fits both ways.
					// For example, space 300x200 with a 100x100 drawable gives min(3, 2) = 2, so
					// 200x200 plus padding, both EXACTLY.
					double aspectDoubleRatio = Math.min(Math.abs(availableWidth/intrinsicWidth),
							Math.abs(availableHeight/intrinsicHeight));
					int newWidth = (int)(intrinsicWidth*aspectDoubleRatio + 0.5);
					int newHeight = (int)(intrinsicHeight*aspectDoubleRatio + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Height follows the width. Space 300 with a 150x100 drawable gives
					// 300*100/150 = 200, and adding 0.5 before the cast rounds it. The width keeps
					// the parent's spec.
					double newHeight = availableWidth*drawable.getIntrinsicHeight()/intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int)(newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fitHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double newWidth = availableHeight*drawable.getIntrinsicWidth()/intrinsicHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
}
