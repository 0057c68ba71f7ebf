/*
 * Runs the manager's combined provision-and-connect step for one token and user as a single
 * suspending call.
 */
package ru.talvalia.app.portal

import android.util.Log

internal class CompleteAuthBlock(
    private val manager: PortalManager,
    private val token: String,
    private val user: PortalUser,
) {
    suspend fun execute() {
        try {
            manager.provisionAndConnect(token, user)
        } catch (e: Throwable) {
            Log.e("TalvaLia", "completeAuth: провижн/коннект не удался: ${e.message}", e)
        }
    }
}
