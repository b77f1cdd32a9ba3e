// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.model.types that the app imports on to jUPnP (org.jupnp.model.types).

package org.fourthline.cling.model.types

typealias ServiceType = org.jupnp.model.types.ServiceType
typealias UDAServiceType = org.jupnp.model.types.UDAServiceType
