// Stand-in for Cling's Android part, which jUPnP lacks: jUPnP's default configuration, made with the
// constructor that skips its check for an Android runtime.
package org.fourthline.cling.android

import org.jupnp.DefaultUpnpServiceConfiguration

open class AndroidUpnpServiceConfiguration : DefaultUpnpServiceConfiguration(false)
