/*
 * Builds the Retrofit ApiService with Gson conversion on first use and keeps it. The url_servidor
 * string read from the first caller's context fixes the base URL for every later call.
 */
package com.dalsavik.driver.network

import android.content.Context
import com.dalsavik.driver.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    @Volatile private var api: ApiService? = null

    /** The server's address is the url_servidor string resource. */
    fun getApi(context: Context): ApiService = api ?: Retrofit.Builder()
        .baseUrl(context.getString(R.string.url_servidor))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
        .also { api = it }
}
