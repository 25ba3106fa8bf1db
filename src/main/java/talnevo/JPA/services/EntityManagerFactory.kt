/*
 * Shares one persistence factory, built on first use from the system properties, and gives a new
 * entity manager on each call.
 */
package talnevo.JPA.services

import jakarta.persistence.Persistence

object EntityManagerFactory {
	private val factory = Persistence.createEntityManagerFactory("talnevo", System.getProperties())

	fun create() = factory.createEntityManager()
}
