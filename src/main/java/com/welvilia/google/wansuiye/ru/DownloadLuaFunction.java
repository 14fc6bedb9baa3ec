/*
 * Implements the Lua function "download", which starts a file download in a service and reports
 * progress to a Lua callback. invoke reads the url, file name, root path and callback, and keeps
 * the callback in the Lua registry. Then, on the UI thread, it registers an UpdateReceiver,
 * creates a Handler and starts DownLoadService with a FileBean. The receiver turns "action_update"
 * and "action_failed" broadcasts into handler messages whose what is the progress, or -1 for
 * failure. For each message the handler queues the value and sends a task that calls the Lua
 * callback on the Lua thread with a table {progress = value}. A value of 100 or -1 ends the
 * download.
 */
package com.welvilia.google.wansuiye.ru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.dc.admonitor.sdk.Longe9ADMonitorSDK;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.welvilia.google.wansuiye.ru.download.DownLoadService;
import com.welvilia.google.wansuiye.ru.download.FileBean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadLuaFunction implements NamedJavaFunction {
    private UpdateReceiver mUpdateReceiver;
    private Handler handler;
    private int progress;

    /**
     * Builds one string from the stack trace of t and of each cause below it, in chain order, and
     * drops one trailing newline; it becomes the detail text of the monitoring events below.
     */
    private static String exMsg(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Throwable cause = t;

        do {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        } while (cause != null);

        pw.close();
        String msg = sw.toString();
        return msg.endsWith("\n") ? msg.substring(0, msg.length() - 1) : msg;
    }

    @Override
    public int invoke(LuaState luaState) {
        // The arguments are 1 url, 2 file name, 3 root path and 4 callback function; the check
        // calls raise a Lua error on a wrong type before anything is registered or started.
        String url = luaState.checkString(1);
        String filename = luaState.checkString(2);
        String rootPath = luaState.checkString(3);
        luaState.checkType(4, LuaType.FUNCTION);
        // pushValue copies the callback to the top so that ref can pop that copy into the
        // registry, leaving argument 4 where it was.
        luaState.pushValue(4);
        // The reference is released by the run that reports the terminal value, the last one sent
        // for this call.
        final int registryIndex = luaState.ref(LuaState.REGISTRYINDEX);
        // The dispatcher is built here from the calling Lua state; the UI-thread handler later
        // uses it to queue tasks back onto the Lua runtime.
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(luaState);
        // One value per task sent, taken in order by the task on the Lua thread.
        final Queue<Integer> progressValues = new ConcurrentLinkedQueue<>();
        // The receiver, the handler and the service start all happen on the UI thread, and invoke
        // returns 0 at once, so the Lua call yields no values and the callback is the only way
        // results come back.
        Activity coronaActivity = CoronaEnvironment.getCoronaActivity();
        coronaActivity.runOnUiThread(new Runnable() {
            public void run() {
                // This single task object is sent once per progress message, and each run takes
                // exactly one value from progressValues.
                final CoronaRuntimeTask coronaTask = new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState L = runtime.getLuaState();
                            L.rawGet(LuaState.REGISTRYINDEX, registryIndex);
                            // The table gets one hashed field, progress; it is the callback's only
                            // argument.
                            L.newTable(0, 1);
                            int topIndex = L.getTop();
                            // Each run reports the value of the message that sent it, even when
                            // several messages arrive before the Lua thread runs the first task.
                            int value = progressValues.poll();
                            L.pushInteger(value);
                            L.setField(topIndex, "progress");
                            // 100 means complete and -1 means failed; after unref the function
                            // value is still on the stack, so the call below still runs.
                            if (value == 100 || value == -1) {
                                L.unref(LuaState.REGISTRYINDEX, registryIndex);
                            }
                            L.call(1, 0);
                        } catch (Exception e) {
                            // Failures on the Lua side are printed and sent as a custom monitoring
                            // event carrying the full cause chain; they are not rethrown into the
                            // runtime.
                            e.printStackTrace();
                            Longe9ADMonitorSDK.getInstance().custom("event_910", "下载文件回调Lua时发生崩溃", exMsg(e));
                        }

                    }
                };
                Activity coronaActivity = CoronaEnvironment.getCoronaActivity();
                // The receiver and handler fields hold the newest download's; each download's
                // receiver and handler keep each other, so a second download leaves the first's
                // reporting to its own callback and unregistering its own receiver.
                DownloadLuaFunction.this.register(coronaActivity);
                // A Handler built without a Looper binds to the current thread's looper; since
                // this code runs inside runOnUiThread, messages are handled on the main thread.
                DownloadLuaFunction.this.handler = new Handler() {
                    // Captures the receiver that register just created, so that unregistering
                    // later hits this download's receiver even after the field is replaced.
                    private final UpdateReceiver receiver = DownloadLuaFunction.this.mUpdateReceiver;
                    private boolean ended;

                    public void handleMessage(Message msg) {
                        // After its terminal value, what the receiver still forwards is dropped,
                        // so the terminal value is the callback's last.
                        if (this.ended) {
                            return;
                        }
                        // The progress field holds the last value handled by any download's
                        // handler.
                        DownloadLuaFunction.this.progress = msg.what;
                        progressValues.add(msg.what);
                        dispatcher.send(coronaTask);
                        if (DownloadLuaFunction.this.progress == 100 || DownloadLuaFunction.this.progress == -1) {
                            this.ended = true;
                            try {
                                Activity coronaActivity = CoronaEnvironment.getCoronaActivity();
                                coronaActivity.unregisterReceiver(this.receiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Longe9ADMonitorSDK.getInstance().custom("event_911", "下载完成取消注册监听时出错", exMsg(e));
                            }
                        }

                    }
                };
                // Links the receiver to this handler; it must come after register so that the new
                // receiver, not an earlier one, is the one linked.
                DownloadLuaFunction.this.mUpdateReceiver.handler = DownloadLuaFunction.this.handler;
                // The bean carries the url, the file name and the root path; its id and its two
                // length fields start at zero.
                FileBean fileBean = new FileBean(0, url, filename, 0L, 0L, rootPath);
                Intent intent = new Intent(coronaActivity, DownLoadService.class);
                // The service receives the "action_start" action together with the bean in the
                // "send_file_bean" extra.
                intent.setAction("action_start");
                intent.putExtra("send_file_bean", fileBean);
                coronaActivity.startService(intent);
            }
        });
        return 0;
    }

    /**
     * Creates a fresh receiver for each download and registers it for update and failure actions.
     * On API 33 and later it is registered as not exported, so it receives only broadcasts sent
     * from within this app.
     */
    private void register(Activity coronaActivity) {
        this.mUpdateReceiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_update");
        intentFilter.addAction("action_failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            coronaActivity.registerReceiver(this.mUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            coronaActivity.registerReceiver(this.mUpdateReceiver, intentFilter);
        }
    }

    /**
     * The name under which Lua sees this function.
     */
    public String getName() {
        return "download";
    }

    class UpdateReceiver extends BroadcastReceiver {
        /** The handler of the download that registered this receiver. */
        private Handler handler;

        public UpdateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if ("action_update".equals(intent.getAction())) {
                // The "send_loaded_length" extra is read as the progress value and defaults to 0
                // when missing; a value of 100 is treated as complete.
                int updateProgress = intent.getIntExtra("send_loaded_length", 0);
                Message msg = new Message();
                msg.what = updateProgress;
                handler.sendMessage(msg);
                // On completion the receiver sends "action_stop" to the service; from Android O
                // onward this goes through startForegroundService.
                if (updateProgress == 100) {
                    Intent stopIntent = new Intent(context, DownLoadService.class);
                    stopIntent.setAction("action_stop");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(stopIntent);
                    } else {
                        context.startService(stopIntent);
                    }
                }
            } else if ("action_failed".equals(intent.getAction())) {
                Message msg = new Message();
                // Failure is signalled as -1, which the handler treats as terminal, just like 100.
                msg.what = -1;
                handler.sendMessage(msg);
            }

        }
    }
}
