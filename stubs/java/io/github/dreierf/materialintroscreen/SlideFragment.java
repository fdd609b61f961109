/*
 * Shows one slide from the arguments that SlideFragmentBuilder stores: a centred vertical column
 * with the image resource, a white 22sp title and a white 16sp description, while the colour
 * getters return the stored ints.
 */
package io.github.dreierf.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the intro screen library (not served): one slide. A slide made by
 * SlideFragmentBuilder shows its image, title and description; subclasses give their own view.
 */
public class SlideFragment extends Fragment {

	static final String BACKGROUND_COLOR = "backgroundColor";
	static final String BUTTONS_COLOR = "buttonsColor";
	static final String IMAGE = "image";
	static final String TITLE = "title";
	static final String DESCRIPTION = "description";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(32, 32, 32, 32);

		ImageView image = new ImageView(getContext());
		image.setImageResource(arguments.getInt(IMAGE));
		layout.addView(image);
		for (String key : new String[] {TITLE, DESCRIPTION}) {
			TextView text = new TextView(getContext());
			text.setText(arguments.getString(key));
			text.setTextColor(Color.WHITE);
			text.setTextSize(key.equals(TITLE) ? 22 : 16);
			text.setGravity(Gravity.CENTER);
			text.setPadding(0, 24, 0, 0);
			layout.addView(text);
		}
		return layout;
	}

	public int backgroundColor() {
		return getArguments().getInt(BACKGROUND_COLOR);
	}

	public int buttonsColor() {
		return getArguments().getInt(BUTTONS_COLOR);
	}

	public boolean canMoveFurther() {
		return true;
	}

	public String cantMoveFurtherErrorMessage() {
		return "";
	}
}
