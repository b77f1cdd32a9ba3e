// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.support.model.container that the app imports on to jUPnP (org.jupnp.support.model.container).

package org.fourthline.cling.support.model.container

typealias Container = org.jupnp.support.model.container.Container
