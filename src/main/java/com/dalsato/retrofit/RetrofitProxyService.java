/*
 * Declares the Retrofit HTTP endpoints: two POSTs that send an attendance batch or a malpractice
 * record as the request body, and a streamed GET that fetches exam data.
 */
package com.dalsato.retrofit;

import com.dalsato.dbcontoller.AttendanceList;
import com.dalsato.dbcontoller.ExamRecordForSyn;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface RetrofitProxyService {

    @POST("Sync/Attendance")
    public Call<ResponseBody> postAttendance(@Body AttendanceList attendanceList);

    @POST("Sync/Malpractices")
    public Call<ResponseBody> postMalpractice(@Body ExamRecordForSyn examRecord);

    @GET("ExamData/GetData")
    @Streaming
    public Call<ResponseBody> downloadFile(@Query("updatedString") String updatedString);
}
