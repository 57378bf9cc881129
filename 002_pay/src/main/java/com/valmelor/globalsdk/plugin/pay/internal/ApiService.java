package com.valmelor.globalsdk.plugin.pay.internal;

import com.valmelor.globalsdk.internal.api.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * <pre>
 *     desc   : 网络请求协议
 * </pre>
 */
public interface ApiService {

    // 支付相关
    String BASE_PAY_URL = "https://pay.example/";

    /**
     * 谷歌内购验证
     */
    String URL_VERIFY_PURCHASE = BASE_PAY_URL + "Respond/google_verify";

    /**
     * 补单
     */
    String URL_MAKE_UP_PURCHASE = BASE_PAY_URL + "Respond/google_repay";

    /**
     * 谷歌内购通知
     */
    String URL_NOTIFY_PURCHASE_SUCCEED = BASE_PAY_URL + "Respond/google_notify";
    /**
     * 订阅谷歌内购通知
     */
    String URL_SUBS_NOTIFY_PURCHASE_SUCCEED = BASE_PAY_URL + "Respond/google_notify_sub";

    /**
     * 订阅内购验证
     */
    String URL_SUBS_VERIFY_PURCHASE = BASE_PAY_URL + "Respond/google_verify_sub";

    /**
     * 新快下单
     *
     * @param params 参数
     * @return 订单
     */
    @POST("Index/placeOrder")
    @FormUrlEncoded
    Call<ApiResponse<Order>> order(@FieldMap Map<String, Object> params);

    /**
     * 谷歌内购验证
     *
     * @param url    url
     * @param params 参数
     */
    @POST
    @FormUrlEncoded
    Call<ApiResponse<Void>> verifyPurchase(@Url String url, @FieldMap Map<String, Object> params);

    /**
     * 谷歌内购通知
     *
     * @param url    url
     * @param params 参数
     */
    @POST
    @FormUrlEncoded
    Call<ApiResponse<Void>> notifyPurchaseSucceed(@Url String url, @FieldMap Map<String, Object> params);

    /**
     * 谷歌支付流程日志上报
     *
     * @param log 支付流程日志
     */
    @POST("Index/addGoogleOrderLog")
    @FormUrlEncoded
    Call<ApiResponse<Void>> purchaseLog(@Field("log") String log);

    /**
     * 补单请求
     *
     * @param url    url
     * @param params 参数
     */
    @POST
    @FormUrlEncoded
    Call<ApiResponse<Void>> makeUpPurchase(@Url String url, @FieldMap Map<String, Object> params);
}
