// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.support.model that the app imports on to jUPnP (org.jupnp.support.model).

package org.fourthline.cling.support.model

typealias BrowseFlag = org.jupnp.support.model.BrowseFlag
typealias DIDLContent = org.jupnp.support.model.DIDLContent
typealias DIDLObject = org.jupnp.support.model.DIDLObject
typealias Res = org.jupnp.support.model.Res
