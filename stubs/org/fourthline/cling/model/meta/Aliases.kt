// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.model.meta that the app imports on to jUPnP (org.jupnp.model.meta).

package org.fourthline.cling.model.meta

typealias Device<DI, D, S> = org.jupnp.model.meta.Device<DI, D, S>
typealias DeviceIdentity = org.jupnp.model.meta.DeviceIdentity
typealias Icon = org.jupnp.model.meta.Icon
typealias RemoteDevice = org.jupnp.model.meta.RemoteDevice
typealias RemoteDeviceIdentity = org.jupnp.model.meta.RemoteDeviceIdentity
typealias Service<D, S> = org.jupnp.model.meta.Service<D, S>
