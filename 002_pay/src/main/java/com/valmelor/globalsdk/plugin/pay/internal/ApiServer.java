/*
 * Lazily creates one holder of a Retrofit-built ApiService and hands that service to every caller
 * through the static service method.
 */
package com.valmelor.globalsdk.plugin.pay.internal;

import com.valmelor.globalsdk.internal.api.RetrofitX;

public class ApiServer {

    private static volatile ApiServer sInstance;
    private final ApiService apiService = RetrofitX.getInstance().create(ApiService.class);

    private ApiServer() {

    }

    private static ApiServer getInstance() {
        if (sInstance == null) {
            sInstance = new ApiServer();
        }
        return sInstance;
    }

    public static ApiService service() {
        return getInstance().apiService;
    }
}
