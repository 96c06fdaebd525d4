package expo.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.pushservice.PushService
import expo.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

/**
 * Plays the Expo app and the device for the two modules, on Robolectric's Android: loads the
 * modules from expo-module.config.json, calls their functions as JS does, starts and stops
 * PushService when asked, and prints what JS and the user would see.
 */
class Host(private val out: (String) -> Unit = ::println) {
  val app: Application = RuntimeEnvironment.getApplication()
  /** The app's current Activity; null plays an app with none in front. */
  var activity: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get()
  val appContext = AppContext(app, object : ActivityProvider {
    override val currentActivity: Activity? get() = activity
  })
  val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  /** Every event that reached JS: "<Module>.<event>" and its body as JSON. */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  private var service: ServiceController<PushService>? = null
  private var startId = 0
  private var shown = mapOf<Int, Notification>()
  private val connectivity = app.getSystemService(ConnectivityManager::class.java)
  private var network: NetworkInfo? = null
  private val ownBroadcasts = mutableListOf<Intent>()
  private var broadcastsSeen = 0

  init {
    AndroidKeyStoreStandIn.install()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    appContext.eventListener = { source, name, body ->
      val from = modules.values.firstOrNull { it.first === source }?.second?.name ?: source.javaClass.simpleName
      val json = toJson(body)
      events.add("$from.$name" to json)
      out("event $from.$name $json")
    }
    val config = JSONObject(File("expo-module.config.json").readText())
    val names = config.getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = module to definition
      out("module ${definition.name} constants ${toJson(definition.constants)}")
      // JS adds its listeners at once.
      definition.startObserving()
    }
  }

  /** Calls a module's function as JS does, with JS values. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules[module]?.second ?: throw IllegalArgumentException("No module $module")
    val fn = definition.functions[function] ?: throw IllegalArgumentException("$module has no function $function")
    try {
      return fn.call(args.toList())
    } finally {
      pump()
    }
  }

  /** One line of a steps file. */
  fun step(line: String) {
    out("> $line")
    val words = line.split(' ', limit = 2)
    when {
      line == "boot" -> broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
      words[0] == "scan" -> scan(JSONObject(words.getOrElse(1) { "{}" }))
      words[0] == "view" -> view(words[1])
      line == "network lost" -> networkLost()
      line == "network available" -> networkAvailable()
      words[0] == "wait" -> waitFor(words[1].toLong()) { false }
      '.' in words[0] -> {
        val (module, function) = words[0].split('.', limit = 2)
        val args = fromJson(JSONArray(words.getOrElse(1) { "[]" })) as List<*>
        try {
          out("< ${toJson(call(module, function, *args.toTypedArray()))}")
        } catch (e: Exception) {
          out("! ${e.message}")
        }
      }
      else -> throw IllegalArgumentException("Unknown step: $line")
    }
    pump()
  }

  /** Keeps the main looper and the service running until [done] or [ms] have passed. */
  fun waitFor(ms: Long, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
      pump()
      if (done()) return true
      Thread.sleep(20)
    }
    return false
  }

  /** DataWedge's scan broadcast: strings, and the token and barcode lists as lists of Bundles. */
  fun scan(extras: JSONObject) {
    val intent = Intent("com.symbol.datawedge.ACTION_BARCODE_SCANNED").addCategory(Intent.CATEGORY_DEFAULT)
    for (key in extras.keys()) {
      val value = extras.get(key)
      if (value is JSONArray) {
        val bundles = (0 until value.length()).map { i ->
          val o = value.getJSONObject(i)
          Bundle().apply { o.keys().forEach { putString(it, o.get(it).toString()) } }
        }
        intent.putParcelableArrayListExtra(key, ArrayList(bundles))
      } else {
        intent.putExtra(key, value.toString())
      }
    }
    broadcast(intent)
  }

  /** Renders the module's view with its `url` prop, and finishes the page load as a renderer does. */
  fun view(url: String): View {
    val definition = modules.values.firstNotNullOf { it.second.views.firstOrNull() }
    val view = definition.createView(activity ?: app, appContext)
    definition.setProp(view, "url", url)
    val webView = (view as ViewGroup).getChildAt(0) as WebView
    val loaded = shadowOf(webView).lastLoadedUrl
    out("view ${view.javaClass.simpleName} loads $loaded")
    shadowOf(webView).webViewClient.onPageFinished(webView, loaded)
    return view
  }

  private fun broadcast(intent: Intent) {
    ownBroadcasts.add(intent)
    app.sendBroadcast(intent)
  }

  fun networkLost() {
    network = connectivity.activeNetworkInfo
    val lost = connectivity.activeNetwork ?: ShadowNetwork.newInstance(0)
    shadowOf(connectivity).setActiveNetworkInfo(null)
    shadowOf(connectivity).networkCallbacks.forEach { it.onLost(lost) }
  }

  fun networkAvailable() {
    shadowOf(connectivity).setActiveNetworkInfo(network ?: connectivity.activeNetworkInfo)
    val back = connectivity.activeNetwork ?: ShadowNetwork.newInstance(0)
    shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(back) }
  }

  /** Does what Android does between two steps, and prints what changed. */
  fun pump() {
    shadowOf(Looper.getMainLooper()).idle()
    val shadowApp = shadowOf(app)
    generateSequence { shadowApp.nextStoppedService }.forEach {
      if (it.component?.className == PushService::class.java.name) destroyService()
    }
    // A service that stopped itself is gone before the next start request reaches it.
    val stoppedBySelf = { service?.let { if (shadowOf(it.get()).isStoppedBySelf) destroyService() } }
    stoppedBySelf()
    generateSequence { shadowApp.nextStartedService }.forEach {
      if (it.component?.className == PushService::class.java.name) {
        val controller = service ?: Robolectric.buildService(PushService::class.java, it).create()
        if (service == null) out("service created")
        service = controller
        controller.withIntent(it).startCommand(0, ++startId)
      }
    }
    stoppedBySelf()
    shadowOf(Looper.getMainLooper()).idle()

    val now = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
      .associate { it.id to it.notification }
    for ((id, n) in now) if (shown[id] !== n) out("notification posted ${describe(id, n)}")
    for (id in shown.keys - now.keys) out("notification cancelled $id")
    shown = now
    generateSequence { shadowApp.nextStartedActivity }.forEach {
      out("activity started ${it.action} ${it.data}")
    }
    val sent = shadowApp.broadcastIntents
    sent.drop(broadcastsSeen).filter { mine -> ownBroadcasts.none { it === mine } }.forEach {
      out("broadcast ${it.action} ${toJson(it.extras ?: Bundle())}")
    }
    broadcastsSeen = sent.size
  }

  fun serviceRunning() = service != null

  /** Ends the run as the app's process would: the service goes, JS stops listening. */
  fun close() {
    destroyService()
    modules.values.forEach { it.second.stopObserving() }
  }

  private fun destroyService() {
    service?.destroy() ?: return
    service = null
    out("service destroyed")
  }

  private fun describe(id: Int, n: Notification): String {
    val link = n.contentIntent?.let { shadowOf(it).savedIntent.data }
    val update = if (n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0) " (no alert)" else ""
    return "$id ${n.channelId} \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
      "\"${n.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}\"${link?.let { " $it" } ?: ""}$update"
  }

  companion object {
    const val ANDROID_ID = "3f9c2a7b51e04d86"

    fun fromJson(v: Any?): Any? = when (v) {
      null, JSONObject.NULL -> null
      is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
      is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
      is Number -> v.toDouble()
      else -> v
    }

    @Suppress("DEPRECATION")
    fun toJson(v: Any?): Any? = when (v) {
      null, Unit -> JSONObject.NULL
      is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), toJson(x)) } }
      is Bundle -> JSONObject().apply { v.keySet().sorted().forEach { put(it, toJson(v.get(it))) } }
      is Iterable<*> -> JSONArray().apply { v.forEach { put(toJson(it)) } }
      is Array<*> -> toJson(v.toList())
      else -> v
    }
  }
}
