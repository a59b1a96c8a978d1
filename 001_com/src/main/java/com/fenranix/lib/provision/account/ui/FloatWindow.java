/*
 * Shows a small draggable icon that rests in one of four screen corners, numbered 1 to 4 clockwise
 * from top left and stored through DbHelper. Dragging moves the icon within fullWidth and
 * fullHeight. On release, a drop near its current corner counts as a tap and opens the member
 * center; any other drop snaps the icon with a 300 ms animation to the corner of the quarter
 * holding its center and stores that corner. dragging stops updateCorners and applyLayoutParams
 * from moving it mid-drag.
 */
package com.fenranix.lib.provision.account.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.bind.PageView;

public class FloatWindow extends PageView implements View.OnTouchListener {
	private float touchX;
	private float touchY;
	private boolean animating;
	private float downRawX;
	private float downRawY;
	int corner;
	boolean dragging = false;
	
	Point topLeft;
	Point topRight;
	Point bottomRight;
	Point bottomLeft;
	Point target;
	int width;
	RelativeLayout.LayoutParams layoutParams;
	private Context context;
	
	public FloatWindow(Context context) {
		super(context, true);
		this.context = context;

		initOrientationListener();
		orientationListener.enable();
		
		width = BaseMethod.getScaleSize(32);
		updateCorners();

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setClickable(true);
		this.setOnTouchListener(this);
		
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParams);

		ImageView iconView = new ImageView(context);
		iconView.setImageResource(BaseMethod.getDrawable("ic_float_window_normal"));
		iconView.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(32), BaseMethod.getScaleSize(32)));
		this.addView(iconView);
		
		// updateCorners has already set target from the stored corner.
		layoutParams.topMargin = target.y;
		layoutParams.leftMargin = target.x;
	}
	
	@Override
	protected void pushToStack(){}
	
	@Override
	public void applyLayoutParams(){
		if(dragging){
			return;
		}
		super.applyLayoutParams();
		// After 300 ms, the corner is reread from DbHelper and its coordinates are recomputed, so
		// a size change keeps the same logical corner.
		BaseMethod.getMainUiHandler().postDelayed(new Runnable(){
			@Override
			public void run(){
				updateCorners();
				layoutParams.topMargin = target.y;
				layoutParams.leftMargin = target.x;
				setLayoutParams(layoutParams);
			}
		}, 300);
	}
	
	private void updateCorners(){
		if(dragging){
			return;
		}
		topLeft = new Point(0,0);
		// Corners keep the whole icon on screen: with fullWidth 1280, fullHeight 720 and width 32,
		// topRight is (1248, 0) and bottomRight is (1248, 688).
		topRight = new Point(fullWidth-width, 0);
		bottomRight = new Point(fullWidth-width, fullHeight-width);
		bottomLeft = new Point(0,fullHeight-width);
		
		corner = DbHelper.getInstance(context).getPosition();

		// Only stored values 1 to 4 assign target; any other value leaves target unchanged.
		if(corner == 1){
			target = topLeft;
		}
		if(corner == 2){
			target = topRight;
		}
		if(corner == 3){
			target = bottomRight;
		}
		if(corner == 4){
			target = bottomLeft;
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if(GameProxy.isSDKOpened){
			return false;
		}
		// On release, these are the params the last move set, that is, the dropped position.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) this.getLayoutParams();
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The finger's offset inside the icon is subtracted from the raw coordinates while
			// moving, so the icon does not jump under the finger.
			touchX = event.getX();
			touchY = event.getY();
			downRawX = 0.0F - touchX;
			downRawY = 0.0F - touchY;
			break;
		case MotionEvent.ACTION_MOVE: {
			this.dragging = true;
			float x = event.getRawX();
			float y = event.getRawY();

			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					view.getLayoutParams());
			// Example: raw x 500 with touchX 10 gives a left margin of 490, clamped to between 0
			// and fullWidth - width.
			float tempX = x - touchX;
			if (tempX < 0)
				tempX = 0;
			if (tempX > fullWidth - width)
				tempX = fullWidth - width;

			float tempY = y - touchY;
			if (tempY < 0)
				tempY = 0;
			if (tempY > fullHeight - width)
				tempY = fullHeight - width;

			lp.setMargins((int) tempX, (int) tempY, 0, 0);
			view.setLayoutParams(new RelativeLayout.LayoutParams(lp));
			break;
		}
		case MotionEvent.ACTION_UP:
			
			this.dragging = false;
			if(this.animating){
				break;
			}
			this.animating = true;
						
			// Example: fullWidth 1280, fullHeight 720, left 900, top 100 and width 32 give a
			// center of (916, 116), right of 640 and above 360, so corner 2, top right.
			int centerX = layout.leftMargin + width/2;
			int centerY = layout.topMargin + width/2;
			
			int changeX = Math.abs(target.x - layout.leftMargin);
			int changeY = Math.abs(target.y - layout.topMargin);
			// A release within 10 scaled units of the current corner on both axes is a tap, even
			// after some movement.
			if(changeX < BaseMethod.getScaleSize(10) && changeY < BaseMethod.getScaleSize(10)){
				//click
				layout.leftMargin = target.x;
				layout.topMargin = target.y;
				setLayoutParams(layout);
				this.setOnClickListener(null);
				GameProxy.openMemberCenterAct(getContext(), Session.getServerId());
				this.animating = false;
				break;
			}
			
			// snap to the corner of the quarter the icon was dropped in
			if (centerX < fullWidth / 2 && centerY < fullHeight / 2) {
				target = topLeft;
				corner = 1;
			} else if (centerX >= fullWidth / 2 && centerY < fullHeight / 2) {
				target = topRight;
				corner = 2;
			} else if (centerX >= fullWidth / 2 && centerY >= fullHeight / 2) {
				target = bottomRight;
				corner = 3;
			} else if (centerX < fullWidth / 2 && centerY >= fullHeight / 2) {
				target = bottomLeft;
				corner = 4;
			}
			
			// Margins are committed to target only in the animation callback, which also clears
			// animating; the corner itself is stored right away.
			BaseMethod.applyAnimationWithCallback(this, target.x - layout.leftMargin, target.y - layout.topMargin, 300, new ApiCallBack() {
				@Override
				public void run() {
					animating = false;
					layout.leftMargin = target.x;
					layout.topMargin = target.y;
					setLayoutParams(layout);
				}
			});

			DbHelper.getInstance(context).setPosition(corner);
			break;
		default:
			break;
		}
		
		// Always returns false, so the event is never marked consumed here.
		return false;
	}
	
}
