// Stand-in for the app's backend, which can't be had here: serves stubs/catalog.json under /api/
// and takes service requests against a balance kept in memory. Used by the tests and the start.
package com.melnono.quickapptelecom.stubs

import com.google.gson.Gson
import com.melnono.quickapptelecom.model.Service
import com.melnono.quickapptelecom.model.ServiceCategory
import com.melnono.quickapptelecom.model.ServiceRequest
import com.melnono.quickapptelecom.model.ServiceResponse
import com.melnono.quickapptelecom.model.ServicesResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date

class BackendStub(port: Int, dir: File = File("stubs")) {
    private class Catalog(
        var balance: Double,
        val categories: List<ServiceCategory>,
        val services: List<Service>,
        val gains: Map<String, Double>
    )

    private val gson = Gson()
    private val catalog = gson.fromJson(File(dir, "catalog.json").readText(), Catalog::class.java)
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/services") { exchange ->
            send(exchange, 200, ServicesResponse(true, catalog.services, catalog.categories, catalog.gains))
        }
        server.createContext("/api/services/request") { exchange ->
            val request = gson.fromJson(exchange.requestBody.reader().readText(), ServiceRequest::class.java)
            val service = catalog.services.find { it._id == request.serviceId }
            if (service == null) send(exchange, 404, ServiceResponse(false, "Unknown service"))
            else send(exchange, 200, buy(service, request))
        }
        server.createContext("/api/images/") { exchange ->
            val bytes = File(dir, exchange.requestURI.path.removePrefix("/api/")).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun buy(service: Service, request: ServiceRequest): ServiceResponse {
        val missing = service.requirements.orEmpty().filter { request.requirements?.get(it.name).isNullOrBlank() }
        if (missing.isNotEmpty()) return ServiceResponse(false, "Missing requirement: ${missing.joinToString { it.name }}")
        val quantity = request.quantity
        val amount = if (service.isFacture) {
            val bill = request.billAmount
            if (bill == null || bill <= 0.0) return ServiceResponse(false, "Invalid bill amount")
            bill * (1 + service.factureMargin / 100)
        } else if (service.useQuantity == true) {
            val values = service.quantityValues.orEmpty()
            val valid = quantity != null && if (values.isNotEmpty()) quantity in values
                else quantity >= (service.minQuantity ?: 1L) && quantity <= (service.maxQuantity ?: Long.MAX_VALUE)
            if (!valid) return ServiceResponse(false, "Invalid quantity: $quantity")
            service.price * quantity!!
        } else service.price
        if (amount > catalog.balance) return ServiceResponse(false, "Insufficient balance")
        catalog.balance -= amount
        val gain = amount * (catalog.gains[service._id] ?: 0.0) / 100
        return ServiceResponse(true, newBalance = catalog.balance, gain = gain, date = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
