/*
 * Base for handlers that the server routes clients to: filter decides whether a listener takes a
 * connection, and bindClient and unbindClient keep the list that broadcast sends to.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message

abstract class Listener {
	/**
	 * Only bindClient fills this list, and the server checks it to route close events.
	 */
	val clients = mutableListOf<Client>()

	abstract fun filter(c: Client): Boolean
	abstract fun processConnection(c: Client)
	abstract fun processEvent(e: Event)
	abstract fun processClosed(e: Event)

	fun bindClient(c: Client) = clients.add(c)

	fun unbindClient(c: Client) = clients.remove(c)

	fun broadcast(m: Message) = clients.forEach { it.send(m) }
}
