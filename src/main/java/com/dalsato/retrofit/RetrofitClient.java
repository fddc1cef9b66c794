/*
 * Creates a new Gson-backed Retrofit on every call, reading the base URL afresh each time.
 */
package com.dalsato.retrofit;

import com.dalsato.dbcontoller.DbFileManager;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitClient {

    private RetrofitClient() {

    }

    public static Retrofit getClient() {
        // Retrofit throws if the base URL's path lacks a trailing slash.
        return new Retrofit.Builder()
                .baseUrl(DbFileManager.GetAttendanceServiceURL())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
