package io.github.dreierf.materialintroscreen;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.dreierf.materialintroscreen.animations.IViewTranslation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the intro screen library (not served): shows the added slides one at a time over
 * a Back and a Next button, in the slide's colours; the Back key goes back a slide too. Next on a slide whose canMoveFurther() is
 * false shows its cantMoveFurtherErrorMessage() and stays; Next on the last slide finishes the
 * activity, and finish() leads to onFinish().
 */
public abstract class MaterialIntroActivity extends AppCompatActivity {

	/** Moves a view along with the slides. */
	public static class TranslationWrapper {
		private IViewTranslation enterTranslation;

		public void setEnterTranslation(IViewTranslation enterTranslation) {
			this.enterTranslation = enterTranslation;
		}
	}

	private final List<SlideFragment> slides = new ArrayList<SlideFragment>();
	private final TranslationWrapper backButtonTranslationWrapper = new TranslationWrapper();
	private int position = -1;
	private LinearLayout root;
	private FrameLayout container;
	private Button backButton;
	private Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The slides are added again on each create, so no earlier slide is restored.
		super.onCreate(null);
		container = new FrameLayout(this);
		container.setId(View.generateViewId());
		backButton = new Button(this);
		backButton.setText("Back");
		nextButton = new Button(this);
		nextButton.setText("Next");
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(nextButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		setContentView(root);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (position > 0)
					showSlide(position - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SlideFragment slide = slides.get(position);
				if (!slide.canMoveFurther())
					Toast.makeText(MaterialIntroActivity.this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
				else if (position + 1 < slides.size())
					showSlide(position + 1);
				else
					finish();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (position < 0 && !slides.isEmpty() && !isFinishing())
			showSlide(0);
	}

	private void showSlide(int newPosition) {
		position = newPosition;
		SlideFragment slide = slides.get(position);
		getSupportFragmentManager().beginTransaction().replace(container.getId(), slide).commitNow();
		root.setBackgroundColor(getResources().getColor(slide.backgroundColor()));
		backButton.setBackgroundColor(getResources().getColor(slide.buttonsColor()));
		nextButton.setBackgroundColor(getResources().getColor(slide.buttonsColor()));
		backButton.setTextColor(0xFFFFFFFF);
		nextButton.setTextColor(0xFFFFFFFF);
		// The translation gets only 0 or 1 here, never the fractions the library passes while a
		// slide scrolls.
		if (backButtonTranslationWrapper.enterTranslation != null)
			backButtonTranslationWrapper.enterTranslation.translate(backButton, position > 0 ? 1 : 0);
	}

	public void addSlide(SlideFragment slide) {
		slides.add(slide);
	}

	public TranslationWrapper getBackButtonTranslationWrapper() {
		return backButtonTranslationWrapper;
	}

	/** Back goes to the slide before; on the first slide it leaves. */
	@Override
	public void onBackPressed() {
		if (position > 0)
			showSlide(position - 1);
		else
			finish();
	}

	/** Called once, when the activity finishes. */
	public void onFinish() {
	}

	@Override
	public void finish() {
		if (!isFinishing())
			onFinish();
		super.finish();
	}
}
