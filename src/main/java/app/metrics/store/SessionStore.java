/*
 * Declares the per-device session state the metrics layer stores and reads back: device id and
 * hash, cached app config, a proxy purchase, an external identifier, journey state JSON,
 * entitlements, purchase JSON strings, keyed timestamps and the API version. Getters return null
 * when nothing is stored. Every setter except the proxy purchase one takes a non-null value, and
 * separate clear methods remove entries.
 */
package app.metrics.store;

import com.mirivan.api.model.AppConfig;
import com.mirivan.api.response.ActiveEntitlement;
import com.mirivan.billing.ProxyPurchase;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionStore {
   @Nullable
   String getDeviceId();

   void setDeviceId(@NotNull String deviceId);

   @Nullable
   AppConfig getAppConfig();

   void setAppConfig(@NotNull AppConfig appConfig);

   void clearAppConfig();

   int getAndIncrementSessionCounter();

   /**
    * Nullable, so a caller can tell a hash that was never stored apart from a stored value.
    */
   @Nullable
   Integer getDeviceHash();

   void setDeviceHash(int deviceHash);

   /**
    * Unlike the other setters, this one accepts null; clearProxyPurchase exists alongside it.
    */
   void setProxyPurchase(@Nullable ProxyPurchase proxyPurchase);

   @Nullable
   ProxyPurchase getProxyPurchase();

   void clearProxyPurchase();

   void clearExternalIdentifier();

   void setExternalIdentifier(@NotNull String externalIdentifier);

   @Nullable
   String getExternalIdentifier();

   void clearSession();

   void setCustomerJourneyStateJson(@NotNull String customerJourneyStateJson);

   @Nullable
   String getCustomerJourneyStateJson();

   void setEntitlements(@NotNull Set<ActiveEntitlement> entitlements);

   @Nullable
   Set<ActiveEntitlement> getEntitlements();

   void setPurchaseJsonSet(@NotNull Set<String> purchaseJsonSet);

   @Nullable
   Set<String> getPurchaseJsonSet();

   void putTimestamp(@NotNull String key, long timestamp);

   /**
    * Returns a primitive long, so a missing key cannot come back as null; the implementation
    * decides the value for an absent key.
    */
   long getTimestamp(@NotNull String key);

   void remove(@NotNull String key);

   @Nullable
   String getApiVersion();

   void setApiVersion(@NotNull String apiVersion);
}
