package ee.qualeno.uudised.controller;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The news server's API.
 */
public interface NewsService {

    /**
     * Registers a push token for a site, with the sender's platform number.
     */
    @FormUrlEncoded
    @POST("token")
    Call<Void> sendUserToken(@Field("token") String token, @Field("site") String site, @Field("platform") int platform);
}
