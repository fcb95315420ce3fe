/*
 * Shows a red, rounded, bold white label over a target view. It puts a FrameLayout in the target's
 * place in its parent, with the target's own index and layout params, and stacks the target and
 * then the badge inside it. The badge starts gone. Position and margins are only stored, and
 * toggle applies them to the badge's frame params each time it shows the badge.
 */
package com.lorsanor.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsanor.utils.DensityUtils;

/**
 * A small red count shown over a target view, which is wrapped in a FrameLayout for that.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;

	private int badgePosition = POSITION_TOP_RIGHT;
	private int marginH;
	private int marginV;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		int pad = DensityUtils.dip2px(context, 5);
		setPadding(pad, 0, pad, 0);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(DensityUtils.dip2px(context, 8));
		setBackgroundDrawable(background);
		setVisibility(View.GONE);

		// The target must already sit in a ViewGroup. Index and params are read before removeView
		// so the container takes exactly the slot and size the target had.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, params);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
	}

	/** Margins in dp from the badge's corner of the target. */
	public void setBadgeMargin(int horizontal, int vertical) {
		// Converted to pixels once, here; new margins take effect on the next toggle that shows
		// the badge.
		marginH = DensityUtils.dip2px(getContext(), horizontal);
		marginV = DensityUtils.dip2px(getContext(), vertical);
	}

	/** Hides a badge on screen, shows it otherwise. */
	public void toggle() {
		// isShown also needs every ancestor to be visible, so a badge under a hidden parent counts
		// as off and is laid out and made visible again.
		if (isShown()) {
			hide();
		} else {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			if (badgePosition == POSITION_TOP_LEFT) {
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				lp.setMargins(marginH, marginV, 0, 0);
			} else {
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
				lp.setMargins(0, marginV, marginH, 0);
			}
			setLayoutParams(lp);
			setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
