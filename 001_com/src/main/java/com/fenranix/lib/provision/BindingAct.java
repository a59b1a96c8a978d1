/*
 * Calls GameProxy.openBind with or without two options, chosen by three Boolean flags.
 * createIntent puts the flags into an Intent. restoreState loads them from saved state or, on a
 * fresh start, from that Intent, and saveState writes back the ones that are set. onCreate then
 * chooses the openBind form and registers close callbacks.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BindingAct extends BaseGameActivity{
	/**
	 * These are boxed so that null means not loaded. Only restoreState assigns them.
	 */
	Boolean withNoBackProperty, noBack, isCallFromBindRequest;
	public Intent createIntent(Context context, boolean isNoBack, boolean isFromBindRequest) {
        // getClass() targets the runtime class, so a subclass instance builds an intent for
        // itself. withNoBackProperty is always true here, which selects the two-argument openBind.
        Intent intent = new Intent(context, getClass());
        intent.putExtra("withNoBackProperty", true);
        intent.putExtra("noBack", isNoBack);
        intent.putExtra("isCallFromBindRequest", isFromBindRequest);
        return intent;
    }

    @Override
    public void saveState(Bundle outState)
    {
        // Null flags are skipped. On restore, Bundle.getBoolean returns false for a missing key,
        // so a skipped flag comes back as false.
        if (withNoBackProperty != null) outState.putBoolean("withNoBackProperty", withNoBackProperty);
        if (noBack != null) outState.putBoolean("noBack", noBack);
        if (isCallFromBindRequest != null) outState.putBoolean("isCallFromBindRequest", isCallFromBindRequest);
    }

    @Override 
    public void restoreState(Bundle icicle)
    {
        if (icicle != null)
        {
            withNoBackProperty = icicle.getBoolean("withNoBackProperty");
             noBack = icicle.getBoolean("noBack");
            isCallFromBindRequest = icicle.getBoolean("isCallFromBindRequest");    
        }
        else
        {
        	// With no saved state the flags come from the launching intent, where a missing extra
        	// also gives false.
        	withNoBackProperty = getIntent().getBooleanExtra("withNoBackProperty", false);
            noBack = getIntent().getBooleanExtra("noBack", false);
            isCallFromBindRequest = getIntent().getBooleanExtra("isCallFromBindRequest", false);
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If restoreState has not run by this point, the field is null and the no-argument
		// openBind is used.
		if (withNoBackProperty != null && withNoBackProperty) {
            GameProxy.openBind(noBack, isCallFromBindRequest);
        }else{
        	GameProxy.openBind();
        }

		registerCloseCallbacks();
	}

	@Override void registerCloseCallbacks()
	{
		super.registerCloseCallbacks();
	}
	
}
