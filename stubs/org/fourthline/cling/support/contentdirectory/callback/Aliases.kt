// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.support.contentdirectory.callback that the app imports on to jUPnP (org.jupnp.support.contentdirectory.callback).

package org.fourthline.cling.support.contentdirectory.callback

typealias Browse = org.jupnp.support.contentdirectory.callback.Browse
