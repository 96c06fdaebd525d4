package expo.modules.pushservice

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Konfiguracja odbierana z JS przez Expo Modules API.
 */
class PushConfigRecord : Record {
  /**
   * Property names are the keys read from JS, hence baseURL here versus baseUrl in PushConfig.
   */
  @Field val baseURL: String = ""
  @Field val db: String = ""
  @Field val username: String = ""
  @Field val password: String = ""
}
