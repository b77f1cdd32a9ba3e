// Stand-in for Cling's Android part, which jUPnP lacks: the binder that AndroidUpnpServiceImpl hands
// to bound clients, with the members the app calls.
package org.fourthline.cling.android

import org.jupnp.controlpoint.ControlPoint
import org.jupnp.registry.Registry

interface AndroidUpnpService {
    val registry: Registry
    val controlPoint: ControlPoint
}
