/*
 * Robolectric tests for PaywallDataProvider and the two paywall screens, run against the backend
 * from startBackend with a logged-in session. refresh() runs refreshData to completion, and
 * freshProvider() drops the provider singleton, so each test chooses whether a screen opens with
 * cached goods or with none. Screen tests read card texts and background colors, click cards and
 * pay buttons, then check the order BackendStub last received and the latest toast. The provider
 * singleton and the payment receiver registration outlive a single test, so setUp unregisters the
 * receiver first.
 */
package com.syvovio.app;

import static com.syvovio.app.AppTestSupport.startBackend;
import static com.syvovio.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovio.app.network.PaywallDataProvider;
import com.syvovio.app.payment.SecurePaymentManager;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.MembershipServiceWebViewActivity;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    /**
     * Background colors of a selected goods card and a selected pay button. Tests only compare for
     * equality, so any other color counts as not selected.
     */
    private static final int SELECTED_CARD = 0xFFFEF3C7;
    private static final int SELECTED_PAY = 0xFFEDE9FE;

    @Before
    public void setUp() throws Exception {
        startBackend(1);
        AppTestSupport.login();
        // Clears a payment receiver left registered by an earlier test, so that a payment-result
        // registration seen later can only come from this test's purchase.
        SecurePaymentManager.getInstance().unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    /** refreshData through the real provider; returns the error, or null on success. */
    private static String refresh() {
        // Null means no callback has fired yet. Success is stored as the empty string so it stays
        // distinct from that null: onSuccess gives "" and then null is returned, while
        // onError("x") gives "x".
        AtomicReference<String> outcome = new AtomicReference<>();
        PaywallDataProvider.getInstance().refreshData(new PaywallDataProvider.RefreshCallback() {
            @Override
            public void onSuccess() {
                outcome.set("");
            }

            @Override
            public void onError(String errorMsg) {
                outcome.set(errorMsg);
            }
        });
        // If the callback arrives on another thread, the AtomicReference makes its value visible
        // here.
        waitUntil(() -> outcome.get() != null);
        return outcome.get().isEmpty() ? null : outcome.get();
    }

    /** A new process: the provider has loaded nothing yet. */
    private static void freshProvider() throws Exception {
        // Sets the private static field named instance to null by reflection, discarding goods
        // that earlier tests loaded. Renaming that field would break every test that calls this.
        Field instance = PaywallDataProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static int color(View view) {
        // Assumes the background is a GradientDrawable with a color set. Selection changes the
        // default color of its ColorStateList, and that is what the asserts compare.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity page, int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    private static void assertLinksOpenTheirPages(Activity activity) {
        // getNextStartedActivity consumes one started intent per call, so the clicks and the
        // checks must stay in the same order.
        activity.findViewById(R.id.btnUserAgreement).performClick();
        assertEquals(UserAgreementWebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnPrivacyPolicy).performClick();
        assertEquals(PrivacyPolicyWebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnMembershipService).performClick();
        assertEquals(MembershipServiceWebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the main thread one task at a time until pay() has registered for Alipay's answer. */
    private static void runUntilPayWaitsForAlipay() throws InterruptedException {
        // Deadline on the wall clock, since background work keeps running in real time while the
        // main looper is paused.
        long end = System.currentTimeMillis() + 20_000;
        // pay() is taken to be waiting once any registered receiver's filter holds
        // ACTION_PAYMENT_RESULT.
        while (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(SecurePaymentManager.ACTION_PAYMENT_RESULT))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("pay() was not called");
            }
            // Runs main-thread tasks one at a time so the loop stops right after the registration
            // and leaves later tasks unrun. When the queue is empty it sleeps so background
            // threads can post more work.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void refreshDataCachesGoodsByTypeAndKeepsThemOnAnError() throws Exception {
        freshProvider();
        // Null means refreshData reported success.
        assertEquals(null, refresh());
        PaywallDataProvider provider = PaywallDataProvider.getInstance();
        assertEquals(101, provider.getSubscribeGoods().get(0).id);
        assertEquals(111, provider.getSubscribeGoodsByType("tryon").get(0).id);
        // A type the provider does not know, such as "unknown", falls back to the whole subscribe
        // list.
        assertEquals(provider.getSubscribeGoods(), provider.getSubscribeGoodsByType("unknown"));
        List<PaywallDataProvider.GoodsItem> points = provider.getPointsGoods();
        assertEquals(3, points.size());
        assertEquals(201, points.get(0).id);
        assertEquals(203, points.get(2).id);
        assertEquals("立即订阅", provider.getSubscribeBtnTextByType("me"));
        // Only the "getpoint" type gets the purchase text. "me" and "tryon" get the subscribe
        // text.
        assertEquals("立即购买", provider.getSubscribeBtnTextByType("getpoint"));
        assertEquals("立即订阅", provider.getSubscribeBtnTextByType("tryon"));
        assertEquals("https://wl.clothes-help.example/#/customerServiceIndex", provider.getFeedbackUrl());
        assertEquals("month", provider.getSubscribeGoods().get(0).period);
        // a screen still walking the goods when the next refresh lands reads them to the end
        Iterator<PaywallDataProvider.GoodsItem> reading = provider.getSubscribeGoods().iterator();
        // The iterator has already returned id 101. After the refresh in between, its next item
        // must still be 102, so a refresh must leave the list being walked intact.
        reading.next();
        assertEquals(null, refresh());
        assertEquals(102, reading.next().id);

        // With a token the backend does not know, refreshData fails with the 账号未登录 message behind
        // its 接口返回错误 prefix.
        SharedPreferencesManager.getInstance().saveUserToken("unknown-token");
        assertEquals("接口返回错误: 账号未登录", refresh());
        // The failed refresh keeps what the earlier one cached: three points goods and two
        // subscribe goods.
        assertEquals(3, provider.getPointsGoods().size());
        assertEquals(2, provider.getSubscribeGoods().size());
    }

    @Test
    public void subscribePaywallShowsTheCardsAndBuysTheSelectedGoods() throws Exception {
        // Fills the provider before the screen opens, so the screen starts from cached goods.
        refresh();
        ActivityController<SubscribePaywallActivity> controller =
                Robolectric.buildActivity(SubscribePaywallActivity.class).setup();
        Activity page = controller.get();
        // The cards may be added after setup returns, so the test waits until both subscribe goods
        // are present.
        waitUntil(() -> ((ViewGroup) page.findViewById(R.id.goodsListLayout)).getChildCount() == 2);
        ViewGroup cards = page.findViewById(R.id.goodsListLayout);
        View monthly = cards.getChildAt(0);
        View yearly = cards.getChildAt(1);
        assertEquals("连续包月", text(monthly, R.id.tvGoodsName));
        assertEquals("¥", text(monthly, R.id.tvCurrency));
        assertEquals("19.90", text(monthly, R.id.tvPrice));
        assertEquals("/月", text(monthly, R.id.tvPer));
        assertEquals("≈0.7元/天", text(monthly, R.id.tvDesc));
        assertEquals("赠100积分", text(monthly, R.id.tvPoints));
        assertEquals("198", text(yearly, R.id.tvPrice));
        assertEquals("每年仅需198元", text(yearly, R.id.tvDesc));
        // The yearly goods carry no bonus points, so its points label is hidden rather than left
        // empty.
        assertEquals(View.GONE, yearly.findViewById(R.id.tvPoints).getVisibility());
        assertEquals("立即订阅", text(page, R.id.btnBuy));
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottomSheet).getVisibility());
        // The first card starts out selected.
        assertEquals(SELECTED_CARD, color(monthly));
        assertNotEquals(SELECTED_CARD, color(yearly));

        yearly.performClick();
        assertEquals(SELECTED_CARD, color(yearly));
        assertNotEquals(SELECTED_CARD, color(monthly));
        // back from another page: the rebuilt cards keep the selection
        controller.pause().resume();
        waitUntil(() -> cards.getChildAt(0) != monthly);
        assertEquals(SELECTED_CARD, color(cards.getChildAt(1)));
        assertNotEquals(SELECTED_CARD, color(cards.getChildAt(0)));
        // btnWechatPay starts out selected, and clicking btnAlipayPay moves the selection to it.
        assertEquals(SELECTED_PAY, color(page.findViewById(R.id.btnWechatPay)));
        page.findViewById(R.id.btnAlipayPay).performClick();
        assertEquals(SELECTED_PAY, color(page.findViewById(R.id.btnAlipayPay)));
        assertNotEquals(SELECTED_PAY, color(page.findViewById(R.id.btnWechatPay)));
        // Selects btnWechatPay again, so the order below is expected to carry payType 0.
        page.findViewById(R.id.btnWechatPay).performClick();

        // The order is created first and the payment step then fails with a 支付失败 toast. The
        // recorded order holds the selected yearly goods 102 with type 0 and payType 0.
        page.findViewById(R.id.btnBuy).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败: "));
        assertEquals("支付失败: 请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertEquals(102, BackendStub.lastOrder().getInt("goodsId"));
        assertEquals(0, BackendStub.lastOrder().getInt("type"));
        assertEquals(0, BackendStub.lastOrder().getInt("payType"));

        // With an unknown token, creating the order itself fails, and the toast carries the 创单失败
        // prefix.
        SharedPreferencesManager.getInstance().saveUserToken("unknown-token");
        page.findViewById(R.id.btnBuy).performClick();
        waitUntil(() -> "创单失败: 账号未登录".equals(ShadowToast.getTextOfLatestToast()));
        assertLinksOpenTheirPages(page);
    }

    @Test
    public void subscribePaywallShowsAnErrorWithoutGoodsAndRetryLoadsAgain() throws Exception {
        // Nothing cached and the backend stopped, so the screen's own load cannot find any tryon
        // goods.
        freshProvider();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscribePaywallActivity.class)
                .putExtra("paywallType", "tryon");
        BackendStub.stop();
        Activity page;
        try {
            page = Robolectric.buildActivity(SubscribePaywallActivity.class, intent).setup().get();
            assertEquals(View.VISIBLE, page.findViewById(R.id.errorLayout).getVisibility());
            // The error text names the paywallType that the intent passed in.
            assertEquals("暂无可用订阅商品[type=tryon],请稍后重试", text(page, R.id.errorText));
        } finally {
            // Restarts the backend even when an assert fails, so the tests that follow still have
            // it.
            BackendStub.start();
        }
        // The retry reads the refreshed provider and shows the single tryon goods, priced per 7
        // days.
        refresh();
        page.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.errorLayout).getVisibility());
        ViewGroup cards = page.findViewById(R.id.goodsListLayout);
        assertEquals(1, cards.getChildCount());
        assertEquals("/7天", text(cards.getChildAt(0), R.id.tvPer));
        assertEquals("立即订阅", text(page, R.id.btnBuy));
    }

    @Test
    public void pointsPaywallShowsTheGridAndBuysTheSelectedPack() throws Exception {
        refresh();
        Activity page = Robolectric.buildActivity(PointsPaywallActivity.class).setup().get();
        RecyclerView grid = page.findViewById(R.id.pointsGrid);
        // The layout manager lays packs out three per row.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Measures and lays out the grid by hand at 960 by 1600 so it creates and binds its item
        // views before they are read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 960, 1600);
        assertEquals(3, grid.getChildCount());
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        View third = grid.getChildAt(2);
        assertEquals("100积分", text(first, R.id.tvPointsName));
        assertEquals("9.90", text(first, R.id.tvPointsAmount));
        assertEquals("赠20", text(first, R.id.tvPointsBonus));
        assertEquals("识别12件", text(first, R.id.tvClothCount));
        assertEquals("试穿6次", text(first, R.id.tvTryOnCount));
        assertEquals("28", text(second, R.id.tvPointsAmount));
        assertEquals("赠60", text(second, R.id.tvPointsBonus));
        assertEquals("识别36件", text(second, R.id.tvClothCount));
        // The third pack has no bonus, so its bonus label is hidden.
        assertEquals(View.GONE, third.findViewById(R.id.tvPointsBonus).getVisibility());
        assertEquals("试穿50次", text(third, R.id.tvTryOnCount));
        // The first pack starts out selected.
        assertEquals(SELECTED_CARD, color(first));
        assertNotEquals(SELECTED_CARD, color(second));
        assertEquals("立即购买", text(page, R.id.btnBuy));

        // Buys the default pack. The order is expected to hold goods 201 with type 1, where the
        // subscribe screen sent type 0.
        page.findViewById(R.id.btnBuy).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败: "));
        assertEquals(201, BackendStub.lastOrder().getInt("goodsId"));
        assertEquals(1, BackendStub.lastOrder().getInt("type"));
        assertLinksOpenTheirPages(page);
    }

    @Test
    public void pointsPaywallShowsAnErrorWithoutPointsGoodsAndRetryLoadsAgain() throws Exception {
        freshProvider();
        // With nothing cached, the points screen shows its empty-goods error.
        Activity page = Robolectric.buildActivity(PointsPaywallActivity.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.errorLayout).getVisibility());
        assertEquals("暂无可用积分商品,请稍后重试", text(page, R.id.errorText));
        // Once refresh has filled the provider, the retry hides the error and the adapter holds
        // three packs.
        refresh();
        page.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.pointsGrid)).getAdapter().getItemCount());
    }

    @Test
    public void aPaidOrderTellsTheWebAppAndClosesEachPaywall() throws Exception {
        refresh();
        // The main activity's WebView is where the closing paywall reports to the web page.
        WebView mainWebView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        for (Class<? extends Activity> paywall : List.of(SubscribePaywallActivity.class, PointsPaywallActivity.class)) {
            // The points paywall and the subscribe paywall each toast their own success text.
            String toast = paywall == PointsPaywallActivity.class ? "积分已到账!" : "会员权益已生效!";
            // Unregisters again on every pass, so the wait below sees only this paywall's
            // registration.
            SecurePaymentManager.getInstance().unregisterReceiver(RuntimeEnvironment.getApplication());
            Activity page = Robolectric.buildActivity(paywall).setup().get();
            page.findViewById(R.id.btnAlipayPay).performClick();
            page.findViewById(R.id.btnBuy).performClick();
            runUntilPayWaitsForAlipay();
            // Hands back the result intent that the following asserts treat as a paid order.
            AppTestSupport.alipayReturns(new Intent().putExtra("result", "resultStatus={9000}"));

            // Advances the paused main looper. The toast must appear within one second and the
            // page must finish within the next half second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(page.isFinishing());
            // The last script run in the main WebView calls window.__onPaywallClosed only when the
            // page defines it.
            assertEquals("if(window.__onPaywallClosed){window.__onPaywallClosed();}",
                    shadowOf(mainWebView).getLastEvaluatedJavascript());
        }
    }
}
