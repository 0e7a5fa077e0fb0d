package unnamed

/**
 * Posted on the EventBus when a server has been picked, so the main screen (re)connects to it.
 */
class ConnectEvent
