/*
 * A Retrofit interface for a single POST whose target is the full address passed as url, with the
 * map as the request body.
 */
package com.brivotra.shadowsocks.api;

import com.brivotra.shadowsocks.entity.RspFperf;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The speed-test server of a line, reached by its full URL.
 */
public interface ApiFperfService {

    @POST
    Call<RspFperf> getFperf(@Url String url, @Body HashMap<String, Object> body);
}
