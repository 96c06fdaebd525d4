package expo.modules.pushservice

import android.app.Notification
import android.app.NotificationManager
import expo.example.Host
import expo.stubs.PushServer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The push module against the server replacement, through the example host. */
@RunWith(RobolectricTestRunner::class)
class PushConnectionTest {
  private val serverLog = CopyOnWriteArrayList<String>()
  private val server = PushServer { serverLog.add(it) }
  private val printed = CopyOnWriteArrayList<String>()
  private lateinit var host: Host
  private lateinit var config: Map<String, String>

  @Before
  fun setUp() {
    PushStatus.set(PushState.STOPPED)
    server.addAccount("packer", "anna", "tajne")
    server.start()
    // The address keeps the trailing '/' that a user may type.
    config = mapOf("baseURL" to server.url, "db" to "packer", "username" to "anna", "password" to "tajne")
    host = Host { printed.add(it) }
  }

  @After
  fun tearDown() {
    host.close()
    server.shutdown()
  }

  private fun await(state: PushState, ms: Long = 10_000) =
    assertTrue("waiting for $state, was ${PushStatus.state}", host.waitFor(ms) { states().lastOrNull() == state.name })

  private fun states() = host.events.map { (it.second as JSONObject).getString("state") }

  private fun item(recipient: Long, vararg fields: Pair<String, Any>) =
    JSONObject().put("v", 1).put("recipient_id", recipient).apply { fields.forEach { put(it.first, it.second) } }

  @Test
  fun connectsAndSubscribesWithTheSavedLastId() {
    PushStore(host.app).lastIdStore(PushConfig(server.url, "packer", "anna", "tajne")).set(3)
    host.call("PushService", "start", config)
    await(PushState.CONNECTED)
    assertEquals(listOf("CONNECTING", "CONNECTED"), states().distinct())
    assertTrue(serverLog.contains("subscribe last=3: sent 0 frame(s)"))
  }

  @Test
  fun framesBecomeNotificationsRepeatsReplaceClosedCancelAndOldFramesStayAway() {
    server.push(FrameParser.TYPE_ITEM, item(501, "title" to "Zadanie 17", "body" to "Paleta 3"))
    host.call("PushService", "start", config)
    await(PushState.CONNECTED)
    server.push(FrameParser.TYPE_ITEM, item(502, "body" to "Rampa 2", "priority" to "urgent"))
    server.push(FrameParser.TYPE_ITEM, item(501, "title" to "Zadanie 17", "body" to "Palety 3 i 4"))
    val nm = shadowOf(host.app.getSystemService(NotificationManager::class.java))
    assertTrue(host.waitFor(5_000) { printed.any { it.startsWith("notification posted 1501") && it.endsWith("(no alert)") } })
    val urgent = nm.getNotification(Notifier.itemNotificationId(502, 0))
    assertEquals(Notifier.CHANNEL_URGENT, urgent.channelId)
    assertEquals(FrameParser.DEFAULT_TITLE, urgent.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(Notifier.deepLink(502), shadowOf(urgent.contentIntent).savedIntent.data)
    val repeated = nm.getNotification(Notifier.itemNotificationId(501, 0))
    assertEquals(Notifier.CHANNEL_NORMAL, repeated.channelId)
    assertEquals("Palety 3 i 4", repeated.extras.getString(Notification.EXTRA_TEXT))

    server.push(FrameParser.TYPE_ITEM_CLOSED, JSONObject().put("recipient_id", 502))
    assertTrue(host.waitFor(5_000) { nm.getNotification(Notifier.itemNotificationId(502, 0)) == null })
    Thread.sleep(CloseCodes.MIN_STABLE_MS)
    server.close(CloseCodes.CLEAN)
    assertTrue(host.waitFor(5_000) { serverLog.contains("subscribe last=4: sent 0 frame(s)") })
    host.waitFor(500) { false }
    assertSame(repeated, nm.getNotification(Notifier.itemNotificationId(501, 0)))
  }

  @Test
  fun rejectedCredentialsStopTheServiceUntilChangedOrReset() {
    val wrong = config + ("password" to "zle")
    host.call("PushService", "start", wrong)
    await(PushState.AUTH_FAILED)
    assertTrue(host.waitFor(5_000) { !host.serviceRunning() })
    val nm = shadowOf(host.app.getSystemService(NotificationManager::class.java))
    assertEquals("Zaloguj się ponownie", nm.getNotification(Notifier.ID_AUTH_FAILED).extras.getString(Notification.EXTRA_TITLE))

    assertEquals(true, (host.call("PushService", "start", wrong) as Map<*, *>)["authFailed"])
    assertFalse(host.serviceRunning())
    host.call("PushService", "start", wrong, true)
    assertTrue(host.serviceRunning())
    await(PushState.AUTH_FAILED)
    assertTrue(host.waitFor(5_000) { !host.serviceRunning() })
    host.call("PushService", "start", config)
    await(PushState.CONNECTED)
    assertEquals(null, nm.getNotification(Notifier.ID_AUTH_FAILED))
  }

  @Test
  fun closesBackOffOrReconnectNetworkLossWaitsAndExpiryLogsInAgain() {
    val started = System.currentTimeMillis()
    host.call("PushService", "start", config)
    await(PushState.CONNECTED)
    server.close(CloseCodes.CLEAN)
    await(PushState.ERROR)
    assertEquals("Połączenie zamknięte (kod 1000)", PushStatus.detail)
    await(PushState.CONNECTED)

    Thread.sleep(CloseCodes.MIN_STABLE_MS)
    host.events.clear()
    server.close(CloseCodes.GOING_AWAY)
    assertTrue(host.waitFor(5_000) { states().lastOrNull() == "CONNECTED" })
    assertFalse(states().contains("ERROR"))

    host.networkLost()
    await(PushState.OFFLINE)
    host.networkAvailable()
    await(PushState.CONNECTED)

    // The client logs in at most once in 30 s.
    Thread.sleep(maxOf(0, started + PushClient.MIN_RELOGIN_INTERVAL_MS - System.currentTimeMillis()))
    server.expireSessions()
    assertTrue(host.waitFor(10_000) { serverLog.count { it.startsWith("login anna") } == 2 })
    await(PushState.CONNECTED)
  }
}
