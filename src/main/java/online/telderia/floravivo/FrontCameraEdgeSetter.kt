/*
 * Adapts an edge callback to pass each edge to setFrontCameraEdge.
 */
package online.telderia.floravivo

internal class FrontCameraEdgeSetter(private val vm: FloraViewModel) : (CameraMount.Edge) -> Unit {
    override fun invoke(edge: CameraMount.Edge) = vm.setFrontCameraEdge(edge)
}
