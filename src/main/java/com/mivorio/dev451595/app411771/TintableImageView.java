package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

	/**
	 * With no tint the current color filter is left as it is, so a filter set elsewhere survives
	 * attribute loading.
	 */
	private void updateTintFilter()
	{
		if (tint != null)
		{
			// We've got a tint, so make sure we use it
			setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		try
		{
			if (context != null)
			{
				TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

				// A resource reference is resolved
				// through AppCompatResources so selector files work; otherwise the raw color or
				// list is read.
				int ctlResId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (ctlResId != 0)
				{
					tint = AppCompatResources.getColorStateList(context, ctlResId);
				} else
				{
					tint = array.getColorStateList(R.styleable.TintableImageView_tint);
				}

				array.recycle();

				updateTintFilter();
			}
		} catch (Resources.NotFoundException e)
		{
			// We ignore not found exceptions
		}
	}

	@SuppressWarnings("unused")
	public final void setTint(final ColorStateList tint, final PorterDuff.Mode tintMode)
	{
		this.tint = tint;
		this.tintMode = tintMode;

		// A null tint removes the filter rather than keeping the last color.
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	/**
	 * State change has occurred, so check to see if our tint has changed, and
	 * then modify our be drawable to work with that new value
	 */
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// Only a stateful list changes color between states, so a plain color is applied once and
		// not again.
		if (tint != null && tint.isStateful())
			updateTintFilter();
	}
}
