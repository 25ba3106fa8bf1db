/*
 * Finds the user whose token matches, or returns null when none does; if several users match, the
 * first result wins.
 */
package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
	fun checkToken(token: String): User? = EntityManagerFactory.create()
		.createQuery("from User where token = :token", User::class.java)
		.setParameter("token", token).resultList.firstOrNull()
}
