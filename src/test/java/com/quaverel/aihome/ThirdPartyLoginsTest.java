/*
 * Calls ThirdPartyLogins.login for each login type and checks the JSON answers recorded by a
 * RecordingWebView. It covers Alipay answers delivered through AlipayResultActivity, a missing
 * app, a missing type, WeChat answered through WXEntryActivity, and Weibo and Facebook answered
 * through onActivityResult. Robolectric's package manager shadow decides which apps look
 * installed. The started intents are read back to get the state each request carried, so the
 * answer can echo it.
 */
package com.quaverel.aihome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.alipay.sdk.app.AlipayResultActivity;
import com.facebook.login.LoginManager;
import com.quaverel.aihome.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import testutil.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginsTest {
    private Activity activity;
    private RecordingWebView web;

    @Before
    public void setUp() {
        // Each test gets a fresh activity, so its started-activity list holds only this test's
        // requests.
        activity = Robolectric.setupActivity(Activity.class);
        web = new RecordingWebView();
        ThirdPartyLogins.logout(); // no Facebook token left from another test
    }

    /**
     * A null type sends an empty object, which tests the request that has no type at all.
     */
    private void login(String type) throws Exception {
        ThirdPartyLogins.login(type == null ? new JSONObject() : new JSONObject().put("type", type), web.callback(), activity);
    }

    /**
     * Makes an app resolve VIEW intents with the alipays scheme, starts an Alipay login, and reads
     * the state the request carried. It then delivers an answer URI in which STATE is replaced by
     * that state. It returns the answer recorded by this call.
     */
    private JSONObject alipayAnswer(String query) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "Auth");
        pm.addActivityIfNotPresent(alipay);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        pm.addIntentFilterForActivity(alipay, filter);
        // The answer's index is taken before the login, because earlier calls in the same test
        // each left their own result.
        int before = web.results.size();
        login("alipay");
        Uri started = shadowOf(activity).getNextStartedActivity().getData();
        // The state sits two levels deep: the started URI has a url parameter, and that URL's own
        // query holds state.
        String state = Uri.parse(started.getQueryParameter("url")).getQueryParameter("state");
        // Creating the activity with the callback URI is how the answer is delivered.
        Robolectric.buildActivity(AlipayResultActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("aihomeloginback://auth" + query.replace("STATE", state)))).create();
        return web.json(before);
    }

    @Test
    public void alipayAnswersFollowTheirRules() throws Exception {
        // Each result_code maps to its own answer code: 4000 gives -3, 4001 gives -2, and 5000
        // gives -1. A URI with no query gives -4.
        assertEquals(-3, alipayAnswer("?result_code=4000").getInt("code"));
        assertEquals(-2, alipayAnswer("?result_code=4001").getInt("code"));
        assertEquals(-1, alipayAnswer("?result_code=5000").getInt("code"));
        assertEquals(-4, alipayAnswer("").getInt("code"));
        // A state other than the one sent is answered with msg CSRF. Only the matching state with
        // an auth_code gives 200, with that code in data.code.
        JSONObject csrf = alipayAnswer("?state=forged&auth_code=A1");
        assertEquals("CSRF", csrf.getString("msg"));
        JSONObject ok = alipayAnswer("?state=STATE&auth_code=A1");
        assertEquals(200, ok.getInt("code"));
        assertEquals("A1", ok.getJSONObject("data").getString("code"));
    }

    @Test
    public void alipayWithoutTheAppAndARequestWithoutType() throws Exception {
        // With no app registered for alipays, the login answers -2.
        login("alipay");
        assertEquals(-2, web.json(0).getInt("code"));
        // A request without a type ends in an ERROR result that carries code -1.
        login(null);
        assertEquals("ERROR", web.await(1).split(" ")[0]);
        assertEquals(-1, web.json(1).getInt("code"));
    }

    @Test
    public void wechatAbsentThenAnsweredThroughItsEntryScreen() throws Exception {
        ThirdPartyLogins.register(activity);
        login("wechat");
        assertEquals(-2, web.json(0).getInt("code"));

        // Installing a package named IWXAPI.WECHAT_PACKAGE makes WeChat look present, but only for
        // the second login.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = IWXAPI.WECHAT_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        login("wechat");
        // This request is started from the application context, so it is read from the
        // application's shadow and not from the activity's.
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        String state = request.getStringExtra(IWXAPI.EXTRA_STATE);
        // The answer echoes the request's state and carries type 1, error code 0 and code WX9. It
        // is delivered by creating WXEntryActivity with it.
        Intent answer = new Intent(activity, WXEntryActivity.class).putExtra(IWXAPI.EXTRA_TYPE, 1)
                .putExtra(IWXAPI.EXTRA_ERR_CODE, 0).putExtra(IWXAPI.EXTRA_CODE, "WX9").putExtra(IWXAPI.EXTRA_STATE, state);
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        JSONObject ok = web.json(1);
        assertEquals(200, ok.getInt("code"));
        assertEquals("WX9", ok.getJSONObject("data").getString("code"));
        // Once the state has been answered, checkStatus reports 0 for it.
        assertEquals(0, WXEntryActivity.checkStatus(activity, state));
    }

    @Test
    public void weiboAndFacebookAnswerThroughOnActivityResult() throws Exception {
        login("weibo");
        // Weibo starts its auth screen for a result with WBAPIFactory.AUTH_REQUEST_CODE. The
        // result comes back through ThirdPartyLogins.onActivityResult, and its uid becomes
        // data.channelId.
        assertEquals(WBAPIFactory.AUTH_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ThirdPartyLogins.onActivityResult(WBAPIFactory.AUTH_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("uid", "u7").putExtra("access_token", "t7"));
        assertEquals("u7", web.json(0).getJSONObject("data").getString("channelId"));
        login("weibo");
        // A cancelled result with no data intent answers -1.
        ThirdPartyLogins.onActivityResult(WBAPIFactory.AUTH_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(-1, web.json(1).getInt("code"));

        login("facebook");
        // Facebook takes the same route under LoginManager.LOGIN_REQUEST_CODE, and a cancel also
        // answers -1.
        ThirdPartyLogins.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(-1, web.json(2).getInt("code"));
    }
}
