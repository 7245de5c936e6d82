package online.telderia.floravivo

import android.os.Looper
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.StandIn
import online.telderia.floravivo.face.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloraViewModelTest {
    @Before fun keystore() = FakeAndroidKeyStore.install()

    private fun settle(vm: FloraViewModel, until: (FloraUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(vm.ui.value)) return
            Thread.sleep(50)
        }
    }

    @Test fun typedLocalCommandIsNotTakenForANameStatement() {
        val vm = FloraViewModel(RuntimeEnvironment.getApplication())
        vm.submitTypedTurn("add rice to my pantry")
        settle(vm) { it.floraLine.isNotEmpty() }
        assertEquals("Added rice to your pantry.", vm.ui.value.floraLine)
    }

    @Test fun typedQuestionAnsweredByTheCustomProviderSavedInBrain() {
        val server = StandIn("chat_server.py", 1, "--key", "sk-local-0123456789abcdef")
        try {
            val vm = FloraViewModel(RuntimeEnvironment.getApplication())
            var tested: Boolean? = null
            // As Setup's own-server page does: the model chosen, then the address and key saved and tested.
            vm.saveProviderModel(CloudProvider.CUSTOM, "echo-small")
            vm.saveCustomServer("http://127.0.0.1:${server.port}/v1", "sk-local-0123456789abcdef") { ok, _ -> tested = ok }
            settle(vm) { tested != null }
            assertEquals(true, tested)
            vm.setBrainMode(true)
            vm.submitTypedTurn("What is the tallest tree in the world?")
            settle(vm) { it.floraLine.isNotEmpty() }
            // The stand-in repeats the message it was sent: the question, after the app's language directive.
            val reply = vm.ui.value.floraLine
            assertTrue(reply, reply.startsWith("You asked (") && reply.endsWith("What is the tallest tree in the world?"))
        } finally {
            server.close()
        }
    }
}
