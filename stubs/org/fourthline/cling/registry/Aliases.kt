// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.registry that the app imports on to jUPnP (org.jupnp.registry).

package org.fourthline.cling.registry

typealias DefaultRegistryListener = org.jupnp.registry.DefaultRegistryListener
typealias Registry = org.jupnp.registry.Registry
