// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling that the app imports on to jUPnP (org.jupnp).

package org.fourthline.cling

typealias UpnpServiceConfiguration = org.jupnp.UpnpServiceConfiguration
