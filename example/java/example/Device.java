package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.ansca.corona.CoronaEnvironment;
import com.dc.admonitor.sdk.Longe9ADMonitorSDK;
import com.naef.jnlua.LuaState;
import com.welvilia.google.wansuiye.ru.LuaActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import loopback.LoopbackServer;

/**
 * Plays the device and the player around the app under Robolectric: the servers, the Play Store,
 * the answers to the screens that the app opens, the services it starts, and the main looper.
 */
public class Device {
    /** Lua helpers of the game's side: got[name] collects what a callback receives. */
    private static final String PRELUDE = String.join("\n",
            "got = {}",
            "function show(t)",
            "  local keys = {}",
            "  for k in pairs(t) do keys[#keys + 1] = k end",
            "  table.sort(keys)",
            "  local parts = {}",
            "  for _, k in ipairs(keys) do parts[#parts + 1] = k .. '=' .. tostring(t[k]) end",
            "  return table.concat(parts, ',')",
            "end",
            "function keep(name)",
            "  return function(t)",
            "    print(name .. ': ' .. show(t))",
            "    got[name] = (got[name] and got[name] .. ';' or '') .. show(t)",
            "  end",
            "end");
    /**
     * IabHelper binds with this same action and package. If the two differ, the package manager
     * finds no service and setup reports billing unavailable.
     */
    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public final Application app = RuntimeEnvironment.getApplication();
    public final LoopbackServer server;
    public LuaState lua;
    public ActivityController<LuaActivity> controller;
    public LuaActivity activity;
    /**
     * Keeps one controller per service class, so a later start of the same class reaches the
     * instance already created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** Starts the servers and points the ad monitor at them, before the app starts. */
    public Device() throws IOException {
        server = new LoopbackServer();
        // This must run before start(), so that the monitor's first events go to the loopback
        // server.
        Longe9ADMonitorSDK.getInstance().setADUrl(server.url());
        // lua stays null until the runtime starts, so lua(), eval() and waitFor() work only after
        // start().
        CoronaEnvironment.addRuntimeListener(runtime -> lua = runtime.getLuaState());
    }

    /** Installs the Play Store, whose billing service the app can then bind. */
    public PlayStoreBillingService installPlayStore() {
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(name);
        // Without this filter, queryIntentServices in IabHelper.startSetup finds nothing and setup
        // ends as unavailable.
        packages.addIntentFilterForService(name, new IntentFilter(BILLING_BIND));
        // Binding this intent hands the app the store object as its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"), name, store);
        return store;
    }

    /**
     * Makes the package manager list com.google.android.gms as installed. Only the package name is
     * set.
     */
    public void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts the app as Android does: LuaActivity, built from the manifest. */
    public LuaActivity start() {
        controller = Robolectric.buildActivity(LuaActivity.class).setup();
        activity = controller.get();
        // The prelude needs the Lua state that the runtime listener set during setup().
        lua(PRELUDE);
        pump();
        return activity;
    }

    /** Runs a Lua chunk of the game's side. */
    public void lua(String chunk) {
        // "=game" is the chunk name that Lua error messages show.
        lua.load(chunk, "=game");
        lua.call(0, 0);
    }

    /** What Lua's expression gives, as a string (null for nil). */
    public String eval(String expression) {
        lua.load("return " + expression, "=eval");
        lua.call(0, 1);
        String value = lua.toString(-1);
        lua.pop(1);
        return value;
    }

    /** Runs the main looper until what Lua's callback name got comes back, and takes it. */
    public String waitFor(String name) {
        // The limit is 20 seconds of wall time. Each round also sleeps 20 ms in pump().
        long end = System.currentTimeMillis() + 20000;
        String got;
        // name is pasted into a Lua string literal, so it must not contain a quote.
        while ((got = eval("got['" + name + "']")) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no callback " + name);
            }
            pump();
        }
        // Clearing the entry makes the next wait for the same name wait for a new call instead of
        // returning the old text.
        lua("got['" + name + "'] = nil");
        return got;
    }

    /** The next event that reaches the tracking server at path, skipping others. */
    public LoopbackServer.Post post(String path) throws InterruptedException {
        LoopbackServer.Post post;
        do {
            // Returns null after 10 seconds with no post. Posts to other paths are dropped for
            // good.
            post = server.posts.poll(10, TimeUnit.SECONDS);
        } while (post != null && !post.path.equals(path));
        return post;
    }

    /** The events that reach the tracking server until it has been quiet for a second. */
    public List<LoopbackServer.Post> drainPosts() throws InterruptedException {
        List<LoopbackServer.Post> posts = new ArrayList<>();
        // Waits up to 5 seconds for the first post, then 1 second for each further one. Returns an
        // empty list if nothing arrives in the first 5 seconds.
        LoopbackServer.Post post = server.posts.poll(5, TimeUnit.SECONDS);
        while (post != null) {
            posts.add(post);
            post = server.posts.poll(1, TimeUnit.SECONDS);
        }
        return posts;
    }

    /** Runs what the main looper holds, after a moment for the other threads. */
    public void pump() {
        try {
            // The pause lets other threads, such as IabHelper's inventory thread, post to the main
            // looper before it runs.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's answer to the newest screen opened for a result. */
    public Intent answer(int resultCode, Intent data) {
        // Throws NullPointerException if no screen was opened for a result.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        pump();
        return screen.intent;
    }

    /** The player's answer to the store's purchase screen. */
    public int answerPurchase(int resultCode, Intent data) {
        // The purchase screen is started through an IntentSender, so it is not among the
        // activities started for a result.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        pump();
        return requestCode;
    }

    /** Runs the services that the app has started, as Android would. */
    public Service runStartedServices() {
        Service service = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // the Play Store's billing service, bound rather than started
            }
            Class<? extends Service> type = serviceClass(intent);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // Each start goes through the class's single controller.
            service = controller.withIntent(intent).startCommand(0, services.size()).get();
        }
        pump();
        // Returns the last service started, or null when none was.
        return service;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The component's class must be on the test class path.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
