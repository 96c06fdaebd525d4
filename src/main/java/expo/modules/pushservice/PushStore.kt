/*
 * Persists the push account credentials in an encrypted preferences file, and keeps non-sensitive
 * state (the fingerprint of rejected credentials and per-account last ids) in a plain file. Every
 * encrypted access goes through secure(), which deletes and reopens an unreadable file, so
 * corruption means lost credentials rather than an exception. clear also drops the auth-failed
 * marker, so newly entered credentials get a fresh attempt.
 */
package expo.modules.pushservice

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Dane logowania w EncryptedSharedPreferences (Android Keystore, AES256-GCM).
 * lastId i marker AUTH_FAILED są niewrażliwe → zwykłe prefs.
 */
class PushStore(context: Context) {
  private val appContext = context.applicationContext
  // Zwykłe prefs — niewrażliwe.
  private val plain = appContext.getSharedPreferences(PLAIN_FILE, Context.MODE_PRIVATE)

  /**
   * Returns null only when the retry after deleting the file also fails; loadConfig then reports
   * no config and saveConfig returns false.
   */
  private fun secure(): SharedPreferences? = try {
    open()
  } catch (e: Exception) {
    // Nieczytelny plik — usuń go i otwórz od nowa.
    Log.w(TAG, "EncryptedSharedPreferences nieczytelne (${e.javaClass.simpleName}) — reset")
    appContext.deleteSharedPreferences(SECURE_FILE)
    try { open() } catch (e2: Exception) { null }
  }

  private fun open() = EncryptedSharedPreferences.create(
    SECURE_FILE,
    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
    appContext,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  )

  @Synchronized
  fun saveConfig(c: PushConfig): Boolean =
    secure()?.edit()
      ?.putString("baseUrl", c.baseUrl)
      ?.putString("db", c.db)
      ?.putString("username", c.username)
      ?.putString("password", c.password)
      ?.commit() ?: false   // commit(), nie apply(): zapis synchroniczny, wynik zwracany wywołującemu

  @Synchronized
  fun loadConfig(): PushConfig? {
    val p = secure() ?: return null
    // Any one missing field makes the whole result null, never a partly filled config.
    return PushConfig(
      baseUrl = p.getString("baseUrl", null) ?: return null,
      db = p.getString("db", null) ?: return null,
      username = p.getString("username", null) ?: return null,
      password = p.getString("password", null) ?: return null,
    )
  }

  @Synchronized
  fun clear() {
    secure()?.edit()?.clear()?.commit()
    // Nowe dane = nowa próba; marker AUTH_FAILED dotyczył poprzednich.
    plain.edit().remove(KEY_AUTH_FAILED).commit()
  }

  fun authFailedFingerprint(): String? = plain.getString(KEY_AUTH_FAILED, null)
  fun setAuthFailedFingerprint(fp: String?) {
    val e = plain.edit()
    if (fp == null) e.remove(KEY_AUTH_FAILED) else e.putString(KEY_AUTH_FAILED, fp)
    e.commit()
  }

  fun lastIdStore(c: PushConfig): LastIdStore = object : LastIdStore {
    // The key uses the first 16 hex characters of the SHA-256 of accountKey, so each account keeps
    // its own counter in the shared plain file.
    private val key = "last_" + Hashing.sha256Hex(c.accountKey).take(16)
    override fun get(): Long = plain.getLong(key, 0L)
    // Locking makes the read-compare-write atomic for this store instance, so the value never
    // moves backwards: stored 10, set(7) keeps 10, set(12) writes 12; with nothing stored, any
    // positive value is written.
    @Synchronized
    override fun set(value: Long) {
      // Monotonicznie: starsza wartość nie cofa zapisanej.
      if (value > get()) plain.edit().putLong(key, value).commit()
    }
  }

  companion object {
    private const val TAG = "PushStore"
    private const val SECURE_FILE = "push_credentials"
    private const val PLAIN_FILE = "push_state"
    private const val KEY_AUTH_FAILED = "authFailedFingerprint"
  }
}
