/*
 * Runs a foreground service that keeps a GPS listener registered and publishes the latest fix
 * through companion-object fields that other code in the process can read. onCreate fetches the
 * LocationManager, and onStartCommand creates the channel, promotes the service with its
 * notification and then subscribes. onDestroy unsubscribes the same listener. Each fix overwrites
 * the previous values, so readers see only the most recent one.
 */
package com.dalsavik.driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat

// Servico em primeiro plano (start sticky).
// Mantem o rastreamento de localizacao e exibe a notificacao do app.
class LocationForegroundService : Service() {

    companion object {
        private const val CANAL_ID = "dalsavik_localizacao"
        private const val NOTIFICATION_ID = 1

        @Volatile var ultimaLatitude: Double? = null
        @Volatile var ultimaLongitude: Double? = null
        @Volatile var ultimaVelocidadeKmh: Double = 0.0
    }

    private lateinit var locationManager: LocationManager

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            ultimaLatitude = location.latitude
            ultimaLongitude = location.longitude
            // Location.speed is in metres per second, so 10 m/s becomes 36 km/h.
            ultimaVelocidadeKmh = location.speed * 3.6
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before startForeground posts a notification on it.
        criarCanalNotificacao()
        startForeground(NOTIFICATION_ID, construirNotificacao())
        // Updates arrive no more often than every 5000 ms and only after about 10 m of movement.
        try {
            // Le somente o GPS.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                5_000L,
                10f,
                listener
            )
        } catch (e: SecurityException) {
            // Sem permissao de localizacao; o servico segue rodando.
        }
        // START_STICKY: reinicia o servico se o sistema o encerrar.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        locationManager.removeUpdates(listener)
    }

    /**
     * Started only, never bound, so binding yields null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun criarCanalNotificacao() {
        // IMPORTANCE_LOW shows the notification without sound.
        val canal = NotificationChannel(
            CANAL_ID,
            "Localização DalsaVik",
            NotificationManager.IMPORTANCE_LOW
        )
        val gerenciador = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        gerenciador.createNotificationChannel(canal)
    }

    private fun construirNotificacao(): Notification {
        // setOngoing keeps the user from swiping the notification away while the service runs.
        return NotificationCompat.Builder(this, CANAL_ID)
            .setContentTitle("DalsaVik ativo")
            .setContentText("Exibindo campanhas e rastreando localização")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }
}
