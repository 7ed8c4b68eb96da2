/*
 * Stores pending display records as one JSON array under a single SharedPreferences key, encoded
 * and decoded with Gson. adicionar reads, appends and writes back while holding the object's lock,
 * which is the same monitor the upload worker holds while it rewrites the list.
 */
package com.dalsavik.driver

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalsavik.driver.network.RegistroExibicao

object FilaExibicoesPendentes {

    private const val CHAVE = "exibicoes_pendentes"

    @Synchronized
    fun adicionar(context: Context, exibicao: RegistroExibicao) {
        val pendentes = ler(context).toMutableList()
        pendentes.add(exibicao)
        salvar(context, pendentes)
    }

    fun ler(context: Context): List<RegistroExibicao> {
        val prefs = context.getSharedPreferences("dalsavik", Context.MODE_PRIVATE)
        // When the key has never been saved, the result is an empty list.
        val json = prefs.getString(CHAVE, null) ?: return emptyList()
        val tipo = object : TypeToken<List<RegistroExibicao>>() {}.type
        return Gson().fromJson(json, tipo)
    }

    fun salvar(context: Context, pendentes: List<RegistroExibicao>) {
        val prefs = context.getSharedPreferences("dalsavik", Context.MODE_PRIVATE)
        prefs.edit().putString(CHAVE, Gson().toJson(pendentes)).apply()
    }
}
