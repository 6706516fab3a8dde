/*
 * Declares the Retrofit endpoints for app config, device records, impressions, sessions,
 * transactions, RFV data and purchase-token validation. Each is a suspend call whose path starts
 * with the app platform id, and every call except getConfig also puts a device id in the path.
 * Every method returns a Retrofit Response, so a non-2xx status comes back as a value that callers
 * check instead of an exception. Network failures still throw.
 */
package app.model

import com.mirivan.api.model.RfvData
import com.mirivan.api.request.DevicePutEntitlementRequest
import com.mirivan.api.request.DevicePutRequest
import com.mirivan.api.request.ImpressionRequest
import com.mirivan.api.request.PurchaseValidationRequest
import com.mirivan.api.request.TransactionRequest
import com.mirivan.api.response.IdResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface AppApiService {


    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * A null language leaves the query parameter out of the URL entirely.
     */
    @GET("{appPlatformId}/config/")
    suspend fun getConfig(
            @Path("appPlatformId") appPlatformId: String,
            @Query ("language") language: String?
    ): Response<String>

    @GET("{appPlatformId}/device/{deviceId}/")
    suspend fun getDevice(
            @Path("appPlatformId") appPlatformId: String,
            @Path("deviceId") deviceId: String
    ): Response<String>

    /**
     * This is the only endpoint with a typed reply: the converter parses the body into an
     * IdResponse.
     */
    @POST("{appPlatformId}/device/{deviceId}/impression/")
    suspend fun postImpression(
            @Path("appPlatformId") appPlatformId: String,
            @Path("deviceId") deviceId: String,
            @Body impressionRequest: ImpressionRequest
    ):Response<IdResponse>

    /**
     * resetDevice, putDevice and putDeviceEntitlements share one method and URL. They differ only
     * in whether a body is sent and which request type is serialized into it.
     */
    @PUT("{appPlatformId}/device/{deviceId}/")
    suspend fun resetDevice(
            @Path("appPlatformId") appPlatformId: String,
            @Path("deviceId") deviceId: String
    ): Response<ResponseBody>

    @PUT("{appPlatformId}/device/{deviceId}/")
    suspend fun putDevice(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String,
        @Body devicePutRequest: DevicePutRequest
    ): Response<String>

    @PUT("{appPlatformId}/device/{deviceId}/")
    suspend fun putDeviceEntitlements(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String,
        @Body devicePutRequest: DevicePutEntitlementRequest
    ): Response<String>

    /**
     * Uses the same device path as the PUT calls, but with POST and no body.
     */
    @POST("{appPlatformId}/device/{deviceId}/")
    suspend fun createDevice(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String): Response<String>

    /**
     * The session calls take an already built RequestBody, which Retrofit sends as given without
     * the converter, so the caller supplies the JSON.
     */
    @Headers("Content-Type: application/json")
    @POST("{appPlatformId}/device/{deviceId}/session/{sessionId}/")
    suspend fun postSession(
            @Path("appPlatformId") appId: String,
            @Path("deviceId") deviceId: String,
            @Path("sessionId") sessionId: String,
            @Body body: RequestBody
    ): Response<String>

    /**
     * Same URL and body as postSession, but uses PUT and returns the raw response body instead of
     * a string.
     */
    @Headers("Content-Type: application/json")
    @PUT("{appPlatformId}/device/{deviceId}/session/{sessionId}/")
    suspend fun putSession(
            @Path("appPlatformId") appId: String,
            @Path("deviceId") deviceId: String,
            @Path("sessionId") sessionId: String,
            @Body body: RequestBody
    ): Response<ResponseBody>

    @POST("{appPlatformId}/device/{deviceId}/transaction/")
    suspend fun postTransaction(
            @Path("appPlatformId") appId: String,
            @Path("deviceId") deviceId: String,
            @Body transaction: TransactionRequest
    ): Response<ResponseBody>

    @POST("{appPlatformId}/device/{deviceId}/rfv/")
    suspend fun postRfv(
            @Path("appPlatformId") appId: String,
            @Path("deviceId") deviceId: String,
            @Body rfvData: RfvData
    ): Response<ResponseBody>

    @POST("{appPlatformId}/device/{deviceId}/googleplay-purchase-token/")
    suspend fun postPurchaseToken(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String?,
        @Body requestBody: PurchaseValidationRequest
    ): Response<String>
}
