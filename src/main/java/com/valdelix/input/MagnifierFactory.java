/*
 * Creates the platform Magnifier that MagnifierHost drives for one source view.
 */
package com.valdelix.input;

import android.view.View;
import android.widget.Magnifier;

public final class MagnifierFactory
{
	public static Magnifier createMagnifier(View view)
	{
		return new Magnifier(view);
	}
}
