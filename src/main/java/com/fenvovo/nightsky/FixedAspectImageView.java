package com.fenvovo.nightsky;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Image view whose height is set by its layout and whose width follows from it and the image's
 * aspect ratio, whatever width the layout gives (ObjectInfoView's thumbnail strip gives 0).
 */
public class FixedAspectImageView extends ImageView
{
	public FixedAspectImageView(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable drawable = getDrawable();
		// With no image, or one with no intrinsic size, the layout's own measure stands and no
		// division by zero can happen.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int height = MeasureSpec.getSize(heightMeasureSpec);
		// E.g. height 120 with a 400x300 image gives width 160; the integer division truncates.
		int width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
		setMeasuredDimension(width, height);
	}
}
