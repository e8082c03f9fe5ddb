/*
 * The management-server clients against the stand-in server: enrolment and its envelope checks,
 * the free lease, the pairing migration, and the account, membership, points and navigation jobs
 * as the page starts them through the bridges ShellActivity registers.
 */
package com.example.vpnpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test talks to the management server over the shadowed network, either through the client
 * classes directly or through ShellActivity's bridges, and then reads what reached the page or the
 * stored files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.HostNetwork.class, TestHost.HostVpnBuilder.class})
public class ServerClientsTest {
    // Global names of the page's result handlers; request() uses them to choose the bridge and to
    // build the "global&&global.onNativeResult(" callback prefix.
    private static final String ACCOUNT = "window.XiaoyaoAccount", MEMBERSHIP = "window.XiaoyaoMembership";
    private Application app;
    private File dir;
    private ActivityController<ShellActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        // Pairing, session and outbox files are looked up in the no-backup directory, by the same
        // names the code under test uses.
        dir = app.getNoBackupFilesDir();
    }

    @After
    public void tearDown() {
        // The activity and the static ManagedNodeSynchronizer.instance both outlive the test
        // method, so each one is shut down here if the test created it.
        if (controller != null) controller.pause().stop().destroy();
        if (ManagedNodeSynchronizer.instance != null) ManagedNodeSynchronizer.instance.close();
    }

    @Test
    public void enrolmentStoresPairingAndRefusesForgedOrExpiredEnvelopes() throws Exception {
        ManagedNodeSynchronizer.Pairing pairing = ManagedDeviceEnrollment.ensure(app);
        assertEquals("https://" + BuildConfig.XYG_HK_HOST, pairing.baseUrl);
        File stored = new File(dir, "managed-public-pairing.bin");
        assertTrue(stored.isFile());
        // A second ensure returns the same token, so a stored pairing is reused and not enrolled
        // again.
        assertEquals(pairing.token, ManagedDeviceEnrollment.ensure(app).token);

        // The stored file opens to the envelope JSON, whose payloadBase64 and signatureBase64
        // fields are rebuilt further down in pairingForAnotherOriginIsStaleAndReplaced.
        String envelope = new ManagedNodeRepository(app).readSecret(stored);
        JSONObject wrapper = new JSONObject(envelope);
        byte[] signature = Base64.getDecoder().decode(wrapper.getString("signatureBase64"));
        // Flipping the lowest bit of byte 7 keeps the base64 valid but breaks the signature, so
        // parse has to throw when it checks the envelope as a fresh one.
        signature[7] ^= 1;
        String forged = wrapper.put("signatureBase64", Base64.getEncoder().encodeToString(signature)).toString();
        assertThrows(GeneralSecurityException.class, () -> ManagedPublicBootstrap.parse(app, forged, true));

        // Past the enrolment window a fresh envelope is refused; a stored pairing still holds.
        byte[] key = ManagedPairingMigration.rawKey(app, "managed_bootstrap_public_key");
        // The check time is set to the payload's own expiry instant, so the boundary itself
        // already counts as past the enrolment window for a fresh envelope.
        long late = payload(envelope).getLong("enrollmentExpiresAtMs");
        assertThrows(GeneralSecurityException.class, () -> ManagedPublicBootstrap.verify(envelope, key, true, late));
        assertEquals(pairing.deviceId, ManagedPublicBootstrap.verify(envelope, key, false, late).deviceId);
    }

    @Test
    public void freeLeaseIsStoredAndUnknownCountryRefused() throws Exception {
        ManagedNodeSynchronizer sync = ManagedNodeSynchronizer.acquire(app);
        // acquire starts the lease in the background; the entry is polled for up to 20 s.
        assertTrue(TestHost.await(() -> sync.repository.entry() != null, 20_000));
        ManagedNodeRepository.Entry entry = sync.repository.entry();
        assertEquals("HK", entry.countryCode);
        assertEquals("shadowsocks", entry.protocol);
        // A separate repository reads the same publicId, so the lease was written to storage and
        // is not only held in memory.
        assertEquals(entry.publicId, new ManagedNodeRepository(app).entry().publicId);

        sync.refreshForCountry("ZZ", true);
        assertTrue(TestHost.await(() -> {
            // The error field is read while holding the synchronizer's monitor; the failed refresh
            // for "ZZ" leaves the stored HK entry in place.
            synchronized (sync) { return "managed_country_unsupported".equals(sync.error); }
        }, 20_000));
        assertEquals("HK", sync.repository.entry().countryCode);
    }

    @Test
    public void pairingForAnotherOriginIsStaleAndReplaced() throws Exception {
        ManagedNodeRepository repository = new ManagedNodeRepository(app);
        String deviceId = ManagedDeviceEnrollment.ensure(app).deviceId;
        File stored = new File(dir, "managed-public-pairing.bin");
        // Right after enrolment the stored pairing matches this origin and is judged CURRENT.
        assertEquals(ManagedPairingMigrationCore.Verdict.CURRENT,
            new ManagedMigrationVerdictCheck(app, repository, dir).call());

        // The same envelope, signed by the same key, for another origin.
        byte[] payload = payload(repository.readSecret(stored)).put("baseUrl", "https://old.vpnapp.test")
            .toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
            Files.readAllBytes(Paths.get(System.getProperty("standin.dir"), "envelope-key.der")))));
        signer.update(payload);
        repository.writeSecret("managed-public-pairing.bin", new JSONObject().put("schemaVersion", 1)
            .put("payloadBase64", Base64.getEncoder().encodeToString(payload))
            .put("signatureBase64", Base64.getEncoder().encodeToString(signer.sign())).toString());
        // An account session file is written so that the migration's removal of it can be checked.
        repository.writeSecret("account-session-v1.bin", "{}");
        assertEquals(ManagedPairingMigrationCore.Verdict.STALE,
            new ManagedMigrationVerdictCheck(app, repository, dir).call());

        // Re-enrolment must give a new deviceId on the build's host, delete the old session file
        // and raise REVISION past the value read here.
        long revision = AccountSessionStore.REVISION.get();
        ManagedNodeSynchronizer.Pairing fresh = ManagedDeviceEnrollment.ensure(app);
        assertNotEquals(deviceId, fresh.deviceId);
        assertEquals("https://" + BuildConfig.XYG_HK_HOST, fresh.baseUrl);
        assertFalse(new File(dir, "account-session-v1.bin").exists());
        assertTrue(AccountSessionStore.REVISION.get() > revision);
    }

    @Test
    public void accountRegisterLoginStatusLogoutChangeTheSession() throws Exception {
        ShellActivity shell = shell();
        AccountSessionStore sessions = new AccountSessionStore(app);
        // A random 13-character name ("u" plus 12 hex digits) keeps accounts from different runs
        // apart on the server.
        String user = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String credentials = new JSONObject().put("username", user).put("password", "correct horse").toString();

        JSONObject registered = account(shell, "register", credentials);
        assertTrue(registered.toString(), registered.getBoolean("ok"));
        // The session token from registration, compared below to show that a later login issues a
        // different one.
        String first = sessions.valid().token;

        JSONObject loggedOut = account(shell, "logout", "{}");
        assertTrue(loggedOut.getJSONObject("result").isNull("account"));
        // After logout the answer's account is JSON null and the store holds no valid session.
        assertNull(sessions.valid());

        JSONObject wrong = account(shell, "login",
            new JSONObject().put("username", user).put("password", "wrong horse").toString());
        assertEquals("INVALID_CREDENTIALS", wrong.getJSONObject("error").getString("code"));
        // A wrong password answers INVALID_CREDENTIALS and still leaves no session behind.
        assertNull(sessions.valid());

        assertTrue(account(shell, "login", credentials).getBoolean("ok"));
        assertNotEquals(first, sessions.valid().token);
        JSONObject status = account(shell, "status", "{}");
        assertEquals(user, status.getJSONObject("result").getJSONObject("account").getString("username"));
    }

    @Test
    public void sessionFileIsSealedAndAChangedOneIsNotRead() throws Exception {
        register(shell());
        AccountSessionStore sessions = new AccountSessionStore(app);
        String token = sessions.valid().token;
        File file = new File(dir, "account-session-v1.bin");
        byte[] sealed = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so contains() searches the raw file bytes for the
        // token and the field name in plain text.
        String raw = new String(sealed, StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains(token));
        assertFalse(raw.contains("expiresAtMs"));
        // Changing one bit in the middle byte must make read throw, so the sealed file is checked
        // for changes and not only hidden.
        sealed[sealed.length / 2] ^= 1;
        Files.write(file.toPath(), sealed);
        assertThrows(GeneralSecurityException.class, sessions::read);
    }

    @Test
    public void membershipAnswersUnpaidAndOrderIsRefused() throws Exception {
        ShellActivity shell = shell();
        // The payment-request counter is read before registering, and must still have this value
        // after the refused order.
        long reserved = AccountIdentityLock.PAYMENT_REQUESTS.get();
        register(shell);
        JSONObject status = request(shell, MEMBERSHIP, "refresh", "{}");
        JSONObject membership = status.getJSONObject("result").getJSONObject("membership");
        assertFalse(membership.getBoolean("active"));
        assertEquals("free", membership.getString("tier"));

        JSONObject order = request(shell, MEMBERSHIP, "create_order", new JSONObject().put("planId", "m1")
            .put("channel", "alipay").put("idempotencyKey", UUID.randomUUID().toString()).toString());
        assertEquals("membership_payment_unavailable", order.getJSONObject("error").getString("code"));
        // The unconfirmed order stays in the outbox for the next refresh to resend.
        File outbox = new File(dir, "membership-order-outbox.bin");
        assertTrue(outbox.isFile());
        assertEquals(reserved, AccountIdentityLock.PAYMENT_REQUESTS.get());

        // A stored outbox with a field out of its rules is a local file fault, not a server answer.
        ManagedNodeRepository repository = new ManagedNodeRepository(app);
        JSONObject stored = new JSONObject(repository.readSecret(outbox));
        // Setting createdAtMs to 0 and sealing the file again keeps it readable, so the refusal
        // comes from the field rules and not from decryption.
        stored.put("createdAtMs", 0);
        repository.writeSecret(outbox.getName(), stored.toString());
        JSONObject refused = request(shell, MEMBERSHIP, "refresh", "{}");
        assertEquals("membership_outbox_rejected", refused.getJSONObject("error").getString("code"));
    }

    @Test
    public void pointsRequestReturnsItsPacket() throws Exception {
        ShellActivity shell = shell();
        register(shell);
        String id = UUID.randomUUID().toString();
        // Unlike the account bridge, the points bridge takes one JSON string carrying requestId
        // and payload; answer() then looks for that id in the returned script.
        shell.pointsBridge.request("status", new JSONObject().put("requestId", id).put("payload", new JSONObject()).toString());
        JSONObject packet = answer(shell, "window.onNativePointsResult&&window.onNativePointsResult(", id);
        assertTrue(packet.toString(), packet.getBoolean("ok"));
        assertEquals(200, packet.getInt("status"));
        // A newly registered account reports HTTP 200 and a balance of 0.
        assertEquals(0, packet.getJSONObject("result").getInt("balance"));
    }

    @Test
    public void navigationDocumentReachesThePageAndEtagAnswersNotModified() throws Exception {
        ShellActivity shell = shell();
        String callback = "window.XiaoyaoHomeNavigation&&window.XiaoyaoHomeNavigation.onNativeResult(";
        // The shell's lease synchronizer enrols as it starts; a clock jump during that enrolment
        // would pass its deadline and set the back-off, so the pairing is made first.
        ManagedDeviceEnrollment.ensure(app);
        // The bridge loads at most once per 20 s of uptime.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20_000);
        // A null etag asks for the full document, and the answer is picked out by its
        // "notModified":false mark.
        shell.navConfigBridge.fetch(null);
        JSONObject nav = answer(shell, callback, "\"notModified\":false");
        assertTrue(nav.getBoolean("ok"));
        assertEquals(1, new JSONObject(nav.getString("body")).getInt("schemaVersion"));
        JSONObject images = nav.getJSONObject("images");
        // images maps each image URL under the nav path to a PNG data URI; seven entries are
        // expected, three of which are checked by name.
        assertEquals(7, images.length());
        for (String image : new String[] {"poster-ink", "poster-gold", "icon-search"}) {
            assertTrue(image, images.getString("https://mgmt.vpnapp.test/nav/" + image + ".png")
                    .startsWith("data:image/png;base64,iVBORw0KGgo"));
        }

        // The worker has to be idle before the second fetch so that its answer is not taken for
        // the first one; the clock then moves another 20 s to get past the rate limit.
        assertTrue(TestHost.await(() -> shell.navConfigBridge.worker.getActiveCount() == 0, 5_000));
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20_000);
        shell.navConfigBridge.fetch(nav.getString("etag"));
        assertTrue(answer(shell, callback, "\"notModified\":true").getBoolean("ok"));
    }

    /** ShellActivity with its local page loaded, so the bridges are trusted. */
    private ShellActivity shell() {
        // setup() runs the whole create, start, resume and visible sequence; the client's page
        // start and finish calls with the WebView's own URL then mark the local page ready.
        controller = Robolectric.buildActivity(ShellActivity.class).setup();
        ShellActivity shell = controller.get();
        WebViewClient client = shadowOf(shell.webView).getWebViewClient();
        client.onPageStarted(shell.webView, shell.webView.getUrl(), null);
        client.onPageFinished(shell.webView, shell.webView.getUrl());
        return shell;
    }

    private void register(ShellActivity shell) throws Exception {
        String user = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        JSONObject registered = account(shell, "register",
            new JSONObject().put("username", user).put("password", "correct horse").toString());
        assertTrue(registered.toString(), registered.getBoolean("ok"));
    }

    private JSONObject account(ShellActivity shell, String operation, String payload) throws Exception {
        return request(shell, ACCOUNT, operation, payload);
    }

    /** Sends one page request through NativeAccount or NativeMembership and returns its answer. */
    private JSONObject request(ShellActivity shell, String global, String operation, String payload) throws Exception {
        String id = UUID.randomUUID().toString();
        // The account bridge serves ACCOUNT and the membership bridge any other global; the echoed
        // requestId has to match the id sent.
        if (ACCOUNT.equals(global)) shell.accountBridge.request(id, operation, payload);
        else shell.membershipBridge.request(id, operation, payload);
        JSONObject answer = answer(shell, global + "&&" + global + ".onNativeResult(", id);
        assertEquals(id, answer.getString("requestId"));
        return answer;
    }

    /**
     * Runs the main looper's due tasks one at a time until the page is handed a script with this
     * prefix and mark (later scripts, such as VPN state events, would replace it), and returns its
     * argument.
     */
    private static JSONObject answer(ShellActivity shell, String prefix, String mark) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is 30 s of wall-clock time, because the answers come from background
        // threads that post to the main looper.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            while (!looper.isIdle()) {
                // Only the last evaluated script is kept, so it is read after every single task;
                // running the whole queue first could let a later script hide the answer.
                looper.runOneTask();
                String script = shadowOf(shell.webView).getLastEvaluatedJavascript();
                if (script != null && script.startsWith(prefix) && script.contains(mark))
                    return new JSONObject(script.substring(prefix.length(), script.length() - 2));
            }
            // The sleep lets background workers post their results before the looper is checked
            // again.
            Thread.sleep(10);
        }
        throw new AssertionError("no answer " + mark);
    }

    private static JSONObject payload(String envelope) throws Exception {
        // Turns the envelope's payload bytes into JSON as UTF-8, for reading fields such as
        // enrollmentExpiresAtMs and baseUrl.
        return new JSONObject(new String(ManagedPublicBootstrap.payload(envelope), StandardCharsets.UTF_8));
    }
}
