// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.model.message that the app imports on to jUPnP (org.jupnp.model.message).

package org.fourthline.cling.model.message

typealias UpnpResponse = org.jupnp.model.message.UpnpResponse
