/*
 * When an access kind is pending, records its launch with PhoneDataAccess and requests that kind's
 * permissions through the activity's launcher.
 */
package online.telderia.floravivo

import androidx.compose.runtime.State

import online.telderia.floravivo.phonedata.AccessKind
import online.telderia.floravivo.phonedata.PhoneDataAccess

fun phoneDataPermissionEffect(
    phoneDataAsk: State<AccessKind?>,
    activity: MainActivity,
) {
    // A null kind means no request is pending, so nothing is recorded or launched.
    val kind = phoneDataAsk.value ?: return
    PhoneDataAccess.launched(kind)
    activity.phoneDataPermission.launch(kind.permissions.toTypedArray())
}
