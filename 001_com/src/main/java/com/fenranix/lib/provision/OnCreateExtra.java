/*
 * Options holder handed to GameProxy.onCreate, which copies the channel and Google Play flag into
 * Session. The defaults are the PROVIDER_DEFAULT channel with Google Play shown.
 */
package com.fenranix.lib.provision;

public class OnCreateExtra {
	public enum PaymentChannel {
		PROVIDER_DEFAULT, PROVIDER_FETNET
	}
	
	private boolean showGooglePlay = true;
	private PaymentChannel paymentChannel = PaymentChannel.PROVIDER_DEFAULT;
	/**
	 * Returns a constant, not the configured field; getPaymentChannel returns the current choice.
	 */
	public PaymentChannel getChannelDefault() {
		return PaymentChannel.PROVIDER_DEFAULT;
	}

	public PaymentChannel getChannelFetnet() {
		return PaymentChannel.PROVIDER_FETNET;
	}
	
	public boolean isShowGooglePlay() {
		return showGooglePlay;
	}
	public void setIsShowGooglePlay(boolean isShowGooglePlay) {
		this.showGooglePlay = isShowGooglePlay;
	}
	public PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}
	public void setPaymentChannel(PaymentChannel paymentChannel) {
		this.paymentChannel = paymentChannel;
	}
	
}
