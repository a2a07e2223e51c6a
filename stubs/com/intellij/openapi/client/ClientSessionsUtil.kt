// Stand-in for the host IDE's client sessions: one local session.
package com.intellij.openapi.client

import com.intellij.util.Application

class ClientAppSession

object ClientSessionsUtil {
  private val localSession = ClientAppSession()

  fun getCurrentSession(application: Application): ClientAppSession = localSession
}
