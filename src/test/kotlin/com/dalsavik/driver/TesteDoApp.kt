package com.dalsavik.driver

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ServidorStub

/** Base of the tests that run the app's workers or talk to the server stand-in. */
abstract class TesteDoApp {

    protected var servidor: ServidorStub? = null
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    /** WorkManager keeps its instance in a static field, which would outlive this test's Application. */
    @Before
    fun novoWorkManager() {
        val configuracao = (app as Configuration.Provider).workManagerConfiguration
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuracao, WorkManagerTaskExecutor(configuracao.taskExecutor)))
    }

    @After
    fun pararServidor() {
        servidor?.parar()
    }

    protected fun iniciarServidor() = ServidorStub().iniciar().also { servidor = it }

    /** The host's part when the internet comes back: the active network is validated, and said so. */
    protected fun internetValidada() {
        val conectividade = app.getSystemService(ConnectivityManager::class.java)!!
        val rede = conectividade.activeNetwork!!
        val capacidades = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(conectividade).setNetworkCapabilities(rede, capacidades)
        shadowOf(conectividade).networkCallbacks.forEach { it.onCapabilitiesChanged(rede, capacidades) }
    }
}
