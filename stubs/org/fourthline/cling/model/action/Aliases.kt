// Stand-in: Cling (org.fourthline.cling) is not served; these aliases hand the classes of org.fourthline.cling.model.action that the app imports on to jUPnP (org.jupnp.model.action).

package org.fourthline.cling.model.action

typealias ActionInvocation<S> = org.jupnp.model.action.ActionInvocation<S>
