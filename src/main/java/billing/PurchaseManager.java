package billing;

import android.app.Activity;

import com.mirivan.api.model.Paywall;
import com.mirivan.billing.NamiPurchase;
import com.mirivan.paywall.NamiSKU;
import com.mirivan.paywall.NamiSKUType;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Purchase operations; methods taking a Continuation are Kotlin suspend functions seen from Java,
 * returning a result or a suspension marker.
 */
public interface PurchaseManager {
    void startPurchase(@NotNull Activity activity, @NotNull String sku, boolean presentAsOffer);

    void selectSku(@NotNull String sku);

    @NotNull List<NamiPurchase> getPurchases();
    /**
     * Completes with a map keyed by SKU id, built for the given local paywalls.
     */
    @Nullable Object fetchSkus(@NotNull List<Paywall> localPaywalls, @NotNull kotlin.coroutines.Continuation<? super Map<String, NamiSKU>> $completion);
    void restorePurchases();

    /**
     * Completes with a ValidatePurchaseResult for a Play Billing purchase of the given SKU type.
     */
    @Nullable Object processPurchase(@NotNull com.android.billingclient.api.Purchase purchase, @NotNull NamiSKUType skuType, @NotNull kotlin.coroutines.Continuation<? super ValidatePurchaseResult> $completion);
    @Nullable Object syncPurchases(@NotNull kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);
    void recordPurchase(@NotNull NamiPurchase purchases);

    void setSandboxMode(boolean value);
}
