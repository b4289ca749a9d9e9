/*
 * Declares the Retrofit call that uploads a profile picture as a multipart POST. It sends the
 * image part and the token as a text part named "token".
 */
package com.mivavel.appclient.util;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/** The profile picture upload: the image part and the user's token. */
public interface ApiService {
    /**
     * The leading slash in the path makes Retrofit resolve it against the root of the base URL's
     * host.
     */
    @Multipart
    @POST("/upload/")
    Call<ResponseBody> postImage(@Part MultipartBody.Part image, @Part("token") RequestBody token);
}
