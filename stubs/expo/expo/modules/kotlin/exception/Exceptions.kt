// Stand-in for the Expo modules core: see AppContext.kt.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
