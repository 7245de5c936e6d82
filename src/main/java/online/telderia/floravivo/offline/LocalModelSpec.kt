/*
 * Describes one downloadable model file: its display label, the name to save it under, the URL to
 * fetch it from, its expected size in bytes and its SHA-256 digest.
 */
package online.telderia.floravivo.offline

data class LocalModelSpec(
    val label: String,
    val fileName: String,
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
) {
    companion object {
        /**
         * The one predefined spec. ModelMath.hasRoom reads its sizeBytes to decide whether enough
         * storage is free.
         */
        val GEMMA_4_E2B = LocalModelSpec(
            label = "Gemma 4 E2B",
            fileName = "gemma-4-E2B-it.litertlm",
            url = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
            sizeBytes = 2_588_147_712L,
            sha256 = "181938105e0eefd105961417e8da75903eacda102c4fce9ce90f50b97139a63c",
        )
    }
}
