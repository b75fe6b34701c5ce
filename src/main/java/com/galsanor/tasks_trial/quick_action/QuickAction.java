/*
 * Builds a popup menu of labeled buttons that is attached to an anchor view. Items are collected
 * with addActionItem. show() then inflates one button per item into two rows, measures the popup
 * and centers it horizontally above the anchor, or below the anchor when there is no room above.
 * It also points an arrow at the anchor's center and picks an entry animation. setAnimStyle and
 * animateTrack only matter if called before show(), which is where their values are read.
 */
package com.galsanor.tasks_trial.quick_action;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.galsanor.tasks_trial.R;

import java.util.ArrayList;

public class QuickAction extends CustomPopupWindow {
	private final View root;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Both button rows share this animation, and the constructor replaces its interpolator.
	 */
	private final Animation mTrackAnim;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	private int animStyle;
	private ViewGroup mTrack;
	private ViewGroup mTrack2;
	private ArrayList<ActionItem> actionList;
	private boolean animateTrack;

	public QuickAction(View anchor) {
		super(anchor);
		actionList = new ArrayList<ActionItem>();
		context = anchor.getContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		root = (ViewGroup) inflater.inflate(R.layout.quickaction, null);

		mArrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) root.findViewById(R.id.arrow_up);

		setContentView(root);

		mTrackAnim = AnimationUtils.loadAnimation(anchor.getContext(),
				R.anim.rail);

		mTrackAnim.setInterpolator(new Interpolator() {
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				final float inner = (t * 1.55f) - 1.1f;

				// Starts at -0.01 when t=0, peaks at 1.2 near t=0.71, then falls to about 0.9975
				// when t=1.
				return 1.2f - inner * inner;
			}
		});

		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		mTrack2 = (ViewGroup) root.findViewById(R.id.tracks2);
		animStyle = ANIM_AUTO;
		animateTrack = true;
	}

	public void animateTrack(boolean animateTrack) {
		this.animateTrack = animateTrack;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	public void show() {
		preShow();

		int xPos, yPos;

		int[] location = new int[2];

		// These are screen coordinates, so anchorRect can be compared with the screen width and
		// with the showAtLocation position.
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// The buttons are added before measuring so that the measured size includes them.
		createActionList();

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		// automatically get X coord of popup (top left)
		xPos = (screenWidth - rootWidth) / 2;

		// By default the popup sits directly above the anchor. For example, an anchor top of 100
		// and a popup height of 150 gives -50, so the check below moves the popup to the anchor's
		// bottom edge.
		yPos = anchorRect.top - rootHeight;

		boolean onTop = true;

		// if the content height is bigger than top of the screen, show on bottom
		if (rootHeight > anchorRect.top) {
			yPos = anchorRect.bottom;
			onTop = false;
		}

		// The arrow points toward the anchor: down when the popup sits above it, up when it sits
		// below.
		int whichArrow = onTop ? R.id.arrow_down : R.id.arrow_up;
		showArrow(whichArrow, anchorRect.centerX());

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);

		if (animateTrack) {
			mTrack.startAnimation(mTrackAnim);
			mTrack2.startAnimation(mTrackAnim);
		}
	}

	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// This is the arrow's left edge, and ANIM_AUTO uses it to choose which side the popup
		// grows from.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_AUTO:
			// On a 480-pixel screen the cut points are 120 and 360. An arrowPos of 100 grows from
			// the left, 200 grows from the center, and 360 or more grows from the right.
			if (arrowPos <= screenWidth / 4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < (screenWidth / 4 * 3)) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}	
			
			break;
		}
	}

	private void createActionList() {
		
		ViewGroup track = mTrack;		
		// Lists of up to three items stay in one row. Longer lists keep indexes 0 through
		// (size-1)/2 in the first row, so six items split three and three, five split three and
		// two, and four split two and two.
		int numButtonsInRow = actionList.size() > 3 ? (actionList.size()-1)/2 : actionList.size();
		
		for (int i = 0; i < actionList.size(); i++) {
			if (i > numButtonsInRow)
				track = mTrack2;			
			
			String title = actionList.get(i).getLabel();
			View.OnClickListener listener = actionList.get(i).getListener();
			appendActionItem(title, listener, track);
		}
	}

	/**
	 * Add action item
	 */
	private void appendActionItem(String title, View.OnClickListener listener, ViewGroup viewGroup) {
		// Inflating with a parent attaches the new view to it, so the button is fetched as the
		// group's last child. This requires the action_item layout's root to be a Button.
		inflater.inflate(R.layout.action_item, viewGroup);
		
		Button btn = (Button) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
				
		if (title != null) {
			btn.setText(title);
			// The tag holds the label, which gives a listener shared by several items a way to
			// tell which button was clicked.
			btn.setTag(title);
		}

		if (listener != null)
			btn.setOnClickListener(listener);
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp
				: mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown
				: mArrowUp;

		// The up arrow's width is used for either arrow, and the margin centers the arrow on
		// requestedX.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();
		
		param.leftMargin = requestedX - arrowWidth / 2;
		// INVISIBLE, unlike GONE, keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}
}
