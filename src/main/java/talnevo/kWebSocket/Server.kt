/*
 * Wraps Java-WebSocket: each connection gets a Client, stored as the socket's attachment. Every
 * open and every message goes to the listeners whose filter accepts that client, while a close
 * goes only to listeners that bound it. The callbacks are synchronized, so listener state is
 * changed by one thread at a time.
 */
package talnevo.kWebSocket

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import talnevo.kWebSocket.Listeners.Listener
import java.net.InetSocketAddress

class Message(val text: String) {
	object Builder {
		fun buildTextMessage(text: String) = Message(text)
	}
}

class Client(private val socket: WebSocket) {
	/**
	 * The path of the handshake request, such as /channel/1, which listeners can filter on.
	 */
	val URL: String = socket.resourceDescriptor
	val data = mutableMapOf<String, Any>()

	fun send(m: Message) = socket.send(m.text)
}

class Event(val client: Client, val message: Message)

class Server(port: Int, val listeners: List<Listener>) : WebSocketServer(InetSocketAddress(port)) {
	init {
		// A restart binds the port while old connections close
		isReuseAddr = true
	}

	@Synchronized
	override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
		val c = Client(socket)
		socket.setAttachment(c)
		listeners.filter { it.filter(c) }.forEach { it.processConnection(c) }
	}

	@Synchronized
	override fun onMessage(socket: WebSocket, message: String) {
		val c = socket.getAttachment<Client>()
		// The filter runs again on every message, so it must give the same answer it gave at open.
		listeners.filter { it.filter(c) }.forEach { it.processEvent(Event(c, Message(message))) }
	}

	@Synchronized
	override fun onClose(socket: WebSocket, code: Int, reason: String, remote: Boolean) {
		val c = socket.getAttachment<Client>()
		// Here membership decides, not the filter, so a client that was never bound gets no close
		// event.
		listeners.filter { c in it.clients }.forEach { it.processClosed(Event(c, Message(reason))) }
	}

	override fun onError(socket: WebSocket?, ex: Exception) = ex.printStackTrace()

	override fun onStart() = println("Listening on port $port")
}
