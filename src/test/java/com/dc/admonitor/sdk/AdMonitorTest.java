/*
 * Tests the ad-monitor SDK under Robolectric in two ways. End to end, a Device starts the app,
 * records the JSON posts it sends to a loopback server and pumps the main looper. Piece by piece,
 * the tests drive EventSender, EventSendingHolder, UrlTools, ADDao, EventServer and Network
 * directly. Sending runs off the test thread, so the tests wait with eventually or with timed
 * polls on blocking queues. A timed poll that returns null is how a test shows nothing was sent.
 */
package com.dc.admonitor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dc.admonitor.sdk.api.IEvent;
import com.dc.admonitor.sdk.api.IEventRepository;
import com.dc.admonitor.sdk.api.IEventServer;
import com.dc.admonitor.sdk.core.EventSender;
import com.dc.admonitor.sdk.longe9.DcEvent;
import com.dc.admonitor.sdk.longe9.EventSendingHolder;
import com.dc.admonitor.sdk.longe9.EventServer;
import com.dc.admonitor.sdk.utils.ADDao;
import com.dc.admonitor.sdk.utils.ADinfo;
import com.dc.admonitor.sdk.utils.Config;
import com.dc.admonitor.sdk.utils.EventInfo;
import com.dc.admonitor.sdk.utils.Network;
import com.dc.admonitor.sdk.utils.UrlTools;
import com.sun.net.httpserver.HttpServer;
import com.welvilia.google.wansuiye.ru.LuaActivity;

import example.Device;

import loopback.LoopbackServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdMonitorTest {

    /**
     * Calls condition until it returns true, sleeping 20 ms between calls, and fails with "timed
     * out" once 10 seconds have passed. The check comes before the sleep, so a condition that is
     * already true returns without waiting.
     */
    private static void eventually(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * getAllData returns null rather than an empty list when the table is empty. Mapping null to
     * an empty list lets stored().isEmpty() work in both cases.
     */
    private static List<EventInfo> stored() {
        List<EventInfo> rows = new ADDao(RuntimeEnvironment.getApplication()).getAllData();
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * Drains every post recorded so far into "path event_id" strings. optString gives an empty
     * string when there is no event_id, so an activation appears as "/v2/active_event " with a
     * trailing space. Tests also call this just to discard the posts made during start.
     */
    private static List<String> paths(Device device) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (LoopbackServer.Post post : device.drainPosts()) {
            paths.add(post.path + " " + post.data.optString("event_id"));
        }
        return paths;
    }

    /**
     * Start posts one activation with cp_app_id 1035, after which the flag isactivity1035 is set
     * in the ADMonitor preferences. Building LuaActivity a second time finds that flag and posts
     * no further activation.
     */
    @Test
    public void activationIsSentOncePerAppId() throws Exception {
        Device device = new Device();
        device.start();
        assertEquals("1035", device.post("/v2/active_event").data.getString("cp_app_id"));
        eventually(() -> device.app.getSharedPreferences("ADMonitor", 0).getBoolean("isactivity1035", false));

        Robolectric.buildActivity(LuaActivity.class).setup();
        assertFalse(paths(device).contains("/v2/active_event "));
    }

    /**
     * Creation posts event_100 and stopping posts event_101. Each is a custom event with its own
     * name and a positive timestamp sent as a string.
     */
    @Test
    public void customEventsOnCreateAndStop() throws Exception {
        Device device = new Device();
        device.start();
        JSONObject created = device.post("/v2/custom_event").data;
        assertEquals("event_100", created.getString("event_id"));
        assertEquals("进入主界面", created.getString("event_name"));
        assertTrue(Long.parseLong(created.getString("timestamp")) > 0);
        device.controller.stop();
        JSONObject stopped = device.post("/v2/custom_event").data;
        assertEquals("event_101", stopped.getString("event_id"));
        assertEquals("放入后台", stopped.getString("event_name"));
    }

    /**
     * extensionEvent sends the given JSON's own fields plus the configured app_key, with cp_app_id
     * as a number.
     */
    @Test
    public void extensionEventCarriesTheAppKeyAndAppId() throws Exception {
        Device device = new Device();
        device.start();
        Longe9ADMonitorSDK.getInstance().extensionEvent("{\"role\":\"Ivan\"}");
        JSONObject data = device.post("/v2/extension_event").data;
        assertEquals("Ivan", data.getString("role"));
        assertEquals("YOUR_AD_MONITOR_APP_KEY", data.getString("app_key"));
        assertEquals(1035, data.getInt("cp_app_id"));
    }

    @Test
    public void unsentEventsAreKeptUntilTheyAreAccepted() throws Exception {
        Device device = new Device();
        device.start();
        // Draining the start posts and waiting for the store to empty guarantees that index 0 of
        // stored() below is the event made in this test.
        paths(device);
        eventually(() -> stored().isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // Clearing the active network, broadcasting the change and pumping the looper so the
        // receiver runs puts the SDK offline. event_200 is then not posted within 500 ms and stays
        // stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.pump();
        Longe9ADMonitorSDK.getInstance().custom("event_200", "offline", "");
        assertNull(device.server.posts.poll(500, TimeUnit.MILLISECONDS));
        assertEquals("event_200", stored().get(0).eventId);

        // Restoring the network and broadcasting again sends the stored event_200, and its row is
        // deleted.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.pump();
        assertEquals("event_200", device.post("/v2/custom_event").data.getString("event_id"));
        eventually(() -> stored().isEmpty());

        // With the URL pointing at /elsewhere, no post of event_201 is recorded within 500 ms and
        // its row stays. A send the server does not accept therefore keeps the event.
        Longe9ADMonitorSDK.getInstance().setADUrl(device.server.url() + "/elsewhere");
        Longe9ADMonitorSDK.getInstance().custom("event_201", "refused", "");
        assertNull(device.server.posts.poll(500, TimeUnit.MILLISECONDS));
        assertEquals("event_201", stored().get(0).eventId);

        // Once the URL is right again, the next send carries both the kept event_201 and the new
        // event_202. Sorting makes the check independent of the order of the two posts.
        Longe9ADMonitorSDK.getInstance().setADUrl(device.server.url());
        Longe9ADMonitorSDK.getInstance().custom("event_202", "accepted", "");
        List<String> paths = paths(device);
        Collections.sort(paths);
        assertEquals(Arrays.asList("/v2/custom_event event_201", "/v2/custom_event event_202"), paths);
        eventually(() -> stored().isEmpty());
    }

    /**
     * activate with another app id, 1036, posts a fresh activation carrying that id and retail id
     * 3, so the sent-once flag is kept per app id. destroyMonitorSDK then leaves no receiver
     * registered for connectivity changes.
     */
    @Test
    public void activateAndDestroy() throws Exception {
        Device device = new Device();
        device.start();
        paths(device);
        Longe9ADMonitorSDK.getInstance().activate(device.activity, 1036, 3);
        JSONObject data = device.post("/v2/active_event").data;
        assertEquals("1036", data.getString("cp_app_id"));
        assertEquals(3, data.getInt("retail_id"));

        Longe9ADMonitorSDK.destroyMonitorSDK();
        assertTrue(shadowOf(device.app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    /**
     * EventSender runs with an in-memory repository and a server that completes each event as
     * accepted at once. Offline, both events are saved but nothing is sent within 300 ms. Going
     * online sends them in the order given, and each accepted completion removes its event. Going
     * offline again calls the server's cancel.
     */
    @Test
    public void eventSenderLoopStates() throws Exception {
        final List<IEvent> repository = Collections.synchronizedList(new ArrayList<>());
        final BlockingQueue<IEvent> sent = new LinkedBlockingQueue<>();
        final BlockingQueue<String> cancels = new LinkedBlockingQueue<>();
        EventSender sender = new EventSender();
        sender.setRepository(new IEventRepository() {
            public void save(IEvent event) { repository.add(event); }
            public void remove(IEvent event) { repository.remove(event); }
            public List<IEvent> getEvents() { return new ArrayList<>(repository); }
        });
        sender.setSendingHolder(new EventSendingHolder());
        sender.setServer(new IEventServer() {
            public void sendToServer(IEvent event, int ord, Completion completion) {
                sent.add(event);
                completion.complete(event, true);
            }
            public void cancel() { cancels.add("cancel"); }
        });

        sender.setNetworkStatus(false);
        DcEvent first = new DcEvent("e1", "n", "", "1");
        first.setId(1);
        DcEvent second = new DcEvent("e2", "n", "", "2");
        second.setId(2);
        sender.send(first);
        sender.send(second);
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(2, repository.size());

        sender.setNetworkStatus(true);
        assertEquals(first, sent.poll(5, TimeUnit.SECONDS));
        assertEquals(second, sent.poll(5, TimeUnit.SECONDS));
        eventually(repository::isEmpty);

        sender.setNetworkStatus(false);
        assertEquals("cancel", cancels.poll());
    }

    /**
     * firstReloaded is a separate object with the same id and fields as first, yet filter drops it
     * while first is held. So holding matches equal events, not only the same object. After
     * remove, both events pass again.
     */
    @Test
    public void sendingHolderFiltersTheEventsItHolds() {
        DcEvent first = new DcEvent("e1", "n", "", "1");
        first.setId(1);
        DcEvent second = new DcEvent("e2", "n", "", "2");
        second.setId(2);
        DcEvent firstReloaded = new DcEvent("e1", "n", "", "1");
        firstReloaded.setId(1);
        EventSendingHolder holder = new EventSendingHolder();
        holder.add(first);
        assertEquals(Collections.singletonList(second), holder.filter(Arrays.asList(firstReloaded, second)));
        holder.remove(first);
        assertEquals(2, holder.filter(Arrays.asList(firstReloaded, second)).size());
    }

    /**
     * A non-empty base URL is used as given. With "" or null, the choices are: app id 1003 gives
     * CnUrl; app 1019 with region 23 gives WorldUrls[3]; app 4242 with region 14 gives
     * WorldUrls[4]; region -3 gives WorldUrls[0]. "/v2/" and the path are appended in every case.
     */
    @Test
    public void urlChoice() {
        assertEquals("http://host/v2/custom_event", UrlTools.getUrl(1003, 0, "custom_event", "http://host"));
        assertEquals(Config.CnUrl + "/v2/x", UrlTools.getUrl(1003, 0, "x", ""));
        assertEquals(Config.WorldUrls[3] + "/v2/x", UrlTools.getUrl(1019, 23, "x", ""));
        assertEquals(Config.WorldUrls[4] + "/v2/x", UrlTools.getUrl(4242, 14, "x", null));
        assertEquals(Config.WorldUrls[0] + "/v2/x", UrlTools.getUrl(1019, -3, "x", ""));
    }

    /**
     * An empty table gives null from getAllData and false from isDataExist. Each insert returns a
     * distinct id, and rows come back in insertion order with their fields intact. Deleting the
     * first row by id returns true and leaves only the second.
     */
    @Test
    public void daoInsertsReadsAndDeletes() {
        ADDao dao = new ADDao(RuntimeEnvironment.getApplication());
        assertNull(dao.getAllData());
        assertFalse(dao.isDataExist());
        int first = dao.insertData("e1", "name1", "{\"a\":1}", "100");
        int second = dao.insertData("e2", "name2", "", "200");
        assertNotEquals(first, second);
        EventInfo row = dao.getAllData().get(0);
        assertEquals(Arrays.asList(first, "e1", "name1", "{\"a\":1}", "100"),
                Arrays.asList(row.id, row.eventId, row.eventName, row.jsonStr, row.timeStamp));
        assertTrue(dao.deleteData(first));
        assertEquals(1, dao.getAllData().size());
        assertEquals(second, dao.getAllData().get(0).id);
    }

    /**
     * ADinfo.error is sent with the next activation and then reset to an empty string. An
     * activation carries the event's first argument as cp_app_id, a positive timestamp and a
     * reserve JSON with version 1.0. A custom event maps its four arguments to event_id,
     * event_name, reserve1 and timestamp, and adds device details in reserve2. An extension event
     * adds app_key, and 1035 as both region and app id.
     */
    @Test
    public void eventServerBodiesAndErrorReporting() throws Exception {
        Device device = new Device();
        device.start();
        paths(device);
        ADinfo info = Longe9ADMonitorSDK.getInstance().getADInfo();
        info.error = "###boom";
        EventServer server = new EventServer();
        IEventServer.Completion ignore = (event, ok) -> { };

        server.sendToServer(new DcEvent("1035", Longe9ADMonitorSDK.EVENT_ACTIVATE, "", ""), 1, ignore);
        JSONObject activation = device.post("/v2/active_event").data;
        assertEquals("###boom", activation.getString("error"));
        assertEquals("", info.error);
        assertEquals("1035", activation.getString("cp_app_id"));
        assertTrue(activation.getLong("timestamp") > 0);
        assertEquals("1.0", new JSONObject(activation.getString("reserve")).getString("version"));

        server.sendToServer(new DcEvent("event_9", "name", "extra", "123"), 1, ignore);
        JSONObject custom = device.post("/v2/custom_event").data;
        assertEquals(Arrays.asList("event_9", "name", "123", "extra", ""), Arrays.asList(custom.getString("event_id"),
                custom.getString("event_name"), custom.getString("timestamp"), custom.getString("reserve1"), custom.getString("error")));
        assertTrue(custom.getString("reserve2").contains("deviceType"));

        server.sendToServer(new DcEvent("", Longe9ADMonitorSDK.EVENT_EXTENSION, "{\"k\":1}", "5"), 1, ignore);
        JSONObject extension = device.post("/v2/extension_event").data;
        assertEquals(Arrays.asList(1, "YOUR_AD_MONITOR_APP_KEY", 1035, 1035), Arrays.asList(extension.getInt("k"),
                extension.getString("app_key"), extension.getInt("logical_region_id"), extension.getInt("cp_app_id")));
    }

    /**
     * A JDK HttpServer bound to port 0 gets a free port, and its handler replies with whatever
     * answer holds at that moment, so each case sets answer before posting. Status 200 with stat 1
     * yields the status and info found inside data; stat 0 yields -1 with empty info; status 500
     * yields -1 with a fixed message.
     */
    @Test
    public void networkReadsTheServersAnswer() throws Exception {
        final String[] answer = new String[2];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = answer[1].getBytes();
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/v2/custom_event";
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        JSONObject body = new JSONObject().put("cp_app_id", 1035);
        // data is itself a JSON string, hence the double escaping.
        String accepted = "{\"stat\":1,\"data\":\"{\\\"status\\\":2,\\\"info\\\":\\\"fine\\\"}\"}";
        String[][] cases = {{"200", accepted}, {"200", "{\"stat\":0}"}, {"500", accepted}};
        List<String> codes = new ArrayList<>();
        for (String[] answerCase : cases) {
            answer[0] = answerCase[0];
            answer[1] = answerCase[1];
            Network.getInstance().doJsonPost(url, body, new ADinfo(), (code, info) -> results.add(code + " " + info));
            codes.add(results.poll(10, TimeUnit.SECONDS));
        }
        http.stop(0);
        assertEquals(Arrays.asList("2 fine", "-1 ", "-1 服务器无响应"), codes);
    }
}
