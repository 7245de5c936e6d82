/*
 * Gathers the assistant selection state from resources, the voice-interaction service, the secure
 * assistant setting and, from API 29, the role manager. It also builds the intent that lets the
 * user change that selection. Each query runs inside runCatching, so a thrown exception becomes
 * null (unverified) rather than a crash.
 */
package online.telderia.floravivo.assistant

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.voice.VoiceInteractionService

import online.telderia.floravivo.R

object AssistantSetup {
    fun state(context: Context): AssistantSelectionState {
        val voiceServiceSupported = context.resources.getBoolean(R.bool.flora_voice_assistant_enabled)
        val assistActivitySupported = context.resources.getBoolean(R.bool.flora_assist_activity_enabled)
        // When resources turn the voice service off, it is reported as not selected rather than
        // unknown.
        val selectedVoiceService = if (!voiceServiceSupported) {
            false
        } else runCatching {
            VoiceInteractionService.isActiveService(
                context,
                ComponentName(context, FloraVoiceInteractionService::class.java),
            )
        }.getOrNull()
        val selectedAssistActivity = if (assistActivitySupported) {
            runCatching {
                val selected = Settings.Secure.getString(context.contentResolver, "assistant")
                // An empty setting means no assistant is chosen. A value that cannot be parsed
                // into a component yields null through the safe call.
                if (selected.isNullOrBlank()) {
                    false
                } else {
                    ComponentName.unflattenFromString(selected)
                        ?.let { it == ComponentName(context, FloraLegacyAssistActivity::class.java) }
                }
            }.getOrNull()
        } else {
            false
        }
        val roleManager = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { context.getSystemService(RoleManager::class.java) }.getOrNull()
        } else {
            null
        }
        // If the role manager could not be obtained, the safe call gives null here and in the held
        // check, not false.
        val roleAvailable = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { roleManager?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) }.getOrNull()
        } else {
            null
        }
        val roleHeld = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { roleManager?.isRoleHeld(RoleManager.ROLE_ASSISTANT) }.getOrNull()
        } else {
            null
        }
        return AssistantSelectionState(
            selectedVoiceService = selectedVoiceService,
            assistantRoleAvailable = roleAvailable,
            assistantRoleHeld = roleHeld,
            selectedAssistActivity = selectedAssistActivity,
            voiceServiceSupported = voiceServiceSupported,
        )
    }

    fun selectionIntent(context: Context): Intent {
        if (Build.VERSION.SDK_INT >= 29) {
            // runCatching is inline, so the return inside it leaves the method directly. An
            // exception or an unavailable role falls through to the default-apps screen.
            runCatching {
                val roleManager = context.getSystemService(RoleManager::class.java)
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
                    // When the role is already held, the request dialog is skipped and the
                    // default-apps screen opens instead.
                    return if (roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
                        Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                    } else {
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT)
                    }
                }
            }
        }
        return Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
    }
}
