package online.telderia.floravivo.hands

/** The phone services Flora can ask to use. Each has its own disclosure. */
enum class ServiceKind { HANDS, INBOX }
