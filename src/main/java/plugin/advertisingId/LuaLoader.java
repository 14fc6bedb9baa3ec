package plugin.advertisingId;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"

public class LuaLoader implements JavaFunction {
	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param luaState Reference to the Lua state.
	 *                 Needed to register the plugin's Lua functions under the library name given as argument 1.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState luaState) {
		JavaFunction[] functions = new JavaFunction[] {
			new GetAdvertisingIdWrapper(),
			new IsTrackingEnabledWrapper()
		};

		NamedJavaFunction[] namedFunctions = new NamedJavaFunction[functions.length];

		for (int i = 0; i < functions.length; i++) {
			// The cast succeeds only because every entry above also implements NamedJavaFunction;
			// adding a plain JavaFunction would throw ClassCastException here.
			namedFunctions[i] = (NamedJavaFunction) functions[i];
		}

		// Argument 1 is the module name passed to require(), so the functions are registered under
		// whatever name the script used.
		String libName = luaState.toString(1);
		luaState.register(libName, namedFunctions);

		// The registered library table is left on the stack as require()'s result.
		return 1;
	}

	private class GetAdvertisingIdWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getAdvertisingId";
		}

		@Override
		public int invoke(LuaState luaState) {
			return LuaLoader.this.getAdvertisingId(luaState);
		}
	}

	private class IsTrackingEnabledWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isTrackingEnabled";
		}

		@Override
		public int invoke(LuaState luaState) {
			return LuaLoader.this.isTrackingEnabled(luaState);
		}
	}

	/** Implements the getAdvertisingId() Lua function. */
	public int getAdvertisingId(LuaState luaState)
	{
		// Stays empty when there is no activity, Play Services is unavailable or the lookup
		// throws, so Lua always gets a string and never nil.
		String advertisingId = "";
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity != null)
		{
			// Asking for the advertising id without Play Services would only fail, so the default
			// is returned instead.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
			{
				try
				{
					advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		}

		luaState.pushString(advertisingId);

		return 1;
	}
	
	/** Implements the isTrackingEnabled() Lua function. */
	public int isTrackingEnabled(LuaState luaState)
	{
		boolean limitAdTrackingEnabled = false;
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity != null)
		{
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
			{
				try
				{
					 limitAdTrackingEnabled = AdvertisingIdClient.getAdvertisingIdInfo(activity).isLimitAdTrackingEnabled();
				}
				catch (Exception e)
				{
					
				}
			}
		}

		// Inverted on purpose: Lua gets true when the user has not limited ad tracking, and also
		// when nothing could be read, since the flag defaults to false.
		luaState.pushBoolean(!limitAdTrackingEnabled);

		return 1;
	}
}
