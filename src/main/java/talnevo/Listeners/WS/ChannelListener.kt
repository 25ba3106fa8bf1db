/*
 * Serves one chat channel over WebSocket: each client connects unauthenticated, must first send a
 * login token, and is bound to the listener only if its user belongs to this channel. Per-client
 * state lives in the client's data map ("isLogged", "userId", "rid"), so login must precede every
 * room request. Logged clients can then join a room or post a message, and both are persisted
 * through a fresh entity manager. When a client closes, its user is removed from this channel's
 * rooms and the remaining room state is broadcast.
 */
package talnevo.Listeners.WS

import org.json.JSONArray
import org.json.JSONObject
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonArray
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildTextMessage

class ChannelListener(chan: Channel) : Listener() {

	val idChan = chan.id
	val notLoggedClients = mutableListOf<Client>()

	// Accepts only clients whose URL targets this channel's id
	override fun filter(c: Client): Boolean {
		// "/channel/12" yields "12"; "/channel/" yields an empty group, whose toInt throws and
		// leads to false.
		val id = Regex("/channel/([0-9]*)").find(c.URL)?.groupValues?.get(1) ?: return false
		return try {
			id.toInt() == idChan
		} catch(e: Exception) {
			return false
		}
	}

	override fun processClosed(e: Event) {
		val em = EntityManagerFactory.create()
		// Reads the user id stored on the client at login.
		val user = em.find(User::class.java, e.client.data["userId"] as Int)
		val chan = em.find(Channel::class.java, idChan)

		var toMerge: Room? = null
		// Every room holding the user is left; toMerge is the last of them. It stays null, and is not
		// merged, if the user was in no room.
		for(room in chan.rooms) {
			for(connectedUser in room.connectedusers) {
				if(connectedUser.id == user.id) {
					toMerge = room
					user.room.remove(room)
					room.connectedusers.remove(user)
					break
				}
			}
		}

		em.getTransaction().begin()
		em.merge(user)
		if(toMerge != null) em.merge(toMerge)
		em.merge(chan)
		em.getTransaction().commit()

		super.unbindClient(e.client)

		// Inside "room", the left room adds "members" (user ids) and an empty "messages" array,
		// and every other room is a null entry keyed by its id; for rooms 1 and 2 with room 2
		// left, "room" holds "1": null plus those two arrays.
		super.broadcast(buildTextMessage(json {
			put("users", json {
			})
			put("room", json {
				for(room in chan.rooms) {
					if(room.id == toMerge?.id) {
						put("members", jsonArray {
							for(member in room.connectedusers) {
								put(member.id)
							}
						})
						put("messages", JSONArray())
					} else {
						put(room.id.toString(), JSONObject.NULL)
					}
				}
			})
		}.toString()))
		em.close()
	}

	override fun processConnection(c: Client) {
		// Every new client starts unauthenticated, so its first event goes to the token branch.
		c.data["isLogged"] = false
		notLoggedClients.add(c)
	}

	override fun processEvent(e: Event) {
		val json = e.message.jsonFromMessage()
		val em = EntityManagerFactory.create()

		em.use {
			// A missing "isLogged" entry counts as not logged, like false.
			if(e.client.data["isLogged"] != null && e.client.data["isLogged"] != false) {
				when {
					// A join request carries "rid" but no "message".
					json.has("rid") && !json.has("message") -> {
						val room = em.find(Room::class.java, json.getInt("rid"))
						// The room must belong to this channel; an unknown rid gives a null room
						// id that matches no room, so the event is dropped.
						if(em.find(Channel::class.java, idChan).rooms.none { it.id == room?.id }) {
							return
						}
						val user = em.find(User::class.java, e.client.data["userId"] as Int)

						room.connectedusers.add(user)
						user.room.add(room)

						em.getTransaction().begin()
						em.persist(user)
						em.persist(room)
						em.getTransaction().commit()

						e.client.data["rid"] = json.getInt("rid")

						super.broadcast(buildTextMessage(json {
							// The joined room is reloaded and each member is looked up again to
							// build the user list.
							val joinedRoom = em.find(Room::class.java, json.getInt("rid"))
							put("users", json {
								put("list", joinedRoom.connectedusers.map{em.find(User::class.java, it.id).toSimplerJSON()})
							})
							put("room", json {
								put("name", joinedRoom.name)
								put("members", jsonArray {
									for(user in joinedRoom.connectedusers) {
										put(json {
											put("firstname", user.firstname)
											put("lastname", user.lastname)
											put("id", user.id)
										})
									}
								})
								put("messages", JSONArray())
							})
						}.toString()))
					}
					// A post needs "rid", "message" and a "mid" key whose value is null.
					json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid") -> {
						val room = em.find(Room::class.java, json.getInt("rid"))
						if(em.find(Channel::class.java, idChan).rooms.none { it.id == room?.id }) {
							return
						}
						e.client.data["rid"] = json.getInt("rid")
						val user = em.find(User::class.java, e.client.data["userId"] as Int)
						val message = Message(json.getString("message"), room, user)
						// The message is added to both the room's and the user's collections
						// before the three entities are persisted together.
						room.messages.add(message)
						user.messages.add(message)

						em.getTransaction().begin()
						em.persist(user)
						em.persist(room)
						em.persist(message)
						em.getTransaction().commit()
					}
					else -> return
				}
			} else {
				// Replies carry a code: 1 no token, 2 unknown token, 3 user not in this channel, 0
				// success.
				if(!json.has("token")) {
					e.client.sendJSON(json(1, "You must log in before using the service, login token not found"))
					return
				}

				val token = json.getString("token")

				val user = AuthenticationService.checkToken(token)
				if(user == null) {
					e.client.sendJSON(json(2, "Unknown token"))
					return
				}

				// Only a user whose channels include this id is bound and marked logged, with its
				// id stored for later events.
				for(channel in user.channels) {
					if(channel.id == idChan) {
						super.bindClient(e.client)
						e.client.data["isLogged"] = true
						e.client.data["userId"] = user.id
						e.client.sendJSON(json(0, "Authentication success"))
						return
					}
				}

				if(e.client.data["isLogged"] == false) {
					e.client.sendJSON(json(3, "You are not allowed in this channel"))
				}
			}
		}
	}
}
