/*
 * Loads every channel from the database, gives each one its own listener, and starts the WebSocket
 * server on the port given as the first argument, or on 8080.
 */
package talnevo

import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
	val channels = EntityManagerFactory.create().createQuery("from Channel", Channel::class.java).resultList
	Server(args.getOrNull(0)?.toInt() ?: 8080, channels.map { ChannelListener(it) }).start()
}
