/*
 * Holds server login settings and derives an account key, with trailing slashes trimmed from the
 * URL, plus a password-dependent fingerprint.
 */
package expo.modules.pushservice

data class PushConfig(
  val baseUrl: String,
  val db: String,
  val username: String,
  val password: String,
) {
  val accountKey: String
    get() = "${baseUrl.trimEnd('/')}|$db|$username"

  /** sha256 z accountKey wraz z hasłem. */
  val fingerprint: String
    get() = Hashing.sha256Hex("$accountKey|$password")

  override fun toString(): String = "PushConfig($accountKey, password=***)"
}
