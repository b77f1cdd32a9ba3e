// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.support.model.item that the app imports on to jUPnP (org.jupnp.support.model.item).

package org.fourthline.cling.support.model.item

typealias Item = org.jupnp.support.model.item.Item
typealias VideoItem = org.jupnp.support.model.item.VideoItem
