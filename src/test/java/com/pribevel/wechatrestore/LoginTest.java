/*
 * Robolectric tests for the login flow against a local login server on port 18080 that registers
 * each new user name with its first password. Each test records callbacks and login events in
 * calls, in order, and compares the list with the expected sequence. Work started on background
 * executors is finished by await, which keeps running the main looper until a condition holds.
 * Dialogs are answered through click, and permission prompts through answerPermissions. Every test
 * uses a different user name (alice, bob, carol, dave, device), because the server's registry is
 * shared by the whole class.
 */
package com.pribevel.wechatrestore;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.app.*;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.pribevel.wechatrestore.event.LoginSuccessEvent;
import com.pribevel.wechatrestore.ui.*;
import com.pribevel.wechatrestore.utils.*;
import com.pribevel.wechatrestore.utils.login.LoginUtil;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.function.BooleanSupplier;

import loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The three permissions the login flow requests; answerPermissions answers all of them with
     * the same result.
     */
    static final String[] PERMISSIONS = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};

    List<Object> calls = new ArrayList<>();

    Application app = RuntimeEnvironment.getApplication();

    /**
     * A plain activity to host the fragments and dialogs that ensureLogin creates.
     */
    AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, so users registered by one test stay registered for
        // the others.
        LoginServer.start(18080);
    }

    {
        // Runs for each new test instance: it clears the cached session left by a previous test,
        // then subscribes this instance to login events.
        CacheUtil.setLoginData(null);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onLoginSuccess(LoginSuccessEvent event) {
        calls.add("event");
    }

    void ensureLogin() {
        LoginUtil.of(activity, new SafeHandler(activity))
                .setLoginSuccesCallback(() -> calls.add("success"))
                .setLoginFailedCallback(() -> calls.add("failed"))
                .setPermissionRejectCallback(() -> calls.add("rejected"))
                .ensureLogin();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, which is about five seconds. Running the main looper
        // lets posted UI steps execute; the final assert fails if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    void answerPermissions(int result) {
        if (result == PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        // Uses the request code the activity actually issued, so the activity can route the answer
        // to the fragment that asked.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, PERMISSIONS, new int[]{result, result, result});
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void loginSavesOnlyAcceptedPairsThenTheSessionIsCached() {
        // alice registers with "1", the same user is then refused with "2", and bob logs in with
        // saving turned off. So only alice's accepted pair, with password "1", is stored.
        assertTrue(LoginUtil.login("alice", "1", true).isOk());
        assertFalse(LoginUtil.login("alice", "2", true).isOk());
        assertTrue(LoginUtil.login("bob", "3", false).isOk());
        assertEquals("1", CacheUtil.getUserPassword().getPassword());
        // A session is now cached, so ensureLogin reports success at once, with no event and no
        // wait.
        ensureLogin();
        assertEquals(asList("success"), calls);
    }

    @Test
    public void autoLoginOnceAllPermissionsAreHeldElseTheFailureDialog() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device");
        // The first dialog is accepted and all permissions are granted. Auto-login then uses the
        // device-derived credentials and records "success" followed by "event".
        ensureLogin();
        click(BUTTON_POSITIVE);
        answerPermissions(PERMISSION_GRANTED);
        await(() -> calls.size() == 2);
        CacheUtil.setLoginData(null);
        // With the permissions already held, a second login runs with no dialog and adds the same
        // two entries.
        ensureLogin();
        await(() -> calls.size() == 4);
        CacheUtil.setLoginData(null);
        // MainActivity sets no success callback, so only the event is recorded.
        Robolectric.setupActivity(MainActivity.class);
        await(() -> calls.size() == 5);
        assertEquals(asList("success", "event", "success", "event", "event"), calls);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

        CacheUtil.setLoginData(null);
        // An empty device ID gives an empty user name, which the server refuses, so a failure
        // dialog appears; its positive button reports "failed".
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("");
        ensureLogin();
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        click(BUTTON_POSITIVE);
        assertEquals("failed", calls.get(5));
    }

    @Test
    public void refusedPermissions() {
        ensureLogin();
        click(BUTTON_POSITIVE);
        answerPermissions(PERMISSION_DENIED);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(BUTTON_NEGATIVE);
        assertEquals(asList("rejected"), calls);
    }

    @Test
    public void savedCredentialsOrElseTheLoginScreen() throws Exception {
        // Auto-login is turned off, so the saved pair carol/secret is used; it registers carol and
        // records "event" then "success".
        app.getSharedPreferences("cache", MODE_PRIVATE).edit().putBoolean("auto_login", false).commit();
        CacheUtil.setUserPassword("carol", "secret");
        ensureLogin();
        await(() -> calls.size() == 2);
        CacheUtil.setLoginData(null);
        CacheUtil.setUserPassword("carol", "wrong");
        // After the saved pair stops matching, ensureLogin opens LoginActivity for a result.
        // RESULT_OK then counts as success and RESULT_CANCELED as failure.
        for (int result : new int[]{RESULT_OK, RESULT_CANCELED}) {
            ensureLogin();
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(started.intent, result, null);
        }
        assertEquals(asList("event", "success", "success", "failed"), calls);
    }

    @Test
    public void loginScreen() throws Exception {
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.account)).setText("dave");
        screen.findViewById(R.id.login).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("empty user name or password", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.password)).setText("secret");
        screen.findViewById(R.id.login).performClick();
        // Once a password is added, the login succeeds and the screen finishes, returning
        // RESULT_OK.
        await(screen::isFinishing);
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void mainActivityClosesWhenPermissionsAreRejected() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Declining the first dialog triggers MainActivity's reject callback, which finishes it.
        click(BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void uiStepIsDroppedOnceItsActivityFinished() throws Exception {
        activity.finish();
        // The first activity is already finishing, so the result "dropped" is posted but never
        // handed to its UI step.
        new SafeHandler(activity).newChainRunBuilder().beginOnDb(() -> "dropped").continueOnUI(calls::add).start();
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        new SafeHandler(activity).newChainRunBuilder().beginOnDb(() -> "run").continueOnUI(calls::add).start();
        // Both chains use the single DB thread, so "dropped" is posted and skipped before "run"
        // arrives. As a result, once calls is not empty, the list must be exactly ["run"].
        await(() -> !calls.isEmpty());
        assertEquals(asList("run"), calls);
    }
}
