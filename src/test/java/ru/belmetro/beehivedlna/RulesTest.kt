/*
 * Checks three model rules under Robolectric with hand-built jUPnP metadata and DIDL objects and
 * no network. ContainerManager holds assigned values back until confirm() and clears the parent at
 * the root. DeviceItem derives its host and icon URL from the device descriptor.
 * ExtendedDIDLObject picks an icon URL by a fixed precedence.
 */
package ru.belmetro.beehivedlna

import java.net.URI
import java.net.URL

import org.fourthline.cling.model.meta.Icon
import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.model.meta.RemoteDeviceIdentity
import org.fourthline.cling.support.model.item.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jupnp.model.meta.DeviceDetails
import org.jupnp.model.meta.RemoteService
import org.jupnp.model.meta.StateVariable
import org.jupnp.model.meta.StateVariableTypeDetails
import org.jupnp.model.types.Datatype
import org.jupnp.model.types.UDAServiceId
import org.jupnp.model.types.UDAServiceType
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDN
import org.jupnp.support.model.DIDLObject.Property.UPNP

import org.robolectric.RobolectricTestRunner

import ru.belmetro.beehivedlna.controller.ContainerManager
import ru.belmetro.beehivedlna.model.DeviceItem
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

/** The rules of the model classes; jUPnP looks at android.os.Build, so Robolectric runs them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun containerManagerAppliesAValueSetTwiceAndKeepsNoParentAtTheRoot() {
        // Until confirm() runs, the getters keep the earlier state, so id still reads "0" and
        // isRoot holds although id, parentId and title were just assigned.
        val manager = ContainerManager()
        manager.id = "64"
        manager.parentId = "0"
        manager.title = "Movies"
        assertEquals("0", manager.id)
        assertTrue(manager.isRoot)

        // confirm() applies all three pending values together, putting the manager at folder 64
        // under parent 0 and off the root.
        manager.confirm()
        assertEquals("64", manager.id)
        assertEquals("0", manager.parentId)
        assertEquals("Movies", manager.title)
        assertFalse(manager.isRoot)

        // Returning to id "0" with parentId "-1" makes it root again, and at the root parentId
        // reads as an empty string, not "-1".
        manager.id = "0"
        manager.parentId = "-1"
        manager.confirm()
        assertTrue(manager.isRoot)
        assertEquals("", manager.parentId)
    }

    @Test
    fun deviceItemTakesTheLargestIconAndHostPortOfTheDescriptor() {
        val identity = RemoteDeviceIdentity(UDN("uuid:1"), 1800, URL("http://192.0.2.7:8200/rootDesc.xml"), null, null)
        // Icons of 32, 120 and 48 pixels come out of order, so the 120 pixel icon must be chosen
        // by size, not by position.
        val icons = arrayOf(
                Icon("image/png", 32, 32, 24, URI("/icons/sm.png")),
                Icon("image/png", 120, 120, 24, URI("/icons/lrg.png")),
                Icon("image/png", 48, 48, 24, URI("/icons/md.png")))
        // A device counts as hydrated once a service of it has its state variables.
        val service = RemoteService(UDAServiceType("ContentDirectory"), UDAServiceId("ContentDirectory"),
                URI("/scpd"), URI("/ctl"), URI("/evt"), emptyArray(),
                arrayOf(StateVariable("A_ARG_TYPE_ObjectID", StateVariableTypeDetails(Datatype.Builtin.STRING.datatype))))
        val item = DeviceItem(RemoteDevice(identity, UDADeviceType("MediaServer", 1), DeviceDetails("Shelf"), icons, arrayOf(service)))

        assertEquals("192.0.2.7:8200", item.hostName)
        assertEquals("http://192.0.2.7:8200/icons/lrg.png", item.getIconUrl())
    }

    @Test
    fun extendedDIDLObjectPrefersItsArtUrlToTheProperties() {
        val video = VideoItem("1", "0", "Film", null)
        // With no art URL and no icon properties the result is null.
        assertNull(ExtendedDIDLObject(video).getIconUrl())

        video.addProperty(UPNP.ICON(URI("http://h/icon.jpg")))
        video.addProperty(UPNP.ALBUM_ART_URI(URI("http://h/art.jpg")))
        // With both ICON and ALBUM_ART_URI set, ICON wins, and an art URL passed to the
        // constructor wins over both.
        assertEquals("http://h/icon.jpg", ExtendedDIDLObject(video).getIconUrl())
        assertEquals("http://h/own.jpg", ExtendedDIDLObject(video, "http://h/own.jpg").getIconUrl())
    }
}
