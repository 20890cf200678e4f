/*
 * Retrofit calls, relative to the client's base URL: one fetches the catalog with its categories
 * and gains, the other posts a purchase. Callers check the status and body themselves.
 */
package com.melnono.quickapptelecom.network

import com.melnono.quickapptelecom.model.ServiceRequest
import com.melnono.quickapptelecom.model.ServiceResponse
import com.melnono.quickapptelecom.model.ServicesResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ServicesService {
    @GET("services")
    suspend fun getServices(): Response<ServicesResponse>

    @POST("services/request")
    suspend fun createServiceRequest(@Body request: ServiceRequest): Response<ServiceResponse>
}
