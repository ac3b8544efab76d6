/*
 * Declares the app's REST endpoints for Retrofit 1: each void method becomes an asynchronous HTTP
 * call whose decoded body is handed to the trailing Callback. Annotations give the verb and
 * relative path, and inputs arrive as a query map, single query values, path ids, a Gson
 * JsonObject request body or multipart parts. Most responses are wrapped in BaseVo, typed with the
 * payload where callers read one and raw where only success and error matter. The nested
 * MOD_DELETE annotation adds a DELETE verb that can carry a body, used by deleteDocument.
 */
package com.fenritec.user.api;

import android.support.annotation.Keep;

import com.google.gson.JsonObject;
import com.fenritec.user.vo.AddProfileMemberResponse;
import com.fenritec.user.vo.AlertMessage;
import com.fenritec.user.vo.AppConfig;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.BookmarkQueue;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.Category;
import com.fenritec.user.vo.CategoryTag;
import com.fenritec.user.vo.City;
import com.fenritec.user.vo.CityLocation;
import com.fenritec.user.vo.HistoryQueue;
import com.fenritec.user.vo.Language;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.PaymentChargesSplit;
import com.fenritec.user.vo.PaymentConfirmSplit;
import com.fenritec.user.vo.PaymentCreate;
import com.fenritec.user.vo.PaymentCreateSplit;
import com.fenritec.user.vo.PaymentSummary;
import com.fenritec.user.vo.PaymentVerifySplit;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.QueueAvailability;
import com.fenritec.user.vo.QueueProfile;
import com.fenritec.user.vo.RefundPolicy;
import com.fenritec.user.vo.SearchQueue;
import com.fenritec.user.vo.SmsStatus;
import com.fenritec.user.vo.TimeGroup;
import com.fenritec.user.vo.TimeSlot;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenList;
import com.fenritec.user.vo.TokenLive;
import com.fenritec.user.vo.UserPayments;
import com.fenritec.user.vo.UserPreference;
import com.fenritec.user.vo.document.Document;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.fenritec.user.vo.freemium.FreemiumTier;
import com.fenritec.user.vo.offer.Offer;
import com.fenritec.user.vo.queuelivefeed.QueueFeed;
import com.fenritec.user.vo.tokenfeed.TokenFeed;
import com.fenritec.user.vo.wifi.WifiConfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.RestMethod;
import retrofit.mime.TypedFile;

public interface ApiService {

    /**
     * Takes nothing but the callback and decodes the reply as a list of City.
     */
    @GET("/city/config")
    void getCityConfig(
            Callback<BaseVo<ArrayList<City>>> callback);

    /**
     * The env and device pairs are fixed in the path template; Retrofit appends version as one
     * more query parameter.
     */
    @GET("/app/config?env=userapp&device=android")
    void appConfig(
            @Query("version") String version,
            Callback<AppConfig> callback);

    @GET("/city/languages")
    void getLanguages(
            @Query("cityId") Integer cityId,
            Callback<BaseVo<ArrayList<Language>>> callback);

    @GET("/city/location")
    void getCityLocations(
            @Query("cityName") String cityName,
            Callback<BaseVo<ArrayList<CityLocation>>> callback);

    @GET("/business/category")
    void getCategories(
            Callback<BaseVo<ArrayList<Category>>> callback);

    @GET("/business/category/tags")
    void getCategoryTags(
            Callback<BaseVo<ArrayList<CategoryTag>>> callback);

    /**
     * Every entry of the map goes out as its own query parameter, so the caller decides which
     * filters the search carries.
     */
    @GET("/user/business/autocomplete")
    void getAutoCompleteSearch(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<Business>>> callback);

    @GET("/user/business/search")
    void getBusinessList(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<List<Business>>> callback);

    /**
     * HashMap here and Map in getQueueWifi or getQueueFeed only narrow what callers may pass;
     * Retrofit expands both into query parameters the same way.
     */
    @GET("/queue/profile")
    void getQueueProfile(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<QueueProfile>> callback);

    @GET("/queue/wifi")
    void getQueueWifi(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<List<WifiConfig>>> callback);

    @GET("/queue/feed")
    void getQueueFeed(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<QueueFeed>> callback);

    @GET("/user/queue/search")
    void searchQueue(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<SearchQueue>> callback);

    @GET("/user/queue/availability")
    void checkQAvailability(
            @Query("queueId") Integer queueId,
            Callback<BaseVo<QueueAvailability>> callback);

    @GET("/appointment/groups")
    void getTimeGroupsForQueue(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<TimeGroup>>> callback);

    /**
     * Returns the same TimeGroup list as getTimeGroupsForQueue, but from the token schedule route
     * instead of the appointment route.
     */
    @GET("/token/schedule/groups")
    void getTimeGroupsForForcePaymentQueue(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<TimeGroup>>> callback);

    @GET("/appointment/slots")
    void getTimeSlotsForQueue(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<TimeSlot>>> callback);

    @GET("/appointment/feed")
    void getTokenFeed(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<TokenFeed>> callback);

    /**
     * Creation uses PUT while rescheduling uses POST; changing either verb changes which server
     * route is reached.
     */
    @PUT("/appointment/create")
    void createToken(
            @Body JsonObject jsonObject,
            Callback<BaseVo<Token>> callback);

    @POST("/appointment/reschedule")
    void rescheduleToken(
            @Body JsonObject jsonObject,
            Callback<BaseVo<Token>> callback);

    /**
     * getTokenDetails and getTokenStatusLive both decode into TokenLive but read different paths.
     */
    @GET("/appointment/search")
    void getTokenDetails(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<TokenLive>> callback);

    @GET("/user/appointment/status")
    void getTokenStatusLive(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<TokenLive>> callback);

    /**
     * Raw BaseVo: no payload type is given, so callers work only with its success and error
     * fields.
     */
    @POST("/user/appointment/status/update")
    void updateTokenStatus(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/appointment/confirmation")
    void confirmToken(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @PUT("/appointment/status")
    void changeTokenStatus(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * Although the path names notifications, the call takes a tokenId and decodes a list of
     * SmsStatus entries for it.
     */
    @GET("/user/notifications")
    void getTokenSmsStatus(
            @Query("tokenId") Integer tokenId,
            Callback<BaseVo<ArrayList<SmsStatus>>> callback);

    @GET("/user/tier")
    void getUserTier(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<FreemiumTier>> callback);

    /**
     * Posts the JSON body to the signup path and decodes a raw BaseVo.
     */
    @POST("/user/signup")
    void createFetchUser(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * Same path and verb as loginUserV2; the two differ only in the reply type, raw BaseVo here
     * and BaseVo<Login> there.
     */
    @Deprecated
    @POST("/user/login")
    void loginUser(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/user/login")
    void loginUserV2(
            @Body JsonObject jsonObject,
            Callback<BaseVo<Login>> callback);

    @POST("/user/verify")
    void verifyUser(
            @Body JsonObject jsonObject,
            Callback<BaseVo<Login>> callback);

    @POST("/user/login/verify")
    void verifyUserLogin(
            @Body JsonObject jsonObject,
            Callback<BaseVo<Login>> callback);

    @GET("/user/preference")
    void getUserPreference(
            @Query("userId") Integer userId,
            Callback<BaseVo<UserPreference>> callback);

    /**
     * The id argument fills the {id} segment while the JSON body carries the preference fields.
     */
    @POST("/user/preference/{id}")
    void updateUserPreference(
            @Path("id") Integer id,
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/user/preference/suggest")
    void suggestPlace(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/user/profile/update")
    void updateUserProfile(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/user/profile/verify")
    void updateUserProfileVerify(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @GET("/user/history/queue")
    void getHistoryList(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<List<HistoryQueue>>> callback);

    @GET("/user/favorite")
    void getFavourites(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<List<BookmarkQueue>>> callback);

    @POST("/user/favorite")
    void markFavourite(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * The path keeps its trailing slash and is requested exactly as written, unlike the voice
     * route below.
     */
    @POST("/generate/otp/")
    void generateOtp(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/generate/otp/voice")
    void generateOtpVoice(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/user/pin/generate")
    void generatePin(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * getUserHistory decodes a plain list of Token, while getUserTokens on a neighbouring path
     * wraps its result in TokenList.
     */
    @GET("/user/appointments/history")
    void getUserHistory(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<Token>>> callback);

    @GET("/user/offers")
    void getOffers(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<List<Offer>>> callback);

    @GET("/user/alert")
    void getLatestAlert(
            @Query("queueId") Integer queueId,
            Callback<BaseVo<ArrayList<AlertMessage>>> callback);

    @POST("/user/member/verify")
    void verifyGroupMember(
            @Body JsonObject jsonObject,
            Callback<BaseVo<ProfileMember>> callback);

    /**
     * Puts the member id in the path of the verify route; addGroupMember and updateGroupMember
     * pair up the same way.
     */
    @POST("/user/member/verify/{id}")
    void verifyUpdateGroupMember(
            @Path("id") Integer id,
            @Body JsonObject jsonObject,
            Callback<BaseVo<ProfileMember>> callback);

    @POST("/user/member")
    void addGroupMember(
            @Body JsonObject jsonObject,
            Callback<BaseVo<AddProfileMemberResponse>> callback);

    @POST("/user/member/{id}")
    void updateGroupMember(
            @Path("id") Integer id,
            @Body JsonObject jsonObject,
            Callback<BaseVo<AddProfileMemberResponse>> callback);

    @GET("/user/member")
    void getGroupMembers(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<ProfileMember>>> callback);

    @POST("/user/payment/create")
    void createPayment(
            @Body JsonObject jsonObject,
            Callback<BaseVo<PaymentCreate>> callback);

    @POST("/user/payment/confirm")
    void confirmPayment(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/user/payment/verify")
    void verifyPayment(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * Multipart request: each map entry becomes its own part and the file travels in the part
     * named file; the reply decodes into a Document.
     */
    @Multipart
    @POST("/user/document")
    void uploadDocument(
            @PartMap Map<String, Object> params,
            @Part("file") TypedFile file,
            Callback<BaseVo<Document>> callback);

    @GET("/user/documents")
    void getDocuments(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<List<Document>>> callback);

    /**
     * editDocument and deleteDocument share one path and both send a JSON body, so only the verb
     * tells the two actions apart.
     */
    @POST("/user/document/{documentId}")
    void editDocument(
            @Path("documentId") int documentId,
            @Body JsonObject bodyObject,
            Callback<BaseVo<Document>> callback);

    @MOD_DELETE("/user/document/{documentId}")
    void deleteDocument(
            @Path("documentId") int documentId,
            @Body JsonObject bodyObject,
            Callback<BaseVo<Document>> callback);

    @GET("/user/payments/all")
    void getUserTransactions(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<UserPayments>> callback);

    @POST("/user/push/status")
    void updatePushStatus(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @GET("/user/appointments")
    void getUserTokens(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<TokenList>> callback);

    @POST("/schedule/appointment")
    void scheduleToken(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * The four split payment routes each post a JSON body; create, confirm and verify decode typed
     * payloads, while the cash route decodes a raw BaseVo.
     */
    @POST("/split/payment/create")
    void createSplitPayment(
            @Body JsonObject jsonObject,
            Callback<BaseVo<PaymentCreateSplit>> callback);

    @POST("/split/payment/confirm")
    void confirmSplitPayment(
            @Body JsonObject jsonObject,
            Callback<BaseVo<PaymentConfirmSplit>> callback);

    @POST("/split/payment/verify")
    void verifySplitPayment(
            @Body JsonObject jsonObject,
            Callback<BaseVo<PaymentVerifySplit>> callback);

    @POST("/split/payment/cash")
    void addSplitCashPayment(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * Sent as POST, so its inputs travel in the JSON body instead of the query string; the reply
     * is a list of PaymentSummary.
     */
    @POST("/user/payments/summary")
    void getPaymentSummary(
            @Body JsonObject jsonObject,
            Callback<BaseVo<ArrayList<PaymentSummary>>> callback);

    /**
     * Time slots for scheduled appointments; getTimeSlotsForQueue serves the appointment route
     * with the same result type.
     */
    @GET("/schedule/appointment/time")
    void getScheduleTimeSlotsForQueue(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<TimeSlot>>> callback);

    @POST("/schedule/appointment/cancel")
    void cancelScheduleToken(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @GET("/split/payment/charges")
    void getSplitPaymentCharges(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<PaymentChargesSplit>> callback);

    /**
     * Register and unregister post JSON bodies to sibling paths and both decode a raw BaseVo.
     */
    @POST("/user/device/register")
    void registerUserDevice(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @POST("/user/device/unregister")
    void unregisterUserDevice(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    @GET("/user/payment/refund/policy")
    void getRefundPolicy(
            @QueryMap HashMap<String, Object> params,
            Callback<BaseVo<ArrayList<RefundPolicy>>> callback);

    @POST("/user/queue/review")
    void reviewQueue(
            @Body JsonObject jsonObject,
            Callback<BaseVo> callback);

    /**
     * Decodes a FreemiumPlansResponse, separate from getUserTier, which decodes a single
     * FreemiumTier.
     */
    @GET("/freemium/user/tiers")
    void getFreemiumPlans(
            @QueryMap Map<String, Object> params,
            Callback<BaseVo<FreemiumPlansResponse>> callback);

    @POST("/user/pin/retrieve")
    void retrievePin(
            @Body JsonObject body,
            Callback<BaseVo> callback);

    /**
     * Runtime retention is needed because Retrofit reads method annotations by reflection when it
     * builds each call; RestMethod marks this as the DELETE verb with hasBody set, and Keep stops
     * code shrinking from dropping the annotation.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @RestMethod(value = "DELETE", hasBody = true)
    @Keep
    @interface MOD_DELETE {
        /**
         * Holds the relative path, read the same way as value on GET or POST.
         */
        String value();
    }
}
