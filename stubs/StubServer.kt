// Stand-in for the restaurant's REST backend (the real one is not available).
// Keeps real state in memory, seeded from stubs/seed.json, and computes every answer.
// Uses only the JDK's com.sun.net.httpserver and Gson; binds to 127.0.0.1 only.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

data class User(val code: String, val password: String, val description: String, val profile: String)
data class Table(val code: String, val description: String)
data class Salon(val code: String, val description: String, val mesas: List<Table>)
data class Department(val code: String, val description: String, val index_order: Int, val printer: String)
data class Comment(val code: String, val description: String)
data class Product(
    val code: String, val description: String, val shortName: String, val unitCorrelative: Int,
    val unit: String, val saleTax: String, val aliquot: Double, val price: Double, val department: String,
)
data class Seed(
    val exchangeRate: Double, val users: List<User>, val printers: List<PrinterStub>, val salons: List<Salon>,
    val departments: List<Department>, val products: List<Product>, val comments: Map<String, List<Comment>>,
)

data class Line(
    val line: Int, val product: Product, val amount: Double, val price: Double, val totalNet: Double,
    val totalTax: Double, val total: Double, val totalUsd: Double, val note: String?, var sent: Boolean = false,
)

class Sale(val correlative: Int, val tableCode: String, val ownerCode: String) {
    var holder: String? = ownerCode
    var sentToCashier = false
    var open = true
    var nextLine = 1
    val lines = mutableListOf<Line>()
    val payments = mutableListOf<Double>()
    fun sum(f: (Line) -> Double) = r2(lines.sumOf(f))
}

class ApiError(val status: Int, message: String) : Exception(message)

fun r2(x: Double): Double = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toDouble()

private fun money(x: Double) = String.format(java.util.Locale.US, "%.2f", x)
private fun qty(x: Double) = if (x == Math.floor(x)) x.toLong().toString() else x.toString()
private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
private fun JsonObject.num(key: String): Double? = get(key)?.takeIf { !it.isJsonNull }?.asDouble

class StubServer(private val port: Int = 0, private val seedFile: File = File("stubs/seed.json")) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val seed: Seed = gson.fromJson(seedFile.readText(Charsets.UTF_8), Seed::class.java)
    private val rate = seed.exchangeRate
    private val tables = seed.salons.flatMap { it.mesas }.associateBy { it.code }
    private val products = seed.products.associateBy { it.code }
    private val departments = seed.departments.associateBy { it.code }
    private val printers = seed.printers.associateBy { it.code }
    private val users = seed.users.associateBy { it.code }

    private val lock = Any()
    private val sessions = mutableMapOf<String, User>()
    private val sales = linkedMapOf<Int, Sale>()
    private var nextCorrelative = 1001
    private var nextPayment = 1

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var boundPort = -1

    val url: String
        get() = if (boundPort < 0) error("StubServer not started") else "http://127.0.0.1:$boundPort/"

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        boundPort = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        var status = 200
        val result: Any = try {
            val path = ex.requestURI.path.trim('/').split('/').filter { it.isNotEmpty() }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = ex.requestHeaders.getFirst("Authorization")?.trim()
                ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            synchronized(lock) { route(ex.requestMethod.uppercase(), path, query(ex.requestURI.rawQuery), body, token) }
        } catch (e: ApiError) {
            status = e.status
            mapOf("error" to e.message)
        } catch (e: Exception) {
            val bad = e is JsonParseException || e is NumberFormatException ||
                e is IllegalStateException || e is ClassCastException || e is UnsupportedOperationException
            status = if (bad) 400 else 500
            mapOf("error" to (if (bad) "Solicitud inválida: " else "Error interno: ") + (e.message ?: e.toString()))
        }
        val bytes = gson.toJson(result).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
            if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
        }

    private fun route(m: String, p: List<String>, q: Map<String, String>, body: String, token: String?): Any {
        // Returns the values of the "*" segments when method and path match the pattern, else null.
        fun at(method: String, pattern: String): List<String>? {
            val pp = pattern.split('/')
            if (method != m || pp.size != p.size || pp.indices.any { pp[it] != "*" && pp[it] != p[it] }) return null
            return pp.indices.filter { pp[it] == "*" }.map { p[it] }
        }
        fun auth(): User = token?.let { sessions[it] } ?: throw ApiError(401, "Sesión inválida o vencida")
        fun json(): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject

        at("GET", "api/health")?.let { return emptyMap<String, Any>() }
        at("POST", "api/auth/login")?.let { return login(json()) }
        at("GET", "api/mesas")?.let { auth(); return listMesas() }
        at("POST", "api/mesas/*/abrir")?.let { return abrir(it[0], auth()) }
        at("POST", "api/mesas/*/unlock")?.let { return unlock(it[0], auth()) }
        at("GET", "api/mesas/*/cuenta")?.let { auth(); return cuenta(it[0]) }
        at("POST", "api/mesas/*/precuenta")?.let { auth(); return precuenta(it[0]) }
        at("POST", "api/mesas/*/enviar-caja")?.let { auth(); return enviarCaja(it[0]) }
        at("GET", "api/menu")?.let { auth(); return seed.departments.sortedBy { it.index_order }.map(::departmentJson) }
        at("GET", "api/menu/buscar")?.let {
            auth()
            val text = q["q"].orEmpty().trim()
            return seed.products.filter { it.description.contains(text, true) || it.code.contains(text, true) }
                .map(::productJson)
        }
        at("GET", "api/menu/comentarios/*")?.let { auth(); return seed.comments[it[0]].orEmpty() }
        at("GET", "api/menu/*/productos")?.let { auth(); return seed.products.filter { p -> p.department == it[0] }.map(::productJson) }
        at("POST", "api/comandas/*/items")?.let { auth(); return addItem(it[0], json()) }
        at("DELETE", "api/comandas/*/items/*")?.let { auth(); return deleteItem(it[0], it[1]) }
        at("POST", "api/comandas/*/enviar")?.let { return enviar(it[0], auth()) }
        at("POST", "api/pagos")?.let { auth(); return pagos(json()) }
        throw ApiError(404, "Ruta no encontrada: $m /${p.joinToString("/")}")
    }

    // ---- lookups ----

    private fun table(code: String) = tables[code] ?: throw ApiError(404, "Mesa no existe")
    private fun openSale(tableCode: String) = sales.values.firstOrNull { it.open && it.tableCode == tableCode }
    private fun openSaleOf(tableCode: String): Sale {
        table(tableCode)
        return openSale(tableCode) ?: throw ApiError(404, "La mesa no tiene una cuenta abierta")
    }
    private fun saleByCorrelative(correlative: String?): Sale =
        correlative?.toIntOrNull()?.let { sales[it] }?.takeIf { it.open }
            ?: throw ApiError(404, "Comanda no existe o ya está cerrada")
    private fun status(tableCode: String): String {
        val sale = openSale(tableCode) ?: return "LIBRE"
        return if (sale.sentToCashier) "CUENTA_PEDIDA" else "OCUPADA"
    }
    private fun userName(code: String?) = code?.let { users[it]?.description ?: it }

    // ---- JSON shapes ----

    private fun departmentJson(d: Department) =
        mapOf("code" to d.code, "description" to d.description, "index_order" to d.index_order)

    private fun productJson(p: Product) = mapOf(
        "code" to p.code, "description" to p.description, "shortName" to p.shortName,
        "unitCorrelative" to p.unitCorrelative, "unit" to p.unit, "saleTax" to p.saleTax,
        "aliquot" to p.aliquot, "price" to p.price, "priceBs" to r2(p.price * rate),
    )

    private fun totalsJson(sale: Sale, line: Int) = mapOf(
        "line" to line, "total" to sale.sum { it.total }, "totalNet" to sale.sum { it.totalNet },
        "totalTax" to sale.sum { it.totalTax }, "totalUsd" to sale.sum { it.totalUsd },
    )

    // ---- handlers ----

    private fun login(body: JsonObject): Any {
        val user = users[body.str("code")?.trim()]?.takeIf { it.password == body.str("password") }
            ?: throw ApiError(401, "Usuario o clave incorrectos")
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return mapOf(
            "token" to token,
            "user" to mapOf("code" to user.code, "description" to user.description, "profile" to user.profile),
        )
    }

    private fun listMesas() = seed.salons.map { salon ->
        mapOf("code" to salon.code, "description" to salon.description, "mesas" to salon.mesas.map { t ->
            val sale = openSale(t.code)
            mapOf(
                "code" to t.code, "description" to t.description, "status" to status(t.code),
                "saleCorrelative" to sale?.correlative, "total" to sale?.sum { it.total },
                "items" to sale?.let { s -> s.lines.sumOf { it.amount } },
                "userName" to sale?.let { userName(it.holder ?: it.ownerCode) },
            )
        })
    }

    private fun abrir(code: String, user: User): Any {
        table(code)
        val sale = openSale(code) ?: Sale(nextCorrelative++, code, user.code).also { sales[it.correlative] = it }
        val holder = sale.holder
        if (holder != null && holder != user.code) throw ApiError(409, "Mesa en uso por ${userName(holder)}")
        sale.holder = user.code
        return mapOf("saleCorrelative" to sale.correlative)
    }

    private fun unlock(code: String, user: User): Any {
        table(code)
        openSale(code)?.takeIf { it.holder == user.code }?.holder = null
        return mapOf("ok" to true, "status" to status(code))
    }

    private fun addItem(correlative: String, body: JsonObject): Any {
        val sale = saleByCorrelative(correlative)
        val product = products[body.str("productCode")] ?: throw ApiError(404, "Producto no existe")
        val amount = body.num("amount") ?: 0.0
        if (amount <= 0.0) throw ApiError(400, "La cantidad debe ser mayor que cero")
        // typePrice and percentDiscount are accepted but not used by this stand-in.
        val price = r2(product.price * rate)
        val net = r2(amount * price)
        val tax = r2(net * product.aliquot / 100.0)
        val total = r2(net + tax)
        val line = Line(sale.nextLine++, product, amount, price, net, tax, total, r2(total / rate), body.str("description"))
        sale.lines += line
        return totalsJson(sale, line.line)
    }

    private fun deleteItem(correlative: String, lineNo: String): Any {
        val sale = saleByCorrelative(correlative)
        val line = sale.lines.firstOrNull { it.line == lineNo.toIntOrNull() } ?: throw ApiError(404, "Línea no existe")
        if (line.sent) throw ApiError(409, "Ya fue enviado a cocina")
        sale.lines.remove(line)
        return emptyMap<String, Any>()
    }

    private fun enviar(correlative: String, user: User): Any {
        val sale = saleByCorrelative(correlative)
        val groups = sale.lines.filter { !it.sent }.groupBy { departments.getValue(it.product.department).printer }
        val comandas = groups.map { (printerCode, lines) ->
            val printer = printers.getValue(printerCode)
            val text = buildString {
                appendLine("${tables.getValue(sale.tableCode).description} - Comanda ${sale.correlative} - Mesero: ${user.description}")
                for (l in lines) {
                    appendLine("${qty(l.amount)} x ${l.product.description}")
                    if (!l.note.isNullOrBlank()) appendLine("    * ${l.note}")
                }
            }
            val result = printer.print(text)
            lines.forEach { it.sent = true }
            mapOf(
                "code" to printer.code, "description" to printer.name, "printer" to printer.address,
                "items" to lines.map {
                    mapOf("productCode" to it.product.code, "description" to it.product.description,
                        "amount" to it.amount, "comment" to it.note)
                },
                "printed" to result.printed, "printError" to result.error,
            )
        }
        return mapOf("comandas" to comandas)
    }

    private fun cuenta(code: String): Any {
        val sale = openSaleOf(code)
        val header = mapOf(
            "correlative" to sale.correlative, "total" to sale.sum { it.total }, "total_net" to sale.sum { it.totalNet },
            "total_tax" to sale.sum { it.totalTax }, "total_amount" to sale.sum { it.amount },
            "total_usd" to sale.sum { it.totalUsd },
        )
        val details = sale.lines.map {
            mapOf(
                "main_correlative" to sale.correlative, "line" to it.line, "code_product" to it.product.code,
                "description_product" to it.product.description, "amount" to it.amount, "price" to it.price,
                "total_net" to it.totalNet, "total_tax" to it.totalTax, "total" to it.total,
                "total_usd" to it.totalUsd, "description" to it.note, "enviado" to it.sent,
            )
        }
        return mapOf("header" to header, "details" to details)
    }

    private fun precuenta(code: String): Any {
        val sale = openSaleOf(code)
        val text = buildString {
            appendLine("PRE-CUENTA ${tables.getValue(code).description} - Comanda ${sale.correlative}")
            for (l in sale.lines) {
                appendLine("${qty(l.amount)} x ${l.product.description}  Bs ${money(l.total)}  $ ${money(l.totalUsd)}")
            }
            appendLine("Subtotal Bs ${money(sale.sum { it.totalNet })}")
            appendLine("IVA      Bs ${money(sale.sum { it.totalTax })}")
            appendLine("TOTAL    Bs ${money(sale.sum { it.total })}  $ ${money(sale.sum { it.totalUsd })}")
            appendLine("Tasa: ${money(rate)} Bs/$")
        }
        val result = printers.getValue("CAJA").print(text)
        return mapOf("printed" to result.printed, "error" to result.error)
    }

    private fun enviarCaja(code: String): Any {
        val sale = openSaleOf(code)
        sale.sentToCashier = true
        return mapOf("saleCorrelative" to sale.correlative, "enviadoACaja" to true)
    }

    private fun pagos(body: JsonObject): Any {
        val sale = saleByCorrelative(body.num("saleCorrelative")?.toInt()?.toString())
        val pagos = body.get("pagos")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        for (p in pagos) sale.payments += r2(p.asJsonObject.num("monto") ?: 0.0)
        val paid = r2(sale.payments.sum())
        if (paid >= sale.sum { it.total } - 0.005) sale.open = false
        return mapOf("waytopayCorrelative" to nextPayment++, "totalPagado" to paid)
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 4000).start()
    println("Stub backend listening on ${server.url}")
}
