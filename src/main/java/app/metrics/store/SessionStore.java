package app.metrics.store;

import com.mirivan.api.model.AppConfig;
import com.mirivan.api.response.ActiveEntitlement;
import com.mirivan.billing.ProxyPurchase;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent session and account storage; nullable getters return null when no value has been set.
 */
public interface SessionStore {
   @Nullable
   String getAccountId();

   void setAccountId(@NotNull String accountId);

   @Nullable
   AppConfig getAppConfig();

   void setAppConfig(@NotNull AppConfig appConfig);

   void reset();

   int getCode();

   /**
    * Nullable unlike getCode, so a caller can tell a code that was never stored apart from a
    * stored value.
    */
   @Nullable
   Integer getLastCode();

   void setCode(int code);

   void setProxyPurchase(@Nullable ProxyPurchase proxyPurchase);

   @Nullable
   ProxyPurchase getProxyPurchase();

   void clearProxyPurchase();

   void clearAll();

   void setSessionId(@NotNull String sessionId);

   @Nullable
   String getSessionId();

   void clearSession();

   void setToken(@NotNull String token);

   @Nullable
   String getToken();

   void setEntitlements(@NotNull Set<ActiveEntitlement> entitlements);

   @Nullable
   Set<ActiveEntitlement> getEntitlements();

   void setSkuIds(@NotNull Set<String> skuIds);

   @Nullable
   Set<String> getSkuIds();

   void putTimestamp(@NotNull String key, long timestamp);

   /**
    * Returns a primitive long, so implementations must choose a value to return for a key that was
    * never stored.
    */
   long getTimestamp(@NotNull String key);

   void remove(@NotNull String key);

   @Nullable
   String getDeviceId();

   void setDeviceId(@NotNull String deviceId);
}
