/*
 * Holds the colours, icon and shape used to draw a category, built either from the category's
 * "theme" JSON object or from the category alone. Colours that the JSON leaves out stay null, and
 * the getters fill them in when read. Both constructors start with a circle and then call
 * resolveShape, which switches to a rounded rectangle when ThemeHelper.isAppId37() is true.
 */
package com.fenvaza.mallcomm.model;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import org.json.JSONObject;

public class CategoryTheme {

	public enum ThemeShape {
		Circle,
		RoundedRect
	}

	@ColorInt
	private Integer background;

	@ColorInt
	private Integer border;

	private String icon;

	@ColorInt
	private Integer iconColour;

	/**
	 * Used only by getBackground when the JSON gave no background colour.
	 */
	private int fallbackColour;

	private ThemeShape shape;

	CategoryTheme(@NonNull final Category category, JSONObject theme) {

		fallbackColour = category.colour;

		icon = JsonHelper.getStringOr(theme, "icon", category.icon);
		iconColour = JsonHelper.getColor(theme, "icon_colour");
		background = JsonHelper.getColor(theme, "background_colour");
		border = JsonHelper.getColor(theme, "border_colour");
		shape = ThemeShape.Circle;

		resolveShape();
	}

	void resolveShape() {
		if (ThemeHelper.isAppId37()) {
			shape = ThemeShape.RoundedRect;
		}
	}

	@ColorInt
	public int getBackground() {
		return background != null ? background : fallbackColour;
	}

	@ColorInt
	public int getBorder() {
		return border != null ? border : 0;
	}

	public String getIcon() {
		return icon;
	}

	@ColorInt
	public int getIconColour() {
		return iconColour != null ? iconColour : MallcommApplication.getColorResource(R.color.buttonIconColor);
	}

	public ThemeShape getShape() {
		return shape;
	}

	public CategoryTheme(@NonNull final Category cat) {

		background = cat.colour;
		icon = cat.icon;
		iconColour = MallcommApplication.getColorResource(R.color.buttonIconColor);
		border = null;
		shape = ThemeShape.Circle;

		// For these app ids the category colour moves from the fill to the border, and the fill
		// becomes 0.
		if (ThemeHelper.isAppId19() || ThemeHelper.isAppId26() || ThemeHelper.isAppId24() || ThemeHelper.isAppId25()) {
			background = 0;
			border = cat.colour;
		}

		resolveShape();
	}
}
