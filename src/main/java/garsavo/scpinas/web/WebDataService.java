/*
 * Declares the Retrofit endpoints for posting a province or attendance data and reading back the
 * server's reply. Each method returns an unexecuted Call that the caller must enqueue or execute.
 */
package garsavo.scpinas.web;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.PostAttendance;
import garsavo.scpinas.model.Province;

/**
 * A Retrofit interface
 */
public interface  WebDataService {
    @POST("/test")
    Call<String> postProvince ( @Body Province province);

    @POST("/api2/data")
    Call<String> postAttendance (@Body PostAttendance attendance);

    @FormUrlEncoded
    @POST("/api2/data")
    Call<List<Attendee>> postAttendance2 (@Body PostAttendance attendance);


}
