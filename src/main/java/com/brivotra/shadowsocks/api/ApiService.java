/*
 * Declares the Retrofit endpoints. Paths come from ApiManager's constants through the static
 * import, and each method returns an unstarted Call that the caller enqueues or executes. Answers
 * typed as RspBase subclasses go through ApiCallback's success check and cache, while
 * getRouteInfo's JsonObject and download's ResponseBody do not.
 */
package com.brivotra.shadowsocks.api;

import static com.brivotra.shadowsocks.api.ApiManager.*;

import com.brivotra.shadowsocks.entity.ReqClaimCharge;
import com.brivotra.shadowsocks.entity.ReqCreateCharge;
import com.brivotra.shadowsocks.entity.ReqCreateCharge2;
import com.brivotra.shadowsocks.entity.ReqCreateOrder;
import com.brivotra.shadowsocks.entity.ReqEditEmail;
import com.brivotra.shadowsocks.entity.ReqEditPwd;
import com.brivotra.shadowsocks.entity.ReqForgetPassword;
import com.brivotra.shadowsocks.entity.ReqLogin;
import com.brivotra.shadowsocks.entity.ReqPlay;
import com.brivotra.shadowsocks.entity.ReqRegister;
import com.brivotra.shadowsocks.entity.ReqSetup;
import com.brivotra.shadowsocks.entity.RspAdsInfo;
import com.brivotra.shadowsocks.entity.RspAdsReturn;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspAppWall;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspCallingCode;
import com.brivotra.shadowsocks.entity.RspCheckQR;
import com.brivotra.shadowsocks.entity.RspClaimCharge;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspCreateCharge;
import com.brivotra.shadowsocks.entity.RspCreateOrder;
import com.brivotra.shadowsocks.entity.RspExpPlan;
import com.brivotra.shadowsocks.entity.RspForgetPassword;
import com.brivotra.shadowsocks.entity.RspGoods;
import com.brivotra.shadowsocks.entity.RspInitQR;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspLineFperf;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMenuInfo;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspNotificationList;
import com.brivotra.shadowsocks.entity.RspOrderList;
import com.brivotra.shadowsocks.entity.RspPlay;
import com.brivotra.shadowsocks.entity.RspQueryDns;
import com.brivotra.shadowsocks.entity.RspRegion;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.entity.RspServerInfo;
import com.brivotra.shadowsocks.entity.RspSms;
import com.brivotra.shadowsocks.entity.RspSponsors;
import com.brivotra.shadowsocks.entity.RspStsInfo;
import com.brivotra.shadowsocks.entity.RspUpdateInfo;
import com.google.gson.JsonObject;

import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The API server, on the paths of ApiManager. Every answer is the RspBase envelope (status, code,
 * error) with HTTP 200. QueryParamInterceptor adds the client's identity (org, device, mac ...)
 * to each request.
 */
public interface ApiService {

    // account and session

    @POST(REGISTER_PATH)
    Call<RspRegister> register(@Body ReqRegister request);

    @POST(LOGIN_PATH)
    Call<RspLogin> login(@Body ReqLogin request);

    @POST(LOGOUT_PATH)
    Call<RspBase> logout();

    @GET(MISC_INFO_PATH)
    Call<RspMisInfo> getMisInfo();

    /**
     * Same path as the overload above, adding the device id as uuid and the platform as device.
     */
    @GET(MISC_INFO_PATH)
    Call<RspMisInfo> getMisInfo(@Query("uuid") String deviceId, @Query("device") String platform);

    /**
     * Retrofit leaves out any query whose value is null, so a null useType sends only cc and
     * phone.
     */
    @GET(SMS_CODE_PATH)
    Call<RspSms> getSmsCode(@Query("cc") String icode, @Query("phone") String phone, @Query("use_type") String useType);

    @POST(SETUP_PATH)
    Call<RspBase> setup(@Body ReqSetup request);

    /**
     * A plain string map is sent as the body, so its keys must match the server's field names
     * exactly; nothing here checks them.
     */
    @POST(BINDING_PATH)
    Call<RspBase> bindPhone(@Body HashMap<String, String> body);

    @POST(SET_PASSWORD_PATH)
    Call<RspBase> setPassword(@Body HashMap<String, String> body);

    @POST(CHANGE_PASSWORD_PATH)
    Call<RspBase> editPassword(@Body ReqEditPwd request);

    @POST(FORGET_PASSWORD_PATH)
    Call<RspForgetPassword> forgetPassword(@Body ReqForgetPassword request);

    @POST(EMAIL_PATH)
    Call<RspBase> editEmail(@Body ReqEditEmail request);

    @GET(QR_REQ_PATH)
    Call<RspInitQR> getInitQr();

    @GET(QR_SCAN_PATH)
    Call<RspInitQR> getQrInfo(@Query("qr_id") String qrId);

    /**
     * A POST that carries both values as query parameters and has no body.
     */
    @POST(QR_SCAN_PATH)
    Call<RspBase> confirmQrLogin(@Query("qr_id") String qrId, @Query("action") String action);

    @GET(QR_CHECK_PATH)
    Call<RspCheckQR> checkQr(@Query("qr_id") String qrId);

    // lines and sessions

    @GET(LINES_PATH)
    Call<RspLine> getLines(@Query("device") String platform, @Query("mac") String mac);

    /**
     * Same path as the overload above; detail and with_key are ints, sent as their decimal text.
     */
    @GET(LINES_PATH)
    Call<RspLine> getLines(@Query("mac") String mac, @Query("device") String platform, @Query("lang") String language,
                           @Query("detail") int detail, @Query("with_key") int withKey);

    @GET(LINE_PATH)
    Call<RspLine> getLinesByNode(@Query("mode") String mode, @Query("is_tv") int isTv, @Query("detail") int detail,
                                 @Query("proto") String proto);

    @GET(REGION_LINES_PATH)
    Call<RspRegion> getRegions(@Query("mac") String mac, @Query("device") String platform, @Query("region_id") int regionId);

    /**
     * No fixed path: the caller passes the path or full address, which Retrofit resolves against
     * the base URL; disconnectLine works the same way.
     */
    @POST
    Call<RspConnect> connectLine(@Url String path, @Body HashMap<String, Object> body);

    @POST
    Call<RspBase> disconnectLine(@Url String path, @Body HashMap<String, Object> body);

    /**
     * The caller reads fields from the JsonObject itself, and no entity type checks its shape.
     */
    @GET(ROUTE_INFO_PATH)
    Call<JsonObject> getRouteInfo(@Query("name") String name, @Query("version") String version, @Query("device") String platform);

    @GET(LINE_FPERF_PATH)
    Call<RspLineFperf> getFperfLine();

    @GET(HELLO_SERVER_PATH)
    Call<RspServerInfo> getServerInfo();

    /**
     * Needs a full URL from the caller, since the annotation has no path.
     */
    @GET
    Call<RspQueryDns> queryDns(@Url String url);

    @GET
    Call<ResponseBody> download(@Url String url);

    // shop and payments

    @GET(GOODS_PATH)
    Call<RspGoods> getGoods(@Query("org") String org, @Query("type") String type, @Query("device") String platform);

    @POST(CHARGES_PLAY_PATH)
    Call<RspPlay> play(@Body ReqPlay request);

    @POST(CHARGES_PATH)
    Call<RspCreateCharge> createCharge(@Body ReqCreateCharge request);

    /**
     * The overload is chosen by the request type: a ReqCreateCharge2 goes to the v2 path and a
     * ReqCreateCharge to the one above, and both answer with RspCreateCharge.
     */
    @POST(CHARGES_V2_PATH)
    Call<RspCreateCharge> createCharge(@Body ReqCreateCharge2 request);

    /**
     * The charge id fills the {id} segment, e.g. id 42 requests the charges path followed by /42,
     * with mac, device and line_ip as queries.
     */
    @GET(CHARGES_PATH + "/{id}")
    Call<RspCreateCharge> checkCharge(@Path("id") int chargeId, @Query("mac") String mac, @Query("device") String platform,
                                      @Query("line_ip") String lineIp);

    /**
     * patchCharge and claimCharge hit the same PATCH address: this one sends its values as query
     * parameters, while claimCharge sends a request body.
     */
    @PATCH(CHARGES_PATH + "/{id}")
    Call<RspClaimCharge> patchCharge(@Path("id") int chargeId, @Query("claim") String claim, @Query("receipt") String receipt,
                                     @Query("mac") String mac, @Query("device") String platform);

    @PATCH(CHARGES_PATH + "/{id}")
    Call<RspClaimCharge> claimCharge(@Path("id") int chargeId, @Body ReqClaimCharge request);

    @POST(ORDERS_PATH)
    Call<RspCreateOrder> createOrder(@Body ReqCreateOrder request);

    /**
     * Paging is by per_page and page; how pages are numbered is up to the server, and
     * getNotifications pages the same way.
     */
    @GET(ORDERS_PATH)
    Call<RspOrderList> getOrders(@Query("per_page") int perPage, @Query("page") int page, @Query("mac") String mac,
                                 @Query("device") String platform);

    @GET(STS_PATH)
    Call<RspStsInfo> getSts(@Query("type") String type);

    @GET(EXPERIENCE_PLAN_PATH)
    Call<RspExpPlan> getExpPlan();

    /**
     * Same path as getExpPlan; the POST sends a free-form map, so key names are not checked here.
     */
    @POST(EXPERIENCE_PLAN_PATH)
    Call<RspExpPlan> postExpPlan(@Body HashMap<String, Object> body);

    // app data

    @GET(STATIC_DATA_PATH)
    Call<RspAppInfo> getAppInfo(@Query("mac") String mac, @Query("device") String platform);

    @GET(MENUS_PATH)
    Call<RspMenuInfo> getMenuInfo(@Query("device") String platform);

    @GET(UPDATE_INFO_PATH)
    Call<RspUpdateInfo> checkUpdate();

    @GET(NOTIFICATIONS_PATH)
    Call<RspNotificationList> getNotifications(@Query("per_page") int perPage, @Query("page") int page,
                                               @Query("mac") String mac, @Query("device") String platform);

    /**
     * Unlike the other list calls, sponsors take only a page and a type, with no page size.
     */
    @GET(SPONSORS_PATH)
    Call<RspSponsors> getSponsors(@Query("page") int page, @Query("type") String type, @Query("device") String platform);

    @GET(CALLING_CODE_PATH)
    Call<RspCallingCode> getCallingCodes();

    @GET(APP_WALL_PATH)
    Call<RspAppWall> getAppWall();

    @GET(ADS_PATH)
    Call<RspAdsInfo> getAds();

    /**
     * A separate path from getAds, answered with RspAdsReturn.
     */
    @GET(ADS_RETURN_PATH)
    Call<RspAdsReturn> loadAds();
}
