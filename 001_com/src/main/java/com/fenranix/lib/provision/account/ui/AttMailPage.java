/*
 * Shows the account's bound mail address in a disabled text field, with a button that opens an
 * EmailView in change mode. The constructor sets the title bar, builds the form and then starts a
 * slide-in animation. The form is a vertical LinearLayout added to the inherited scrollView. The
 * address comes from the "info" key of the JSONObject handed in. The scrollView's left padding is
 * recomputed each time layout params are applied, so the fixed-width column stays centred, and
 * returning to an AccountSelectView makes it reload its auth buttons.
 */
package com.fenranix.lib.provision.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.bind.PageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AttMailPage extends PageView {

	/**
	 * Design width of the form column in unscaled units; getScaleSize turns it into pixels for
	 * both the column width and the centering padding.
	 */
	private int fieldWidth = 274;
	private Context context;
	private EditText accountField;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private LinearLayout layout;
	private JSONObject info;

	public AttMailPage(Context context, JSONObject info) {
		super(context);
		this.context = context;
		this.info =info;

		setTitleBar(true, createIcon(BaseMethod.getDrawable("account_att_tittle"),157, 27), true);

		buildForm();

		 BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod
		 .getAnim("in_from_right")), null);
	}

	@Override
	protected void applyLayoutParams() {
		super.applyLayoutParams();
		centerContent();
	}

	private void centerContent() {
		// Left padding is half of the width left over: if pageWidth is 720 and the scaled column
		// is 548, the padding is (720 - 548) / 2 = 86.
		scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(fieldWidth))/2,0, 0, 0);
	}

	private void buildForm() {
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams layoutParams = BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth),
				LayoutParams.MATCH_PARENT, 0, 0, 0, 0);
		layout.setLayoutParams(layoutParams);
		centerContent();

		BaseMethod.initAccountField(accountField, fieldWidth, layout);

		BaseMethod.initButton(BaseMethod.getDrawable("att_mail_1"), fieldWidth, null, layout);

		EditText mailField = new EditText(context);
		mailField.setSingleLine();
		mailField.setEnabled(false);
		// optString returns "" for a missing key, so the field shows the value as given, empty
		// when absent, and stays blank only for the literal "false".
		if(info.optString("info")!=null&&!info.optString("info").equals("false"))
			mailField.setText(info.optString("info"));
		BaseMethod.inputField(BaseMethod.getDrawable("account_att_13"),fieldWidth,mailField,false,layout,200);

		OnClickListener changeMailListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The inherited active flag makes later taps return early while another page is
				// being opened.
				if (active) {
					return;
				}
				active = true;
				BaseMethod.openView(AttMailPage.this, new EmailView(context, null,EmailView.MODE_CHANGE));
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("account_att_16"), fieldWidth, changeMailListener, layout);
		scrollView.addView(layout);
	}

	@Override
	protected void showPrevious(ViewGroup previousChild) {
		super.showPrevious(previousChild);
		// Only an AccountSelectView being shown again gets its auth buttons reloaded; other
		// previous pages are shown as they are.
		if (previousChild instanceof AccountSelectView) {
			((AccountSelectView)previousChild).reloadAuthButtons();
		}
	}

}
