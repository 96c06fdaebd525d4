package expo.modules.pushservice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Pierwszoplanowa usługa utrzymująca klienta push.
 */
class PushService : Service() {
  private lateinit var notifier: Notifier
  private lateinit var store: PushStore
  private var client: PushClient? = null
  private var running: PushConfig? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  // Generacja klienta: zdarzenia z PRZERWANEGO klienta (zastąpionego/zatrzymanego) muszą
  // być zignorowane.
  @Volatile private var clientGen = 0

  override fun onCreate() {
    super.onCreate()
    notifier = Notifier(this)
    store = PushStore(this)
    notifier.ensureChannels()
  }

  /**
   * startForeground runs before any early return, because a service started with
   * startForegroundService must enter the foreground promptly even when it then stops at once.
   * Synchronized with the client's onState, so a client being replaced cannot act on the new one.
   */
  @Synchronized
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      // API 34+ requires a declared foreground service type; older versions take 0.
      val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
      } else {
        0
      }
      ServiceCompat.startForeground(this, Notifier.ID_SERVICE, notifier.serviceNotification(), type)
    } catch (e: Exception) {
      // Nie udało się wejść na pierwszy plan — zatrzymaj usługę.
      Log.w(TAG, "startForeground nieudane: ${e.javaClass.simpleName}")
      PushStatus.set(PushState.ERROR,
        "System nie pozwolił uruchomić usługi (${e.javaClass.simpleName})")
      stopSelf()
      // NOT_STICKY: the system should not recreate a service it refused to promote.
      return Service.START_NOT_STICKY
    }

    val config = store.loadConfig()
    // A stored fingerprint equal to the current one means these exact credentials were rejected;
    // only changed credentials or clear() lift the block.
    if (config == null || store.authFailedFingerprint() == config.fingerprint) {
      // Brak/niepełna konfiguracja albo te same dane uwierzytelniające wcześniej
      // odrzucone — do czasu podania NOWYCH danych nie uruchamiamy żadnej komunikacji.
      // With rejected credentials the status stays as it is (AUTH_FAILED and its detail).
      stopForegroundAndSelf(keepStatus = config != null)
      return Service.START_NOT_STICKY
    }
    if (running?.fingerprint == config.fingerprint && client != null) {
      // Ta sama konfiguracja, klient działa — ponowny start nie przerywa połączenia.
      return Service.START_STICKY
    }

    // Nowy klient.
    shutdownClient()
    running = config
    val cm = getSystemService(ConnectivityManager::class.java)
    // False when there is no active network or it has no capabilities.
    val netAvailable = cm.activeNetwork?.let { net -> cm.getNetworkCapabilities(net) != null } ?: false

    // Example: client A runs with gen 1; a replacement bumps to 2 in shutdownClient and 3 here, so
    // A's callbacks compare 1 != 3 and return.
    clientGen++
    val gen = clientGen
    val listener = object : PushClientListener {
      override fun onState(state: PushState, detail: String?): Unit = synchronized(this@PushService) {
        if (gen != clientGen) return
        PushStatus.set(state, detail)
        when (state) {
          PushState.AUTH_FAILED -> {
            // Zapamiętaj odrzucone dane, by nie łączyć się z nimi ponownie.
            running?.let { store.setAuthFailedFingerprint(it.fingerprint) }
            notifier.showAuthFailed()
            // keepStatus keeps AUTH_FAILED and its detail visible after the stop instead of
            // STOPPED.
            stopForegroundAndSelf(keepStatus = true)
          }
          PushState.CONNECTED -> notifier.cancelAuthFailed()
          else -> {}
        }
      }

      override fun onEvent(event: PushEvent) {
        if (gen != clientGen) return
        when (event) {
          is PushEvent.Show -> notifier.showItem(event.item, event.frameId, event.isUpdate)
          is PushEvent.Close -> notifier.closeItem(event.recipientId)
        }
      }

      override fun onActivity() {
        if (gen != clientGen) return
        PushStatus.touch()
      }
    }
    client = PushClient(
      config = config,
      lastIds = store.lastIdStore(config),
      listener = listener,
      log = { Log.d(TAG, it) },
    )

    // Registered before start so network changes during the first connect reach the client.
    registerNetworkCallback(cm, client!!)
    PushStatus.set(PushState.CONNECTING)
    client!!.start(netAvailable)
    return Service.START_STICKY
  }

  private fun registerNetworkCallback(cm: ConnectivityManager, c: PushClient) {
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) = c.onNetworkAvailable()
      override fun onLost(network: Network) = c.onNetworkLost()
    }
    networkCallback = cb
    try {
      cm.registerDefaultNetworkCallback(cb)
    } catch (e: Exception) {
      Log.w(TAG, "registerDefaultNetworkCallback nieudane: ${e.javaClass.simpleName}")
      // Without a stored callback shutdownClient skips unregistering, and the client only knows
      // the initial netAvailable.
      networkCallback = null
    }
  }

  private fun shutdownClient() {
    networkCallback?.let {
      try {
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it)
      } catch (_: Exception) {
      }
    }
    networkCallback = null
    // Bumped before stop(), so events the client emits while stopping are ignored.
    clientGen++
    client?.stop()
    client = null
  }

  private fun stopForegroundAndSelf(keepStatus: Boolean = false) {
    // keepStatus: zachowaj bieżący stan i opis (np. AUTH_FAILED).
    val keptState = PushStatus.state
    val keptDetail = PushStatus.detail
    shutdownClient()
    running = null
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
    PushStatus.set(if (keepStatus) keptState else PushState.STOPPED,
      if (keepStatus) keptDetail else null)
  }

  @Synchronized
  override fun onDestroy() {
    shutdownClient()
    // AUTH_FAILED survives destruction so the UI can still show why the service stopped.
    if (PushStatus.state != PushState.AUTH_FAILED) PushStatus.set(PushState.STOPPED)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val TAG = "PushService"

    /** Bezpieczny start: zwraca false zamiast rzucać wyjątek. */
    fun start(context: Context): Boolean {
      // The platform may refuse a foreground start, such as from the background; failure becomes
      // ERROR status.
      return try {
        ContextCompat.startForegroundService(context, Intent(context, PushService::class.java))
        true
      } catch (e: Exception) {
        Log.w(TAG, "Start serwisu odrzucony: ${e.javaClass.simpleName}")
        PushStatus.set(PushState.ERROR,
          "System nie pozwolił uruchomić usługi (${e.javaClass.simpleName})")
        false
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, PushService::class.java))
      // Status is set at once rather than waiting for onDestroy.
      PushStatus.set(PushState.STOPPED)
    }
  }
}
