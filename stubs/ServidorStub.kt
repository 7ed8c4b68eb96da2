// Stand-in for the company's server, which can't be had here: a plain HTTP server on the JDK's
// com.sun.net.httpserver that answers the four calls of ApiService from stubs/dados.json and
// serves the campaigns' placeholder images from stubs/imagens. Run alone through main (README),
// or started by the tests on the port of url_servidor.
package stubs

import com.dalsavik.driver.network.LoginRequest
import com.dalsavik.driver.network.LoginResponse
import com.dalsavik.driver.network.RegistroExibicao
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ServidorStub(private val pasta: File = File("stubs"), private val porta: Int = 8080) {

    private val gson = Gson()
    private val dados: JsonObject = JsonParser.parseString(File(pasta, "dados.json").readText()).asJsonObject
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)

    /** Every exhibition posted, in the order it arrived. */
    val exibicoes: MutableList<RegistroExibicao> = CopyOnWriteArrayList()

    init {
        servidor.createContext("/login") { troca ->
            val pedido = gson.fromJson(lerCorpo(troca), LoginRequest::class.java)
            val motorista = dados["motoristas"].asJsonArray.map { it.asJsonObject }.firstOrNull {
                it["login"].asString == pedido.login && it["senha"].asString == pedido.senha
            }
            if (motorista == null) {
                responder(troca, 401, null)
            } else {
                responder(troca, 200, LoginResponse(UUID.randomUUID().toString(), motorista["motoristaId"].asString))
            }
        }
        servidor.createContext("/anuncios/ativos") { troca ->
            val campanhas = dados["campanhas"].asJsonArray.map { campanha ->
                campanha.asJsonObject.deepCopy().apply {
                    addProperty("urlImagem", "http://127.0.0.1:$porta/imagens/" + remove("imagem").asString)
                }
            }
            responder(troca, 200, campanhas)
        }
        servidor.createContext("/imagens/") { troca ->
            val imagem = File(pasta, "imagens/" + troca.requestURI.path.substringAfterLast('/'))
            if (!imagem.isFile) {
                responder(troca, 404, null)
            } else {
                troca.responseHeaders.add("Content-Type", "image/jpeg")
                troca.sendResponseHeaders(200, imagem.length())
                troca.responseBody.use { saida -> imagem.inputStream().use { it.copyTo(saida) } }
            }
        }
        servidor.createContext("/exibicoes") { troca ->
            val registro = gson.fromJson(lerCorpo(troca), RegistroExibicao::class.java)
            // An exhibition of a campaign the server doesn't know is refused.
            val conhecida = dados["campanhas"].asJsonArray.any { it.asJsonObject["campanhaId"].asString == registro.campanhaId }
            if (!conhecida) return@createContext responder(troca, 404, null)
            exibicoes.add(registro)
            println("Exibição recebida: $registro")
            responder(troca, 200, null)
        }
        servidor.createContext("/versao") { troca -> responder(troca, 200, dados["versao"]) }
    }

    fun iniciar() = apply { servidor.start() }

    fun parar() = servidor.stop(0)

    private fun lerCorpo(troca: HttpExchange) = troca.requestBody.use { it.readBytes().decodeToString() }

    private fun responder(troca: HttpExchange, status: Int, corpo: Any?) {
        val bytes = if (corpo == null) ByteArray(0) else gson.toJson(corpo).toByteArray()
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    ServidorStub().iniciar()
    println("Servidor substituto em http://127.0.0.1:8080/ (Ctrl+C para parar)")
}
