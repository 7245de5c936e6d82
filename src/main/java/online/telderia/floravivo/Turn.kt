/*
 * A turn holds an id, USER or FLORA role, text and localOnly flag.
 */
package online.telderia.floravivo

data class Turn(
    val id: Long,
    val role: Role,
    val text: String,
    val localOnly: Boolean = false,
) {
    enum class Role { USER, FLORA }
}
