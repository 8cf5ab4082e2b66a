package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' control colours. The usual sequence is
 * {@code id = resolveResourceId(ctx, R.attr.toolbar_theme)}, then, when id != 0,
 * {@code getTextColor(getThemedContext(ctx, id))} and
 * {@code getSecondaryColor(getThemedContext(ctx, id), color)}.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour a theme attribute (e.g. R.attr.colorPrimary) holds, whether a colour value or a
	 * colour (state list) resource; 0 when the theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr) {
		return colorFromTheme(context, attr, 0);
	}

	/**
	 * The resource id a theme attribute points at (e.g. the style of R.attr.toolbar_theme);
	 * 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context == null || !context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.resourceId != 0) {
			return value.resourceId;
		}
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/**
	 * The context with the given style (a theme or theme overlay) applied over its own theme.
	 */
	public static Context getThemedContext(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/**
	 * The foreground (primary text) colour of a context's theme; black when it sets none.
	 */
	public static int getTextColor(Context context) {
		return colorFromTheme(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The dimmed (secondary text) colour of a context's theme; fallbackColor when it sets none.
	 */
	public static int getSecondaryColor(Context context, int fallbackColor) {
		return colorFromTheme(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int colorFromTheme(Context context, int attr, int fallbackColor) {
		TypedValue value = new TypedValue();
		if (context == null || !context.getTheme().resolveAttribute(attr, value, true)) {
			return fallbackColor;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		if (value.resourceId != 0) {
			try {
				ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
				if (colors != null) {
					return colors.getDefaultColor();
				}
			} catch (Resources.NotFoundException e) {
				// Not a colour resource: the fallback applies.
			}
		}
		return fallbackColor;
	}
}
