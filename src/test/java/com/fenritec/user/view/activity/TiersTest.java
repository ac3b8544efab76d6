/*
 * Tests of the paid plans: pricing and charges screens, the launch card that promotes Plus, the
 * upgrade dialog at the prescription limit, offers, and how the plan changes the theme and the
 * number of allowed cancellations. Purchases go through pay. Checkout.answerNextPaid is set first
 * to make the next payment succeed; without it the payment ends on the retry screen. Results
 * travel back screen by screen through returnResult. The plan is read both from the server through
 * call and from UserStore's stored tier, and the tests expect the two to agree.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.UpgradeDialogFragment;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenLive;
import com.fenritec.user.vo.offer.Offer;
import com.google.gson.Gson;
import com.fenritec.user.vo.freemium.FreemiumTier;
import com.razorpay.Checkout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiersTest extends PaymentTestBase {

    private FreemiumTier serverTier(int userId) {
        // Reads the tier from the server, independent of what the app has stored, with call
        // turning the callback into a returned value.
        return call(callback -> ApiFactory.createDefaultService().getUserTier(Map.of("userId", userId), callback));
    }

    private static int primaryColor(Activity activity) {
        // Resolves colorPrimary through the activity's theme, with references followed, so data
        // holds the final color. Two themes can then be compared by this int.
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The main screen on its account tab. */
    private Activity accountTab() {
        // Tab 4 is the account tab; settle runs before callers look for its views.
        Activity main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        settle();
        return main;
    }

    /** The buy button of the listed plan with the name. */
    private static View buyButton(Activity pricing, String tier) {
        // Only rows the RecyclerView has laid out are scanned. A row matches when its visible
        // texts include the plan name, and a plan not on screen fails with an AssertionError.
        RecyclerView tiers = pricing.findViewById(R.id.recycler_view_tiers);
        for (int i = 0; i < tiers.getChildCount(); i++) {
            if (visibleTexts(tiers.getChildAt(i)).contains(tier)) return tiers.getChildAt(i).findViewById(R.id.btn_buy_tier);
        }
        throw new AssertionError("no plan " + tier);
    }

    /** Buys Plus from the pricing screen with a test-set paid answer. */
    private void buyPlus() {
        Activity pricing = launch(FreemiumPricingActivityV2.class);
        buyButton(pricing, "Plus").performClick();
        Activity charges = next();
        // answerNextPaid must come before pay so this purchase succeeds. The screens are left as
        // they are, and callers relaunch whatever they check.
        Checkout.answerNextPaid();
        pay(charges);
    }

    @Test
    public void theAccountsUpgradeCardListsThePlansAndOnlyAPaidAnswerBuysOne() {
        int userId = signIn("9000001201");
        Activity main = accountTab();
        main.findViewById(R.id.cardview_upgrade).performClick();
        Activity pricing = next();
        assertTrue(pricing instanceof FreemiumPricingActivityV2);
        List<String> texts = visibleTexts(pricing.getWindow().getDecorView());
        // Both plans must be listed, with base and offer prices, feature names, the current-plan
        // label and the upgrade text formatted with 299.
        assertTrue(texts.toString(), texts.containsAll(List.of("Free", "Plus", "₹499", "₹299", "DISCOUNTS", "WIFI ACCESS",
                pricing.getString(R.string.payments_current_plan), pricing.getString(R.string.upgrade_now_for, "299"))));

        buyButton(pricing, "Plus").performClick();
        Activity charges = next();
        texts = visibleTexts(charges.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Plus", "₹299", charges.getString(R.string.terms_and_conditions))));
        charges.findViewById(R.id.tv_refund_policy).performClick();
        // The refund-policy link opens a web view screen, passing the terms URL in its extra.
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(charges.getString(R.string.tnc_url), terms.getStringExtra("url_to_be_loaded_in_web_view"));

        // No paid answer is set, so this payment ends on the retry layout, and the plan stays Free
        // both on the server and on the device.
        Activity status = pay(charges);
        assertTrue(status.findViewById(R.id.layout_retry).isShown());
        assertEquals("Free", serverTier(userId).getName());
        assertEquals("Free", UserStore.getUserTier(prefs()).getName());
        status.onBackPressed();
        // Backing out of a failed status returns to charges, which stays open for another attempt.
        returnResult(status, charges);
        assertFalse(charges.isFinishing());

        // With a paid answer set the plan becomes Plus, valid for 365 days from today as the
        // server reports it, and it is stored locally as well.
        Checkout.answerNextPaid();
        status = pay(charges);
        assertTrue(visibleTexts(status.getWindow().getDecorView()).contains(status.getString(R.string.transaction_success)));
        FreemiumTier plus = serverTier(userId);
        assertEquals("Plus", plus.getName());
        assertEquals(LocalDate.now().plusDays(365).toString(), plus.getUserValidity());
        assertEquals("Plus", UserStore.getUserTier(prefs()).getName());
        status.onBackPressed();
        returnResult(status, charges);
        // The results travel back through charges to pricing, which finishes with a success extra.
        returnResult(charges, pricing);
        assertTrue(pricing.isFinishing() && shadowOf(pricing).getResultIntent().hasExtra("success"));

        // a member no longer gets the upgrade card, and sees the plan's validity
        Activity member = accountTab();
        assertEquals(View.GONE, member.findViewById(R.id.cardview_upgrade).getVisibility());
        String validUntil = ((TextView) member.findViewById(R.id.tv_valid_until)).getText().toString();
        // The validity line must start with the valid-until label and end with the year, which is
        // the first four characters of the ISO date the server returned.
        assertTrue(validUntil, validUntil.startsWith(member.getString(R.string.valid_until)) && validUntil.endsWith("" + plus.getUserValidity().substring(0, 4)));
    }

    @Test
    public void aLaterLaunchShowsTheLaunchCardForThePromotedPlan() {
        signIn("9000001203");
        // The first launch starts nothing more; the second opens the launch card with the base and
        // offer prices.
        launch(MainActivity.class);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        launch(MainActivity.class);
        Activity card = next();
        assertTrue(card instanceof UpgradeCardLaunchActivity);
        assertEquals("₹499", ((TextView) card.findViewById(R.id.txt_membership_base_price)).getText().toString());
        assertEquals("₹299", ((TextView) card.findViewById(R.id.txt_membership_offer_price)).getText().toString());

        card.findViewById(R.id.ll_become_member).performClick();
        Intent pricing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FreemiumPricingActivityV2.class.getName(), pricing.getComponent().getClassName());
        // The feature identifier tells pricing where the purchase started.
        assertEquals("App Launch Popup v2", pricing.getStringExtra("feature_identifier"));
        // Remind-me-later finishes the card, and so does the close icon on a fresh card.
        card.findViewById(R.id.txt_remind_me_later).performClick();
        assertTrue(card.isFinishing());
        Activity again = launch(UpgradeCardLaunchActivity.class);
        again.findViewById(R.id.img_close_upgrade).performClick();
        assertTrue(again.isFinishing());

        // a member is not offered the plan again
        buyPlus();
        // Once Plus is bought, a launch starts no card.
        launch(MainActivity.class);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void theUpgradeDialogAtThePrescriptionLimitLeadsToThePlansAndAPurchaseReloadsTheScreen() throws Exception {
        signIn("9000001204");
        launch(MainActivity.class);
        // A real JPEG in a temp file lets the save screen decode its photo from the photo_path
        // extra.
        File photo = File.createTempFile("prescription", ".jpg");
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavePrescriptionActivity.class);
        intent.putExtra("photo_path", photo.getPath());
        SavePrescriptionActivity save = launch(SavePrescriptionActivity.class, intent);
        // what the upload's answer at the plan's prescription limit (403 or 389) calls
        Method show = SavePrescriptionActivity.class.getDeclaredMethod("showUpgradeDialog");
        show.setAccessible(true);
        show.invoke(save);
        settle();
        // The dialog is found by the tag under which the screen adds it.
        UpgradeDialogFragment dialog = (UpgradeDialogFragment) save.getFragmentManager().findFragmentByTag("FenritecPlusUpgradeDialogFragment");
        List<String> texts = visibleTexts(dialog.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of(save.getString(R.string.upgrade_for_prescription), save.getString(R.string.upgrade_now_for, "299"))));

        // Its footer opens pricing with the prescription feature identifier.
        dialog.getView().findViewById(R.id.layout_footer).performClick();
        Activity pricing = next();
        assertEquals("PRESCRIPTION_UPLOAD_FEATURE", pricing.getIntent().getStringExtra("feature_identifier"));
        buyButton(pricing, "Plus").performClick();
        Activity charges = next();
        Checkout.answerNextPaid();
        Activity status = pay(charges);
        status.onBackPressed();
        returnResult(status, charges);
        returnResult(charges, pricing);
        // Each returnResult hands a finished screen's result to the screen below it, down to the
        // save screen.
        returnResult(pricing, save);
        settle();
        // the dialog hands the purchase to the screen, which rebuilds itself under the new plan
        assertTrue(save.isDestroyed() && save.isChangingConfigurations());
    }

    @Test
    public void discountsStayLockedForAFreeUserAndAMemberGetsThePlusCardAndTheOffersWithCodes() {
        int userId = signIn("9000001205");
        Activity main = launch(MainActivity.class);
        List<String> texts = visibleTexts(main.getWindow().getDecorView());
        // A free user's home shows the get-discounts footer and none of the offer titles. The
        // footer opens pricing with the DISCOUNTS feature identifier.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.home_get_discounts)) && !texts.contains("10% off on lab tests"));
        main.findViewById(R.id.layout_footer).performClick();
        assertEquals("DISCOUNTS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("feature_identifier"));
        // the server keeps the codes from a free user too
        List<Offer> offers = call(callback -> ApiFactory.createDefaultService().getOffers(Map.of("userId", userId), callback));
        // Two offers come back, but the first offer's value is null for a free user.
        assertTrue(offers.size() == 2 && offers.get(0).getValue() == null);

        buyPlus();
        main = launch(MainActivity.class);
        texts = visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of(main.getString(R.string.home_plus_welcome), "10% off on lab tests")));
        assertFalse(texts.contains(main.getString(R.string.home_get_discounts)));
        // As a member, the home shows the Plus welcome and the offer, and tapping get-coupon
        // reveals the offer's code.
        main.findViewById(R.id.tv_get_coupon_code).performClick();
        settle();
        TextView code = main.findViewById(R.id.tv_coupon_code);
        assertTrue(code.isShown() && code.getText().toString().equals("LAB10"));
    }

    @Test
    public void theTierDecidesTheThemeAndTheCancellationAllowance() {
        int userId = signIn("9000001206");
        Token token = book(userId, 101);
        // the cancel screen as BookingStatusActivity opens it for the token it shows
        TokenLive live = call(callback -> ApiFactory.createDefaultService().getTokenStatusLive(
                new HashMap<>(Map.of("tokenId", token.getTokenId(), "queueId", 101)), callback));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingCancelRescheduleActivity.class);
        // The live token status goes in as Gson JSON in the token extra, next to key_type.
        intent.putExtra("key_type", 1);
        intent.putExtra("token", new Gson().toJson(live));
        Activity cancel = launch(BookingCancelRescheduleActivity.class, intent);
        String policy = ((TextView) cancel.findViewById(R.id.tv_cancel_policy_details)).getText().toString();
        // The policy text names the allowance, 2 on the free plan; after buying Plus a relaunch
        // shows 6.
        assertTrue(policy, policy.contains(" 2"));
        // The free plan's colorPrimary is kept so it can be compared with the member's theme after
        // the purchase.
        int free = primaryColor(cancel);

        buyPlus();
        cancel = launch(BookingCancelRescheduleActivity.class, intent);
        policy = ((TextView) cancel.findViewById(R.id.tv_cancel_policy_details)).getText().toString();
        assertTrue(policy, policy.contains(" 6"));
        assertTrue(primaryColor(cancel) != free);
    }
}
