/*
 * Sizes an ImageView from its drawable's intrinsic proportions while it is measured. The
 * constructor reads an adjust flag set, two ratios and an optional reference view id from XML
 * attributes into final fields. onMeasure starts from the spec sizes minus padding and may shrink
 * them to a ratio of an ancestor's size. It then picks which dimension follows the drawable and
 * hands exact specs to ImageView's own measuring.
 */
package com.telbefen.insurence;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthDriven;
	private final boolean heightDriven;

	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray must be recycled after use, which happens once all five values are copied
		// into final fields.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a flag set. Bit 1 makes width drive height, bit 2 makes height drive
		// width, and both bits fit the drawable inside both sizes.
		widthDriven = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) &1) == 1);
		heightDriven = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)&2) == 2);
		// Defaults to View.NO_ID, which turns off the ancestor search in onMeasure.
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1.0, and while both stay at 1.0 the reference view is ignored
		// even when it is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		double desiredWidth = 0;
		double desiredHeight = 0;

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// The spec sizes are used whatever their mode, and padding larger than the size makes
		// these negative.
		desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		if (referenceViewId != View.NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0)) {
			// Walk up the parents to the reference view, whose size limits this one
			ViewParent parent = getParent();
			View view;

			// Climbs only through parents that are Views and stops at the first one whose id
			// matches, or at the root.
			while ((view = (parent instanceof View) ? (View) parent : null) != null) {
				if (view.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();

					if (params != null) {
						double possibleWidth = 0;
						double possibleHeight = 0;

						// A fixed layout size in pixels wins over the measured size. MATCH_PARENT
						// and WRAP_CONTENT are negative, so they fall back to the measured size.
						// Example: width 400 with widthRatio 0.5 and 20 px of horizontal padding
						// gives 180.
						if ( params.width > 0) {
							possibleWidth = params.width * widthRatio - horizontalPadding;
						} else {
							possibleWidth = view.getMeasuredWidth() * widthRatio - horizontalPadding;
						}

						if (params.height > 0) {
							possibleHeight = params.height * heightRatio - verticalPadding;
						} else {
							possibleHeight = view.getMeasuredHeight() * heightRatio - verticalPadding;
						}

						// The reference limit can only shrink the desired size, and a limit of 0
						// or less is ignored.
						if (possibleWidth > 0 && desiredWidth > possibleWidth) {
							desiredWidth = possibleWidth;
						}

						if (possibleHeight > 0 && desiredHeight > possibleHeight) {
							desiredHeight = possibleHeight;
						}
					}

					break;
				}

				parent = view.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (widthDriven && heightDriven) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					// Fits inside both sizes: with 360x640 available and a 200x100 drawable, the
					// scales are 1.8 and 6.4, and the smaller one gives 360x180 before padding.
					// Math.abs turns a negative available size into a positive scale.
					double scale = Math.min(Math.abs(desiredWidth / drawableWidth), Math.abs(desiredHeight / drawableHeight));
					
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back so the content area keeps the drawable's proportions.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
					         		MeasureSpec.makeMeasureSpec((int)(drawableHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size report -1, such as a ColorDrawable, and
					// fall back to normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDriven) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				
				if (drawableWidth > 0) {
					// The width spec passes through unchanged and only the height is forced: 300
					// px of width and a 150x100 drawable give scale 2 and a height of 200 plus
					// padding.
					final double scale = desiredWidth / drawableWidth;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
								(int)(drawable.getIntrinsicHeight() * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDriven) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				
				if (drawableHeight > 0) {
					// Mirrors the width-driven case, with height as the input and width forced to
					// EXACTLY.
					final double scale = desiredHeight / drawableHeight;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(
						    		(int)(drawable.getIntrinsicWidth() * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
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
