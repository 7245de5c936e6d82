/*
 * Byte-level key-value persistence that the CA store writes, reads and deletes through.
 */
package online.telderia.floravivo.network.connectors

interface EndpointCaStorage { fun write(key: String, bytes: ByteArray); fun read(key: String): ByteArray?; fun remove(key: String) }
