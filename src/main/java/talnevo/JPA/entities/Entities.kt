/*
 * Maps channels, rooms, users and messages to JPA tables: a channel owns rooms through a
 * channel_id column, users link to channels and to rooms by many-to-many joins, and each message
 * points to one room and one user.
 */
package talnevo.JPA.entities

import jakarta.persistence.*
import talnevo.Utils.json

@Entity
class Channel {
	@Id var id = 0
	@OneToMany @JoinColumn(name = "channel_id") var rooms = mutableListOf<Room>()
}

@Entity
class Room {
	@Id var id = 0
	var name = ""
	@ManyToMany var connectedusers = mutableSetOf<User>()
	@OneToMany(mappedBy = "room") var messages = mutableListOf<Message>()
}

@Entity @Table(name = "users")
class User {
	@Id var id = 0
	var firstname = ""
	var lastname = ""
	var token = ""
	@ManyToMany var channels = mutableSetOf<Channel>()
	/**
	 * This is the inverse side of Room.connectedusers, so membership is saved only through the
	 * room's set.
	 */
	@ManyToMany(mappedBy = "connectedusers") var room = mutableSetOf<Room>()
	@OneToMany(mappedBy = "user") var messages = mutableListOf<Message>()

	fun toSimplerJSON() = json {
		put("id", id)
		put("firstname", firstname)
		put("lastname", lastname)
		put("token", token)
	}
}

@Entity
class Message(var content: String = "", @ManyToOne var room: Room? = null, @ManyToOne var user: User? = null) {
	@Id @GeneratedValue var id = 0
}
