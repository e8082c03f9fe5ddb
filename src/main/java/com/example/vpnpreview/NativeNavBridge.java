/*
 * Fetches the home navigation document from the paired management server and hands it, with
 * prefetched images, to a page script. A page call to fetch starts at most one background load.
 * load gets the device pairing, requests /v1/nav over a physical non-VPN network using the
 * pairing's TLS context, validates the reply and calls images, which downloads poster and icon
 * images in parallel as data URLs. The result becomes a call to
 * window.XiaoyaoHomeNavigation.onNativeResult. That call runs on the UI thread only while the
 * bridge is open, the activity is alive and the shell check passes.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeNavBridge {
    public final MainActivity activity;
    public final Context context;
    public final BooleanSupplier trustedShell;
    public final Consumer<String> evaluate;
    public final ThreadPoolExecutor worker, imagePool;
    /**
     * Elapsed-realtime of the last accepted fetch, used to allow at most one load per 20 seconds.
     */
    public volatile long lastStartMs;
    /**
     * When set, fetch does nothing, images returns an empty map, and finished results are not
     * delivered.
     */
    public volatile boolean closed;

    public NativeNavBridge(MainActivity activity, BooleanSupplier trustedShell, Consumer<String> evaluate) {
        this.activity = activity; this.context = activity.getApplicationContext(); this.trustedShell = trustedShell; this.evaluate = evaluate;
        // Six downloads run at once with up to 200 waiting, and idle threads exit after 30 seconds
        // because core timeout is allowed.
        imagePool = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(200), new GoDnsTimingsThreadFactory(GoDnsTimingsThreadFactory.NAVIGATION_DRAWABLE));
        imagePool.allowCoreThreadTimeOut(true);
        // One thread and a one-slot queue with DiscardPolicy, so a surplus load is dropped
        // silently.
        worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new GoDnsTimingsThreadFactory(GoDnsTimingsThreadFactory.NAVIGATION_ASSET), new ThreadPoolExecutor.DiscardPolicy());
    }
    @android.webkit.JavascriptInterface public void fetch(String etag) {
        if (closed) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // A call is ignored if one started under 20 s ago, or if the worker is busy or has a task
        // queued; e.g. a call at 35 000 ms after one at 20 000 ms is dropped.
        if (now - lastStartMs < 20_000 || worker.getActiveCount() > 0 || !worker.getQueue().isEmpty()) return; lastStartMs = now;
        // Only a run of 1 to 80 printable non-space ASCII characters is passed on as
        // If-None-Match; anything else, including null, drops the conditional header.
        String safeEtag = etag != null && etag.matches("[\\x21-\\x7e]{1,80}") ? etag : null;
        // Any failure of load, checked or unchecked, leaves result null, which becomes
        // {"ok":false} in the script.
        try { worker.execute(() -> { JSONObject result = null; try { result = load(safeEtag); } catch (Exception ignored) {}
            // The JSON is inlined as the callback argument. The UI-thread step rechecks closed and
            // the activity state because the load may finish after either has changed.
            String script; try { script = "window.XiaoyaoHomeNavigation&&window.XiaoyaoHomeNavigation.onNativeResult(" + (result != null ? result : new JSONObject().put("ok", false)) + ");"; }
            catch (Exception ignored) { return; } activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed() && trustedShell.getAsBoolean()) evaluate.accept(script); }); });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {}
    }
    /**
     * Returns {ok:true,notModified:true} on 304, otherwise
     * {ok,notModified:false,etag,body,images}, where body is the raw JSON text; every other
     * outcome throws.
     */
    public JSONObject load(String etag) throws ManagedNodeSynchronizer.SyncFailure, java.io.IOException, InterruptedException, URISyntaxException, GeneralSecurityException, JSONException {
        // Enrollment is serialised with other code holding AccountIdentityLock.LOCK.
        ManagedNodeSynchronizer.Pairing pairing; synchronized(AccountIdentityLock.LOCK){ pairing=ManagedDeviceEnrollment.ensure(context);}
        // The base must be a bare https origin, so appending "/v1/nav" gives exactly that
        // endpoint; a base with only a trailing slash has path "/" and throws.
        URI base=URI.create(pairing.baseUrl); if(!"https".equals(base.getScheme())||base.getHost()==null||(base.getPath()!=null&&!base.getPath().isEmpty())||base.getQuery()!=null||base.getUserInfo()!=null) throw new IllegalStateException("base");
        // Opening through physical() binds the request to the chosen non-VPN network rather than
        // the default route.
        HttpsURLConnection c=(HttpsURLConnection)physical().openConnection(new URL(pairing.baseUrl+"/v1/nav")); try {
            // TLS uses the pairing's SSLContext with standard hostname checking; redirects and
            // caching are off, so only a direct, fresh reply is accepted.
            c.setSSLSocketFactory(pairing.ssl.getSocketFactory()); c.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setRequestMethod("GET"); c.setRequestProperty("Accept","application/json");
            // The 304 reply carries no etag, body or images.
            if(etag!=null) c.setRequestProperty("If-None-Match",etag); int code=c.getResponseCode(); if(code==304) return new JSONObject().put("ok",true).put("notModified",true);
            // The content type is compared lower-cased and may carry parameters such as a charset,
            // but the body is still decoded as UTF-8 below.
            if(code!=200) throw new IllegalStateException("status"); String type=c.getContentType(); if(type==null||!type.toLowerCase(java.util.Locale.ROOT).matches("application/json(?:;.*)?")) throw new IllegalStateException("type");
            // An absent or malformed ETag is sent as an empty string rather than omitted.
            String nextEtag=c.getHeaderField("ETag"); if(nextEtag==null||!nextEtag.matches("[\\x21-\\x7e]{1,80}")) nextEtag="";
            // The body is capped at 64 KiB with no deadline beyond the read timeout; the decoder
            // throws on bad UTF-8 instead of substituting characters.
            byte[] bytes=read(c.getInputStream(),65536,Long.MAX_VALUE); String json=StandardCharsets.UTF_8.newDecoder().onMalformedInput(java.nio.charset.CodingErrorAction.REPORT).onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            // StrictJson runs before JSONObject parsing. Only schemaVersion 1 is accepted, and a
            // missing field counts as 0 and fails.
            new ManagedNodeRepository.StrictJson(json).check(); JSONObject parsed=new JSONObject(json); if(parsed.optInt("schemaVersion",0)!=1) throw new IllegalStateException("schema");
            // disconnect in finally runs for every return and every throw after the connection is
            // opened.
            return new JSONObject().put("ok",true).put("notModified",false).put("etag",nextEtag).put("body",json).put("images",images(parsed));} finally { c.disconnect(); }
    }
    /**
     * Returns a map from URL to data URL that holds only the downloads that succeeded.
     */
    public JSONObject images(JSONObject nav) throws InterruptedException, JSONException {
        LinkedHashSet<String> prioritized=new LinkedHashSet<>();
        JSONArray posters=nav.optJSONArray("posters");
        // Posters are skipped entirely when there are more than 24. Each enabled poster
        // contributes its ink and gold images, or its single image field when it has no images
        // object; a missing enabled flag counts as enabled.
        if(posters!=null&&posters.length()<=24)for(int i=0;i<posters.length();i++){JSONObject poster=posters.optJSONObject(i);if(poster==null||!poster.optBoolean("enabled",true))continue;JSONObject images=poster.optJSONObject("images");if(images==null)addPosterUrl(prioritized,poster.optString("image"));else{addPosterUrl(prioritized,images.optString("ink"));addPosterUrl(prioritized,images.optString("gold"));}}
        // Poster URLs come first. Icons come from the first 20 groups and the first 50 items of
        // each, until the set holds 200 URLs, and duplicates collapse. With at most 48 poster URLs
        // the total never exceeds 200, so every task fits the pool's threads plus its queue.
        LinkedHashSet<String> urls=new LinkedHashSet<>(prioritized); JSONArray groups=nav.optJSONArray("groups"); for(int i=0;groups!=null&&i<groups.length()&&i<20;i++){JSONArray arr=groups.optJSONObject(i)==null?null:groups.optJSONObject(i).optJSONArray("items");for(int j=0;arr!=null&&j<arr.length()&&j<50;j++){JSONObject it=arr.optJSONObject(j);String u=it==null?null:it.optString("icon","");if(u!=null&&u.length()<=512&&u.startsWith("https://")&&urls.size()<200)urls.add(u);}}
        // One deadline, 20 s from now, is shared by every download, so slow downloads stop
        // mid-read.
        JSONObject result=new JSONObject(); if(closed||urls.isEmpty()) return result; long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(20);
        // Poster URLs may be up to 256 KiB and icons up to 48 KiB; a URL that is both keeps the
        // poster limit.
        java.util.ArrayList<Callable<String>> tasks=new java.util.ArrayList<>(urls.size()); for(String url:urls){final int max=prioritized.contains(url)?262_144:49_152; tasks.add(() -> image(max, deadline, url));}
        // invokeAll cancels tasks still unfinished at 20 s, and purge removes cancelled entries
        // left in the queue.
        List<Future<String>> futures=imagePool.invokeAll(tasks,20,TimeUnit.SECONDS);imagePool.purge();
        // Futures come back in task order, which follows the set's iteration order, so index pairs
        // each future with its URL. Cancelled, failed and null results are left out.
        int index=0;for(String url:urls){try{String encoded=futures.get(index++).get();if(encoded!=null)result.put(url,encoded);}catch(CancellationException|ExecutionException ignored){}} return result;
    }
    /**
     * A missing JSON field arrives here as an empty string and is rejected.
     */
    public static void addPosterUrl(LinkedHashSet<String> urls,String value){if(value.length()<=512&&value.startsWith("https://"))urls.add(value);}
    // Downloads a small image and returns it as a data URL, or null if it is not acceptable.
    public static String image(int max,long deadline,String raw)throws java.io.IOException{if(System.nanoTime()>=deadline||Thread.currentThread().isInterrupted())return null;URI u=URI.create(raw);if(!"https".equals(u.getScheme())||u.getHost()==null||u.getUserInfo()!=null)return null;HttpsURLConnection c=(HttpsURLConnection)new URL(raw).openConnection();try{c.setInstanceFollowRedirects(false);c.setUseCaches(true);c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setRequestProperty("Accept","image/webp,image/png,image/jpeg,image/gif");if(c.getResponseCode()!=200)return null;String raw2=c.getContentType()==null?"":c.getContentType().toLowerCase(java.util.Locale.ROOT).split(";")[0].trim();if(!raw2.equals("image/png")&&!raw2.equals("image/jpeg")&&!raw2.equals("image/webp")&&!raw2.equals("image/gif"))return null;if(c.getContentLengthLong()>max)return null;byte[]b=read(c.getInputStream(),max,deadline);android.graphics.BitmapFactory.Options o=new android.graphics.BitmapFactory.Options();o.inJustDecodeBounds=true;android.graphics.BitmapFactory.decodeByteArray(b,0,b.length,o);if(o.outWidth<=0||o.outHeight<=0||o.outWidth>1024||o.outHeight>1024)return null;return "data:"+raw2+";base64,"+Base64.encodeToString(b,Base64.NO_WRAP);}finally{c.disconnect();}}
    /**
     * Reads in 4 KiB chunks and checks interruption and the deadline after each one. Exactly max
     * bytes is allowed: with max 49152, twelve full chunks pass and any further byte throws. The
     * stream is always closed.
     */
    public static byte[] read(InputStream in,int max,long deadline)throws java.io.IOException{try(InputStream s=in;ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[]b=new byte[4096];for(int r;(r=s.read(b))!=-1;){if(Thread.currentThread().isInterrupted()||System.nanoTime()>=deadline)throw new java.io.InterruptedIOException("deadline");if(o.size()+r>max)throw new IllegalStateException("size");o.write(b,0,r);}return o.toByteArray();}}
    // Returns the non-VPN network with internet access picked by ManagedNodeSynchronizer.
    public Network physical(){ConnectivityManager m=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);if(m==null)throw new IllegalStateException("network");Network[]n=m.getAllNetworks();Network active=m.getActiveNetwork();long[]h=new long[n.length];boolean[]e=new boolean[n.length];boolean[]validated=new boolean[n.length];int[]p=new int[n.length];for(int i=0;i<n.length;i++){NetworkCapabilities c=m.getNetworkCapabilities(n[i]);h[i]=n[i].getNetworkHandle();e[i]=c!=null&&m.getLinkProperties(n[i])!=null&&!c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);validated[i]=c!=null&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);p[i]=c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?2:1;}long best=ManagedNodeSynchronizer.choosePhysicalHandle(active==null?0:active.getNetworkHandle(),h,e,p,validated);for(int i=0;i<n.length;i++)if(h[i]==best&&e[i])return n[i];throw new IllegalStateException("network");}
}
