/*
 * Pairs a stored-CA lookup state with the enrollment found, if any.
 */
package online.telderia.floravivo.network.connectors

data class EndpointCaRead(val state: EndpointCaState, val enrollment: EndpointCaEnrollment? = null)
