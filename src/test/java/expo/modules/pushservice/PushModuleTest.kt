package expo.modules.pushservice

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import expo.example.Host
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The push module's jobs that need no server, through the example host. */
@RunWith(RobolectricTestRunner::class)
class PushModuleTest {
  private lateinit var host: Host
  private val printed = mutableListOf<String>()
  private val closedPort = ServerSocket(0).use { it.localPort }
  private val config = mapOf("baseURL" to "http://127.0.0.1:$closedPort/", "db" to "packer", "username" to "anna", "password" to "tajne")

  @Before
  fun setUp() {
    PushStatus.set(PushState.STOPPED)
    host = Host { printed.add(it) }
  }

  @After
  fun tearDown() = host.close()

  private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java))

  private fun status() = host.call("PushService", "getStatus") as Map<*, *>

  @Test
  fun startChecksFieldsSavesEncryptedAndRetriesWithoutAServer() {
    val refused = runCatching { host.call("PushService", "start", config + ("db" to " ")) }.exceptionOrNull()
    assertEquals("Niepełne dane serwera", refused?.message)
    assertFalse(host.serviceRunning())

    host.call("PushService", "start", config)
    assertEquals(PushConfig("http://127.0.0.1:$closedPort/", "packer", "anna", "tajne"), PushStore(host.app).loadConfig())
    val raw = host.app.getSharedPreferences("push_credentials", Context.MODE_PRIVATE).all.toString()
    assertFalse(raw.contains("tajne") || raw.contains("anna"))
    assertTrue(host.serviceRunning())
    val error = { host.events.map { it.second as JSONObject }.firstOrNull { it.getString("state") == "ERROR" } }
    assertTrue(host.waitFor(5_000) { error() != null })
    assertTrue(error()!!.getString("detail").startsWith("Błąd sieci"))
    // It tries again after the backoff.
    assertTrue(host.waitFor(3_000) { host.events.count { (it.second as JSONObject).getString("state") == "CONNECTING" } > 2 })
  }

  @Test
  fun stopStopsTheServiceClearsConfigAndAuthFailedNotice() {
    host.call("PushService", "start", config)
    Notifier(host.app).showAuthFailed()
    host.pump()
    assertEquals(false, (host.call("PushService", "stop") as Map<*, *>)["enabled"])
    assertFalse(host.serviceRunning())
    assertNull(PushStore(host.app).loadConfig())
    assertNull(notifications.getNotification(Notifier.ID_AUTH_FAILED))
    assertEquals("STOPPED", status()["state"])
  }

  @Test
  fun cancelNotificationRemovesTheRecipientsNotification() {
    val item = PushItem(1, 42, null, null, false, "T", "B", null, null, null)
    Notifier(host.app).showItem(item, 7, false)
    Notifier(host.app).showItem(item.copy(recipientId = 43), 8, false)
    host.call("PushService", "cancelNotification", 42.0)
    assertEquals(listOf(Notifier.itemNotificationId(43, 8)), notifications.activeNotifications.map { it.id })
  }

  @Test
  fun batteryStatusAndTheWayToUnrestricted() {
    val power = shadowOf(host.app.getSystemService(PowerManager::class.java))
    assertEquals("optimized", host.call("PushService", "getBatteryStatus"))
    assertEquals("dialog", host.call("PushService", "requestUnrestricted"))
    assertEquals("activity started ${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} package:${host.app.packageName}", printed.last())
    power.setIgnoringBatteryOptimizations(host.app.packageName, true)
    assertEquals("unrestricted", host.call("PushService", "getBatteryStatus"))
    shadowOf(host.app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
    assertEquals("restricted", host.call("PushService", "getBatteryStatus"))
    assertEquals("settings", host.call("PushService", "requestUnrestricted"))
    assertEquals("activity started ${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:${host.app.packageName}", printed.last())
  }

  @Test
  fun androidIdAndStatusEvents() {
    assertEquals(Host.ANDROID_ID, host.call("PushService", "getAndroidId"))
    PushStatus.set(PushState.OFFLINE, "x")
    assertEquals("PushService.onStatusChanged" to "OFFLINE", host.events.last().let { it.first to (it.second as JSONObject).getString("state") })
    host.modules.getValue("PushService").second.stopObserving()
    PushStatus.set(PushState.STOPPED)
    assertEquals(1, host.events.size)
    assertEquals(mapOf("state" to "STOPPED", "detail" to null, "enabled" to false, "authFailed" to false), status() - "lastActivityAt")
  }

  @Test
  fun bootStartsTheServiceOnlyForASavedConfigThatWasNotRejected() {
    host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    host.pump()
    assertFalse(host.serviceRunning())
    val store = PushStore(host.app)
    val saved = PushConfig("http://127.0.0.1:$closedPort", "packer", "anna", "tajne")
    store.saveConfig(saved)
    store.setAuthFailedFingerprint(saved.fingerprint)
    host.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    host.pump()
    assertFalse(host.serviceRunning())
    store.setAuthFailedFingerprint(null)
    host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    host.pump()
    assertTrue(host.serviceRunning())
  }
}
