package ru.belmetro.beehivedlna

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.time.Duration

import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.model.types.UDAServiceType
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowView
import org.robolectric.util.ReflectionHelpers

import ru.belmetro.beehivedlna.controller.BrowserUpnpService

/**
 * Android's part around the app, as the launcher and the tests need it: it creates the UPnP service
 * and hands its binder to bindService, starts the activities that the app asks for, and runs the
 * main looper while the network threads work.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    private val service = Robolectric.buildService(BrowserUpnpService::class.java).create()
    private val upnpService = service.get().onBind(null) as AndroidUpnpService
    private val activities = mutableListOf<ActivityController<out Activity>>()
    val activity: Activity get() = activities.last().get()

    init {
        // Frames are drawn and run the views' animations, as on a screen.
        ShadowView.setUseRealViewAnimations(true)
        ShadowView.setUseRealDrawTraversals(true)
        // Each test is a new process, with a cache folder of its own that FileProvider must not remember.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, BrowserUpnpService::class.java), upnpService as IBinder)
    }

    fun launch(): Host = apply {
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
    }

    /** What the app handed to other apps, such as a player. */
    val handedOn = mutableListOf<Intent>()

    private fun start(intent: Intent) {
        if (intent.component?.packageName != app.packageName) {
            handedOn += intent
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        activities.lastOrNull()?.pause()
        val next = Robolectric.buildActivity(type, intent).setup()
        val clear = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        activities.filter { clear || it.get().isFinishing }.forEach { it.stop().destroy(); activities.remove(it) }
        activities += next
    }

    /** Runs the main looper in step with the clock, starting what the app asks for, until the check holds. */
    fun waitFor(what: String, seconds: Long = 20, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; ${activities.map { it.get().javaClass.simpleName }} shows ${texts()}")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shadowOf(app).nextStartedActivity?.let { start(it) }
            if (activity.isFinishing) activities.removeAt(activities.lastIndex).pause().stop().destroy()
        }
    }

    fun run(seconds: Long) = runCatching { waitFor("time", seconds) { false } }

    fun serverRow(): View {
        val list = { activity.findViewById<RecyclerView>(R.id.devices_drv) }
        // The list shows a server once its discovery starts; the registry holds it once its ContentDirectory is described.
        waitFor("the server in the list and the registry") {
            activity is MainActivity && list().childCount > 0 && upnpService.registry.getDevices(UDAServiceType("ContentDirectory")).isNotEmpty()
        }
        return list().getChildAt(0)
    }

    /** The child of the list whose text view textId shows the text, once it shows. */
    fun child(list: () -> ViewGroup, textId: Int, text: String): View {
        val found = { list().let { group -> (0 until group.childCount).map { group.getChildAt(it) } }.firstOrNull { it.findViewById<TextView>(textId).text == text } }
        waitFor("$text shown") { found() != null }
        return found()!!
    }

    /** Stops or continues the media server, to see what shows while the app waits for it. */
    fun server(signal: String) {
        Runtime.getRuntime().exec(arrayOf("kill", "-$signal", File(System.getenv("MEDIA_SERVER_PID_FILE")).readText().trim())).waitFor()
    }

    fun openServer(): DeviceBrowseActivity {
        serverRow().performClick()
        // A registry event that reached the list screen's listener before the tap removed it opens the
        // device screen once more, on Android too: the screen opened last is the one that stays.
        val opened = { (activity as? DeviceBrowseActivity)?.deviceItem != null }
        waitFor("the device screen with the server", check = opened)
        run(1)
        waitFor("the device screen with the server", check = opened)
        return activity as DeviceBrowseActivity
    }

    fun swipeDown(view: View) {
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)
                .forEach { (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.width / 2f, y, 0)) }
    }

    fun recreate() {
        activities.last().recreate()
    }

    fun shutdown() {
        server("CONT")
        activities.reversed().forEach { it.pause().stop().destroy() }
        service.destroy()
    }

    /** The texts that the screen shows, top to bottom. */
    fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
