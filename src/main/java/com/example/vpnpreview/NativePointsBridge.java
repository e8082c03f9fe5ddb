/*
 * Runs points API requests made by page script one at a time on a background thread and posts each
 * result to the UI thread. Each request captures the current epoch and session revision.
 * revokeTrust advances the epoch and cancels in-flight clients, and queued work whose token is
 * stale does nothing. Invalid input, a full queue or a network error each produce a failure packet
 * carrying the request id.
 */
package com.example.vpnpreview;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class NativePointsBridge {
    public final MainActivity activity;
    public final BooleanSupplier trustedShell;
    public final Consumer<String> evaluate;
    /**
     * One thread with a five-slot queue; AbortPolicy makes a request beyond that throw, which
     * request reports as POINTS_BUSY.
     */
    public final java.util.concurrent.ThreadPoolExecutor worker;
    public final ScheduledExecutorService timer;
    /**
     * In-flight clients, held in a concurrent set so revokeTrust can walk it while workers add and
     * remove.
     */
    public final Set<PointsApiClient> clients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Cleared on every revokeTrust.
     */
    public final java.util.LinkedHashMap<String,Reply> pending = new java.util.LinkedHashMap<>();
    public volatile long epoch;
    public volatile boolean resumed, trusted, closed;

    public NativePointsBridge(MainActivity activity,BooleanSupplier trustedShell,Consumer<String> evaluate){
        this.activity=activity;this.trustedShell=trustedShell;this.evaluate=evaluate;
        worker=new java.util.concurrent.ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new java.util.concurrent.ArrayBlockingQueue<>(5),new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
        timer=Executors.newSingleThreadScheduledExecutor();
    }
    public void revokeTrust(){
        // Bumps epoch so older tokens mismatch, marks the bridge untrusted, flags and disconnects
        // each in-flight client, and empties the worker queue; a task already running completes,
        // but its token no longer matches.
        epoch++;pending.clear();trusted=false;for(PointsApiClient c:clients){c.cancelled=true;HttpURLConnection h=c.connection;if(h!=null)h.disconnect();}worker.getQueue().clear();
    }

    @android.webkit.JavascriptInterface
    public void request(String method,String raw){
        // Token and revision are captured now, so later checks compare against the state at call
        // time.
        if(closed||!trusted||!resumed)return;long token=epoch;long revision=AccountSessionStore.REVISION.get();JSONObject input;
        // When input is invalid but raw still parses with a UUID requestId, a
        // POINTS_INVALID_REQUEST failure is posted; otherwise the request is dropped without a
        // reply.
        try{input=PointsApiClient.input(method,raw);}catch(Exception e){try{String id=new JSONObject(raw).optString("requestId","");if(MembershipPolicy.uuid(id)){JSONObject failure=failure(method,id,"POINTS_INVALID_REQUEST","积分请求参数无效");activity.runOnUiThread(new BrowserActivity$PendingResultRunnable(this,token,revision,failure,1));}return;}catch(Exception ignored){return;}}
        // Submission happens on the UI thread after the live and token checks, and the worker
        // checks again. A 24 s timer task is armed on the client and cancelled in finally. Any
        // exception from perform becomes POINTS_NETWORK_UNAVAILABLE.
        activity.runOnUiThread(()->{if(!live()||epoch!=token)return;try{worker.execute(()->{if(closed||!trusted||epoch!=token)return;PointsApiClient client=new PointsApiClient(activity,revision);clients.add(client);Future<?> timeout=null;JSONObject result;try{timeout=timer.schedule(new DeferredTask(client,5),24,TimeUnit.SECONDS);result=client.perform(method,input);}catch(Exception e){result=failure(method,input.optString("requestId"),"POINTS_NETWORK_UNAVAILABLE","网络暂不可用，请稍后重试");}finally{if(timeout!=null)timeout.cancel(false);clients.remove(client);}activity.runOnUiThread(new BrowserActivity$PendingResultRunnable(this,token,revision,result,1));});}catch(RejectedExecutionException e){JSONObject busy=failure(method,input.optString("requestId"),"POINTS_BUSY","请求处理中，请稍后重试");activity.runOnUiThread(new BrowserActivity$PendingResultRunnable(this,token,revision,busy,1));}});
    }
    /**
     * Hands a reply held while paused back to the page, under the epoch and revision it was held
     * with.
     */
    public void deliver(JSONObject packet,long epoch,long revision){new BrowserActivity$PendingResultRunnable(this,epoch,revision,packet,1).run();}
    public boolean live(){return!closed&&trusted&&resumed&&!activity.isFinishing()&&!activity.isDestroyed()&&trustedShell.getAsBoolean();}
    /**
     * Builds an error packet with status 0; a JSON error yields an empty object.
     */
    public static JSONObject failure(String method,String id,String code,String msg){try{return new JSONObject().put("method",method).put("requestId",id).put("status",0).put("ok",false).put("error",new JSONObject().put("code",code).put("message",msg));}catch(Exception e){return new JSONObject();}}
    /**
     * Pairs a reply packet with the session revision it was produced under.
     */
    public static final class Reply{public final JSONObject packet;public final long revision;public Reply(JSONObject p,long r){packet=p;revision=r;}}
}
