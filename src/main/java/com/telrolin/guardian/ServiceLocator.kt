/*
 * Holds one process-wide instance of each repository and helper, built on first access. Most use
 * lazy, whose default mode synchronizes creation. The settings repository needs a Context, so it
 * is built by settings() instead.
 */
package com.telrolin.guardian

import android.content.Context
import com.telrolin.guardian.audio.AudioPlayer
import com.telrolin.guardian.data.AdminRepository
import com.telrolin.guardian.data.AuthRepository
import com.telrolin.guardian.data.ConfigRepository
import com.telrolin.guardian.data.ContactsRepository
import com.telrolin.guardian.data.SettingsRepository
import com.telrolin.guardian.data.SosRepository
import com.telrolin.guardian.data.UserRepository

/**
 * Tiny hand-rolled DI container. Repositories are lazily created singletons.
 */
object ServiceLocator {

    val authRepo: AuthRepository by lazy { AuthRepository() }
    val userRepo: UserRepository by lazy { UserRepository() }
    val sosRepo: SosRepository by lazy { SosRepository() }
    val audioPlayer: AudioPlayer by lazy { AudioPlayer() }

    @Volatile private var settingsRepo: SettingsRepository? = null
    val configRepo: ConfigRepository by lazy { ConfigRepository() }
    val adminRepo: AdminRepository by lazy { AdminRepository() }
    val contactsRepo: ContactsRepository by lazy { ContactsRepository() }
    val idVerification: IdVerification by lazy { IdVerification() }

    fun settings(context: Context): SettingsRepository {
        // The second null check inside the lock stops two threads that both saw null from each
        // building a repository.
        return settingsRepo ?: synchronized(this) {
            // The application context is stored so no Activity stays referenced. Once the
            // repository exists, later calls ignore their context argument.
            settingsRepo ?: SettingsRepository(context.applicationContext).also { settingsRepo = it }
        }
    }
}
