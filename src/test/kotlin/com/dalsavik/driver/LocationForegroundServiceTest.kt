/*
 * Starts LocationForegroundService with fine location granted and checks its foreground
 * notification title. It then feeds one GPS fix and reads back the latitude, longitude and speed
 * the service stores in static fields.
 */
package com.dalsavik.driver

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationForegroundServiceTest {

    @Test
    fun notificacaoEmPrimeiroPlanoEPosicaoDoGps() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The static fields outlive each test, so they are cleared first to prove that the fix
        // sets them.
        LocationForegroundService.ultimaLatitude = null
        LocationForegroundService.ultimaLongitude = null

        val servico = Robolectric.buildService(LocationForegroundService::class.java).create().startCommand(0, 1).get()
        assertEquals("DalsaVik ativo", shadowOf(shadowOf(servico).lastForegroundNotification).contentTitle)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5505
            longitude = -46.6333
            speed = 10f
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The main looper is run so the simulated fix reaches the listener before the reads.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(-23.5505, LocationForegroundService.ultimaLatitude!!, 0.0)
        assertEquals(-46.6333, LocationForegroundService.ultimaLongitude!!, 0.0)
        // Speed arrives in m/s, and 10 m/s × 3.6 = 36 km/h.
        assertEquals(36.0, LocationForegroundService.ultimaVelocidadeKmh, 1e-9)
    }
}
