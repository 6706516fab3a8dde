/*
 * Process-wide, in-memory cache of billing and paywall state held in public mutable static fields:
 * loaded bitmaps, the current paywall and its SKUs, store SKU details, purchases, external
 * entitlements, per-entitlement groupings of SKUs and purchases, and a weakly held purchase
 * callback. Nothing here is persisted; any code may read or replace these fields directly, and
 * clear resets only the entitlement-related ones.
 */
package app.metrics.store;

import android.graphics.Bitmap;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mirivan.NamiExternalIdentifierType;
import com.mirivan.api.model.AppConfig;
import com.mirivan.billing.NamiPurchase;
import com.mirivan.billing.NamiPurchaseCompleteResult;
import com.mirivan.paywall.NamiPaywall;
import com.mirivan.paywall.NamiSKU;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import billing.ExternalEntitlementData;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field is static, so this instance exists only to give callers an object on which to call
 * clear.
 */
public final class StateCache {
   @NotNull
   public static final StateCache INSTANCE = new StateCache();

   @NotNull
   public static final Map<String, Bitmap> bitmaps = new LinkedHashMap<>();

   @Nullable
   public static Pair<String, ? extends NamiExternalIdentifierType> identifierPair;

   @Nullable
   public static com.mirivan.api.request.RequestOrigin requestOrigin;

   @Nullable
   public static NamiPaywall paywall;

   @Nullable
   public static List<NamiSKU> skus;

   @Nullable
   public static String impressionId;

   @Nullable
   public static AppConfig appConfig;

   /**
    * Final, unlike the SKU maps below, so it can only be changed in place and never replaced.
    */
   @NotNull
   public static final Map<String, SkuDetails> skuDetailsById = new LinkedHashMap<>();

   @NotNull
   public static Map<String, NamiSKU> skuById = new LinkedHashMap<>();

   @NotNull
   public static Map<String, Map<String, NamiSKU>> skusByPaywall = new LinkedHashMap<>();

   @NotNull
   public static List<ExternalEntitlementData> externalEntitlements = CollectionsKt.emptyList();

   @NotNull
   public static Set<Purchase> purchases = new LinkedHashSet<>();

   @NotNull
   public static Map<String, Set<NamiSKU>> relatedSkusByEntitlement = new LinkedHashMap<>();

   @NotNull
   public static Map<String, Set<NamiSKU>> purchasedSkusByEntitlement = new LinkedHashMap<>();

   @NotNull
   public static Map<String, Set<NamiPurchase>> activePurchasesByEntitlement = new LinkedHashMap<>();

   /**
    * Weakly held, so the callback can be collected once its owner drops it; readers must expect
    * get() to return null.
    */
   @Nullable
   public static WeakReference<Function1<NamiPurchaseCompleteResult, Unit>> purchaseCallback;

   /**
    * Resets only the external entitlements and the purchase and SKU groupings; bitmaps, SKU lookups,
    * paywall, session and config keep their values.
    */
   public final void clear() {
      // An immutable empty list, so later updates must assign a new list rather than add to this
      // one.
      externalEntitlements = CollectionsKt.emptyList();
      activePurchasesByEntitlement = new LinkedHashMap<>();
      purchasedSkusByEntitlement = new LinkedHashMap<>();
      relatedSkusByEntitlement = new LinkedHashMap<>();
   }
}
