/*
 * Static entry point that lays the SDK's login, binding, payment and member-center pages over the
 * host activity's content view, and removes them again. onCreate must run first. It stores the
 * context in BaseMethod, copies ids, keys and OnCreateExtra options into Session, re-attaches any
 * floating window and stacked pages to the current content view, and sets up Facebook. Each open
 * method disables the content view's children, wraps a new page in a full-screen RelativeLayout
 * and sets isSDKOpened. close clears that flag, re-enables the content view and removes every
 * stacked page after a slide-out animation. Outcomes reach the game as BaseMethod.fireNotification
 * events.
 */
package com.fenranix.lib.provision;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fenranix.lib.ActionCallback;
import com.fenranix.lib.AdvertisingIdProvider;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.provision.account.ui.AttMailPage;
import com.fenranix.lib.provision.account.ui.AccountSelectView;
import com.fenranix.lib.provision.account.ui.EmailView;
import com.fenranix.lib.provision.account.ui.FloatWindow;
import com.fenranix.lib.provision.account.ui.MainMenuPage;
import com.fenranix.lib.provision.account.ui.MessageBanner;
import com.fenranix.lib.provision.account.ui.PasswordChangeView;
import com.fenranix.lib.provision.account.ui.PaymentRecordPage;
import com.fenranix.lib.provision.account.ui.PhoneConfirmView;
import com.fenranix.lib.provision.account.ui.PhoneVerifyView;
import com.fenranix.lib.provision.bind.BindAccountView;
import com.fenranix.lib.provision.bind.LoginPanel;
import com.fenranix.lib.provision.bind.LoginView;
import com.fenranix.lib.provision.bind.PageView;
import com.fenranix.lib.provision.bind.PaymentView;
import com.fenranix.lib.provision.bind.RegisterView;
import com.fenranix.lib.provision.bind.WebPageView;
import com.teltatro.friday.platform.HfOptionCode;

import java.util.ArrayList;

public class GameProxy {
	/**
	 * Guards against stacking a second SDK page. In this class it is set by openLogin, the
	 * no-argument openBind, openPayment and openMemberCenter, and cleared only by close(boolean).
	 */
	public static Boolean isSDKOpened = false;
	/**
	 * Created in initFacebook; onActivityResult calls it unconditionally, so onCreate must have
	 * run before any activity result arrives.
	 */
	public static CallbackManager callbackManager;
	/**
	 * Options passed to onCreate; after onCreate this is never null, because a null argument is
	 * replaced by a default OnCreateExtra.
	 */
	public static OnCreateExtra createExtra;
	/**
	 * Extra string from the last openPayment call that actually opened a PaymentView; refused or
	 * ignored calls leave it unchanged.
	 */
	public static String extra;
	/**
	 * True for 300 ms after a handled back press; onKeyDown swallows further back presses while it
	 * is set.
	 */
	private static boolean backPending;


	/**
	 * BaseMethod.setContext runs first because refreshStack and the closing close(false) cast
	 * BaseMethod.getContext() to Activity. A null productIds list adds nothing. The advertising id
	 * is fetched on a background thread, so it may still be unset when this returns; a null id
	 * becomes an empty string, and an exception leaves the field as it was. The final close(false)
	 * re-enables the content view and clears isSDKOpened; if pages were on the stack, they are
	 * animated out and removed, and afterCloseSDK fires without afterCloseMemberCenter.
	 */
	public static void onCreate(Context context, String gameId, String gameKey, String publicKey, ArrayList<String>productIds, OnCreateExtra extra) {
		
		// A null extra falls back to the defaults: Google Play shown and the PROVIDER_DEFAULT
		// channel.
		if(extra == null) {
			extra = new OnCreateExtra();
		}
		GameProxy.createExtra = extra;
		BaseMethod.setContext(context);
		Session.setPaymentChannel(extra.getPaymentChannel());
		Session.setShowGooglePlay(extra.isShowGooglePlay());
		Session.setGameId(gameId);
		Session.setGameKey(gameKey);
		Session.setPublicKey(publicKey);
		if(productIds != null) {
			int size = productIds.size();
			for(int i = 0; i < size; i++) Session.addProductId(productIds.get(i));
		}
		BaseMethod.resetAfterReceiver();
		refreshStack();
		initFacebook(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BaseMethod.advertisingId = AdvertisingIdProvider.from(context).getAdvertisingId();
					if (BaseMethod.advertisingId == null) BaseMethod.advertisingId = "";
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
		close(false);
	}

	/**
	 * Initialises the Facebook SDK with the context given to onCreate before the callback manager
	 * used by onActivityResult is created.
	 */
	private static void initFacebook(Context context) {
		FacebookSdk.sdkInitialize(context);
		callbackManager = CallbackManager.Factory.create();

	}

	/**
	 * Moves views kept in BaseMethod, the floating window and each stacked page, into fresh
	 * full-screen wrappers under the current activity's content view. Stacked pages are added in
	 * index order, so higher indices are drawn on top. When pages exist, the content view's
	 * children are disabled, and the floating window is enabled again last so it stays usable.
	 */
	private static void refreshStack() {
		ViewGroup parent;
		if(BaseMethod.floatView != null) {
			parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
			wrapViewInLayout(parent, BaseMethod.floatView);
		}
		if(BaseMethod.peek() != null) {
			parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
			BaseMethod.disableChildrenView(parent);
			for(int i = 0; i < BaseMethod.getStackSize(); i++) {
				wrapViewInLayout(parent, (View) BaseMethod.getStack().get(i));
			}
		}
		if(BaseMethod.floatView != null) BaseMethod.enableChildrenView(BaseMethod.floatView);
	}

	/**
	 * Detaches the view from its old wrapper and removes that wrapper from parent, so a view is
	 * never added while it still has a parent. It then places the view in a new fill-parent
	 * RelativeLayout appended to parent.
	 */
	private static void wrapViewInLayout(ViewGroup parent, View view) {
		ViewGroup vg = (ViewGroup) view.getParent();
		if(vg != null) {
			vg.removeView(view);
			parent.removeView(vg);
		}
		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		layout.addView(view);
		parent.addView(layout);
	}

	/**
	 * 
	 * @return isSuccess
	 */
	public static boolean openLogin() {
		// Shows the LoginPanel only when no page is open and the user is logged out or a guest.
		// Otherwise it sends afterLoginAccount, or afterLoginFacebook for Facebook users, with the
		// session token and returns false. An open page therefore triggers that notification even
		// for a logged-out user.
		if(!isSDKOpened && (Session.getUserId() == null || Session.isGuest())) {
			isSDKOpened = true;
			RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
			layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			PageView wrap = new LoginPanel(BaseMethod.getContext());
			
			ViewGroup parent = disableContentView();
			layout.addView(wrap);
			parent.addView(layout);
			return true;
		} else { 
			String message = "afterLoginAccount";
			if (Session.isFacebookUser()) message = "afterLoginFacebook";
			BaseMethod.fireNotification(message, Session.getToken());
			return false;
		}
	}

	/**
	 * The server id is updated even when payment is refused. Logged-out users get an error
	 * dialog and guests get a prompt to bind their account.
	 */
	public static void openPayment(final String account, final String toAccount, String productId, final String serverId, String extra) {
		Session.setServerId(serverId);

		if(Session.getUserId() == null) {
			BaseMethod.newAlertDialog("錯誤", "請先登入", "確定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseMethod.fireNotification("closeActivity", null);
				}
			},null,null);
		} else if(Session.isGuest()) {
			BaseMethod.newAlertDialog(null, "請先進行帳號綁定", "確定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming starts BindingAct with isClose and isGuest both true.
					startBindingAct(BaseMethod.getContext(), true, true);
				}
			}, "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling sends the cancel event first, then closeActivity.
					BaseMethod.fireNotification("afterCancelMemberCenterBindAccount", null);
					BaseMethod.fireNotification("closeActivity", null);
				}
			});
		} else {
			// For a bound user, an already open page makes the call a silent no-op, and extra is
			// not stored.
			if(isSDKOpened) {
				return;
			}
			isSDKOpened = true;
			GameProxy.extra = extra;
			RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
			layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			// The server id comes back out of Session, where it was stored at the top of this
			// method.
			PaymentView payment = new PaymentView(BaseMethod.getContext(), account, toAccount, Session.getServerId(), productId, Session.isShowGooglePlay());
			ViewGroup parent = disableContentView();
			layout.addView(payment);
			parent.addView(layout);
		}
	}

	/**
	 * Returns false without showing anything when a page is already open; otherwise it opens a
	 * closable, non-guest BindAccountView.
	 */
	public static boolean openBind() {
		if(!isSDKOpened ) {
			isSDKOpened = true;
			openBind(true, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike openBind(), this neither checks nor sets isSDKOpened, so callers must manage that
	 * flag themselves.
	 */
	public static void openBind(boolean isClose, boolean isGuest) {

		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		PageView wrap = new BindAccountView(BaseMethod.getContext(), isClose, isGuest);

		ViewGroup parent = disableContentView();
		layout.addView(wrap);
		parent.addView(layout);
	}

	/**
	 * Every result goes to the Facebook callback manager first. Results for the carrier payment
	 * request code become afterPurchase (OK with an order result extra), afterFailedPurchase or
	 * afterCancelPurchase; an OK result without data or without the order extra sends nothing. The
	 * return value comes from the in-app billing client when one exists, and is true otherwise,
	 * whatever the branches above did.
	 */
	public static Boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);

		// the carrier payment platform's request code
		if(requestCode == HfOptionCode.HF_PLATFORM_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if(data != null) {
					if(data.getParcelableExtra(HfOptionCode.HF_PLATFORM_ORDER_RESULT) != null) {
						BaseMethod.fireNotification("afterPurchase", null);
					}
				}
			} else if (resultCode == HfOptionCode.HF_PLATFORM_PAY_FAILURE) {
				BaseMethod.fireNotification("afterFailedPurchase", null);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				BaseMethod.fireNotification("afterCancelPurchase", null);
			}
		}
		if(BaseMethod.getInAppBilling() != null) {
			return BaseMethod.getInAppBilling().getBillingClient().handleActivityResult(requestCode, resultCode, data);
		} else {
			return true;
		}
	}
	/**
	 * The value of BaseMethod.getGamePlay() is ignored. The role is created with the server id
	 * last stored in Session, for example by openMemberCenter or showShortCut.
	 */
	public static void createGameRole(String account) {
		BaseMethod.getGamePlay();
		GamePlay.createRole(account, Session.getServerId());
	}
	
	/**
	 * A user-initiated close passes true, so afterCloseMemberCenter can fire if the member menu
	 * was on the stack.
	 */
	public static void close() {
		close(true);
	}
	/**
	 * Closing for logout passes false, which suppresses afterCloseMemberCenter.
	 */
	public static void closeAsLogout() {
		close(false);
	}
	/**
	 * Re-enables the content view, removes all receivers and clears isSDKOpened right away, even
	 * with an empty stack, so a later open call is accepted. With a page open, the top page is
	 * disabled and slid out to the right. Only when that animation completes are all stacked pages
	 * removed and afterCloseSDK fired. afterCloseMemberCenter fires as well when a MainMenuPage
	 * was anywhere on the stack and fromOpen is true.
	 */
	public static void close(final boolean fromOpen) {
		final PageView top = (PageView) BaseMethod.peek();
		ViewGroup parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
		BaseMethod.enableChildrenView(parent);
		BaseMethod.removeAllReceivers();
		isSDKOpened = false;
		if(top == null) return;
		BaseMethod.disableChildrenView(top);
		Animation animation = AnimationUtils.loadAnimation(BaseMethod.getContext(), BaseMethod.getAnim("out_to_right"));
		BaseMethod.applyAnimation(top, animation, new ActionCallback() {
			
			@Override
			public void onComplete() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) top.getLayoutParams();
				// Sets the top page's left margin to the screen width, so it stays off-screen once
				// the animation ends and until it is removed.
				params.leftMargin = BaseMethod.returnOrientationWidth();
				top.setLayoutParams(params);
				boolean isMenuPageOpened = false;
				while(BaseMethod.peek() != null) {
					if(BaseMethod.peek() instanceof MainMenuPage) {
						isMenuPageOpened = true;
					}
					((ViewGroup) BaseMethod.getParentView(BaseMethod.peek()).getParent()).removeView(BaseMethod.peek());
					BaseMethod.removeTopFromStack();
				}
				if (isMenuPageOpened && fromOpen) {
					BaseMethod.fireNotification("afterCloseMemberCenter", null);
				}
				BaseMethod.fireNotification("afterCloseSDK", null);
			}
		});
	}

	/**
	 * Uses the same login and guest checks as openPayment, with the server id stored first. A
	 * bound user gets a MainMenuPage unless a page is already open, in which case nothing happens.
	 */
	public static void openMemberCenter(String serverId) {
		Session.setServerId(serverId);
		if(Session.getUserId() == null) {
			BaseMethod.newAlertDialog("錯誤", "請先登入", "確定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseMethod.fireNotification("closeActivity", null);
				}
			},null,null);
		} else if(Session.isGuest()) {
			BaseMethod.newAlertDialog(null, "請先進行帳號綁定", "確定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startBindingAct(BaseMethod.getContext(), true, true);
				}
			}, "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseMethod.fireNotification("afterCancelMemberCenterBindAccount", null);
					BaseMethod.fireNotification("closeActivity", null);
				}
			});
		} else {
			if(isSDKOpened) {
				return;
			}
			isSDKOpened = true;
			RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
			layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			MainMenuPage menu = new MainMenuPage(BaseMethod.getContext());
			ViewGroup parent = disableContentView();
			layout.addView(menu);
			parent.addView(layout);
		}
	}

	/**
	 * Counterpart of disableContentView; close re-enables the content view by itself.
	 */
	public static void enableContentView() {
		BaseMethod.enableChildrenView((ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content));
	}

	/**
	 * Disables every child of the activity's content view, so the views beneath a new page are
	 * inactive, and returns that view for the caller to add the page to.
	 */
	public static ViewGroup disableContentView() {
		ViewGroup parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
		BaseMethod.disableChildrenView(parent);
		return parent;
	}

	/**
	 * Only one float window exists. Later calls only update the server id. The window fades in
	 * over 300 ms.
	 */
	public static void showShortCut(String serverId) {
		Session.setServerId(serverId);
		if(BaseMethod.floatView != null) {
			return;
		}
		RelativeLayout hiddenlayout = new RelativeLayout(BaseMethod.getContext());
		FloatWindow window = new FloatWindow(BaseMethod.getContext());
		// Stored before it is attached, so later calls return early and refreshStack can re-parent
		// it after onCreate runs again.
		BaseMethod.floatView = window;
		ViewGroup parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
		hiddenlayout.addView(window);
		parent.addView(hiddenlayout);
		BaseMethod.applyAlphaAnimation(hiddenlayout, 0, 1, 300);
	}

	/**
	 * Each call adds another banner layer to the content view; this method never removes the
	 * banner or its wrapper.
	 */
	public static void showFloatingMessage(String message) {
		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
		MessageBanner banner = new MessageBanner(BaseMethod.getContext());
		banner.show(message);
		ViewGroup parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
		layout.addView(banner);
		parent.addView(layout);
	}
	
	/**
	 * Pages are closed first without afterCloseMemberCenter. The saved setup is then written with
	 * a false first flag, keeping the stored save-password choice, where null counts as false.
	 * Session.isFacebookUser is read before Session.login resets the user to NOT_LOGIN, so
	 * Facebook users are still logged out of Facebook. A logout banner is then shown and
	 * afterLogout fires.
	 */
	public static void logout() {
		closeAsLogout();
		Boolean isSave = DbHelper.getInstance(BaseMethod.getContext()).getSavePassword();
		if(isSave == null) {
			isSave = new Boolean(false);
		}
		DbHelper.getInstance(BaseMethod.getContext()).saveSetup(false, isSave);
		if(Session.isFacebookUser()) {
			LoginManager.getInstance().logOut();
		}
		Session.login(null, Session.UserType.NOT_LOGIN, null);
		showFloatingMessage("您已經登出，請重新登入");
		BaseMethod.fireNotification("afterLogout", null);
	}

	/**
	 * Handles only the back key, and only when the top page is one of the listed SDK page types.
	 * Any other key, an empty stack or an unlisted page returns false, so the host activity
	 * handles it.
	 */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		PageView page;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			page = (PageView) BaseMethod.peek();
			boolean isSuccess = false;
			if (page == null) {
				return false;
			}
			else if(page instanceof LoginPanel) {
				isSuccess = true;
			} else if(page instanceof LoginView) {
				isSuccess = true;
			} else if(page instanceof PaymentView){
				isSuccess = true;
			}  else if(page instanceof RegisterView){
				isSuccess = true;
			} else if(page instanceof BindAccountView){
				isSuccess = true;
			} else if(page instanceof MainMenuPage){
				isSuccess = true;
			} else if(page instanceof WebPageView){
				isSuccess = true;
			} else if(page instanceof AccountSelectView){
				isSuccess = true;
			} else if(page instanceof PasswordChangeView){
				isSuccess = true;
			} else if(page instanceof EmailView){
				isSuccess = true;
			} else if(page instanceof AttMailPage){
				isSuccess = true;
			} else if(page instanceof PaymentRecordPage){
				isSuccess = true;
			} else if(page instanceof PhoneVerifyView){
				isSuccess = true;
			} else if(page instanceof PhoneConfirmView){
				isSuccess = true;
			}
			if(isSuccess) {
				// ignore repeated back presses for a short time
				if(backPending) return true;
				// The flag is cleared on the main UI handler after 300 ms. For example, two
				// presses 100 ms apart close or pop only once.
				backPending = true;
				BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						backPending = false;
					}
				}, 300);
			} else return false;

			// These root-level pages close the whole SDK; the other listed pages, such as
			// PasswordChangeView, call popToRoot instead.
			if((page instanceof LoginPanel) ||
				(page instanceof LoginView) ||
				(page instanceof PaymentView) ||
				(page instanceof RegisterView) ||
				(page instanceof BindAccountView) ||
				(page instanceof MainMenuPage) ||
		   		(page instanceof WebPageView)) {
				close();
			} else {
				page.popToRoot();
			}
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Turns a permission result into a notification chosen by the ProvisionApi request code. A
	 * granted first permission sends the matching Permission event; anything else, including an
	 * empty result array, sends the matching Reject event. Only grantResults[0] is checked, and
	 * unknown request codes send nothing.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if(requestCode == ProvisionApi.codeLanding) {
				BaseMethod.fireNotification(ProvisionApi.landingPermission, null);
			} else if (requestCode == ProvisionApi.codeLoginAccount) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountPermission, null);
			} else if (requestCode == ProvisionApi.codeLoginAccountCallback) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountCallbackPermission, null);
			} else if (requestCode == ProvisionApi.codeLoginFacebook) {
				BaseMethod.fireNotification(ProvisionApi.loginFacebookPermission, null);
			} else if (requestCode == ProvisionApi.codeLoginGuest) {
				BaseMethod.fireNotification(ProvisionApi.loginGuestPermission, null);
			} else if (requestCode == ProvisionApi.codeRegbindRegister) {
				BaseMethod.fireNotification(ProvisionApi.regbindRegisterPermission, null);
			} else if (requestCode == ProvisionApi.codeRegbindBind) {
				BaseMethod.fireNotification(ProvisionApi.regbindBindPermission, null);
			}
		} else {
			if(requestCode == ProvisionApi.codeLanding) {
				BaseMethod.fireNotification(ProvisionApi.landingReject, null);
			} else if (requestCode == ProvisionApi.codeLoginAccount) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountReject, null);
			} else if (requestCode == ProvisionApi.codeLoginAccountCallback) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountCallbackReject, null);
			} else if (requestCode == ProvisionApi.codeLoginFacebook) {
				BaseMethod.fireNotification(ProvisionApi.loginFacebookReject, null);
			} else if (requestCode == ProvisionApi.codeLoginGuest) {
				BaseMethod.fireNotification(ProvisionApi.loginGuestReject, null);
			} else if (requestCode == ProvisionApi.codeRegbindRegister) {
				BaseMethod.fireNotification(ProvisionApi.regbindRegisterReject, null);
			} else if (requestCode == ProvisionApi.codeRegbindBind) {
				BaseMethod.fireNotification(ProvisionApi.regbindBindReject, null);
			}
		}

	}

	/**
	 * Like the open...Act helpers below, this builds the intent through a new activity instance
	 * and adds FLAG_ACTIVITY_NO_ANIMATION before starting it from the given context.
	 */
	private static void startBindingAct(Context context, boolean isClose, boolean isGuest) {
		Intent intent = new BindingAct().createIntent(context, isClose, isGuest);
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	public static void openLandingAct(Context context) {
		Intent intent = new LandingAct().createIntent(context);
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	public static void openBindingAct(Context context) {
		Intent intent = new BindingAct().createIntent(context);
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	public static void openPaymentAct(Context context, String account, String toAccount, String productId, String serverId, String extra) {
		Intent intent = new PaymentAct().createPaymentIntent(context, account, toAccount, productId, serverId, extra);
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	public static void openMemberCenterAct(Context context, String serverId) {
		Intent intent = new MemberCenterAct().createIntent(context, serverId);
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	/**
	 * Same steps as logout(), but BaseMethod is first pointed at the given context, so the
	 * dialogs, views and banner use that activity.
	 */
	public static void logout(Context context) {
		BaseMethod.setContext(context);
		closeAsLogout();
		Boolean isSave = DbHelper.getInstance(BaseMethod.getContext()).getSavePassword();
		if(isSave == null) {
			isSave = new Boolean(false);
		}
		DbHelper.getInstance(BaseMethod.getContext()).saveSetup(false, isSave);
		if(Session.isFacebookUser()) {
			LoginManager.getInstance().logOut();
		}
		Session.login(null, Session.UserType.NOT_LOGIN, null);
		showFloatingMessage("您已經登出，請重新登入");
		BaseMethod.fireNotification("afterLogout", null);
	}

	/**
	 * Sets BaseMethod's context first, then behaves like createGameRole(String).
	 */
	public static void createGameRole(Context context, String account) {
		BaseMethod.setContext(context);
		BaseMethod.getGamePlay();
		GamePlay.createRole(account, Session.getServerId());
	}

	/**
	 * Sets BaseMethod's context first, then behaves like showShortCut(String), including the early
	 * return when a float window already exists.
	 */
	public static void showShortCut(Context context, String serverId) {
		BaseMethod.setContext(context);
		Session.setServerId(serverId);
		if(BaseMethod.floatView != null) {
			return;
		}
		RelativeLayout hiddenlayout = new RelativeLayout(BaseMethod.getContext());
		FloatWindow window = new FloatWindow(BaseMethod.getContext());
		BaseMethod.floatView = window;
		ViewGroup parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
		hiddenlayout.addView(window);
		parent.addView(hiddenlayout);
		BaseMethod.applyAlphaAnimation(hiddenlayout, 0, 1, 300);
	}

	/**
	 * Sets BaseMethod's context first, then adds the banner to that activity's content view.
	 */
	public static void showFloatingMessage(Context context, String message) {
		BaseMethod.setContext(context);
		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
		MessageBanner banner = new MessageBanner(BaseMethod.getContext());
		banner.show(message);
		ViewGroup parent = (ViewGroup) ((Activity)BaseMethod.getContext()).findViewById(android.R.id.content);
		layout.addView(banner);
		parent.addView(layout);
	}

}
