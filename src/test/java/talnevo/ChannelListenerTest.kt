/*
 * Seeds an in-memory H2 database with three rooms over two channels and six users, starts the
 * server on port 18765 once, and drives it with WebSocket clients that queue each JSON reply. The
 * tests cover login codes, joining rooms, storing messages and leaving rooms when a socket closes.
 */
package talnevo

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import talnevo.JPA.entities.*
import talnevo.JPA.services.EntityManagerFactory
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

class TestClient(path: String) : WebSocketClient(URI("ws://127.0.0.1:18765$path")) {
	val received = LinkedBlockingQueue<JSONObject>()
	override fun onOpen(handshake: ServerHandshake) {}
	override fun onMessage(message: String) { received.add(JSONObject(message)) }
	override fun onClose(code: Int, reason: String, remote: Boolean) {}
	override fun onError(ex: Exception) {}
	/**
	 * Waits up to two seconds and returns null when no reply arrives, which lets the tests assert
	 * silence.
	 */
	fun next() = received.poll(2, SECONDS)
	fun ask(message: String): JSONObject? { send(message); return next() }
}

// Channel 1: rooms 1, 2, users a, c, d, e, x; channel 2: room 3, user b; ids are char codes
class ChannelListenerTest {
	companion object {
		init {
			// This must run before EntityManagerFactory is first touched, because the factory
			// reads the properties then. DB_CLOSE_DELAY=-1 keeps the in-memory database alive
			// between managers.
			System.setProperty("jakarta.persistence.jdbc.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1")
			val em = EntityManagerFactory.create()
			em.transaction.begin()
			val rooms = (1..3).map { Room().apply { id = it; name = "room$it"; em.persist(this) } }
			val channels = listOf(rooms.take(2), rooms.drop(2)).mapIndexed { i, r -> Channel().apply { id = i + 1; this.rooms += r; em.persist(this) } }
			// Each id is the letter's char code, so a is 97 and e is 101; only b belongs to
			// channel 2.
			for(t in "abcdex") em.persist(User().apply { id = t.code; token = "$t"; firstname = "$t"; this.channels += channels[if(t == 'b') 1 else 0] })
			em.transaction.commit()
			// main returns after start, because the server listens on its own thread.
			main(arrayOf("18765"))
		}
	}

	// Tries again until the server listens
	fun connect(path: String): TestClient = TestClient(path).takeIf { it.connectBlocking() } ?: connect(path)

	fun login(token: String) = connect("/channel/1").also { assertEquals(0, it.ask("""{"token": "$token"}""")!!.getInt("code")) }

	fun members(update: JSONObject?) = update!!.getJSONObject("room").getJSONArray("members").map { (it as JSONObject).getString("firstname") }.toSet()

	@Test
	fun logsInWithATokenOfTheChannel() {
		val client = connect("/channel/1")
		// The expected codes are 1 for a room request before login, 2 for an unknown token, 3 for
		// b's token from channel 2, and 0 for a.
		val replies = listOf("""{"rid": 1}""", """{"token": "wrong"}""", """{"token": "b"}""", """{"token": "a"}""").map { client.ask(it)!!.getInt("code") }
		assertEquals(listOf(1, 2, 3, 0), replies)
		// A channel path that is not a number gets no reply within the timeout.
		assertNull(connect("/channel/abc").ask("""{"token": "a"}"""))
	}

	@Test
	fun joinsOnlyARoomOfTheChannel() {
		val a = login("a")
		val c = login("c")
		a.send("""{"rid": 1}""")
		a.next()
		assertTrue(JSONObject("""{"users": {"list": [{"id": 97, "firstname": "a", "lastname": "", "token": "a"}]},
			"room": {"name": "room1", "members": [{"firstname": "a", "lastname": "", "id": 97}], "messages": []}}""").similar(c.next()))
		c.send("""{"rid": 1}""")
		for(client in listOf(a, c)) assertEquals(setOf("a", "c"), members(client.next()))
		// Room 3 belongs to channel 2, so no reply is expected, and a's next reply is the one for
		// room 1.
		a.send("""{"rid": 3}""")
		assertEquals(setOf("a", "c"), members(a.ask("""{"rid": 1}""")))
	}

	@Test
	fun postsMessagesWithoutBroadcast() {
		val a = login("a")
		for(text in listOf("hello", "world")) a.send("""{"rid": 1, "message": "$text", "mid": null}""")
		// Asking for room 1 waits until the server has handled both posts before the database is
		// read.
		assertEquals("room1", a.ask("""{"rid": 1}""")!!.getJSONObject("room").getString("name"))
		val messages = EntityManagerFactory.create().createQuery("from Message", Message::class.java).resultList
		assertEquals(listOf("hello 1 a", "world 1 a"), messages.map { "${it.content} ${it.room!!.id} ${it.user!!.token}" })
	}

	@Test
	fun leavesTheRoomOnClose() {
		val x = login("x")
		val d = login("d")
		d.ask("""{"rid": 1}""")
		val e = login("e")
		d.send("""{"rid": 2}""")
		e.next()
		e.ask("""{"rid": 2}""")
		x.closeBlocking()
		assertEquals(JSONObject.NULL, e.next()!!.getJSONObject("room").get("2")) // x joined no room
		d.closeBlocking()
		// 101 is e's id; e is the only member left after d closes.
		assertEquals(listOf(101), e.next()!!.getJSONObject("room").getJSONArray("members").toList())
		// Checks that the membership change was saved, not only broadcast.
		assertEquals(listOf("e"), EntityManagerFactory.create().find(Room::class.java, 2).connectedusers.map { it.token })
	}
}
