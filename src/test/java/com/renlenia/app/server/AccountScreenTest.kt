/*
 * Composes AccountScreen, RenleniaApp and AccessWindows under Robolectric. It checks what each one
 * shows for a signed-out user, for a pending password-recovery return and for a stored lease.
 * Leases are saved with ServiceAccessStore before composing, so the ServiceAccessState built
 * inside the content reads them when it is created.
 */
package com.renlenia.app.server

import androidx.activity.ComponentActivity
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.renlenia.app.RenleniaApp
import com.renlenia.app.bom.rememberBomWorkspace
import com.renlenia.app.field.rememberFieldWorkspace
import com.renlenia.app.timesheet.rememberTimesheetWorkspace
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, because the activity exists only once the rule has started.
     */
    private val context get() = compose.activity.applicationContext
    private val owner = "0d5c8f4e-3b0a-4e7e-9c55-5b1f0a2e6d11"

    /**
     * A granted, authenticated lease that starts at time 0 and never expires, owned by the fixed
     * owner id; only its title varies.
     */
    private fun lease(title: String = "") = AccessLease(1, 0, Long.MAX_VALUE, true, "trial", title, "Осталось 3 дня", 0, 1, true, ownerId = owner, ownerEmail = "mail@example.com")

    @Test
    fun signInFormLeadsToPasswordRecovery() {
        compose.setContent { AccountScreen(rememberBomWorkspace(), rememberFieldWorkspace(), rememberTimesheetWorkspace(), entry = true) }
        compose.onNodeWithText("Почта или логин").performTextInput("mail@example.com")
        compose.onNodeWithText("Пароль").performTextInput("secret")
        // The sign-in button is enabled once both fields are filled.
        compose.onNodeWithText("Войти").assertIsEnabled()
        compose.onNodeWithText("Забыли пароль?").performClick()
        compose.onNodeWithTag("recovery_email").assertExists()
        // The typed address carries over into the recovery form.
        compose.onNodeWithText("mail@example.com").assertExists()
    }

    @Test
    fun recoveryReturnLinkForcesPasswordEntry() {
        // Signalled before composing, as if the app had been opened from the recovery link.
        PasswordRecoverySignals.returned("renlenia://account/recovery/")
        compose.setContent { RenleniaApp() }
        compose.onNodeWithText("Войдите с новым паролем. Ссылка из письма не выполняет вход автоматически.").assertExists()
        compose.onNodeWithText("Скрыть восстановление").performScrollTo().performClick()
        // Hiding the notice also clears the pending signal.
        assertFalse(PasswordRecoverySignals.pending)
    }

    @Test
    fun profileShowsAccountAndQrCodes() {
        // Saved first, so the state created in the content finds it.
        ServiceAccessStore(context).save(lease())
        compose.setContent {
            val scope = rememberCoroutineScope()
            val access = remember { ServiceAccessState(ServiceAccessStore(context), context, scope) }
            AccountScreen(rememberBomWorkspace(), rememberFieldWorkspace(), rememberTimesheetWorkspace(), access = access)
        }
        compose.onNodeWithText("mail@example.com").assertExists()
        compose.onNodeWithText("Связать телефон по QR-коду").performClick()
        compose.onNodeWithText("QR-код").assertExists()
    }

    @Test
    fun accessNoticeOffersTermsAndBackup() {
        // A stored session alongside the lease.
        SessionVault(context).write("session0123456789")
        ServiceAccessStore(context).save(lease("Пробный период"))
        compose.setContent {
            val scope = rememberCoroutineScope()
            AccessWindows(remember { ServiceAccessState(ServiceAccessStore(context), context, scope) })
        }
        compose.onNodeWithText("Осталось 3 дня").assertExists()
        compose.onNodeWithText("Условия доступа").assertExists()
        compose.onNodeWithText("Сохранить копию данных").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        // Closing removes the notice along with its title.
        compose.onNodeWithText("Пробный период").assertDoesNotExist()
    }
}
