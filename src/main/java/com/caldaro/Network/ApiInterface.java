package com.caldaro.Network;

import com.caldaro.sitemanager.model.SiteResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Interface to be called when making network request for site data
 */

public interface ApiInterface {
    /**
     * Sends a GET to api.php, resolved against the Retrofit base URL, with the three values as
     * query parameters.
     */
    @GET("api.php")
    Call<SiteResponse> getSiteData(@Query("command") String command,
                                   @Query("current") String current,
                                   @Query("device_id") String device_id);
}
