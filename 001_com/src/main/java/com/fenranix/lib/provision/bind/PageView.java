/*
 * Builds one page of a stacked, full-screen page flow inside a RelativeLayout. The main
 * constructor pushes the page onto the stack kept by BaseMethod, slides it in and builds a centred
 * frame with a title bar and a scrolling content panel. Page size comes from screen size and
 * orientation and shrinks to a fixed reference size on tablets. An orientation listener recomputes
 * the size and re-applies layout params to whichever views exist. goBack, popToRoot and popToLevel
 * take pages off both the parent view and the stack, then slide the new top page back into place.
 */
package com.fenranix.lib.provision.bind;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.fenranix.lib.ActionCallback;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;

import java.util.ArrayList;
import java.util.List;

public class PageView extends RelativeLayout {
	protected int pageWidth;
	protected int pageHeight;
	protected int fullWidth;
	protected int fullHeight;
	private int refWidthSmall = 853;
	private int refHeightSmall = 480;
	/**
	 * Tablets get half of this 1280x720 reference times the scale; at scale 2.0 a portrait page is
	 * 1280 tall and 720 wide.
	 */
	private int refWidthHd = 1280;
	private int refHeightHd = 720;
	private int refWidthLarge = 1680;
	private int refHeightLarge = 960;
	/**
	 * Unscaled height that always goes through getScaleSize; the bar itself is drawn one unit
	 * shorter than this.
	 */
	protected int titleBarHeight = 45;
	private Context context;
	private boolean hasBackButton = false;
	protected ScrollView scrollView;
	private ImageView titleImage;
	private ImageView backButton;
	protected RelativeLayout pageFrame;
	/**
	 * unregisterReceivers removes each entry from the local broadcast manager when the page is
	 * popped.
	 */
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	protected RelativeLayout titleBar;
	protected RelativeLayout contentPanel;
	private ImageView closeButton;
	public OrientationEventListener orientationListener;
	/**
	 * True when the device's natural orientation is landscape, where rotation values mean the
	 * opposite, so isLandscape and isPortrait flip their answers.
	 */
	private boolean defaultLandscape = false;
	/**
	 * Stays null until the first orientation callback, so that first callback never shifts the
	 * stacked pages.
	 */
	private String lastOrientation = null;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	public Boolean active = false;

	/**
	 * The dialog is created once and reused; the context must be an Activity, since it is cast to
	 * one below.
	 */
	public void showProgress(String m) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}
		progressDialog.setMessage(m);
		progressDialog.setCancelable(false);
		// The dialog is shown while not focusable, gets the activity's system UI visibility copied
		// onto its own decor view, and only then is made focusable again so it can take input.
		progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		progressDialog.show();
		progressDialog.getWindow().getDecorView().setSystemUiVisibility(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

	}

	public void hideProgress() {
		if (progressDialog != null) {
			// Hides rather than dismisses, 100 ms later, so the same dialog can be shown again by
			// the next showProgress.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.hide();
					}
				}
			}, 100);
		}
	}

	public boolean isLandscape() {
		boolean isLandscape = false;
		// Rotation 90 or 270 counts as landscape, then flips on default-landscape devices: such a
		// device at ROTATION_0 reports landscape.
		if (BaseMethod.getRotation() == Surface.ROTATION_90 || BaseMethod.getRotation() == Surface.ROTATION_270) {
			isLandscape = true;
		}
		if (defaultLandscape) {
			if (isLandscape) {
				return false;
			} else {
				return true;
			}
		}
		return isLandscape;
	}

	public boolean isPortrait() {
		boolean isPortrait = false;
		// For each of the four rotation values this gives the opposite of isLandscape.
		if (BaseMethod.getRotation() == Surface.ROTATION_0 || BaseMethod.getRotation() == Surface.ROTATION_180) {
			isPortrait = true;
		}
		if (defaultLandscape) {
			if (isPortrait) {
				return false;
			} else {
				return true;
			}
		}
		return isPortrait;
	}

	/**
	 * Order matters: the listener must exist before enable, and the sizes must be computed before
	 * buildLayout reads pageWidth, pageHeight, fullWidth and fullHeight.
	 */
	public PageView(Context activityContext) {
		super(activityContext);
		context = activityContext;
		initOrientationListener();
		orientationListener.enable();
		// get div size from pageView
		updateLayoutSize();
		// modify its size
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// add to stack
		pushToStack();
		Animation inAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, inAnimation, null);
		buildLayout();
	}

	/**
	 * Protected so a subclass can change how, or whether, the page joins the stack.
	 */
	protected void pushToStack() {
		BaseMethod.push(this);

	}

	/**
	 * Sets only the context and sizes: no listener, stack push, animation or frame views, so
	 * pageFrame, titleBar and contentPanel stay null unless a subclass sets them.
	 */
	public PageView(Context activityContext, Boolean loadFromXml) {
		super(activityContext);
		context = activityContext;
		// get div size from pageView
		updateLayoutSize();
	}

	/**
	 * Creates the listener only once; the raw degrees it passes on are ignored, since
	 * onOrientationChange works orientation out again from the display rotation.
	 */
	protected void initOrientationListener() {
		if (orientationListener == null) {
			orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					PageView.this.onOrientationChange(orientation);
				}
			};
		}

	}

	/**
	 * The context is handed to BaseMethod before the screen-size and tablet queries below.
	 */
	public void updateLayoutSize() {
		defaultLandscape = BaseMethod.isDefaultLandscape();
		BaseMethod.setContext(context);
		// In portrait the height is the larger screen side and in landscape the width is; a
		// 1080x1920 screen gives 1080 wide and 1920 tall in portrait whichever way the two values
		// arrive.
		if (!isLandscape()) {
			pageHeight = BaseMethod.getScreenSize().y;
			pageWidth = BaseMethod.getScreenSize().x;
			if (pageHeight < pageWidth) {
				pageHeight = BaseMethod.getScreenSize().x;
				pageWidth = BaseMethod.getScreenSize().y;
			}
			// The full sizes keep the screen size, so on tablets the smaller page can be centred
			// inside it.
			fullHeight = pageHeight;
			fullWidth = pageWidth;
			if (BaseMethod.isTabletDevice(context)) {
				pageHeight = (int) ((refWidthHd / 2) * BaseMethod.getScale());
				pageWidth = (int) ((refHeightHd / 2) * BaseMethod.getScale());
			}
		} else {
			pageHeight = BaseMethod.getScreenSize().x;
			pageWidth = BaseMethod.getScreenSize().y;
			if (pageHeight > pageWidth) {
				pageHeight = BaseMethod.getScreenSize().y;
				pageWidth = BaseMethod.getScreenSize().x;
			}
			fullHeight = pageHeight;
			fullWidth = pageWidth;
			if (BaseMethod.isTabletDevice(context)) {
				pageHeight = (int) ((refHeightHd / 2) * BaseMethod.getScale());
				pageWidth = (int) ((refWidthHd / 2) * BaseMethod.getScale());
			}
		}
	}

	/**
	 * Repeats the sizing of updateLayoutSize; the degrees argument is not used.
	 */
	public void onOrientationChange(int orientation) {

		String currentOrientation = null;

		if (isPortrait()) {
			currentOrientation = "portrait";
			pageHeight = BaseMethod.getScreenSize().y;
			pageWidth = BaseMethod.getScreenSize().x;
			if (pageHeight < pageWidth) {
				pageHeight = BaseMethod.getScreenSize().x;
				pageWidth = BaseMethod.getScreenSize().y;
			}
			fullHeight = pageHeight;
			fullWidth = pageWidth;
			if (BaseMethod.isTabletDevice(context)) {
				pageHeight = (int) ((refWidthHd / 2) * BaseMethod.getScale());
				pageWidth = (int) ((refHeightHd / 2) * BaseMethod.getScale());
			}
		} else if (isLandscape()) {
			currentOrientation = "landscape";
			pageHeight = BaseMethod.getScreenSize().x;
			pageWidth = BaseMethod.getScreenSize().y;
			if (pageHeight > pageWidth) {
				pageHeight = BaseMethod.getScreenSize().y;
				pageWidth = BaseMethod.getScreenSize().x;
			}
			fullHeight = pageHeight;
			fullWidth = pageWidth;
			if (BaseMethod.isTabletDevice(context)) {
				pageHeight = (int) ((refHeightHd / 2) * BaseMethod.getScale());
				pageWidth = (int) ((refWidthHd / 2) * BaseMethod.getScale());
			}
		}
		// Only on a real portrait/landscape flip: every page below the top one gets leftMargin set
		// to minus the new page width, which parks it off to the left, while the top page is left
		// alone.
		if (lastOrientation != null && !lastOrientation.equals(currentOrientation) && BaseMethod.getStackSize() > 0) {

			for (int i = 0; i < BaseMethod.getStackSize(); i++) {
				PageView page = (PageView) BaseMethod.getStack().get(i);
				if (i != BaseMethod.getStackSize() - 1) {
					RelativeLayout.LayoutParams pageLayout = (android.widget.RelativeLayout.LayoutParams) page.getLayoutParams();
					pageLayout.leftMargin = -pageWidth;
				}
			}
		}
		// Runs on every sensor callback, not only on flips, so the frame always follows the latest
		// sizes.
		applyLayoutParams();
		lastOrientation = currentOrientation;
	}

	/**
	 * Each view is null-checked because the XML constructor, or a page without a title bar, may
	 * not have created it.
	 */
	protected void applyLayoutParams() {
		if (pageFrame != null) {
			// change the frame size
			RelativeLayout.LayoutParams pageLayout = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
			// Centres the frame: full width 1200 and page width 720 give a left margin of 240.
			pageLayout.leftMargin = (fullWidth - pageWidth) / 2;
			pageLayout.topMargin = (fullHeight - pageHeight) / 2;
			pageFrame.setLayoutParams(pageLayout);
		}
		if (titleBar != null) {
			// change the titlebar size
			RelativeLayout.LayoutParams titleBarLayout = new RelativeLayout.LayoutParams(pageWidth, BaseMethod.getScaleSize(titleBarHeight - 1));
			titleBar.setLayoutParams(titleBarLayout);
		}
		if (contentPanel != null) {
			// change the contentpanel size
			RelativeLayout.LayoutParams contentPanelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, pageHeight - BaseMethod.getScaleSize(titleBarHeight));
			contentPanelLayout.topMargin = BaseMethod.getScaleSize(titleBarHeight);
			contentPanel.setLayoutParams(contentPanelLayout);
		}
		if (titleImage != null) {
			RelativeLayout.LayoutParams titleImageLayout = (RelativeLayout.LayoutParams) titleImage.getLayoutParams();
			// Centres the title image with an extra 3 raw pixels taken off: page width 720 and
			// image width 200 give 258.
			titleImageLayout.leftMargin = (pageWidth - titleImage.getLayoutParams().width - 3) / 2;
			titleImage.setLayoutParams(titleImageLayout);
		}
		if (closeButton != null) {
			// change the closebutton position
			RelativeLayout.LayoutParams closeButtonLayout = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
			// Keeps the close button on the right edge, 3 scaled units in.
			closeButtonLayout.leftMargin = pageWidth - closeButton.getLayoutParams().width - BaseMethod.getScaleSize(3);
			closeButton.setLayoutParams(closeButtonLayout);
		}
		if (scrollView != null) {
			// Changes the existing params in place, keeping the scroll view 2 units narrower than
			// the page and 2 units shorter than the space under the title bar.
			scrollView.getLayoutParams().width = pageWidth - BaseMethod.getScaleSize(2);
			scrollView.getLayoutParams().height = pageHeight - BaseMethod.getScaleSize(titleBarHeight + 2);
		}
	}

	private void buildLayout() {
		pageFrame = new RelativeLayout(context);
		// pageFrame
		RelativeLayout.LayoutParams pageLayout = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
		pageFrame.setLayoutParams(pageLayout);
		// The margins are set after setLayoutParams and still take effect, because the frame holds
		// this same params object.
		pageLayout.leftMargin = (fullWidth - pageWidth) / 2;
		pageLayout.topMargin = (fullHeight - pageHeight) / 2;
		addView(pageFrame);

		// titleBar
		RelativeLayout borderLayout = BaseMethod.createContainer(-1, titleBarHeight, 0, 0, 0, 0);
		titleBar = new RelativeLayout(context);
		titleBar.setBackgroundColor(Color.LTGRAY);
		// The grey bar is one unit shorter than its white container, which leaves a one-unit white
		// line under the bar.
		RelativeLayout.LayoutParams titleBarLayout = new RelativeLayout.LayoutParams(pageWidth, BaseMethod.getScaleSize(titleBarHeight - 1));
		titleBar.setLayoutParams(titleBarLayout);
		borderLayout.setBackgroundColor(Color.WHITE);
		borderLayout.addView(titleBar);
		pageFrame.addView(borderLayout);

		// contentPanel
		contentPanel = new RelativeLayout(context);
		contentPanel.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams contentPanelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, pageHeight - BaseMethod.getScaleSize(titleBarHeight));
		contentPanel.setLayoutParams(contentPanelLayout);
		// Pushes the content panel down by the full title bar height so the two do not overlap.
		contentPanelLayout.topMargin = BaseMethod.getScaleSize(titleBarHeight);

		// scrollView
		scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams scrollViewLayout = new FrameLayout.LayoutParams(pageWidth - BaseMethod.getScaleSize(2), pageHeight - BaseMethod.getScaleSize(titleBarHeight + 2));
		scrollView.setLayoutParams(scrollViewLayout);
		contentPanel.addView(scrollView);

		pageFrame.addView(contentPanel);

	}

	/**
	 * Needs titleBar from buildLayout, and each call adds another row while replacing backButton,
	 * closeButton and titleImage.
	 */
	public void setTitleBar(boolean hasBack, ImageView view, boolean hasClose) {
		RelativeLayout titleBarLayout = new RelativeLayout(context);
		titleBarLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
		titleBarLayout.setBackgroundColor(Color.WHITE);

		// backButton
		if (hasBack) {
			backButton = new ImageView(context);
			backButton.setImageResource(BaseMethod.getDrawable("back_btn"));
			backButton.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(41)));
			backButton.setPadding(BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3));
			backButton.setClickable(true);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goBack();
				}
			});
			titleBarLayout.addView(backButton);
		}
		if (view != null) {
			// applyLayoutParams later casts this view's params to RelativeLayout.LayoutParams, so
			// the view must carry that type, as createIcon's views do.
			titleImage = view;
			titleBarLayout.addView(view);
		}
		// closeButton
		if (hasClose) {
			closeButton = new ImageView(context);
			closeButton.setImageResource(BaseMethod.getDrawable("close_btn"));
			RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(41));
			closeButton.setLayoutParams(closeButtonLayout);
			closeButtonLayout.leftMargin = pageWidth - closeButton.getLayoutParams().width - BaseMethod.getScaleSize(3);
			closeButton.setPadding(BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3));
			closeButton.setClickable(true);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					close();
				}
			});
			titleBarLayout.addView(closeButton);
		}
		titleBar.addView(titleBarLayout);
	}

	public void close() {
		hideKeyboard();
		GameProxy.close();
	}

	private void hideKeyboard() {
		// Asks for the input service through BaseMethod's context, then copies the activity's
		// system UI visibility onto its own decor view.
		InputMethodManager inputManager = (InputMethodManager) BaseMethod.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
		((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());

	}

	/**
	 * The animation is started, but removal from the parent and the stack happens right away, not
	 * in onComplete; the callback only moves the margin off to the side.
	 */
	public void goBack() {
		hideKeyboard();
		Animation outAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_right"));
		BaseMethod.applyAnimation(this, outAnimation, new ActionCallback() {

			@Override
			public void onComplete() {
				RelativeLayout.LayoutParams pageLayout = (android.widget.RelativeLayout.LayoutParams) getLayoutParams();
				pageLayout.leftMargin = BaseMethod.returnOrientationWidth();
			}
		});
		ViewGroup parentView = BaseMethod.getParentView(this);
		parentView.removeView(this);
		BaseMethod.removeTopFromStack();
		// After the pop, peek gives the new top page, which showPrevious null-checks.
		ViewGroup previousView = (ViewGroup) BaseMethod.peek();
		unregisterReceivers();
		showPrevious(previousView);
	}

	public void unregisterReceivers() {
		if (receivers != null) {
			for (int i = 0; i < receivers.size(); i++) {
				BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
			}
		}
	}

	/**
	 * Sets leftMargin to 0 both before and after the slide-in, undoing the left-hand parking from
	 * onOrientationChange.
	 */
	protected void showPrevious(ViewGroup previousView) {
		if (previousView != null) {
			((PageView) previousView).active = false;
			RelativeLayout.LayoutParams pageLayout = (android.widget.RelativeLayout.LayoutParams) previousView.getLayoutParams();
			pageLayout.leftMargin = 0;
			previousView.setLayoutParams(pageLayout);
			Animation inAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_left"));

			BaseMethod.applyAnimation((PageView) previousView, inAnimation, new ActionCallback() {

				@Override
				public void onComplete() {
					RelativeLayout.LayoutParams pageLayout = (android.widget.RelativeLayout.LayoutParams) previousView.getLayoutParams();
					pageLayout.leftMargin = 0;
					previousView.setLayoutParams(pageLayout);
				}
			});
		}

	}

	public void popToRoot() {
		Animation outAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_right"));
		BaseMethod.applyAnimation(this, outAnimation, new ActionCallback() {

			@Override
			public void onComplete() {
				RelativeLayout.LayoutParams pageLayout = (android.widget.RelativeLayout.LayoutParams) getLayoutParams();
				pageLayout.leftMargin = BaseMethod.returnOrientationWidth();
			}
		});
		ViewGroup parentView = BaseMethod.getParentView(this);
		parentView.removeView(this);
		BaseMethod.removeTopFromStack();
		// Removes pages until only the root is left on the stack.
		while (BaseMethod.getStackSize() > 1) {
			parentView.removeView(BaseMethod.peek());
			BaseMethod.removeTopFromStack();
		}
		ViewGroup previousView = (ViewGroup) BaseMethod.peek();
		showPrevious(previousView);
	}

	public void popToLevelTwo() {
		popToLevel(2);
	}

	public void popToLevelThree() {
		popToLevel(3);
	}

	/**
	 * With five pages and level 2, removing this leaves four, the loop pops two more, and page 2
	 * slides back in; if the stack is already at or below the level, the loop does nothing.
	 */
	private void popToLevel(int level) {
		Animation outAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_right"));
		BaseMethod.applyAnimation(this, outAnimation, new ActionCallback() {

			@Override
			public void onComplete() {
				RelativeLayout.LayoutParams pageLayout = (android.widget.RelativeLayout.LayoutParams) getLayoutParams();
				pageLayout.leftMargin = BaseMethod.returnOrientationWidth();
			}
		});
		ViewGroup parentView = BaseMethod.getParentView(this);
		parentView.removeView(this);
		BaseMethod.removeTopFromStack();
		while (BaseMethod.getStackSize() > level) {
			PageView page = (PageView) BaseMethod.peek();
			page.unregisterReceivers();
			parentView.removeView(page);
			BaseMethod.removeTopFromStack();
		}
		ViewGroup previousView = (ViewGroup) BaseMethod.peek();
		showPrevious(previousView);
	}

	public ImageView createIcon(int drawable, int width, int height) {
		ImageView centerIcon;
		centerIcon = new ImageView(context);
		centerIcon.setImageResource(drawable);
		// Scaled size, 9 scaled units from the top, centred with the same formula
		// applyLayoutParams uses, so the icon stays centred if it becomes the title image.
		RelativeLayout.LayoutParams centerIconLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(width), BaseMethod.getScaleSize(height));
		centerIcon.setLayoutParams(centerIconLayout);
		centerIconLayout.topMargin = BaseMethod.getScaleSize(9);
		centerIconLayout.leftMargin = (pageWidth - centerIcon.getLayoutParams().width - 3) / 2;
		return centerIcon;
	}
}
