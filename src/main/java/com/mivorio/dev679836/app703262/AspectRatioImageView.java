/*
 * Measures the image view so it keeps its drawable's width-to-height ratio. Styled attributes are
 * read once in the constructor to choose which sides adapt, plus an optional ancestor id and
 * ratios. onMeasure turns the incoming specs into bounds and tightens them by that ancestor's size
 * times the ratios. It then fixes both sides with EXACTLY specs, or falls back to ImageView's own
 * measuring when no rule applies.
 */
package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to the aspect ratio of its drawable, optionally
 * limited by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;

	private final boolean adjustWidth;

	private final int parentId;

	private final double widthRatio;

	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Attribute 0 holds flags: bit 1 adjusts the height, bit 2 the width
		this.adjustHeight = (ta.getInt(0, 0) & 1) == 1;

		this.adjustWidth = (ta.getInt(0, 0) & 2) == 2;

		// -1 means no ancestor limit, and onMeasure then skips the ancestor search.
		this.parentId = ta.getResourceId(2, -1);

		this.widthRatio = ta.getFloat(3, 1);

		this.heightRatio = ta.getFloat(1, 1);

		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = widthSize;
		int height = heightSize;
		int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		int vPadding = this.getPaddingTop() + this.getPaddingBottom();

		// UNSPECIFIED gives no bound. Any other mode bounds the content area to the spec size
		// minus padding.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
				: MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
				: MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The search runs only when an id is set and a ratio differs from 1. It climbs parents
		// until it reaches the first View with that id, or a parent that is not a View.
		if (parentId != -1
				&& (this.widthRatio != 1F || this.heightRatio != 1F)) {
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				View ancestor = (View) parent;
				if (ancestor.getId() == parentId) {
					ViewGroup.LayoutParams layout = ancestor.getLayoutParams();
					if (layout != null) {
						// A fixed positive layout size is used as is. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's current measured size is
						// used instead. Either is scaled by the ratio and reduced by this view's
						// padding: 600 wide times 0.5 minus 20 padding gives 280.
						double parentWidth = (layout.width > 0 ? layout.width
								: ancestor.getMeasuredWidth())
								* widthRatio - hPadding;

						double parentHeight = (layout.height > 0 ? layout.height
								* this.heightRatio
								: ancestor.getMeasuredHeight() * heightRatio)
								- vPadding;

						// A limit only ever tightens a bound, and a non-positive limit is ignored.
						if (parentWidth > 0D)
							if (maxWidth > parentWidth) {
								maxWidth = parentWidth;
							}

						if (parentHeight > 0D) {
							if (maxHeight > parentHeight) {
								maxHeight = parentHeight;
							}
						}
					}
					break;
				}

				parent = ancestor.getParent();
			}
		}

		if ((this.adjustHeight && this.adjustWidth)
				&& this.getDrawable() != null) {
			double drawableHeight = 0;
			double drawableWidth = 0;

			if ((drawableWidth = this.getDrawable().getIntrinsicWidth()) > 0
					&& (drawableHeight = this.getDrawable()
							.getIntrinsicHeight()) > 0) {
				// Scale both dimensions to fit

				double scale = Math.min(
						Math.abs(maxWidth / drawableWidth),
						Math.abs(maxHeight / drawableHeight));
				// Taking the smaller scale keeps both sides inside their bounds. A 200x100
				// drawable with bounds 400 and 150 gives min(2, 1.5)=1.5, so 300x150 plus padding.
				// The scale is infinite only when both sides are unbounded, and then the drawable
				// keeps its intrinsic size.
				if (Double.isInfinite(scale)) {
					scale = 1;
				}
				width = (int)(drawableWidth * scale + 0.5) + hPadding;
				height = (int)(drawableHeight * scale + 0.5) + vPadding;

				super.onMeasure(
						MeasureSpec.makeMeasureSpec(width,
								MeasureSpec.EXACTLY), MeasureSpec
								.makeMeasureSpec(height, MeasureSpec.EXACTLY));

				return;
			}

			// Unless both intrinsic sizes are positive, the one-sided rules below are skipped and
			// ImageView measures from the original specs.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			return;
		}

		if (this.adjustHeight && this.getDrawable() != null) {
			double drawableW = this.getDrawable().getIntrinsicWidth();

			if (drawableW > 0) {
				double drawableH = this.getDrawable().getIntrinsicHeight();
				// Height follows the width bound. A 200x100 drawable with width bound 300 gives
				// (int)(0.5+100*300/200)=150. With no width bound the intrinsic width 200 is used
				// instead, giving 100.
				if (Double.isInfinite(maxWidth)) {
					maxWidth = drawableW;
				}
				height = (int)(0.5 + (drawableH * maxWidth) / drawableW)
						+ vPadding;
				width = (int) Math.round(maxWidth) + hPadding;

				super.onMeasure(MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						height, MeasureSpec.EXACTLY));

				return;
			}
		}

		if (this.adjustWidth && this.getDrawable() != null) {
			double drawableH = this.getDrawable().getIntrinsicHeight();

			if (drawableH > 0) {
				double drawableW = this.getDrawable().getIntrinsicWidth();
				// This mirrors the height rule: width follows the height bound, or the intrinsic
				// height when that side is unbounded.
				if (Double.isInfinite(maxHeight)) {
					maxHeight = drawableH;
				}
				width = (int)(0.5 + (drawableW * maxHeight) / drawableH)
						+ hPadding;
				height = (int) Math.round(maxHeight) + vPadding;

				super.onMeasure(MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						height, MeasureSpec.EXACTLY));

				return;
			}
		}

		// This is reached with no drawable, with no adjust flag, or with a non-positive intrinsic
		// size on the side the rule divides by.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
