/*
 * Turns Retrofit's two callbacks for an ApiResponse into the two outcomes below. They run on the
 * executor of the Retrofit that made the call, which for RetrofitX is the main thread.
 */
package com.valmelor.globalsdk.internal.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <pre>
 *     desc   : 网络请求回调
 * </pre>
 * onSucceed gets the data of an answer with code 0; an HTTP error, another code or a failed call
 * all end in onFailed with a message.
 */
public abstract class RequestCallback<T> implements Callback<ApiResponse<T>> {

    @Override
    public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
        ApiResponse<T> body = response.body();
        // A 2xx answer with no body is also treated as an HTTP failure; a 404, for example, gives
        // "HTTP 404" followed by the response message.
        if (!response.isSuccessful() || body == null) {
            onFailed("HTTP " + response.code() + " " + response.message());
        } else if (body.getCode() != ApiResponse.CODE_SUCCESS) {
            onFailed(body.getMessage());
        } else {
            onSucceed(body.getData());
        }
    }

    @Override
    public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
        // A throwable without a message reaches onFailed as null.
        onFailed(t.getMessage());
    }

    protected abstract void onSucceed(T data);

    protected abstract void onFailed(String message);
}
