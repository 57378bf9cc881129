/*
 * JUnit tests of three SDK rules: version numbering, the PurchaseParams JSON round trip and
 * RequestCallback's routing. The callback cases hand Gson-built ApiResponse bodies and Retrofit
 * Response objects straight to onResponse or onFailure, with no network involved. A one-element
 * array records which abstract method ran and with what.
 */
package com.valmelor.globalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valmelor.globalsdk.internal.PurchaseParamsSerializer;
import com.valmelor.globalsdk.internal.api.ApiResponse;
import com.valmelor.globalsdk.internal.api.RequestCallback;

import org.junit.Test;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class SdkRulesTest {

    @Test
    public void versionCodeMirrorsTheDigitsOfTheVersionName() {
        // For a version name such as 1.2.3, the dots are dropped and 123 is expected as the
        // version code.
        assertEquals(Integer.parseInt(Build.getVersionName().replace(".", "")), Build.getVersionCode());
    }

    @Test
    public void hostParamsSurviveTheJsonAndTheTypeChoosesTheFlow() {
        PurchaseParams params = PurchaseParamsSerializer.fromJson(PurchaseParamsSerializer.toJson(
                new PurchaseParams.Build("vip_monthly").setType(PurchaseParams.Type.SUBS)
                        .setProductName("月卡").setOrderId("cp-1").setServerName("S1").setPayload("role=7").build()));
        // payCallbackUrl was never set and shows as 'null'. The expected text pins
        // PurchaseParams.toString exactly, so changing that format breaks this test.
        assertEquals("PurchaseParams{type=subs, productId='vip_monthly', productName='月卡', orderId='cp-1', "
                + "serverName='S1', payCallbackUrl='null', payload='role=7'}", params.toString());

        assertEquals(PurchaseParams.Type.INAPP, typeOf("{\"type\":\"inapp\",\"productId\":\"p\"}"));
        // Type names are matched by case: "INAPP" is not "inapp", and the test expects it to come
        // back as SUBS.
        assertEquals(PurchaseParams.Type.SUBS, typeOf("{\"type\":\"INAPP\",\"productId\":\"p\"}"));
        // A missing productId makes getString throw inside fromJson, which then returns null.
        assertNull(PurchaseParamsSerializer.fromJson("{\"type\":\"inapp\"}"));
        assertNull(PurchaseParamsSerializer.fromJson("not json"));
    }

    private static PurchaseParams.Type typeOf(String json) {
        return PurchaseParamsSerializer.fromJson(json).getType();
    }

    @Test
    public void requestCallbackPassesDataOnlyForCodeZero() {
        assertEquals("data: SO1", answer(Response.success(body("{\"code\":0,\"message\":\"success\",\"data\":\"SO1\"}"))));
        assertEquals("failed: order_id is required",
                answer(Response.success(body("{\"code\":1,\"message\":\"order_id is required\"}"))));
        // Retrofit's Response.error sets the HTTP message to "Response.error()", which is why that
        // text follows the code.
        assertEquals("failed: HTTP 404 Response.error()",
                answer(Response.error(404, ResponseBody.create(MediaType.get("text/plain"), ""))));

        String[] got = new String[1];
        // The Call argument may be null because RequestCallback never reads it.
        callback(got).onFailure(null, new IOException("connection refused"));
        assertEquals("failed: connection refused", got[0]);
    }

    private static ApiResponse<String> body(String json) {
        // The anonymous TypeToken keeps ApiResponse<String> at runtime, so Gson reads data as a
        // String.
        return new Gson().fromJson(json, new TypeToken<ApiResponse<String>>() { }.getType());
    }

    private static String answer(Response<ApiResponse<String>> response) {
        String[] got = new String[1];
        callback(got).onResponse(null, response);
        return got[0];
    }

    private static RequestCallback<String> callback(String[] got) {
        return new RequestCallback<String>() {
            @Override
            protected void onSucceed(String data) {
                got[0] = "data: " + data;
            }

            @Override
            protected void onFailed(String message) {
                got[0] = "failed: " + message;
            }
        };
    }
}
